/*
 * Drives the compact key row and the soft keyboard view of an app connected to an RfbPeer, and
 * checks the RFB key and pointer events the peer records, in the order they were sent. setUp
 * connects, shows the keyboard and discards what was sent so far, so each test starts from an
 * empty record. tearDown closes the peer, which releases any held modifier and ends the session
 * before the next test starts. The tests cover a plain key tap, a latched and a held modifier,
 * auto-repeat on a long touch, and the volume and back keys on the soft keyboard view.
 */
package nine.viewer.view;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import nine.viewer.R;
import nine.viewer.hotkey.KeyManager;
import nine.viewer.settings.AppPref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The key rows and the soft keyboard view of the connected app, against RfbPeer. */
@RunWith(RobolectricTestRunner.class)
public class KeyViewTest {
    private RfbPeer peer;
    private CompKeyView comp;
    private SoftKeyView soft;

    @Before
    public void setUp() throws Exception {
        // OS 0 is the Windows PC setting, as RfbPeer.connect documents.
        peer = RfbPeer.connect(0);
        comp = peer.view(R.id.compKeyView);
        soft = peer.view(R.id.softKeyView);
        // the keys reach the soft keyboard view once it shows the keyboard and takes the focus
        soft.showKeyboard();
        // Lets the main looper run the posted work of showing the keyboard before the record is
        // cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        peer.take();    // what the app sent meanwhile
    }

    @After
    public void tearDown() {
        peer.close();
    }

    private void click(int id) {
        comp.findViewById(id).performClick();
    }

    /**
     * Returns whether the soft keyboard view consumed the event; the volume test asserts on that
     * result.
     */
    private boolean type(int action, int keycode) {
        return soft.dispatchKeyEvent(new KeyEvent(action, keycode));
    }

    @Test
    public void compactKeySendsItsKeysym() throws Exception {
        click(R.id.btnEnter);
        // A single tap sends the key's down and then its up, with nothing in between.
        peer.expect("+ff0d", "-ff0d");
    }

    @Test
    public void latchedShiftWrapsTheNextTypedCharacter() throws Exception {
        click(R.id.btnShift);
        assertTrue(KeyManager.GetInstance().IsModifierOn());
        type(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        type(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);
        // The latched modifier goes down before the typed character and comes up after it.
        peer.expect("+ffe1", "+41", "-41", "-ffe1");
        // The latch lasts for one character only.
        assertFalse(KeyManager.GetInstance().IsModifierOn());
    }

    @Test
    public void heldCtrlStaysDownUntilTappedOff() throws Exception {
        comp.findViewById(R.id.btnCtrl).performLongClick();
        click(R.id.btnEnter);
        // A long click holds the modifier: it goes down and stays down across the Enter tap, with
        // no release recorded.
        peer.expect("+ffe3", "+ff0d", "-ff0d");
        // the key shows the hold until the tap releases it
        assertTrue(comp.findViewById(R.id.btnCtrl).isSelected());
        click(R.id.btnCtrl);
        peer.expect("-ffe3");
        assertFalse(comp.findViewById(R.id.btnCtrl).isSelected());
    }

    @Test
    public void longHoldRepeatsUntilLifted() throws Exception {
        View key = comp.findViewById(R.id.btnArrowDown);
        int[] at = new int[2], in = new int[2];
        key.getLocationInWindow(at);
        comp.getLocationInWindow(in);
        // Centre of the key in comp's coordinates: the key's window position minus comp's, plus
        // half its width and height.
        float x = at[0] - in[0] + key.getWidth() / 2f, y = at[1] - in[1] + key.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        comp.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 300));
        comp.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        List<String> got = peer.take();
        // one tap at the long press, then one each 80 ms until the lift 300 ms later
        int taps = Collections.frequency(got, "+ff54");
        // The timing gives 1 + 300 / 80 = 4 taps; the lower bound of 3 allows for how the looper's
        // clock steps.
        assertTrue(got.toString(), taps >= 3 && taps <= 4);
        // Every recorded event is a down or an up of this key, so no other key was sent during the
        // hold.
        assertEquals(taps * 2, got.size());
        assertEquals(taps, Collections.frequency(got, "-ff54"));
    }

    @Test
    public void volumeKeysScrollOnlyWhenSetAndBackIsLeftToTheSystem() throws Exception {
        // A static preference: the finally block turns it off again so later tests are not
        // affected.
        AppPref.ScrollVolKey = true;
        try {
            assertTrue(type(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
            assertTrue(type(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
            peer.expect("ptr8", "ptr0");
            AppPref.ScrollVolKey = false;
            // With the setting off, the view returns false, which leaves the key to the system,
            // and sends nothing.
            assertFalse(type(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
            assertFalse(type(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            peer.expect();
        } finally {
            AppPref.ScrollVolKey = false;
        }
    }
}
