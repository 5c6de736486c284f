/*
 * Builds the main screen and wires the session to the PC list. It loads the app, PC and modifier
 * preferences and the theme before the content view, and adds the screen fragment and a headless
 * session fragment once. After a restore it finds both again by tag. The left drawer lists the
 * profiles that ProfileStore loads: tapping a row connects through VncFragment with that profile's
 * bundle, and a view tagged with a profile opens the add/edit dialog, which saves or deletes
 * through the store. Session callbacks reach the screen fragment and redraw the list, and
 * lifecycle hooks start, end or pause the session.
 */
package nine.viewer.activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import nine.material.Device;
import nine.material.Utils;
import nine.material.settings.SettingsActivity;
import nine.material.vending.StoreActivity;
import nine.viewer.R;
import nine.viewer.hotkey.ModPref;
import nine.viewer.manager.ClipboardService;
import nine.viewer.manager.VncFragment;
import nine.viewer.pc.NearbyScan;
import nine.viewer.pc.PcPref;
import nine.viewer.pc.Profile;
import nine.viewer.pc.ProfileAdapter;
import nine.viewer.pc.ProfileStore;
import nine.viewer.settings.AppPref;
import nine.viewer.view.ViewFragment;

/**
 * The start: the remote screen (ViewFragment) under two drawers, the saved PCs on the left and the
 * hotkeys on the right. It holds the VncFragment that runs the session and hears its state.
 */
public class MainActivity extends AppCompatActivity implements VncFragment.VncListener {
    /**
     * Matched in onActivityResult to know the settings screen returned.
     */
    private static final int REQUEST_SETTINGS = 1;
    /**
     * Channel id used both to create the channel and to build the notification, so the two must
     * match.
     */
    private static final String CHANNEL = "clipboard";

    private DrawerLayout drawer;
    private ViewFragment viewFragment;
    private VncFragment vncFragment;
    private ProfileAdapter adapter;
    private ProfileStore store;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppPref.SetAPPSettings(this);
        PcPref.SetVNCSettings(this, StoreActivity.PremiumUserLvl(this));
        // The key rows show the modifier names and icon before any session sets them for its OS.
        ModPref.SetModifierName(this, VncFragment.GetOS());
        ModPref.SetModifierValue(this, VncFragment.GetOS());
        // setTheme has to run before super.onCreate and setContentView, or the views are inflated
        // with the manifest theme.
        setTheme(Utils.Resource.IsDarkTheme(this) ? R.style.AppTheme_Dark : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Device.Fullscreen(this, AppPref.Fullscreen);

        drawer = (DrawerLayout) findViewById(R.id.drawerLayout);
        // A null bundle means a first creation. After a restore the fragment manager already holds
        // both fragments, and adding them again would make a second pair.
        if (savedInstanceState == null) {
            viewFragment = new ViewFragment();
            vncFragment = new VncFragment();
            // The session fragment has no container, so it has no view. commitNow attaches both
            // fragments before the next line runs instead of queueing the transaction.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.mainContainer, viewFragment, "view")
                    .add(vncFragment, "vnc")
                    .commitNow();
        } else {
            viewFragment = (ViewFragment) getSupportFragmentManager().findFragmentByTag("view");
            vncFragment = (VncFragment) getSupportFragmentManager().findFragmentByTag("vnc");
        }
        // Set on every creation, including after a restore, so session callbacks reach this
        // activity instance.
        vncFragment.setVncListener(this);

        // The clicked view's tag holds its Profile, which opens the dialog in edit mode.
        adapter = new ProfileAdapter(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog((Profile) v.getTag());
            }
        });
        // load replaces the adapter's list with the stored PCs sorted by id.
        store = new ProfileStore(this, adapter);
        store.load();
        ListView listPc = (ListView) findViewById(R.id.listPc);
        listPc.setAdapter(adapter);
        listPc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawer.closeDrawers();
                // toBundle puts the default password in place of an empty one.
                vncFragment.connect(adapter.getItem(position).toBundle());
            }
        });

        // All five buttons share one listener, which switches on the view id.
        findViewById(R.id.btnAddPc).setOnClickListener(clickListener);
        findViewById(R.id.btnScan).setOnClickListener(clickListener);
        findViewById(R.id.btnDisconnect).setOnClickListener(clickListener);
        findViewById(R.id.btnSettings).setOnClickListener(clickListener);
        findViewById(R.id.btnPaste).setOnClickListener(clickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // After the fragments' onActivityCreated, which would end a session not yet started.
        if (PcPref.AutoConnect)
            vncFragment.connectToLastSession();
    }

    /**
     * A field initializer, so it is set when the activity is constructed, before onCreate hands it
     * to the buttons.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnAddPc:
                    showEditDialog(null);
                    break;
                case R.id.btnScan:
                    // The button stays disabled until the scan thread posts the Runnable back on
                    // the main thread, so this button never starts a second scan while one runs.
                    v.setEnabled(false);
                    final View button = v;
                    new NearbyScan(store, new Runnable() {
                        @Override
                        public void run() {
                            button.setEnabled(true);
                        }
                    }).start();
                    break;
                case R.id.btnDisconnect:
                    drawer.closeDrawers();
                    vncFragment.disconnect(false);
                    break;
                case R.id.btnSettings:
                    // On RESULT_OK the activity is recreated in onActivityResult.
                    startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class), REQUEST_SETTINGS);
                    break;
                case R.id.btnPaste:
                    drawer.closeDrawers();
                    ClipboardService.SendText(MainActivity.this, true);
                    break;
            }
        }
    };

    /**
     * Adds a PC (pc null) or edits one; a nearby PC is saved with the chosen OS.
     */
    private void showEditDialog(final Profile pc) {
        // Inflated with no parent because the dialog supplies the container.
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_pc, null);
        final EditText label = (EditText) view.findViewById(R.id.editLabel);
        final EditText ip = (EditText) view.findViewById(R.id.editIp);
        final EditText port = (EditText) view.findViewById(R.id.editPort);
        final EditText pass = (EditText) view.findViewById(R.id.editPass);
        final EditText user = (EditText) view.findViewById(R.id.editUser);
        final Spinner os = (Spinner) view.findViewById(R.id.spinnerOs);
        // The spinner position is the OS code (0 Windows, 1 Mac, 2 Linux). A new PC, or a nearby
        // one with os -1, starts at PcPref.DefaultOS, and saving stores whatever is selected.
        os.setSelection(pc == null || pc.os < 0 ? PcPref.DefaultOS : pc.os);
        if (pc != null) {
            label.setText(pc.label);
            ip.setText(pc.ip);
            port.setText(pc.port);
            pass.setText(pc.pass);
            user.setText(pc.username);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(pc == null ? "Add PC" : "Edit PC")
                .setView(view)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new Profile is built instead of changing pc, so the listed entry stays
                        // untouched until store.save replaces it at its index.
                        Profile edited = new Profile();
                        edited.id = pc == null ? 0 : pc.id;
                        edited.label = label.getText().toString().trim();
                        edited.ip = ip.getText().toString().trim();
                        edited.port = port.getText().toString().trim();
                        // The password is not trimmed, so leading and trailing spaces are kept.
                        edited.pass = pass.getText().toString();
                        edited.username = user.getText().toString().trim();
                        edited.os = os.getSelectedItemPosition();
                        // With an empty IP only the toast is shown and the store is left as it
                        // was.
                        if (edited.ip.isEmpty()) {
                            Utils.Toast(MainActivity.this, "Please enter IP address");
                            return;
                        }
                        store.save(edited);
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        // Delete is offered only when editing an existing entry.
        if (pc != null) {
            builder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    store.delete(pc);
                }
            });
        }
        builder.show();
    }

    /**
     * START is the PC drawer and END the hotkey drawer.
     */
    public void openDrawerMenu() {
        drawer.openDrawer(GravityCompat.START);
    }

    public void openDrawerHotkey() {
        drawer.openDrawer(GravityCompat.END);
    }

    /**
     * A locked drawer does not open by the platform's edge swipe; the calls above still open it.
     */
    public void lockDrawer(boolean lock) {
        drawer.setDrawerLockMode(lock ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. Otherwise the screen fragment may consume it, and only
        // when it returns false does the default back run.
        if (drawer.isDrawerOpen(GravityCompat.START) || drawer.isDrawerOpen(GravityCompat.END))
            drawer.closeDrawers();
        else if (!viewFragment.onBackpress())
            super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Nothing is done with no session, or on a configuration change, so rotating the screen
        // does not end a session.
        if (!VncFragment.IsConnected() || isChangingConfigurations())
            return;
        // With AutoDisconnect the session ends on leaving the screen. Otherwise only the stream is
        // turned off and the session stays.
        if (PcPref.AutoDisconnect)
            vncFragment.disconnect(true);
        else
            VncFragment.EnableStream(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Display settings or modifiers changed: the screen is built again with them.
        if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK)
            recreate();
    }

    @Override
    public void onConnected() {
        viewFragment.onConnected(true);
        // The list is redrawn on each connect and disconnect.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDisconnected() {
        viewFragment.onDisconnected();
        adapter.notifyDataSetChanged();
    }

    /**
     * The notification ClipboardService shows while it runs in the foreground.
     */
    public static Notification CreateNotification(Context context) {
        // Channels exist from Android O. Creating one whose id already exists keeps the existing
        // channel, so this may run on every call.
        if (Device.IsAbove(Build.VERSION_CODES.O)) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Clipboard", NotificationManager.IMPORTANCE_LOW));
        }
        Intent intent = new Intent(context, MainActivity.class);
        // Tapping the notification opens this activity.
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // The label is read when the notification is built, so the text names the PC connected at
        // that moment.
        return new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_bar_keyboard)
                .setContentTitle("Clipboard sharing")
                .setContentText("Copied text is sent to " + VncFragment.GetLabel())
                .setContentIntent(pending)
                .build();
    }
}
