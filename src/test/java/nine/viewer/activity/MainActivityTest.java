/*
 * Robolectric tests that drive MainActivity through the AppDriver helpers, against real loopback
 * servers from VncServer or a plain listening socket. They cover the saved PC list and its
 * persistence across new activities, the password prompt and its failure paths, auto-connect to
 * the last session, the network scan, and sending the clipboard. Preferences are written before
 * Start so that the activity reads them while it is being created. The session and the premium
 * flag are reached through static calls, so tearDown resets them to keep one test's state out of
 * the next.
 */
package nine.viewer.activity;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import nine.material.settings.SettingsActivity;
import nine.material.vending.StoreActivity;
import nine.viewer.R;
import nine.viewer.VncServer;
import nine.viewer.manager.ClipboardService;
import nine.viewer.manager.ScreenDrawable;
import nine.viewer.manager.VncFragment;
import nine.viewer.pc.PcPref;
import nine.viewer.pc.Profile;

import static nine.viewer.activity.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void tearDown() {
        // Ends any session a test left open, including one from a failed assertion, before the
        // next test starts.
        VncFragment.EndSession();
        StoreActivity.SetPremiumForTest(false);
    }

    /**
     * Rows in the PC list adapter are Profile objects; i is the adapter position.
     */
    private static Profile item(MainActivity a, int i) {
        return (Profile) PcList(a).getAdapter().getItem(i);
    }

    /**
     * Reads the text of a view inside the newest dialog, for example the IP field of the edit
     * dialog.
     */
    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void savedPcsAreAddedEditedDeletedAndKept() {
        // Stored before the activity starts, so a newly added PC takes os 2, as the assertion on
        // item 0 shows.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("default_os", "2").commit();
        MainActivity a = Start().get();
        for (int id : new int[]{R.id.screenSurface, R.id.toolbarView, R.id.screenTabView, R.id.flipKeyView,
                R.id.compKeyView, R.id.softKeyView, R.id.drawerMenu, R.id.drawerHotkey})
            assertNotNull(a.findViewById(id));
        a.findViewById(R.id.btnSettings).performClick();
        // The settings button is expected to start SettingsActivity for a result, not with a plain
        // start.
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        AddPc(a, "Office", "10.1.2.3", "5901", "pw");
        // A blank label and port: the name then falls back to ip:port with 5900, as checked below.
        AddPc(a, "", "10.1.2.4", "", "");
        // Same ip and port again: the first entry is updated, not twinned.
        AddPc(a, "Desk", "10.1.2.3", "5901", null);
        // Three adds leave two rows because the third matched the first by ip and port.
        assertEquals(2, PcList(a).getCount());
        assertEquals("Desk", item(a, 0).getName());
        assertEquals(2, item(a, 0).os);
        assertEquals("10.1.2.4:5900", item(a, 1).getName());

        // A fresh activity reloads the list from storage, which proves the adds were saved.
        MainActivity b = Start().get();
        assertEquals(2, PcList(b).getCount());
        View row = PcList(b).getAdapter().getView(1, null, PcList(b));
        // Row 1 has os 2 from the default, and its info line shows Linux for it.
        assertEquals("Linux", ((TextView) row.findViewById(R.id.txtInfo)).getText().toString());
        row.findViewById(R.id.btnEdit).performClick();
        Idle();
        assertEquals("10.1.2.4", dialogText(R.id.editIp));
        // Null ip and password leave those fields as they were loaded, so only the label and the
        // port change.
        FillPc("Lab", null, "5902", null);
        assertEquals("Lab", item(b, 1).getName());
        PcList(b).getAdapter().getView(0, null, PcList(b)).findViewById(R.id.btnEdit).performClick();
        Idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Idle();

        // A third activity checks that both the edit of row 1 and the deletion of row 0 were
        // saved.
        MainActivity c = Start().get();
        assertEquals(1, PcList(c).getCount());
        assertEquals("Lab", item(c, 0).getName());
        assertEquals("5902", item(c, 0).port);
    }

    @Test
    public void connectsWithPasswordDialogAndShowsWrongPassword() throws Exception {
        // The server wants "secret", but the PC is saved with an empty password, so the app must
        // ask for one.
        try (VncServer server = new VncServer("tiger", "secret")) {
            MainActivity a = Start().get();
            AddPc(a, "Tiger", "127.0.0.1", "" + server.port, "");
            Connect(a, 0);
            // The prompt is recognised by its editText field, not just by any dialog showing.
            assertTrue(WaitFor(10000, () -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.editText) != null));
            AlertDialog pass = (AlertDialog) ShadowDialog.getLatestDialog();
            // OK is pressed on an empty field.
            pass.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Idle();
            // An empty entry asks again.
            AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
            // A different dialog object proves that a new prompt was shown.
            assertNotSame(pass, again);
            ((EditText) again.findViewById(R.id.editText)).setText("wrong");
            again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Moves the main looper past the one-second start delay, as Connect does, so the
            // attempt with the wrong password runs.
            shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(1100));
            // The failure text has to appear in a message dialog, and no session may remain.
            assertTrue(WaitFor(10000, () -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                    && dialogText(android.R.id.message).contains("Authentication failure")));
            assertFalse(VncFragment.IsConnected());

            // The session is ended while the password is asked: Connect then starts nothing.
            Connect(a, 0);
            assertTrue(WaitFor(10000, () -> ShadowDialog.getLatestDialog().findViewById(R.id.editText) != null));
            AlertDialog late = (AlertDialog) ShadowDialog.getLatestDialog();
            // Disconnect is pressed while the prompt is still open; entering the right password
            // afterwards must not connect.
            a.findViewById(R.id.btnDisconnect).performClick();
            ((EditText) late.findViewById(R.id.editText)).setText("secret");
            late.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertFalse(VncFragment.IsConnected());

            // Stores "secret" on the entry, so the next Connect goes ahead without a prompt.
            FillPcAgain(a, server);
            Connect(a, 0);
            // Connected alone is not enough: the screen must also have a first frame.
            assertTrue(WaitFor(10000, () -> VncFragment.IsConnected() && ScreenDrawable.GetInstance().isReady()));
            assertEquals("Tiger", VncFragment.GetLabel());
            // After a session the entry's os is not negative, unlike the -1 a scan leaves.
            assertTrue(item(a, 0).os >= 0);
            String info = ((TextView) PcList(a).getAdapter().getView(0, null, PcList(a)).findViewById(R.id.txtInfo)).getText().toString();
            // After a connection, the row's info line ends with a marker character.
            assertTrue(info, info.endsWith("\uD83D\uDD0C"));

            a.findViewById(R.id.btnDisconnect).performClick();
            Idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(WaitFor(5000, () -> !VncFragment.IsConnected()));
        }
    }

    /**
     * Opens the edit dialog for row 0 and changes only the password field.
     */
    private static void FillPcAgain(MainActivity a, VncServer server) {
        PcList(a).getAdapter().getView(0, null, PcList(a)).findViewById(R.id.btnEdit).performClick();
        Idle();
        FillPc(null, null, null, "secret");
    }

    @Test
    public void autoConnectsToLastSessionWhenPaidAndPausesStreamOnStop() throws Exception {
        try (VncServer server = new VncServer("tiger", null)) {
            Application app = RuntimeEnvironment.getApplication();
            Profile pc = new Profile();
            pc.ip = "127.0.0.1";
            pc.port = "" + server.port;
            pc.label = "Last";
            // The last session is stored as the Profile's bundle, where the app looks for it when
            // auto-connect is on.
            PcPref.SaveLastSession(app, pc.toBundle());
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_connect", true).commit();

            Start();
            shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(1100));
            // With auto_connect on but no premium, the start delay passes and nothing connects.
            assertFalse("unpaid: no auto connect", VncFragment.IsConnected());

            StoreActivity.SetPremiumForTest(true);
            ActivityController<MainActivity> c = Start();
            // A new activity, now with premium, starts the last session by itself after the delay.
            shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertTrue(WaitFor(10000, () -> VncFragment.IsConnected() && ScreenDrawable.GetInstance().isReady()));
            assertEquals("Last", VncFragment.GetLabel());
            // the whole 320x240 desktop fits the screen
            View surface = c.get().findViewById(R.id.screenSurface);
            // The scale fits the whole 320x240 desktop: a 1080x1920 surface gives min(3.375, 8) =
            // 3.375.
            assertEquals(Math.min(surface.getWidth() / 320f, surface.getHeight() / 240f), ScreenDrawable.GetInstance().getScale(), 0.001f);

            // Pausing and then stopping the activity must stop the stream.
            c.pause().stop();
            assertTrue(VncFragment.IsNotStreaming());
            c.start().resume();
            View area = c.get().findViewById(R.id.pointerArea);
            long t = SystemClock.uptimeMillis();
            float x = area.getWidth() / 2f, y = area.getHeight() / 2f;
            // A tap in the middle of the pointer area, with down and up 50 ms apart.
            area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            area.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(400));
            // 400 ms of looper time after the tap is enough for the stream to start again.
            assertFalse("a tap resumes the stream", VncFragment.IsNotStreaming());
        }
    }

    @Test
    public void scanListsLoopbackHostThatAnswers() throws Exception {
        // A plain listening socket stands in for a VNC host; it only has to accept the connection.
        try (ServerSocket listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            StoreActivity.SetPremiumForTest(true);
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("scan_manual", true).putString("scan_from", "127.0.0.1").putString("scan_to", "127.0.0.3")
                    .putString("scan_port", "" + listener.getLocalPort()).putString("scan_timeout", "300").commit();
            MainActivity a = Start().get();
            View scan = a.findViewById(R.id.btnScan);
            scan.performClick();
            // The scan button stays disabled while a scan runs, so its being enabled again marks
            // the end.
            assertTrue(WaitFor(10000, scan::isEnabled));
            assertEquals(1, PcList(a).getCount());
            // A scanned host is added with os -1, since nothing was learned about its system.
            assertEquals(-1, item(a, 0).os);
            assertEquals("127.0.0.1", item(a, 0).ip);
            assertEquals("" + listener.getLocalPort(), item(a, 0).port);
        }
    }

    @Test
    public void pasteAndBackgroundCopySendTheClipboard() throws Exception {
        try (VncServer server = new VncServer("tiger", null)) {
            Application app = RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bg_copy", true).commit();
            ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            MainActivity a = Start().get();
            a.findViewById(R.id.btnPaste).performClick();
            // Before any session, pasting with an empty clipboard only shows a toast.
            assertEquals("Empty clipboard", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

            AddPc(a, "", "127.0.0.1", "" + server.port, "");
            Connect(a, 0);
            assertTrue(WaitFor(10000, () -> VncFragment.IsConnected() && ScreenDrawable.GetInstance().isReady()));
            clipboard.setPrimaryClip(ClipData.newPlainText("t", "pasted text"));
            a.findViewById(R.id.btnPaste).performClick();
            // The text has to reach the server's X clipboard; VncServer.poll waits because it
            // arrives later.
            assertTrue(VncServer.poll(5000, () -> sel(server).equals("pasted text")));

            // With bg_copy on, connecting asked for ClipboardService; Robolectric only records
            // that intent, so the test builds the service from it.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(ClipboardService.class.getName(), started.getComponent().getClassName());
            ClipboardService service = Robolectric.buildService(ClipboardService.class, started).create().startCommand(0, 1).get();
            assertNotNull(shadowOf(service).getLastForegroundNotification());
            // With the service running, a clipboard change alone, with no button press, has to
            // reach the server.
            clipboard.setPrimaryClip(ClipData.newPlainText("t", "copied in background"));
            assertTrue(VncServer.poll(5000, () -> sel(server).equals("copied in background")));
        }
    }

    /**
     * Any failure reading the X clipboard returns an empty string, so poll keeps waiting instead
     * of throwing.
     */
    private static String sel(VncServer server) {
        try {
            return server.x("xsel -b -o");
        } catch (Exception e) {
            return "";
        }
    }
}
