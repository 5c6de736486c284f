/*
 * Implements a fixed-cursor touch mode in which finger movement pans the remote screen instead of
 * moving the cursor. Taps click wherever the cursor already is, a double tap starts a remote drag,
 * a two-finger tap right-clicks and flings keep panning. Pinches and top-edge swipes zoom, side
 * edges scroll, and two-finger movement scrolls when enabled. CursorDrawable.stay() follows each
 * zoom and pan. Gesture flags come from BaseTouchListener and are cleared on release and on
 * confirmed taps.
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

public class FixedTouchListener extends BaseTouchListener
{
    public FixedTouchListener(Context context, Rect rect) { super(context, rect); }

    //Swipe Zoom & Scroll ---------------------------------------------------------------------------------------------------------------------
    @Override
    public void onSwipeHorizontal(int edge, float dy) {
        if (edge == Gravity.TOP && AppPref.SwipeTopEdge) {
            float x = CursorDrawable.GetInstance().GetX();
            float y = CursorDrawable.GetInstance().GetY();
            // Zooms around the cursor by 1 + dy/300, so a dy of 30 gives 1.1, then clamps the
            // view.
            ScreenDrawable.GetInstance().scale(1f + dy / 300f, x, y);
            ScreenDrawable.GetInstance().bound(getWidth(), getHeight(), false);
            CursorDrawable.GetInstance().stay();
        }
    }
    @Override
    public void onSwipeVertical(int edge, float dx) {
        if ((edge == Gravity.END && AppPref.ScrollRightEdge) ||
                (edge == Gravity.START && AppPref.ScrollLeftEdge)) {
            InputManager.Scroll(dx > 0);
        }
    }
    @Override
    public boolean onTapEdge(int edge)
    {
        // An edge tap right-clicks only when edge right-clicking and scrolling on that same edge
        // are both enabled.
        if (!AppPref.RightClickEdge) return false;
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
        // stay() follows every pinch step, as it does every pan and edge zoom.
        CursorDrawable.GetInstance().stay(); return true;
    }
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        // A pinch marks movement, drops any drag and makes MOVE events ignored until release
        // clears pinch.
        move = true; drag = false; pinch = true; return true;
    }
    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
        ScreenDrawable.GetInstance().bound(getWidth(), getHeight(), true);
    }

    //Click-------------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onSingleTapUp(MotionEvent event) { return false; }
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event)
    {
        // The click goes to the current cursor position without moving it, and only when no double
        // tap, long press, two-finger tap or scroll marked the gesture.
        if(VncFragment.IsNotStreaming()) VncFragment.EnableStream(true);
        else if(drag) InputManager.Hover();
        else if(!doubletap && !longpress && !tap2 && !scroll) InputManager.Click();
        drag = false; tap2 = false; CursorDrawable.GetInstance().setDrag(false); return true;
    }
    @Override
    public boolean onDoubleTapEvent(MotionEvent event) { return false; }
    @Override
    public void onShowPress(MotionEvent event) { }

    //Double Tap Hold---------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onDown(MotionEvent event) {
        return true;
    }
    @Override
    public void onLongPress(MotionEvent event)
    {
    }
    @Override
    public void onFlingRunnable(float dx, float dy)
    {
        // Every fling step pans whether or not a drag is active, and isFling blocks
        // scroll-over-pan.
        pan(dx, dy, true);
    }
    @Override
    public boolean onDoubleTap(MotionEvent event)
    {
        // Sets doubletap so that an unmoved release sends a double click, and starts a remote
        // drag.
        doubletap = true; hold(); return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }

    //Interact with Input Event (Move & Click)--------------------------------------------------------------------------------------------
    @Override
    public boolean onCommonTouchEvent(MotionEvent event) //return consume
    {
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_MOVE:
                if(pinch) return false;
                int idx = event.findPointerIndex(activePointerID);
                if (!(idx >= 0 && idx <= event.getPointerCount() - 1)) return false;
                // Movement counts only after the finger leaves the down point by more than 3 dp on
                // either axis; until then small jitter still registers as a tap.
                if (!move) move = Device.PxToDp(Math.abs(downX - event.getX(idx))) > 3 || Device.PxToDp(Math.abs(downY - event.getY(idx))) > 3;
                if (!move) return false; float dx = event.getX(idx) - prevX, dy = event.getY(idx) - prevY;
                // Two fingers scroll when enabled; otherwise both one- and two-finger movement
                // pans.
                if (event.getPointerCount() == 2 && AppPref.ScrollTwoFinger) {
                    scroll(dx, dy);
                }else {
                    pan(dx, dy, false);
                } return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release picks one action in order: an unmoved double tap gives a double click,
                // an unmoved long press a right click, and a two-finger tap without scrolling also
                // a right click. drag is cleared only when one of these fires, and tap2 waits for
                // onSingleTapConfirmed.
                if(doubletap && !move){ InputManager.DoubleClick(); drag = false; }
                else if(longpress && !move) { InputManager.RightClick(); drag = false; }
                else if(tap2 && !scroll) { InputManager.RightClick(); drag = false; }
                longpress = false; doubletap = false; move = false; pinch = false; scroll = false; return true; }
        return false;
    }
    private void pan(float dx, float dy, boolean isFling)
    {
        float rx = Device.PxToDp(Math.abs(dx));
        float ry = Device.PxToDp(Math.abs(dy));
        // Small strokes snap to their dominant axis: if the larger delta is under 0.4 dp, the
        // smaller one is dropped, so 0.3 dp across and 0.1 dp down pans only across. Larger
        // strokes keep both axes.
        if (rx > ry && rx < 0.4f) dy = 0;
        else if (ry > rx && ry < 0.4f) dx = 0;

        ScreenDrawable.GetInstance().translate(dx, dy);
        // When the pan hits the clamp and scroll-over-pan is on, the vertical delta carries on as
        // scrolling, except during fling steps.
        boolean reachedBound = ScreenDrawable.GetInstance().bound(getWidth(), getHeight(), false);
        CursorDrawable.GetInstance().stay();
        if(AppPref.ScrollOverPan && reachedBound && !isFling) scroll(0, dy);
    }
    private void hold()
    {
        // Repeating a hold while dragging neither resends the drag nor changes anything.
        if (drag) return;
        drag = true;
        CursorDrawable.GetInstance().setDrag(true);
        InputManager.Drag();
    }
    private void scroll(float dx, float dy)
    {
        // The dominant axis is subtracted from delay, and a step fires at zero or below: arrow
        // keys for horizontal, a scroll for vertical. Unlike direct mode, drag is not set here.
        if(dx != 0 && Math.abs(dx) > Math.abs(dy)) {
            delay -= Math.abs(dx); if(delay > 0) return;
            InputManager.KeyTap(KeyManager.GetValue(dx < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT));
        } else if(dy != 0 && Math.abs(dy) > Math.abs(dx)) {
            delay -= Math.abs(dy);  if(delay > 0) return;
            InputManager.Scroll(dy > 0);
        }
        scroll = true; delay = Device.DpToPx(SCROLL_DELAY);
    }
}
