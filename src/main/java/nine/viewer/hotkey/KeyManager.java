package nine.viewer.hotkey;

import android.util.SparseIntArray;
import android.view.KeyEvent;

import nine.viewer.manager.InputManager;

/**
 * Maps Android keycodes to X keysyms and keeps the state of the four modifier keys, keyed by their
 * left-hand Android keycodes. Every key event goes out through InputManager.
 */
public class KeyManager {

    /**
     * Modifier X keysyms a modifier key can send, by the indices ModPref uses as defaults: 0 Shift,
     * 2 Ctrl, 5 Mac Option, 6 Alt, 8 Windows/Super, 9 Mac Command. Option is Alt_R so that it keeps
     * an index of its own apart from Alt (Alt_L); a Mac server takes either Alt as Option. Command
     * is Meta_L, which Mac servers map to Command.
     */
    public static final int[] MOD_VALUES = {
            0xffe1,     // Shift_L
            0xffe2,     // Shift_R
            0xffe3,     // Control_L
            0xffe4,     // Control_R
            0xffe8,     // Meta_R
            0xffea,     // Alt_R (Mac Option)
            0xffe9,     // Alt_L
            0xffec,     // Super_R
            0xffeb,     // Super_L (Windows)
            0xffe7,     // Meta_L (Mac Command)
    };

    /**
     * One longer than MOD_VALUES: the last entry stands for any other value.
     */
    public static final String[] MOD_NAMES = {
            "Shift",
            "Shift (right)",
            "Ctrl",
            "Ctrl (right)",
            "Meta (right)",
            "Option / Alt (right)",
            "Alt",
            "Super (right)",
            "Super / Windows",
            "Command / Meta",
            "Custom",
    };

    // modifier states
    private static final int LATCH = 1, HOLD = 2, PRESS = 3;

    private static KeyManager instance;

    private final SparseIntArray modState = new SparseIntArray();   // keycode -> state
    private final SparseIntArray modSent = new SparseIntArray();    // keycode -> keysym sent down
    private ModifierListener listener;

    public static KeyManager GetInstance() {
        if (instance == null)
            instance = new KeyManager();
        return instance;
    }

    /**
     * @return the index of value in MOD_VALUES, or the last MOD_NAMES index ("Custom") when absent
     */
    public static int GetModPositionByValue(int value) {
        for (int i = 0; i < MOD_VALUES.length; i++) {
            if (MOD_VALUES[i] == value)
                return i;
        }
        return MOD_NAMES.length - 1;
    }

    /**
     * @param keycode Android keycode
     * @return the X keysym, 0 for a printable key (the caller sends its unicode char), or -1 for a
     * key left to the system
     */
    public static int GetValue(int keycode) {
        switch (keycode) {
            case KeyEvent.KEYCODE_SHIFT_LEFT:
                return ModPref.ShiftValue;
            case KeyEvent.KEYCODE_CTRL_LEFT:
                return ModPref.CtrlValue;
            case KeyEvent.KEYCODE_META_LEFT:
            case KeyEvent.KEYCODE_META_RIGHT:
                return ModPref.MetaValue;
            case KeyEvent.KEYCODE_ALT_LEFT:
                return ModPref.AltValue;
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                return 0xffe2;
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                return 0xffe4;
            case KeyEvent.KEYCODE_ALT_RIGHT:
                return 0xffea;

            case KeyEvent.KEYCODE_ESCAPE:
                return 0xff1b;
            case KeyEvent.KEYCODE_TAB:
                return 0xff09;
            case KeyEvent.KEYCODE_ENTER:
                return 0xff0d;
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                return 0xff8d;
            case KeyEvent.KEYCODE_DEL:
                return 0xff08;          // BackSpace
            case KeyEvent.KEYCODE_FORWARD_DEL:
                return 0xffff;          // Delete
            case KeyEvent.KEYCODE_INSERT:
                return 0xff63;
            case KeyEvent.KEYCODE_MOVE_HOME:
                return 0xff50;
            case KeyEvent.KEYCODE_MOVE_END:
                return 0xff57;
            case KeyEvent.KEYCODE_PAGE_UP:
                return 0xff55;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                return 0xff56;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return 0xff51;
            case KeyEvent.KEYCODE_DPAD_UP:
                return 0xff52;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return 0xff53;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return 0xff54;
            case KeyEvent.KEYCODE_SYSRQ:
                return 0xff61;          // Print
            case KeyEvent.KEYCODE_BREAK:
                return 0xff13;          // Pause
            case KeyEvent.KEYCODE_SCROLL_LOCK:
                return 0xff14;
            case KeyEvent.KEYCODE_SPACE:
                return 0x20;
        }

        // F1 (0xffbe) to F12 (0xffc9)
        if (keycode >= KeyEvent.KEYCODE_F1 && keycode <= KeyEvent.KEYCODE_F12)
            return 0xffbe + keycode - KeyEvent.KEYCODE_F1;

        // printable: digits, * and #, letters, comma and period, ` - = [ ] \ ; ' / @, +, numpad
        if ((keycode >= KeyEvent.KEYCODE_0 && keycode <= KeyEvent.KEYCODE_POUND)
                || (keycode >= KeyEvent.KEYCODE_A && keycode <= KeyEvent.KEYCODE_PERIOD)
                || (keycode >= KeyEvent.KEYCODE_GRAVE && keycode <= KeyEvent.KEYCODE_AT)
                || keycode == KeyEvent.KEYCODE_PLUS
                || (keycode >= KeyEvent.KEYCODE_NUMPAD_0 && keycode <= KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN))
            return 0;

        // Back, Home, volume, power, menu, app switch, caps/num lock (the local keyboard applies
        // them to the characters it gives), unknown ...
        return -1;
    }

    public void setModifierListener(ModifierListener listener) {
        this.listener = listener;
    }

    /**
     * Latches the modifier: its key goes down now and comes up after the next key
     * (ReleaseModifiers). A modifier already down is released.
     */
    public void ToggleModifier(int keycode) {
        if (GetModifierStatus(keycode))
            release(keycode);
        else
            press(keycode, LATCH);
        notifyChange();
    }

    /**
     * Keeps the modifier down until it is toggled off or force-released.
     */
    public void HoldModifier(int keycode) {
        if (GetModifierStatus(keycode))
            modState.put(keycode, HOLD);
        else
            press(keycode, HOLD);
        notifyChange();
    }

    /**
     * A hardware or IME modifier went down.
     */
    public void PressModifier(int keycode) {
        if (GetModifierStatus(keycode)) return;
        press(keycode, PRESS);
        notifyChange();
    }

    /**
     * A hardware or IME modifier came up.
     */
    public void ReleaseModifier(int keycode) {
        if (!GetModifierStatus(keycode)) return;
        release(keycode);
        notifyChange();
    }

    /**
     * Releases the latched modifiers; held and pressed ones stay down.
     */
    public void ReleaseModifiers() {
        boolean changed = false;
        for (int i = modState.size() - 1; i >= 0; i--) {
            if (modState.valueAt(i) == LATCH) {
                release(modState.keyAt(i));
                changed = true;
            }
        }
        if (changed) notifyChange();
    }

    /**
     * Releases every modifier.
     */
    public void ForceReleaseModifiers() {
        if (modState.size() == 0) return;
        for (int i = modState.size() - 1; i >= 0; i--)
            release(modState.keyAt(i));
        notifyChange();
    }

    /**
     * @return true while the modifier is down (latched, held or pressed)
     */
    public boolean GetModifierStatus(int keycode) {
        return modState.get(keycode) != 0;
    }

    public boolean GetModifierHoldStatus(int keycode) {
        return modState.get(keycode) == HOLD;
    }

    public boolean IsModifierOn() {
        return modState.size() > 0;
    }

    private void press(int keycode, int state) {
        int keysym = GetValue(keycode);
        InputManager.KeyPress(keysym);
        modState.put(keycode, state);
        modSent.put(keycode, keysym);
    }

    // releases the keysym that went down, even if the modifier's value changed since
    private void release(int keycode) {
        InputManager.KeyRelease(modSent.get(keycode));
        modState.delete(keycode);
        modSent.delete(keycode);
    }

    private void notifyChange() {
        if (listener != null)
            listener.OnModifierChange();
    }

    public interface ModifierListener {
        void OnModifierChange();
    }
}
