/*
 * Turns touch gestures into direct-touch control, where the cursor is placed where the finger is
 * and dragging pans the remote screen image. The entry points are onCommonTouchEvent and the
 * gesture and scale detector callbacks. They share the flags inherited from BaseTouchListener, and
 * ACTION_UP or ACTION_CANCEL resets those flags. Movement is handled by pan(). Pan zooms after a
 * double tap, moves the cursor during a drag whose press hit it, and otherwise translates the
 * screen. The gesture that ends on finger lift decides the result: a double click, a right click
 * after a long press, or recentering after a two-finger tap.
 */
package nine.viewer.pointer;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import nine.material.Device;
import nine.viewer.hotkey.KeyManager;
import nine.viewer.manager.CursorDrawable;
import nine.viewer.manager.InputManager;
import nine.viewer.manager.ScreenDrawable;
import nine.viewer.manager.VncFragment;
import nine.viewer.settings.AppPref;

public class PanTouchListener extends BaseTouchListener {




    public PanTouchListener(Context context, Rect rect)
    {
        super(context, rect);
    }


    @Override
    public boolean onDown(MotionEvent e) {
        // Records the down point with the cursor so that hold() and pan() can later test whether
        // the press hit it.
        CursorDrawable.GetInstance().hitDown(downX, downY);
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

        // A long press counts only when the finger has not moved and no double tap is in progress.
        // It vibrates, starts a drag at the press point, and marks the press so that lifting sends
        // a right click.
        if(!move && !doubletap) {
            longpress = true;
            vibrator.vibrate(AppPref.VibrateValue);
            hold(e.getX(), e.getY());
        }
    }


    @Override
    public void onSwipeHorizontal(int edge, float x) {
        // A top-edge swipe zooms around the cursor by 1 + x/300. For example, x = 30 gives 1.1 and
        // x = -30 gives 0.9. The image is then bounded and the cursor kept in place.
        if(edge == Gravity.TOP && AppPref.SwipeTopEdge){
            float cx = CursorDrawable.GetInstance().GetX();
            float cy = CursorDrawable.GetInstance().GetY();
            ScreenDrawable.GetInstance().scale(1 + x/300, cx, cy);
            ScreenDrawable.GetInstance().bound(getWidth(), getHeight(), false);
            CursorDrawable.GetInstance().stay();
        }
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
    public void onSwipeVertical(int edge, float y) {

        if((edge == Gravity.END && AppPref.ScrollRightEdge)
                || (edge == Gravity.START && AppPref.ScrollLeftEdge))
            InputManager.Scroll(y > 0  );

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
        // Setting move keeps the finger lift from being taken as a click. Setting pinch makes
        // ACTION_MOVE ignored until every finger is up.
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
        else if(!doubletap && !longpress && !tap2 && !scroll){
            CursorDrawable.GetInstance().setPosition(e.getX(), e.getY(), false);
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
        pan(velocityX, velocityY, true);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        doubletap = true;
        drag = false;
        CursorDrawable.GetInstance().setPosition(e.getX(), e.getY(), false);
        return true;
    }

    @Override
    public boolean onCommonTouchEvent(MotionEvent event) {

        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        float x, y;
        switch (action) {


            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Lift priority is double click first, then right click after a still long press,
                // then a two-finger tap that did not scroll. The hit mark and every gesture flag
                // are then cleared.
                if(doubletap && !move) {
                    InputManager.DoubleClick();
                    drag = false;
                }
                else if(longpress && !move) {
                    InputManager.RightClick();
                    drag = false;
                }
                else if(tap2 && !scroll) {
                    tapTwoFinger();
                    drag = false;
                }
                CursorDrawable.GetInstance().hitClear();
                longpress = false;
                doubletap = false;
                move  	  = false;
                pinch 	  = false;
                scroll 	  = false;
                return true;
            }

            case MotionEvent.ACTION_MOVE:  {
                if(pinch)
                    return false;

                int pointerIndex = event.findPointerIndex(activePointerID);
                if(pointerIndex < 0 || pointerIndex > event.getPointerCount() - 1)
                    return false;

                // Motion counts as movement only beyond 3 dp from the down point on either axis.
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

                    // Two-finger motion scrolls when that option is enabled, and otherwise pans.
                    if(event.getPointerCount() == 2
                     && AppPref.ScrollTwoFinger)
                        scroll(x, y);
                    else
                        pan(x, y, false);

                    return true;
                }

                break;
            }
        }
        return false;
    }

    /**
     * The zoom factor is 1 plus the vertical step divided by 300 and converted to dp, centred on
     * the down point. For example, a converted value of 0.05 scales by 1.05, and a negative value
     * shrinks the image.
     */
    private void pan(float x, float y, boolean couldbeFling) {
        // Dragging after a double tap zooms instead of panning
        if(doubletap) {
            float scalef = 1 + Device.PxToDp(y/300);
            ScreenDrawable.GetInstance().scale(scalef, downX, downY);
            CursorDrawable.GetInstance().setPosition(prevX, prevY, false);
            return;
        }

        boolean reachedBound = false;
        // During a drag, a press that hit the cursor moves the cursor with the finger in drag
        // mode. A press that missed pans the screen instead and keeps the cursor where it is.
        if(drag){
            if(CursorDrawable.GetInstance().isHit())
                CursorDrawable.GetInstance().setPosition(prevX, prevY, true);
            else {
                ScreenDrawable.GetInstance().translate(x, y);
                reachedBound = ScreenDrawable.GetInstance().bound(getWidth(), getHeight(), false);

                CursorDrawable.GetInstance().stay();
            }
        }
        else {
            ScreenDrawable.GetInstance().translate(x, y);
            reachedBound = ScreenDrawable.GetInstance().bound(getWidth(), getHeight(), false);

            CursorDrawable.GetInstance().setPosition(prevX, prevY, false);
        }

        // Only a bounded live pan, not a fling, spills over into scrolling.
        if(AppPref.ScrollOverPan
                && reachedBound
                && !couldbeFling) {

            scroll(0, y);
        }
    }

    /**
     * Ignored while already dragging. Otherwise it sets drag mode, places the cursor at the press
     * point and records that point as hit.
     */
    private void hold(float x, float y) {
        if(drag) return;
        drag = true;
        CursorDrawable.GetInstance().setDrag(true);
        CursorDrawable.GetInstance().setPosition(x, y, false);
        CursorDrawable.GetInstance().hitDown(x, y);

    }

    /**
     * Recentres both the screen image and the cursor using the device's screen size.
     */
    private void tapTwoFinger() {

        int screenWidth  = Device.SCREEN_WIDTH;
        int screenHeight = Device.SCREEN_HEIGHT;

        ScreenDrawable.GetInstance().setCenter(screenWidth, screenHeight);
        CursorDrawable.GetInstance().setCenter(screenWidth, screenHeight);

    }

    /**
     * The axis with the larger magnitude consumes the delay budget. An arrow key or wheel event is
     * sent only when the budget reaches zero or below, and the budget is then refilled. Ties send
     * nothing but still refill the budget.
     */
    private void scroll(float x, float y){
        if(x != 0 && Math.abs(x) > Math.abs(y)) {
            delay -= Math.abs(x);
            if(delay > 0) return;

            InputManager.KeyTap(KeyManager.GetValue(x < 0? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        else if(y != 0 && Math.abs(y) > Math.abs(x)) {
            delay -= Math.abs(y);
            if(delay > 0) return;

            InputManager.Scroll(y > 0);
        }
        scroll = true;
        delay = Device.DpToPx(SCROLL_DELAY);
    }


}
