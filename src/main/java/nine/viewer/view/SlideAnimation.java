package nine.viewer.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import java.util.WeakHashMap;

/**
 * Slides a view in or out by animating its height; it ends VISIBLE or GONE with its own layout
 * height. The other view, if given, takes the same visibility.
 */
public class SlideAnimation {

    private static final int DURATION = 200;   //ms

    // The slide running on each view: a new slide on the same view takes over from it.
    private static final WeakHashMap<View, SlideAnimation> running = new WeakHashMap<>();

    private final View view, other;
    private final int layoutHeight;             //the height to restore at the end
    private final boolean wasShowing;           //the running slide this one took over was showing
    private final boolean tookOver;
    private boolean showing;
    private ValueAnimator animator;

    public SlideAnimation(View view) {
        this(view, null);
    }

    public SlideAnimation(View view, View other) {
        this.view = view;
        this.other = other;
        SlideAnimation last = running.remove(view);
        tookOver = last != null;
        if (tookOver) {
            last.animator.removeAllListeners();
            last.animator.cancel();
            layoutHeight = last.layoutHeight;
            wasShowing = last.showing;
        } else {
            layoutHeight = view.getLayoutParams().height;
            wasShowing = view.getVisibility() == View.VISIBLE;
        }
    }

    public void toggle() {
        if (wasShowing)
            collapse();
        else
            expand();
    }

    public void expand() {
        int target = layoutHeight;
        if (target < 0) {
            // wrap or match the content: measure it at the parent's width
            View parent = (View) view.getParent();
            int width = parent == null ? 0 : parent.getWidth();
            int widthSpec = width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            target = view.getMeasuredHeight();
        }
        // From 1 px, not 0: a view of no size loses the focus at layout (SoftKeyView needs it for
        // the keys).
        int from = view.getVisibility() == View.VISIBLE ? currentHeight() : 1;
        setHeight(from);
        setVisibility(View.VISIBLE);
        start(true, from, target);
    }

    public void collapse() {
        if (view.getVisibility() != View.VISIBLE) {
            setVisibility(View.GONE);
            return;
        }
        start(false, currentHeight(), 0);
    }

    private int currentHeight() {
        // while a slide runs, the layout height holds the animated height
        return tookOver ? view.getLayoutParams().height : view.getHeight();
    }

    private void start(boolean show, int from, int to) {
        showing = show;
        animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeight((int) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                running.remove(view);
                if (!showing)
                    setVisibility(View.GONE);
                setHeight(layoutHeight);
            }
        });
        running.put(view, this);
        animator.start();
    }

    private void setHeight(int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    private void setVisibility(int visibility) {
        view.setVisibility(visibility);
        if (other != null)
            other.setVisibility(visibility);
    }
}
