package nine.viewer.pointer;

import android.view.KeyEvent;
import android.view.View;

import nine.viewer.manager.InputManager;
import nine.viewer.settings.AppPref;

/**
 * Volume keys scroll the remote screen when AppPref.ScrollVolKey is set; otherwise they are left
 * to the system.
 */
public class VolumeKeyListener implements View.OnKeyListener {

    public boolean isVolumeKey(int keycode) {
        return keycode == KeyEvent.KEYCODE_VOLUME_UP || keycode == KeyEvent.KEYCODE_VOLUME_DOWN;
    }

    @Override
    public boolean onKey(View v, int keycode, KeyEvent event) {
        if (!AppPref.ScrollVolKey || !isVolumeKey(keycode))
            return false;
        // One wheel step per press and per auto-repeat; the release is consumed too.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            InputManager.Scroll(keycode == KeyEvent.KEYCODE_VOLUME_UP);
        return true;
    }
}
