package nine.viewer.view;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import nine.viewer.R;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SlideAnimationTest {

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void screenTabRowSlidesInAndOutWithTheBar() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenTabView bar = new ScreenTabView(activity);
        activity.setContentView(bar);
        View row = bar.findViewById(R.id.layoutTab);
        int height = row.getLayoutParams().height;

        bar.toggle();
        assertEquals(VISIBLE, bar.getVisibility());
        idle(1000);
        assertEquals(VISIBLE, row.getVisibility());
        assertEquals(height, row.getLayoutParams().height);

        bar.toggle();
        assertEquals(VISIBLE, bar.getVisibility());
        idle(1000);
        assertEquals(GONE, row.getVisibility());
        assertEquals(GONE, bar.getVisibility());
        assertEquals(height, row.getLayoutParams().height);

        // a toggle during a slide turns it back, and the row keeps its own height
        bar.toggle();
        idle(100);
        bar.toggle();
        idle(1000);
        assertEquals(GONE, bar.getVisibility());
        assertEquals(height, row.getLayoutParams().height);
    }
}
