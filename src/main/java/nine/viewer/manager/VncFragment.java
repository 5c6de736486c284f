/*
 * Manages the VNC connection lifecycle for the UI: it starts a Session thread from a bundle of
 * server details, receives its callbacks as a SessionListener, and turns them into progress,
 * password and disconnect dialogs and VncListener calls. The session and its bundle are static, so
 * they outlive fragment instances and are reachable through the static helpers. connect ends any
 * previous session, copies the bundle and starts the thread a second later, while EndSession
 * closes the session and clears both. Dialog and listener work from callbacks is posted with
 * runOnUiThread and only done while the fragment is still added to a live activity.
 */
package nine.viewer.manager;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import nine.material.Utils;
import nine.viewer.R;
import nine.viewer.pc.PcPref;
import nine.viewer.vnc.Session;

public class VncFragment extends Fragment implements Session.SessionListener {

    /**
     * Static so a recreated fragment sees the same connection. BundlePC holds the server details
     * read here under the keys ip, port, pass, os and label.
     */
    private static Session sSession;
    private static Bundle BundlePC;

    private VncListener mListener;

    private ProgressDialog progressDialog;

    private AlertDialog dcDialog;

    private AlertDialog passDialog;

    private InputMethodManager imm;

    private ClipboardManager clipboard;

    public VncFragment() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        }
        // A stored session whose thread is no longer alive is torn down when the fragment's
        // activity is created again.
        if (sSession != null && !sSession.isAlive()) {
            endSession();
        }
    }

    public interface VncListener {

        void onConnected();

        void onDisconnected();

    }

    public void setVncListener(VncListener listener) {
        mListener = listener;
    }

    /**
     * Reconnects to the saved last session unless it matches the current ip and port. An empty
     * port defaults to 5900 here and in SamePC, so a saved host with no port matches the same host
     * on 5900.
     */
    public void connectToLastSession() {
        Bundle info = PcPref.LoadLastSession(getActivity());
        if (info == null) {
            return;
        }
        String ip = info.getString("ip", "");
        String port = info.getString("port", "");
        if (port == null || port.isEmpty()) {
            port = "5900";
        }
        // check if last session is same PC
        if (!SamePC(ip, port)) {
            connect(info);
        }
    }

    // same PC means same IP and port
    public static boolean SamePC(String ip, String port) {
        // No current bundle means no match, so once EndSession has cleared it, every PC counts as
        // different.
        if (BundlePC == null) {
            return false;
        }
        String pcIp = BundlePC.getString("ip", "");
        if (pcIp == null) {
            return false;
        }
        String pcPort = BundlePC.getString("port", "");
        if (pcPort == null || pcPort.isEmpty()) {
            pcPort = "5900";
        }
        return pcIp.equals(ip) && pcPort.equals(port);
    }

    /**
     * An empty bundle produces an error dialog instead of a connection. Otherwise the previous
     * session is ended first, which can fire onDisconnected, and the bundle is copied so later
     * changes by the caller do not reach the session.
     */
    public void connect(Bundle bundle) {
        if (bundle.isEmpty()) {
            showDisconnectDialog(true, "Connection Error", "Invalid server info");
            return;
        }
        endSession();
        if (dcDialog != null) {
            dcDialog.dismiss();
        }
        BundlePC = new Bundle();
        BundlePC.putAll(bundle);
        sSession = new Session("vncthread");
        sSession.setup(this, BundlePC);
        // The Handler posts to the calling thread's looper. After 1000 ms it starts whatever
        // session is current at that moment, as long as it has not started yet.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sSession != null && !sSession.isAlive()) {
                    sSession.start();
                }
            }
        }, 1000);
    }

    /**
     * With force, the live session ends at once. Otherwise each call toggles the confirmation
     * dialog, hiding it if it is showing and showing it if not. Without a live session, this only
     * runs the cleanup.
     */
    public void disconnect(boolean force) {
        if (sSession != null && sSession.isAlive()) {
            if (force) {
                endSession();
            } else {
                if (dcDialog != null && dcDialog.isShowing()) {
                    dcDialog.dismiss();
                } else {
                    showDisconnectDialog(true, "End Session", "Tap disconnect to stop");
                }
            }
        } else {
            endSession();
        }
    }

    /**
     * Static teardown always runs. Stopping ClipboardService, dismissing the progress dialog and
     * calling onDisconnected all happen only when the fragment is attached and a listener is set.
     */
    private void endSession() {
        EndSession();
        if (getActivity() != null && mListener != null) {
            ClipboardService.Stop(getActivity());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        mListener.onDisconnected();
                    }
                }
            });
        }
    }

    /**
     * Only the dialogs are dismissed here; the static session keeps running after the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (dcDialog != null) {
            dcDialog.dismiss();
        }
        if (passDialog != null) {
            passDialog.dismiss();
        }
    }

    /**
     * Returns 3 when there is no session, no bundle or no os key, and GetOSName maps 3 to
     * "Unknown".
     */
    public static int GetOS() {
        return sSession != null && BundlePC != null ? BundlePC.getInt("os", 3) : 3;
    }

    /**
     * With no saved label, this falls back to ip:port, for example "host:5900" when the port is
     * empty.
     */
    public static String GetLabel() {
        if (sSession == null || BundlePC == null) {
            return "";
        }
        String label = BundlePC.getString("label", "");
        if (label.isEmpty()) {
            String port = BundlePC.getString("port", "");
            if (port.isEmpty()) {
                port = "5900";
            }
            label = BundlePC.getString("ip", "") + ":" + port;
        }
        return label;
    }

    public static void EnableStream(boolean enable) {
        if (sSession == null) {
            return;
        }
        sSession.setEnableScreenUpdate(enable);
    }

    public static boolean IsNotStreaming() {
        return sSession == null || !sSession.isScreenUpdateEnable();
    }

    public static boolean IsConnected() {
        return sSession != null && sSession.isAlive();
    }

    /**
     * Acts only on a session that exists and has not been interrupted. clear empties the Bundle
     * object itself, so any other holder of that same reference also sees it empty.
     */
    public static void EndSession() {
        if (sSession != null && !sSession.isInterrupted()) {
            sSession.close(true);
            sSession = null;
            if (BundlePC != null) {
                BundlePC.clear();
                BundlePC = null;
            }
        }
    }

    private void createPassDialog(final String title) {
        if (getActivity() == null) {
            return;
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // If the field cannot be found, the dialog is rebuilt instead of reading a value.
                // An empty entry also shows a toast and prompts again.
                EditText pw = (EditText) passDialog.findViewById(R.id.editText);
                if (pw == null) {
                    createPassDialog(title);
                    return;
                }
                String strpw = pw.getText().toString();
                if (strpw.length() == 0) {
                    Utils.Toast(getActivity(), "Please enter password");
                    createPassDialog(title);
                    return;
                }
                // sSession is nulled before connect so its endSession leaves BundlePC, which is
                // passed in, intact. A session ended meanwhile has cleared both.
                if (sSession != null)
                    sSession.close(true);
                sSession = null;
                if (BundlePC != null) {
                    BundlePC.putString("pass", strpw);
                    connect(BundlePC);
                }
            }
        };
        // Cancelling the prompt ends the session instead of leaving it waiting for a password.
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                endSession();
            }
        };

        // Not cancelable, so the user must choose Connect or Cancel.
        passDialog = new AlertDialog.Builder(getActivity())
                .setTitle("\uD83D\uDD12 " + title)
                .setView(R.layout.dialog_password)
                .setPositiveButton("Connect", listener)
                .setNegativeButton("Cancel", cancelListener)
                .setCancelable(false).create();
        passDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                EditText pw = (EditText) passDialog.findViewById(R.id.editText);
                if (pw == null) {
                    return;
                }
                // Tapping the password field opens the soft keyboard.
                pw.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showKeyboard(v, true);
                    }
                });
            }
        });
        passDialog.show();
    }

    public void showKeyboard(View v, boolean isShow) {
        // The InputMethodManager is fetched once from the view's context and reused afterwards.
        if (imm == null) {
            imm = (InputMethodManager) (v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
        }
        if (imm != null) {
            if (isShow) {
                imm.showSoftInput(v, 0);
            } else {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    private void showLoadingDialog(final String message) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                    return;
                }
                // A new dialog replaces the field on each call, and its Cancel button ends the
                // session.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle("\uD83D\uDCBB Please wait ...");
                progressDialog.setMessage(message);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);

                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        endSession();
                    }
                });
                progressDialog.show();
            }
        });
    }

    private void hideLoadingDialog() {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                    return;
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    private void showPasswordDialog(final String message) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                    return;
                }
                createPassDialog(message);
            }
        });
    }

    /**
     * A null message shows nothing. When cancelable, back and a Cancel button can dismiss the
     * dialog. Session errors pass false, which leaves Disconnect as the only way out.
     */
    private void showDisconnectDialog(final boolean cancelable, final String title, final String message) {
        if (getActivity() == null || message == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle("\uD83D\uDD0C " + title)
                        .setMessage(message)
                        .setCancelable(cancelable)
                        .setPositiveButton("Disconnect", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                endSession();
                            }
                        });
                if (cancelable) {
                    builder.setNegativeButton(R.string.cancel, null);
                }
                dcDialog = builder.create();
                dcDialog.show();
            }
        });
    }

    @Override
    public void onKnowDesktopSize(int width, int height) {

    }

    @Override
    public void onConnecting(String message) {
        showLoadingDialog(message);
    }

    /**
     * The password prompt appears only while a session still exists.
     */
    @Override
    public void onRequirePassword(String message) {
        if (sSession != null) {
            showPasswordDialog(message);
        }
    }

    @Override
    public void onConnected(String message) {
        hideLoadingDialog();
        // Saves the current bundle, including any password entered in the prompt, as the last
        // session that connectToLastSession reloads.
        PcPref.SaveLastSession(getActivity(), BundlePC);
        if (getActivity() != null && mListener != null) {
            // Clipboard syncing starts here and stops in endSession, and both are tied to a
            // listener being set.
            ClipboardService.Start(getActivity());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                        mListener.onConnected();
                    }
                }
            });
        }
    }

    @Override
    public void onInterrupted(Exception e) {
        if (sSession != null) {
            showDisconnectDialog(false, "Session Error", e.toString());
            endSession();
        }
    }

    @Override
    public void onCopyText(String text) {
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("desktop", text);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Maps os codes 0, 1, 2 and -1; any other value, including GetOS's default of 3, gives
     * "Unknown".
     */
    public static String GetOSName(int os) {
        String label = "Unknown";
        switch (os) {
            case 0:
                label = "Windows";
                break;
            case 1:
                label = "Mac";
                break;
            case 2:
                label = "Linux";
                break;
            case -1:
                label = "Nearby";
                break;
        }
        return label;
    }

}
