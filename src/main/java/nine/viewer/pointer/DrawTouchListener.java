/*
 * Implements a direct-pointing touch mode in which the remote cursor follows the finger. A single
 * tap moves the cursor to the touch and clicks. A long press or double tap enters drag mode at the
 * touch point, after which movement pans the screen, or after a double tap zooms it around the
 * down point. Release turns an unmoved double tap into a double click, an unmoved long press into
 * a right click and a two-finger tap into re-centring. Edge swipes zoom or scroll, and two-finger
 * movement scrolls when enabled.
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

public class DrawTouchListener extends BaseTouchListener
{
    public DrawTouchListener(Context context, Rect rect) { super(context, rect); }

    //Swipe Zoom & Scroll ---------------------------------------------------------------------------------------------------------------------
    @Override
    public void onSwipeHorizontal(int edge, float dy)
    {
        // A swipe along the top edge zooms around the cursor by 1 + dy/300, so a dy of 30 gives a
        // factor of 1.1; the view is then bounded.
        if (edge == Gravity.TOP && AppPref.SwipeTopEdge) {
            float x = CursorDrawable.GetInstance().GetX();
            float y = CursorDrawable.GetInstance().GetY();
            ScreenDrawable.GetInstance().scale(1f + dy / 300f, x, y);
            ScreenDrawable.GetInstance().bound(getWidth(), getHeight(), false);
        }
    }
    @Override
    public void onSwipeVertical(int edge, float dx)
    {
        // Side edges scroll only when enabled for that edge, and the sign of dx picks the
        // direction.
        if ((edge == Gravity.END && AppPref.ScrollRightEdge) ||
            (edge == Gravity.START && AppPref.ScrollLeftEdge)) {
            InputManager.Scroll(dx > 0);
        }
    }
    @Override
    public boolean onTapEdge(int edge)
    {
        // An edge tap right-clicks only when edge right-clicking is on and scrolling is enabled
        // for that same edge; otherwise the tap is not consumed.
        if(!AppPref.RightClickEdge) return false;
        if ((edge == Gravity.END && AppPref.ScrollRightEdge) ||
            (edge == Gravity.START && AppPref.ScrollLeftEdge)) {
            InputManager.RightClick(); return true;
        }return false;
    }

    //Pan & Pinch-------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        float scaleFactor = detector.getScaleFactor();
        ScreenDrawable.GetInstance().scale(scaleFactor, detector.getFocusX(), detector.getFocusY());
        return true;
    }
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        // move suppresses the release clicks. pinch makes ACTION_MOVE ignored until release resets
        // it.
        move = true; pinch = true;
        return true;
    }
    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
        // Clamps the view once the pinch ends.
        ScreenDrawable.GetInstance().bound(getWidth(), getHeight(), true);
    }

    //Click-------------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onSingleTapUp(MotionEvent event) { return false; }
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event)
    {
        // When not streaming, the tap only resumes the stream. In drag mode it sends a hover
        // instead of a click. Otherwise it clicks only if no double tap, long press, two-finger
        // tap or scroll marked this gesture. Every path then clears drag and the two-finger tap
        // flag.
        if(VncFragment.IsNotStreaming()) VncFragment.EnableStream(true);
        else if(drag)  InputManager.Hover();
        else if(!doubletap && !longpress && !tap2 && !scroll) {
            CursorDrawable.GetInstance().setPosition(event.getX(), event.getY(), false);
            InputManager.Click();
        } drag = false; tap2 = false; CursorDrawable.GetInstance().setDrag(false); return true;
    }
    @Override
    public boolean onDoubleTapEvent(MotionEvent event) { return false; }
    @Override
    public void onShowPress(MotionEvent event) { }

    //Double Tap Hold---------------------------------------------------------------------------------------------------------------------
    @Override
    public void onLongPress(MotionEvent event)
    {
        // Ignored once the finger has moved or during a double tap; it vibrates for
        // AppPref.VibrateValue and enters drag at the press point.
        if (!move && !doubletap) {
            longpress = true;
            vibrator.vibrate(AppPref.VibrateValue);
            hold(event.getX(), event.getY());
        }
    }
    @Override
    public void onFlingRunnable(float dx, float dy)
    {
        // Fling steps pan only while dragging, and isFling keeps them from spilling into
        // scroll-over-pan.
        if(drag) move(0, 0, dx, dy, true);
    }
    @Override
    public boolean onDoubleTap(MotionEvent event)
    {
        doubletap = true; hold(event.getX(), event.getY()); return true;
    }
    @Override
    public boolean onDown(MotionEvent event) { return true; }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }

    //Interact with Input Event (Move & Click)--------------------------------------------------------------------------------------------
    @Override
    public boolean onCommonTouchEvent(MotionEvent event) //return consume
    {
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_MOVE:
                // During a pinch, MOVE events are left unconsumed until release clears pinch.
                if (pinch) return false;
                int idx = event.findPointerIndex(activePointerID);
                if (!(idx >= 0 && idx <= event.getPointerCount() - 1)) return false;
                // Movement counts only once the tracked finger leaves the down point by more than
                // 3 dp on either axis; until then the event is not consumed, so small jitter still
                // registers as a tap.
                if (!move) move = Device.PxToDp(Math.abs(downX - event.getX(idx))) > 3 || Device.PxToDp(Math.abs(downY - event.getY(idx))) > 3;
                if (!move) return false;
                float dx = event.getX(idx) - prevX, dy = event.getY(idx) - prevY;
                if (event.getPointerCount() == 2 && AppPref.ScrollTwoFinger) {
                    scroll(dx, dy);
                }else {
                    move(event.getX(idx), event.getY(idx), dx, dy, false);
                } return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only one release action fires, chosen in order: unmoved double tap, unmoved long
                // press, then two-finger tap without scrolling. drag is cleared only by a branch
                // that fired, and tap2 stays set until onSingleTapConfirmed.
                if (doubletap && !move){ InputManager.DoubleClick();  drag = false; }
                else if (longpress && !move){ InputManager.RightClick(); drag = false; }
                else if (tap2 && !scroll){ tapTwoFinger(); drag = false; }
                InputManager.Hover();
                longpress = false; doubletap = false; move = false; pinch = false; scroll = false; return true;
        } return false;
    }
    private void move(float x, float y, float dx, float dy, boolean isFling)
    {
        // After a double tap, vertical movement zooms around the down point by 1 plus dy/300
        // converted to dp, so moving down enlarges and moving up shrinks; the cursor stays pinned
        // at the previous finger position.
        if (doubletap) {
            float dz = 1f + Device.PxToDp(dy / 300f);
            ScreenDrawable.GetInstance().scale(dz, downX, downY);
            CursorDrawable.GetInstance().setPosition(prevX, prevY, false);
        }else if (drag) {
            // In drag mode the screen pans by the finger delta and is clamped. When the clamp was
            // hit and scroll-over-pan is on, the vertical delta carries on as scrolling, except
            // during fling steps.
            ScreenDrawable.GetInstance().translate(dx, dy);
            boolean reachedBound = ScreenDrawable.GetInstance().bound(getWidth(), getHeight(), false);
            CursorDrawable.GetInstance().setPosition(prevX, prevY, false);
            if(AppPref.ScrollOverPan && reachedBound && !isFling) scroll(0, dy);
        }else {
            // Without drag, the cursor simply goes to the finger.
            CursorDrawable.GetInstance().setPosition(x, y, true);
        }
    }
    private void hold(float x, float y)
    {
        // A second hold while already dragging keeps the first position.
        if (drag) return;
        drag = true;
        CursorDrawable.GetInstance().setDrag(true);
        CursorDrawable.GetInstance().setPosition(x, y, false);
    }
    private void tapTwoFinger()
    {
        // Two-finger tap re-centres both the screen and the cursor on the device screen size.
        ScreenDrawable.GetInstance().setCenter(Device.SCREEN_WIDTH, Device.SCREEN_HEIGHT);
        CursorDrawable.GetInstance().setCenter(Device.SCREEN_WIDTH, Device.SCREEN_HEIGHT);
    }
    private void scroll(float dx, float dy)
    {
        // Marking drag makes the following confirmed tap hover instead of clicking.
        drag = true;
        // Only the dominant axis counts, and its magnitude is subtracted from delay; a step fires
        // once delay reaches zero or below. With a 40 px delay, 15 px moves fire on the third
        // event (40, 25, 10, -5). Horizontal steps send left or right arrow keys and vertical ones
        // a scroll. Equal magnitudes fire nothing but still reset delay and mark scroll.
        if(dx != 0 && Math.abs(dx) > Math.abs(dy)) {
            delay -= Math.abs(dx); if(delay > 0) return;
            InputManager.KeyTap(KeyManager.GetValue(dx < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT));
        } else if(dy != 0 && Math.abs(dy) > Math.abs(dx)) {
            delay -= Math.abs(dy); if(delay > 0) return;
            InputManager.Scroll(dy > 0);
        } scroll = true; delay = Device.DpToPx(SCROLL_DELAY);
    }
}
