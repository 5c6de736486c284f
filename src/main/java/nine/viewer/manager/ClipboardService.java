/*
 * Forwards the device clipboard's text to the remote side through InputManager.SendText. While it
 * runs as a foreground service, it listens for clipboard changes and forwards each one silently.
 * Start runs the service only when PcPref.BgCopy is set and VncFragment reports a connection;
 * otherwise it stops the service. The public SendText forwards once on demand, shows a toast on
 * failure and then triggers BasicShortkey.Paste.
 */
package nine.viewer.manager;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import nine.material.Device;
import nine.material.Utils;
import nine.viewer.activity.MainActivity;
import nine.viewer.hotkey.BasicShortkey;
import nine.viewer.pc.PcPref;

public class ClipboardService extends Service {
    private ClipboardManager clipboard;
    /**
     * Registered in onCreate and removed in onDestroy; it passes false, so background copies show
     * no toast and send no paste.
     */
    private ClipboardManager.OnPrimaryClipChangedListener clipboardListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        public void onPrimaryClipChanged() {
            SendText(ClipboardService.this, false, clipboard);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.addPrimaryClipChangedListener(clipboardListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (clipboard != null) clipboard.removePrimaryClipChangedListener(clipboardListener);
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Promotes the service to the foreground on each start, which startForegroundService on
        // Android O and later requires. START_NOT_STICKY keeps the system from restarting the
        // service after it is killed.
        startForeground(169, MainActivity.CreateNotification(this));
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    public static void Start(Context context) {
        // Calling Start is also how the service gets turned off when background copy is disabled
        // or the session has ended.
        if (!PcPref.BgCopy || !VncFragment.IsConnected()) {
            Stop(context);
            return;
        }

        Intent service = new Intent(context, ClipboardService.class);
        if (Device.IsAbove(Build.VERSION_CODES.O))
            context.startForegroundService(service);
        else
            context.startService(service);
    }

    public static void Stop(Context context) {
        context.stopService(new Intent(context, ClipboardService.class));
    }

    public static void SendText(Context context, boolean showError) {
        SendText(context, showError, null);
    }


    private static void SendText(Context context, boolean showError, ClipboardManager clipboardManager) {
        if (context == null) return;
        if (clipboardManager == null)
            clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = clipboardManager.getPrimaryClip();
        if (clip == null || !clipboardManager.hasPrimaryClip()) {
            if (showError) Utils.Toast(context, "Empty clipboard");
            return;
        }

        // Takes the first item with non-empty text. With no items, text stays empty. If every item
        // is empty, text holds the last item's text, which may be null. Both cases fail the check
        // below.
        CharSequence text = "";
        for (int i = 0; i < clip.getItemCount(); i++) {
            text = clip.getItemAt(i).getText();
            if (text != null && text.length() > 0)
                break;
        }

        if (text == null || text.length() == 0) {
            if (showError) Utils.Toast(context, "Invalid clipboard");
            return;
        }

        InputManager.SendText(text.toString());
        if (showError)
            BasicShortkey.Paste();
    }
}
