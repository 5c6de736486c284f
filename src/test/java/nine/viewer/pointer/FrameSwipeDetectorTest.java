package nine.viewer.pointer;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nine.material.Device;
import nine.viewer.R;
import nine.viewer.settings.AppPref;
import nine.viewer.view.RfbPeer;
import nine.viewer.view.SlideLayout;

import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FrameSwipeDetectorTest implements FrameSwipeDetector.OnFrameSwipeListener {
    private final List<String> calls = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private final float dp = Device.DpToPx(1);
    private boolean tapHandled;
    private View view;
    private FrameSwipeDetector detector;
    private long downTime;

    @Before
    public void setUp() {
        view = new View(context);
        view.layout(0, 0, 1000, 1000);
        detector = new FrameSwipeDetector(context, this);
    }

    /**
     * A touch from (x, y) moved `steps` times by (dx, dy) dp, then lifted. Per event: '-' left to
     * the other detectors, 'X' turned into a cancel for them, 'C' consumed.
     */
    private String swipe(float x, float y, float dx, float dy, int steps) {
        StringBuilder s = new StringBuilder();
        downTime = SystemClock.uptimeMillis();
        for (int i = 0; i <= steps + 1; i++) {
            int action = i == 0 ? ACTION_DOWN : i > steps ? ACTION_UP : ACTION_MOVE;
            int k = Math.min(i, steps);
            MotionEvent e = MotionEvent.obtain(downTime, downTime, action, x + k * dx * dp, y + k * dy * dp, 0);
            boolean consumed = view.dispatchTouchEvent(e);
            s.append(e.getActionMasked() == ACTION_CANCEL ? 'X' : consumed ? 'C' : '-');
        }
        return s.toString();
    }

    private void check(String... expectedCalls) {
        assertEquals(Arrays.asList(expectedCalls), calls);
        calls.clear();
    }

    @Test
    public void edgeGesturesCallTheirListener() {
        view.setOnTouchListener((v, e) -> detector.onTouchEvent(v, e));
        // along the top edge: one call each 10 dp, after the 3 dp that make it a move
        assertEquals("-XCCCCC", swipe(500, 5 * dp, 5, 0, 5));
        check("top 10", "top 10");
        // up the right edge
        assertEquals("-XCCCCC", swipe(1000 - 5 * dp, 500, 0, -5, 5));
        check("side " + Gravity.END + " -10", "side " + Gravity.END + " -10");
        // in from the left edge: the drawer opens once, past 40 dp
        assertEquals("-XCCCCCC", swipe(5 * dp, 500, 10, 1, 6));
        check("drawer left");
        // a tap on the left edge: a handled tap is a cancel for the others, an unhandled one a tap
        tapHandled = true;
        assertEquals("-X", swipe(5 * dp, 500, 0, 0, 0));
        tapHandled = false;
        assertEquals("--", swipe(5 * dp, 500, 0, 0, 0));
        check("tap " + Gravity.START, "tap " + Gravity.START);
        // pulling down from the top band, or a touch away from the edges, is no edge gesture
        assertEquals("-------", swipe(500, 5 * dp, 0, 5, 5));
        assertEquals("-------", swipe(500, 500, 5, 5, 5));
        check();
    }

    @Test
    public void touchModeScrollsAndRightClicksOnTheRightEdge() throws Exception {
        AppPref.ScrollRightEdge = AppPref.RightClickEdge = true;
        try (RfbPeer peer = RfbPeer.connect(0)) {
            ((SlideLayout) peer.view(R.id.llInput)).setPointerMode(2);
            view = peer.view(R.id.pointerArea);
            float right = view.getWidth() - 5 * dp;
            swipe(right, 100, 0, -5, 5);
            peer.expect("ptr16", "ptr0", "ptr16", "ptr0");
            swipe(right, 100, 0, 0, 0);
            // no left click follows once the double-tap time is over
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            peer.expect("ptr4", "ptr0");
        } finally {
            AppPref.ScrollRightEdge = AppPref.RightClickEdge = false;
        }
    }

    @Override
    public void onSwipeHorizontal(int edge, float d) {
        calls.add("top " + Math.round(d / dp));
    }

    @Override
    public void onSwipeVertical(int edge, float d) {
        calls.add("side " + edge + " " + Math.round(d / dp));
    }

    @Override
    public boolean onTapEdge(int edge) {
        calls.add("tap " + edge);
        return tapHandled;
    }

    @Override
    public void onSwipeDrawerLeft() {
        calls.add("drawer left");
    }

    @Override
    public void onSwipeDrawerRight() {
        calls.add("drawer right");
    }
}
