package nine.viewer.hotkey;

import nine.viewer.manager.InputManager;
import nine.viewer.manager.VncFragment;

/**
 * Shortcuts sent to the remote desktop through InputManager.
 */
public class BasicShortkey {

    private static final int KEY_V = 0x76;

    /**
     * Command+V on a Mac (OS 1), Ctrl+V elsewhere, with the modifier values set in ModPref.
     */
    public static void Paste() {
        int modifier = VncFragment.GetOS() == 1 ? ModPref.MetaValue : ModPref.CtrlValue;
        InputManager.KeyPress(modifier);
        InputManager.KeyTap(KEY_V);
        InputManager.KeyRelease(modifier);
    }
}
