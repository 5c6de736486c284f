/*
 * Connects an RfbPeer with a given OS number, puts "hi" on the device clipboard, taps the drawer's
 * Paste button, and checks the peer's recorded messages in order. The two tests expect the same
 * cut text and the same inner key, and differ only in the outer pair of entries around it.
 */
package nine.viewer.hotkey;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nine.viewer.R;
import nine.viewer.view.RfbPeer;

/** The hotkey drawer's Paste: the clipboard text, then the paste shortcut of the PC's OS. */
@RunWith(RobolectricTestRunner.class)
public class BasicShortkeyTest {

    /**
     * The messages must match expected in exactly this order; closing the peer ends the session
     * even when an assertion fails.
     */
    private void paste(int os, String... expected) throws Exception {
        try (RfbPeer peer = RfbPeer.connect(os)) {
            ClipboardManager cm = (ClipboardManager) peer.activity.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("t", "hi"));
            peer.view(R.id.btnPaste).performClick();
            peer.expect(expected);
        }
    }

    @Test
    public void macPastesWithCommand() throws Exception {
        paste(1, "cut hi", "+ffe7", "+76", "-76", "-ffe7");
    }

    @Test
    public void otherOsPastesWithCtrl() throws Exception {
        paste(2, "cut hi", "+ffe3", "+76", "-76", "-ffe3");
    }
}
