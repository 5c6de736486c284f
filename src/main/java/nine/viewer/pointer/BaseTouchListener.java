/*
 * Routes each touch event on a view to pinch, edge-swipe and tap, long-press and fling detectors,
 * then to a subclass hook, while keeping gesture state that subclasses share. onTouch first
 * updates the tracked pointer and its down and previous positions. It then passes the event to the
 * scale detector for two fingers, and only while no pinch is in progress to the frame swipe
 * detector and the gesture detector for one finger, and finally to onCommonTouchEvent for up to
 * two fingers. Previous positions are refreshed only after all of these ran. Flings become a
 * decaying series of onFlingRunnable calls.
 */
package nine.viewer.pointer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import nine.material.Device;
import nine.viewer.activity.MainActivity;
import nine.viewer.manager.CursorDrawable;
import nine.viewer.manager.ScreenDrawable;
import nine.viewer.view.ViewFragment;

public abstract class BaseTouchListener implements View.OnTouchListener, FrameSwipeDetector.OnFrameSwipeListener, ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener
{
    /**
     * SCROLL_DELAY is in dp and is converted to pixels for the scroll countdown; FLING_SPEED
     * scales the normalised fling velocity into a per-step distance.
     */
    int SCROLL_DELAY = 20; int FLING_SPEED = 500;

    //Listener
    private ScaleGestureDetector scaleGestureDetector;
    private FrameSwipeDetector frameSwipeDetector;
    private GestureDetector gestureDetector;

    Context mContext; private Activity mActivity; private Rect mRect; Vibrator vibrator;
    BaseTouchListener(Context context, Rect rect)
    {
        mContext = context;  mRect = rect;
        vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        scaleGestureDetector = new ScaleGestureDetector(mContext, this);
        frameSwipeDetector = new FrameSwipeDetector(mContext, this);
        gestureDetector = new GestureDetector(mContext, this);
        gestureDetector.setOnDoubleTapListener(this);
        gestureDetector.setIsLongpressEnabled(true);

        // All gesture flags start cleared, and an activePointerID of -1 means no finger is
        // tracked.
        longpress = false;
        doubletap = false;
        move = false;
        drag = false;
        pinch = false;
        activePointerID = -1;
    }
    /**
     * Uses the rect's right and bottom edges as the usable size, and falls back to the device
     * screen size when no rect was given.
     */
    protected int getWidth() { return mRect == null ? Device.SCREEN_WIDTH : mRect.right; }
    protected int getHeight() { return mRect == null ? Device.SCREEN_HEIGHT : mRect.bottom; }

    //Input
    boolean longpress, tap2, doubletap, drag, move, pinch; int activePointerID; float downX, downY, prevX, prevY;
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        fixMultitouch(event);

        // Only two-finger events reach the scale detector; while it reports a gesture in progress,
        // no other detector sees the event.
        if (event.getPointerCount() == 2) scaleGestureDetector.onTouchEvent(event);
        boolean consume = scaleGestureDetector.isInProgress();
        if (!consume && event.getPointerCount() == 1)
            consume = frameSwipeDetector.onTouchEvent(v, event);
        if (!consume && event.getPointerCount() == 1)
            consume = gestureDetector.onTouchEvent(event);
        // The subclass hook runs only when no detector above consumed the event.
        if (!consume && event.getPointerCount() <= 2)
            consume = onCommonTouchEvent(event);

        // Updating prev after the subclass ran keeps its MOVE deltas relative to the previous
        // event; with no valid tracked pointer the old values stay.
        int idx = event.findPointerIndex(activePointerID);
        if (idx > -1 && idx < event.getPointerCount()) {
            prevX = event.getX(idx); prevY = event.getY(idx);
        }
        // Mirrors the drag flag onto the cursor drawable after every event.
        CursorDrawable.GetInstance().setDrag(drag);
        return consume;
    }
    public abstract boolean onCommonTouchEvent(MotionEvent event);
    private boolean fixMultitouch(MotionEvent event)
    {
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                // A new touch resets the scroll countdown, tracks pointer id 0 and puts the down
                // and previous positions at the touch.
                delay = Device.DpToPx(SCROLL_DELAY);
                activePointerID = 0;
                prevX = downX = event.getX(); prevY = downY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The newest finger becomes the tracked pointer, and the down point restarts at
                // its position so the move threshold is measured from it.
                activePointerID = event.getPointerId(event.getPointerCount() - 1);
                int idx = event.findPointerIndex(activePointerID);
                prevX = downX = event.getX(idx); prevY = downY = event.getY(idx);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                activePointerID = -1; break;
            case MotionEvent.ACTION_POINTER_UP:
                // A finger lifting before any move or long press marks a two-finger tap, which
                // subclasses read on release.
                if (!move && !longpress) tap2 = true;
                int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                if (pointerIndex >= 0 && pointerIndex <= event.getPointerCount() - 1) {
                    // If the lifted finger was the tracked one, tracking switches to the other of
                    // the first two pointers.
                    if (event.getPointerId(pointerIndex) == activePointerID)
                        activePointerID = event.getPointerId(pointerIndex == 0 ? 1 : 0);
                }break;
        }
        return true;
    }
    /**
     * A null fragment leaves the stored activity unchanged; the drawer callbacks cast it to
     * MainActivity.
     */
    public void setMainFragment(ViewFragment main) { if (main != null) mActivity = main.getActivity(); }
    @Override
    public void onSwipeDrawerLeft()
    {
        if(mActivity != null) ((MainActivity)mActivity).openDrawerMenu();
    }
    @Override
    public void onSwipeDrawerRight()
    {
        if(mActivity != null) ((MainActivity)mActivity).openDrawerHotkey();
    }

    //Scroll------------------------------------------------------------------------------------------------------------------------------
    float delay;
    /**
     * Set once a scroll step fired in the current gesture, so release and tap confirmation do not
     * also treat it as a tap.
     */
    boolean scroll = false;

    //Fling-------------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY)
    {
        if (e1 == null || e2 == null) return false;
        // Velocity is normalised by the platform maximum and scaled by zoom and FLING_SPEED: at
        // half the maximum velocity and zoom 1, dx0 is 0.5 × 1 × 500 = 250.
        float maxVel = ViewConfiguration.get(mContext).getScaledMaximumFlingVelocity();
        final float dx0, dy0; float zoom = ScreenDrawable.GetInstance().getScale();
        dx0 = vX / maxVel * zoom * FLING_SPEED; dy0 = vY / maxVel * zoom * FLING_SPEED;
        // The first step runs at once, then the runnable reposts itself every 33 ms. Each step
        // multiplies the distance by 0.7 before passing it on, so 16 steps go out (175, 122.5, …
        // for a dx0 of 250) before the counter passes 15.
        new Runnable() {
            int ittr = 0; float dx, dy;
            public void run() {
                if (ittr > 15) return;
                if (dx == 0 && dy == 0) { dx = dx0; dy = dy0; }
                ittr++; dx *= 0.7f; dy *= 0.7f;
                onFlingRunnable(dx, dy);
                new Handler().postDelayed(this, 33);
            }
        }.run();
        return true;
    }
    public abstract void onFlingRunnable(float dx, float dy);
}
