/*
 * Turns touch gestures into touchpad-style pointer control, where finger motion moves the remote
 * cursor by an accelerated relative amount instead of placing it under the finger. Touch events
 * arrive through onCommonTouchEvent and the detector callbacks. These share the gesture flags
 * inherited from BaseTouchListener (move, drag, pinch, scroll, doubletap, longpress, tap2), which
 * ACTION_UP or ACTION_CANCEL clears at the end of each gesture. One-finger motion goes to move(),
 * which shifts the cursor and lets the screen image follow it. Two-finger motion goes to scroll(),
 * which turns accumulated distance into wheel or arrow-key events. A double tap starts a remote
 * drag, and a pinch zooms the screen image.
 */
package nine.viewer.pointer;

import android.content.Context;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.Toast;

import java.util.Locale;

import nine.material.Device;
import nine.viewer.hotkey.KeyManager;
import nine.viewer.manager.CursorDrawable;
import nine.viewer.manager.InputManager;
import nine.viewer.manager.ScreenDrawable;
import nine.viewer.manager.VncFragment;
import nine.viewer.settings.AppPref;

public class HoverTouchListener extends BaseTouchListener {

    /**
     * Multiplier that move() applies to movements above 12 dp, read from and saved to the
     * "pointerspeed" preference; it defaults to 5.
     */
    private float pointerSpeed;
    /**
     * Reused so that repeated speed changes update one toast instead of stacking new ones.
     */
    private Toast toast;



    public HoverTouchListener(Context context, Rect rect)
    {
        super(context, rect);
        FLING_SPEED = 5;
        pointerSpeed = PreferenceManager.getDefaultSharedPreferences(mContext).getFloat("pointerspeed", 5);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }


    @Override
    public void onSwipeHorizontal(int edge, float x) {
        if(edge == Gravity.TOP && AppPref.SwipeTopEdge) {

            float increment = 0.5f;
            pointerSpeed += (x < 0) ? increment: -increment;

            if (pointerSpeed < 1.0f)
                pointerSpeed = 1.0f;

            PreferenceManager.getDefaultSharedPreferences(mContext)
                    .edit()
                    .putFloat("pointerspeed", pointerSpeed)
                    .apply();

            String text = String.format(Locale.ENGLISH, "Mouse speed %.1f", pointerSpeed);

            if(toast == null)
                toast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
            else
                toast.setText(text);

            toast.show();

        }
    }

    @Override
    public void onSwipeVertical(int edge, float y) {

        if((edge == Gravity.END && AppPref.ScrollRightEdge)
        || (edge == Gravity.START && AppPref.ScrollLeftEdge))
            InputManager.Scroll(y > 0  );

    }



    @Override
    public boolean onTapEdge(int edge) {
        if(!AppPref.RightClickEdge)
            return false;

        if((edge == Gravity.END && AppPref.ScrollRightEdge)
                || (edge == Gravity.START && AppPref.ScrollLeftEdge)) {

            InputManager.RightClick();
            return true;
        }

        return false;
    }


    @Override
    public boolean onScale(ScaleGestureDetector detector) {

        float scalef = detector.getScaleFactor();
        ScreenDrawable.GetInstance().scale(scalef, detector.getFocusX(), detector.getFocusY());
        CursorDrawable.GetInstance().stay();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Setting move keeps the finger lift from being taken as a double click. Setting pinch
        // makes ACTION_MOVE ignored until every finger is up.
        move  = true;
        drag  = false;
        pinch = true;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        ScreenDrawable.GetInstance().bound(getWidth(), getHeight(), true);
    }


    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if(VncFragment.IsNotStreaming())
            VncFragment.EnableStream(true);
        else if(drag)
            InputManager.Hover();
        else if(!doubletap && !longpress && !tap2 && !scroll)
        {
            InputManager.Click();
        }
        drag = false;
        tap2 = false;
        CursorDrawable.GetInstance().setDrag(false);
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public void onFlingRunnable(float velocityX, float velocityY) {
        move(velocityX, velocityY, true);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        doubletap = true;
        hold();
        return true;
    }

    @Override
    public boolean onCommonTouchEvent(MotionEvent event) {

        // On lift or cancel, a still double tap becomes a double click and an unscrolled
        // two-finger tap becomes a right click; all per-gesture flags are then reset.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        float x, y;
        switch (action) {


            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if(doubletap && !move) {
                    InputManager.DoubleClick();
                    drag = false;
                }
                else if(tap2 && !scroll) {
                    InputManager.RightClick();
                    drag = false;
                }

                longpress = false;
                doubletap = false;
                move  	  = false;
                pinch 	  = false;
                scroll 	  = false;
                return true;
            }

            case MotionEvent.ACTION_MOVE:  {
                // While pinching, all motion is left to the scale detector.
                if(pinch)
                    return false;

                int pointerIndex = event.findPointerIndex(activePointerID);
                if(pointerIndex < 0 || pointerIndex > event.getPointerCount() - 1)
                    return false;

                // Motion counts as movement only after the active pointer has travelled more than
                // 3 dp from the down point on either axis, so small jitter still ends as a tap.
                if(!move) {
                    float xDiff = downX - event.getX(pointerIndex);
                    float yDiff = downY - event.getY(pointerIndex);

                    xDiff = Device.PxToDp(Math.abs(xDiff));
                    yDiff = Device.PxToDp(Math.abs(yDiff));

                    move = (xDiff > 3) || (yDiff > 3);

                }

                if (move) {
                    x = event.getX(pointerIndex) - prevX;
                    y = event.getY(pointerIndex) - prevY;

                    // With two fingers down and two-finger scrolling enabled, the delta scrolls
                    // instead of moving the cursor.
                    if(event.getPointerCount() == 2
                            && AppPref.ScrollTwoFinger)
                        scroll(x, y);
                    else
                        move(x, y, false);

                    return true;
                }

                break;
            }
        }
        return false;
    }

    /**
     * Scales each axis on its magnitude in dp, capped at 40, then restores the sign. At 0.2 dp or
     * less the value is left as is. Above 12 dp it is multiplied by pointerSpeed. In between, the
     * gain ramps linearly from 1 toward pointerSpeed. For example, with speed 5 and 6.1 dp:
     * fraction = 5.9/11.8 = 0.5, giving 6.1 × 3 = 18.3.
     */
    private void move(float x, float y, boolean couldbeFling) {

        float dx = Math.min(Device.PxToDp(Math.abs(x)), 40);
        float dy = Math.min(Device.PxToDp(Math.abs(y)), 40);

        // Small movements are accelerated gradually, large ones at full pointer speed
        if(dx <= 0.2f) {}
        else if(dx > 12) {
            dx = dx * pointerSpeed;
        }
        else {
            float fraction = (dx - 0.2f) / (12 - 0.2f);
            dx = dx * (1 + fraction * (pointerSpeed - 1));
        }

        if(dy <= 0.2f) {}
        else if(dy > 12)
            dy = dy * pointerSpeed;
        else {
            float fraction = (dy - 0.2f) / (12 - 0.2f);
            dy = dy * (1 + fraction * (pointerSpeed - 1));
        }


        // A zero delta gives sign 0, so that axis does not move.
        dx = dx * ((x > 0) ? 1 : (x < 0) ? -1 : 0);
        dy = dy * ((y > 0) ? 1 : (y < 0) ? -1 : 0);

        CursorDrawable.GetInstance().translate(dx, dy, getWidth(), getHeight());
        ScreenDrawable.GetInstance().followCursor(dx, dy, getWidth(), getHeight());
        boolean reachedBound = ScreenDrawable.GetInstance().bound(getWidth(), getHeight(), false);

        // When panning hits the screen bound during a live drag rather than a fling, the vertical
        // motion is negated and turned into scrolling.
        if(AppPref.ScrollOverPan
                && reachedBound
                && !couldbeFling) {

            scroll(0, -y);
        }
    }

    private void hold() {
        // The early return keeps a second double tap from sending Drag again while a drag is
        // already active.
        if(drag) return;
        drag = true;
        CursorDrawable.GetInstance().setDrag(true);
        InputManager.Drag();
    }

    /**
     * The axis with the larger magnitude wins, and its distance is taken off the delay budget. An
     * event is sent only once the budget reaches zero or below, and then the budget is refilled
     * from SCROLL_DELAY. With equal magnitudes neither branch fires, yet the flag is still set and
     * the budget refilled.
     */
    private void scroll(float x, float y) {
        if (x != 0 && Math.abs(x) > Math.abs(y)) {
            delay -= Math.abs(x);
            if (delay > 0) return;

            InputManager.KeyTap(KeyManager.GetValue(x < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT));
        } else if (y != 0 && Math.abs(y) > Math.abs(x)) {
            delay -= Math.abs(y);
            if (delay > 0) return;

            InputManager.Scroll(y > 0);
        }
        scroll = true;
        delay = Device.DpToPx(SCROLL_DELAY);
    }

}
