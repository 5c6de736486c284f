/*
 * Stand-in for the maker's own helper library nine.material (no registry serves it): Device holds
 * the screen and API-level helpers, written from what the app's callers use.
 */
package nine.material;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.view.WindowManager;

public class Device {

    // Device screen size in px, read once
    public static int SCREEN_WIDTH = Resources.getSystem().getDisplayMetrics().widthPixels;
    public static int SCREEN_HEIGHT = Resources.getSystem().getDisplayMetrics().heightPixels;

    public static boolean IsAbove(int api) {
        return Build.VERSION.SDK_INT >= api;
    }

    public static boolean Below(int api) {
        return Build.VERSION.SDK_INT < api;
    }

    public static float DpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static float PxToDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    // Hides (true) or shows (false) the status bar
    public static void Fullscreen(Activity activity, boolean fullscreen) {
        if (activity == null) return;
        if (fullscreen)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
