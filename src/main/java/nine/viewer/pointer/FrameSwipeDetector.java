package nine.viewer.pointer;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import nine.material.Device;

/**
 * Gestures that start in a band along the top, left or right edge of the view: a swipe along the
 * top edge, a swipe along a side edge, a tap on a side edge, and a swipe in from a side edge.
 * The touch goes on to the other detectors until it turns out to be an edge gesture; from then on
 * they get a cancel and this detector consumes the rest of it.
 */
public class FrameSwipeDetector {

    private static final int EDGE = 20;         //dp, width of the edge bands
    private static final int SLOP = 3;          //dp a finger moves before it counts as a move
    private static final int STEP = 10;         //dp of swipe along an edge for each callback
    private static final int DRAWER = 40;       //dp of swipe in from a side that opens a drawer

    private OnFrameSwipeListener listener;
    private int longPressTimeout;

    private int edge;                   //band the touch started in, 0 for none
    private boolean swiping;            //the touch is an edge gesture
    private boolean drawer;             //the touch is a swipe in from a side
    private float downX, downY, prevX, prevY;
    private float along;                //swipe along the edge since the last callback

    public FrameSwipeDetector(Context context, OnFrameSwipeListener listener) {
        this.listener = listener;
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
    }

    /**
     * @return true when the event belongs to an edge gesture and nobody else should handle it
     */
    public boolean onTouchEvent(View v, MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float band = Device.DpToPx(EDGE);
                edge = 0;
                if (x < band)
                    edge = Gravity.START;
                else if (x > v.getWidth() - band)
                    edge = Gravity.END;
                else if (y < band)
                    edge = Gravity.TOP;
                swiping = false;
                drawer = false;
                along = 0;
                downX = prevX = x;
                downY = prevY = y;
                // the down still goes to the other detectors: the touch may be no edge gesture
                return false;

            case MotionEvent.ACTION_MOVE:
                if (edge == 0) return swiping;
                float dx = x - prevX, dy = y - prevY;
                prevX = x;
                prevY = y;
                if (!swiping) {
                    float mx = Device.PxToDp(Math.abs(x - downX)), my = Device.PxToDp(Math.abs(y - downY));
                    if (mx <= SLOP && my <= SLOP) return false;
                    boolean inward = edge == Gravity.START ? x > downX : x < downX;
                    if (edge == Gravity.TOP && mx > my) {
                        swiping = true;
                    } else if (edge != Gravity.TOP && my >= mx) {
                        swiping = true;
                    } else if (edge != Gravity.TOP && inward) {
                        swiping = true;
                        drawer = true;
                    } else {
                        edge = 0;   //not an edge gesture
                        return false;
                    }
                    cancelOthers(event);
                    return false;
                }
                if (drawer) {
                    if (edge != 0 && Device.PxToDp(Math.abs(x - downX)) > DRAWER) {
                        if (edge == Gravity.START)
                            listener.onSwipeDrawerLeft();
                        else
                            listener.onSwipeDrawerRight();
                        edge = 0;   //once per swipe
                    }
                    return true;
                }
                along += edge == Gravity.TOP ? dx : dy;
                if (Device.PxToDp(Math.abs(along)) >= STEP) {
                    if (edge == Gravity.TOP)
                        listener.onSwipeHorizontal(edge, along);
                    else
                        listener.onSwipeVertical(edge, along);
                    along = 0;
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (swiping) return true;
                // a quick tap on a side edge
                if (edge == Gravity.START || edge == Gravity.END) {
                    boolean tap = Device.PxToDp(Math.abs(x - downX)) <= SLOP && Device.PxToDp(Math.abs(y - downY)) <= SLOP
                            && event.getEventTime() - event.getDownTime() < longPressTimeout;
                    if (tap && listener.onTapEdge(edge))
                        cancelOthers(event);
                }
                return false;

            case MotionEvent.ACTION_CANCEL:
                boolean consume = swiping;
                edge = 0;
                swiping = false;
                return consume;
        }
        return swiping;
    }

    /**
     * The other detectors saw the start of this touch: turning the event into a cancel ends the
     * touch for them (a pending long press or tap included) before this detector takes it over.
     */
    private void cancelOthers(MotionEvent event) {
        event.setAction(MotionEvent.ACTION_CANCEL);
    }

    public interface OnFrameSwipeListener {
        /**
         * A swipe along the top edge.
         *
         * @param d the move since the last call, negative to the left
         */
        void onSwipeHorizontal(int edge, float d);

        /**
         * A swipe along the left (Gravity.START) or right (Gravity.END) edge.
         *
         * @param d the move since the last call, negative upwards
         */
        void onSwipeVertical(int edge, float d);

        /**
         * @return true when the tap was handled, so nobody else takes it as a click
         */
        boolean onTapEdge(int edge);

        void onSwipeDrawerLeft();

        void onSwipeDrawerRight();
    }
}
