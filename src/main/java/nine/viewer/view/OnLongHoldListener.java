package nine.viewer.view;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * A long press repeats the key's click while the finger stays down. The parent passes every touch
 * to onInterceptTouchEvent, which ends the repeat when the finger lifts.
 */
public class OnLongHoldListener implements View.OnLongClickListener {

    private static final int REPEAT_DELAY = 80;    //ms between repeated clicks

    private final Handler handler = new Handler(Looper.getMainLooper());
    private View heldView;

    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            // A key that lost its pressed state (e.g. its parent took the gesture) stops too.
            if (heldView == null || !heldView.isPressed()) {
                heldView = null;
                return;
            }
            heldView.performClick();
            handler.postDelayed(this, REPEAT_DELAY);
        }
    };

    /**
     * Starts repeating the click of v; consumed, so no extra click follows the release.
     */
    @Override
    public boolean onLongClick(View v) {
        handler.removeCallbacks(repeat);
        heldView = v;
        repeat.run();
        return true;
    }

    public void onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(repeat);
                heldView = null;
                break;
        }
    }
}
