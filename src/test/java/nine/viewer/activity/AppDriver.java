package nine.viewer.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import nine.viewer.R;

import static org.robolectric.Shadows.shadowOf;

/** Drives MainActivity as a user would: the PC list, its dialogs, and waiting for the session. */
public class AppDriver {
    public static ActivityController<MainActivity> Start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Fills the add/edit dialog that is showing; a null field is left as it is. */
    public static void FillPc(String label, String ip, String port, String pass) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        set(d, R.id.editLabel, label);
        set(d, R.id.editIp, ip);
        set(d, R.id.editPort, port);
        set(d, R.id.editPass, pass);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle();
    }

    private static void set(Dialog d, int id, String value) {
        if (value != null) ((EditText) d.findViewById(id)).setText(value);
    }

    public static void AddPc(MainActivity a, String label, String ip, String port, String pass) {
        a.findViewById(R.id.btnAddPc).performClick();
        Idle();
        FillPc(label, ip, port, pass);
    }

    public static ListView PcList(MainActivity a) {
        return (ListView) a.findViewById(R.id.listPc);
    }

    /** Taps the PC at this position and lets VncFragment's one-second start delay pass. */
    public static void Connect(MainActivity a, int position) {
        ListView list = PcList(a);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    public static void Idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean WaitFor(long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            Idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        Idle();
        return condition.getAsBoolean();
    }
}
