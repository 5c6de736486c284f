/*
 * Checks that ScreenTabView slides its tab row in and out in a bare activity, and that
 * MainActivity's tabs and a renamed label are rebuilt after a rotation. The slide test toggles the
 * bar and idles the main looper past the animation. It then checks visibility, and that the row
 * ends at the height its layout params had before any slide, also when a second toggle reverses a
 * slide halfway.
 */
package nine.viewer.view;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import nine.viewer.R;
import nine.viewer.activity.AppDriver;
import nine.viewer.activity.MainActivity;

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
        // Taken before any slide, so the asserts show that the animation leaves the row at its own
        // height and not at a height it passed through.
        int height = row.getLayoutParams().height;

        bar.toggle();
        assertEquals(VISIBLE, bar.getVisibility());
        idle(1000);
        assertEquals(VISIBLE, row.getVisibility());
        assertEquals(height, row.getLayoutParams().height);

        bar.toggle();
        // The bar stays visible while the row slides out, and turns GONE only when the slide ends.
        assertEquals(VISIBLE, bar.getVisibility());
        idle(1000);
        assertEquals(GONE, row.getVisibility());
        assertEquals(GONE, bar.getVisibility());
        assertEquals(height, row.getLayoutParams().height);

        // a toggle during a slide turns it back, and the row keeps its own height
        bar.toggle();
        // 100 ms in, the row is mid-slide when the next toggle turns it back.
        idle(100);
        bar.toggle();
        idle(1000);
        assertEquals(GONE, bar.getVisibility());
        assertEquals(height, row.getLayoutParams().height);
    }

    @Test
    public void screenTabsAndTheirLabelsOutliveRotation() {
        ActivityController<MainActivity> c = AppDriver.Start();
        MainActivity a = c.get();
        // Opens the tab bar so that the rotation below happens while it shows.
        a.findViewById(R.id.btnJumpTab).performClick();
        idle(1000);
        ViewGroup row = a.findViewById(R.id.layoutTab);
        row.getChildAt(row.getChildCount() - 1).performClick();  // "+New" becomes a tab
        // A long click on the new tab opens the dialog that edits its label.
        row.getChildAt(1).performLongClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editText)).setText("Mail, web");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // rotated while the bar shows: the tabs are rebuilt from what is saved
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        idle(100);
        // Found again because the configuration change rebuilds the activity's views.
        row = a.findViewById(R.id.layoutTab);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++)
            labels.append(((Button) row.getChildAt(i)).getText()).append('|');
        // The order is the first tab, the renamed one, then the button that adds a tab.
        assertEquals("Center|Mail, web|+New|", labels.toString());
    }
}
