/*
 * Connects a settings screen's preference widgets to the default shared preferences and turns
 * stored strings and flags into static runtime settings. The constructor looks up the widgets,
 * shows one of two encoder lists depending on the platform level, seeds a missing encoder value,
 * hooks three checkboxes and fills the summaries. Between resume and pause, any stored change
 * reruns setSummary, which refreshes text or starts and stops the clipboard service.
 * SetVNCSettings copies stored values into the static fields before a session, and SaveLastSession
 * and LoadLastSession write and read one connection bundle under "last"-prefixed keys.
 */
package nine.viewer.pc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;

import nine.material.Device;
import nine.material.Utils;
import nine.viewer.manager.ClipboardService;

public class PcPref implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {

    /**
     * Private and without a widget here; it is acted on only through setSummary's change handling
     * and read by SetVNCSettings.
     */
    private static final String KEY_BG_COPY = "bg_copy";

    public static final String KEY_CONNECT = "auto_connect";
    public static final String KEY_DISCONNECT = "auto_disconnect";

    public static final String KEY_DEF_OS = "default_os";
    public static final String KEY_DEF_PASS = "default_password";

    public static final String KEY_ENCODER = "vnc_encoder";
    public static final String KEY_ENCODER_OREO = "vnc_encoder_oreo";

    public static final String KEY_SCAN_MANUAL = "scan_manual";
    public static final String KEY_SCAN_FROM = "scan_from";
    public static final String KEY_SCAN_TO = "scan_to";
    public static final String KEY_SCAN_PORT = "scan_port";
    public static final String KEY_SCAN_TIME = "scan_timeout";

    /**
     * These static fields hold whatever the last SetVNCSettings call computed and do not follow
     * later preference edits until it runs again.
     */
    public static boolean AutoConnect;
    public static boolean AutoDisconnect;
    public static boolean BgCopy;
    public static int DefaultOS;
    public static String DefaultPassword;
    public static int Encoder;

    /**
     * Package-private scan settings; when manual scanning is off they hold the fixed defaults, not
     * the stored text.
     */
    static boolean ScanManual;
    static String ScanFrom;
    static String ScanTo;
    static int ScanPort;
    static int ScanTimeout;

    /**
     * Used to start and stop the clipboard service and to show the upgrade dialog.
     */
    private Context mContext;

    private SharedPreferences sharedPref;
    private ListPreference prefDefOS;
    private EditTextPreference prefDefPass;

    private ListPreference prefEncoder, prefEncoderOreo;

    private EditTextPreference prefScanFrom, prefScanTo, prefScanPort, prefScanTime;

    public PcPref(Context context, PreferenceManager pm) {
        mContext = context;

        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        CheckBoxPreference prefConnect = (CheckBoxPreference) pm.findPreference(KEY_CONNECT);

        CheckBoxPreference prefDisconnect = (CheckBoxPreference) pm.findPreference(KEY_DISCONNECT);

        prefDefOS = (ListPreference) pm.findPreference(KEY_DEF_OS);
        prefDefPass = (EditTextPreference) pm.findPreference(KEY_DEF_PASS);

        prefEncoder = (ListPreference) pm.findPreference(KEY_ENCODER);
        prefEncoderOreo = (ListPreference) pm.findPreference(KEY_ENCODER_OREO);
        boolean oreo = Device.IsAbove(Build.VERSION_CODES.O);
        prefEncoder.setVisible(!oreo);
        prefEncoderOreo.setVisible(oreo);

        // The value is seeded only when the key is absent, so an earlier choice is kept; it is
        // written both to the widget and to storage, and matches the default that SetVNCSettings
        // uses.
        if (oreo && !sharedPref.contains(KEY_ENCODER_OREO)) {
            // not set yet, default: 2
            prefEncoderOreo.setDefaultValue("2");
            prefEncoderOreo.setValue("2");
            sharedPref.edit().putString(KEY_ENCODER_OREO, "2").apply();
        }

        if (!oreo && !sharedPref.contains(KEY_ENCODER)) {
            // not set yet, default: 16
            prefEncoder.setDefaultValue("16");
            prefEncoder.setValue("16");
            sharedPref.edit().putString(KEY_ENCODER, "16").apply();
        }

        CheckBoxPreference prefScanManual = (CheckBoxPreference) pm.findPreference(KEY_SCAN_MANUAL);

        prefScanFrom = (EditTextPreference) pm.findPreference(KEY_SCAN_FROM);
        prefScanTo = (EditTextPreference) pm.findPreference(KEY_SCAN_TO);
        prefScanPort = (EditTextPreference) pm.findPreference(KEY_SCAN_PORT);
        prefScanTime = (EditTextPreference) pm.findPreference(KEY_SCAN_TIME);


        // Only these three checkboxes are gated by onPreferenceChange; other widgets save changes
        // without that check.
        prefConnect.setOnPreferenceChangeListener(this);
        prefDisconnect.setOnPreferenceChangeListener(this);

        prefScanManual.setOnPreferenceChangeListener(this);

        setSummary(sharedPref, KEY_DEF_OS);
        setSummary(sharedPref, KEY_DEF_PASS);

        setSummary(sharedPref, KEY_ENCODER);
        setSummary(sharedPref, KEY_ENCODER_OREO);

        setSummary(sharedPref, KEY_SCAN_FROM);
        setSummary(sharedPref, KEY_SCAN_TO);
        setSummary(sharedPref, KEY_SCAN_PORT);
        setSummary(sharedPref, KEY_SCAN_TIME);

        // This must come after the four scan summaries: with manual scanning off it overwrites
        // them with the automatic values, and moving it earlier would let the stored values show
        // instead.
        setSummary(sharedPref, KEY_SCAN_MANUAL);
    }

    /**
     * Must be paired with pause; while the listener is not registered, stored changes neither
     * refresh summaries nor start or stop the clipboard service.
     */
    public void resume() {
        sharedPref.registerOnSharedPreferenceChangeListener(this);
    }

    public void pause() {
        sharedPref.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        setSummary(sharedPreferences, key);
    }

    /**
     * Keys with no case here are ignored, so adding a setting with a summary needs a new case.
     */
    private void setSummary(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case KEY_DEF_OS: {
                // The label comes from the widget's current entry, not from the sharedPreferences
                // argument.
                prefDefOS.setSummary(prefDefOS.getEntry());
                break;
            }
            case KEY_DEF_PASS: {
                String value = sharedPreferences.getString(key, "");
                // An empty stored password means ask at connect time, matching the empty default
                // that SetVNCSettings gives DefaultPassword.
                String summary = value.isEmpty() ? "Ask for password" : "Never ask for password";
                prefDefPass.setSummary(summary);
                break;
            }

            case KEY_ENCODER: {
                prefEncoder.setSummary(prefEncoder.getEntry());
                break;
            }
            case KEY_ENCODER_OREO: {
                prefEncoderOreo.setSummary(prefEncoderOreo.getEntry());
                break;
            }

            // Reached only through onSharedPreferenceChanged, because the constructor never passes
            // this key.
            case KEY_BG_COPY: {
                boolean bgcopy = sharedPreferences.getBoolean(key, false);
                if (bgcopy) {
                    ClipboardService.Start(mContext);
                } else {
                    ClipboardService.Stop(mContext);
                }
                break;
            }

            case KEY_SCAN_MANUAL: {
                boolean manual = sharedPreferences.getBoolean(key, false);
                if (manual) {
                    // Calls back into this method so each field shows its stored value or its own
                    // fallback.
                    setSummary(sharedPref, KEY_SCAN_FROM);
                    setSummary(sharedPref, KEY_SCAN_TO);
                    setSummary(sharedPref, KEY_SCAN_PORT);
                    setSummary(sharedPref, KEY_SCAN_TIME);
                } else {
                    // These texts mirror the fixed values SetVNCSettings uses when manual scanning
                    // is off.
                    prefScanFrom.setSummary("Auto");
                    prefScanTo.setSummary("Auto");
                    prefScanPort.setSummary("5900");
                    prefScanTime.setSummary("10 ms");
                }
                break;
            }
            case KEY_SCAN_FROM: {
                // Both a missing key and a field the user cleared show the same fallback address.
                String value = sharedPreferences.getString(key, "192.168.1.1");
                if (value.isEmpty())
                    value = "192.168.1.1";
                prefScanFrom.setSummary(value);
                break;
            }
            case KEY_SCAN_TO: {
                String value = sharedPreferences.getString(key, "192.168.1.255");
                if (value.isEmpty())
                    value = "192.168.1.255";
                prefScanTo.setSummary(value);
                break;
            }
            case KEY_SCAN_PORT: {
                // Reads with an empty default so both the missing and the cleared case take the
                // single fallback below.
                String value = sharedPreferences.getString(key, "");
                if (value.isEmpty())
                    value = "5900";
                prefScanPort.setSummary(value);
                break;
            }
            case KEY_SCAN_TIME: {
                // Read as the scan reads it: a value that is not an int shows the default. For
                // example, "250" shows "250 ms" and "0" shows "Infinite".
                int time = Utils.Pref.StringToIntValue(sharedPreferences, key, 10);
                String summary = time == 0 ? "Infinite" : time + " ms";
                prefScanTime.setSummary(summary);
                break;
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();

        boolean upgrade = false;
        switch (key) {
            case KEY_CONNECT:
            case KEY_DISCONNECT:
            case KEY_SCAN_MANUAL: {
                // the change is rejected when the upgrade dialog is shown
                upgrade = Utils.Action.ShowUpgradeDialog(mContext);
                break;
            }
        }

        // Returning false keeps the old value in the widget and in storage.
        return !upgrade;
    }

    public static void SetVNCSettings(Context context, boolean isFullSession) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // A non-full session forces these off whatever is stored; for example, stored auto_connect
        // true with isFullSession false gives AutoConnect false.
        AutoConnect = isFullSession && sharedPref.getBoolean(KEY_CONNECT, false);
        AutoDisconnect = isFullSession && sharedPref.getBoolean(KEY_DISCONNECT, false);

        BgCopy = sharedPref.getBoolean(KEY_BG_COPY, false);

        // Reads the same encoder key that the constructor showed for this platform level, with the
        // same default it seeds.
        if (Device.IsAbove(Build.VERSION_CODES.O))
            Encoder = Utils.Pref.StringToIntValue(sharedPref, PcPref.KEY_ENCODER_OREO, 2);
        else
            Encoder = Utils.Pref.StringToIntValue(sharedPref, PcPref.KEY_ENCODER, 16);

        DefaultOS = Utils.Pref.StringToIntValue(sharedPref, PcPref.KEY_DEF_OS, 0);
        DefaultPassword = sharedPref.getString(PcPref.KEY_DEF_PASS, "");

        // Manual scanning is also limited to full sessions; otherwise the fixed defaults below
        // apply.
        ScanManual = isFullSession && sharedPref.getBoolean(PcPref.KEY_SCAN_MANUAL, false);
        if (ScanManual) {
            ScanFrom = sharedPref.getString(PcPref.KEY_SCAN_FROM, "192.168.1.1");
            if (ScanFrom == null || ScanFrom.isEmpty())
                ScanFrom = "192.168.1.1";

            ScanTo = sharedPref.getString(PcPref.KEY_SCAN_TO, "192.168.1.255");
            if (ScanTo == null || ScanTo.isEmpty())
                ScanTo = "192.168.1.255";

            // Values that are not ints fall back to 5900 and 10, the same defaults the summaries
            // show.
            ScanPort = Utils.Pref.StringToIntValue(sharedPref, PcPref.KEY_SCAN_PORT, 5900);
            ScanTimeout = Utils.Pref.StringToIntValue(sharedPref, PcPref.KEY_SCAN_TIME, 10);
        } else {
            ScanFrom = "192.168.1.1";
            ScanTo = "192.168.1.255";
            ScanPort = 5900;
            ScanTimeout = 10;
        }
    }

    public static void SaveLastSession(Context context, Bundle bundle) {
        // A null bundle leaves the previous saved session untouched.
        if (bundle == null)
            return;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sharedPref.edit();

        // Bundle.getInt gives 0 when "os" is missing, so a bundle without it saves OS 0.
        edit.putInt("lastos", bundle.getInt("os"));
        edit.putString("lastip", bundle.getString("ip"));
        edit.putString("lastpass", bundle.getString("pass"));
        edit.putString("lastlabel", bundle.getString("label"));
        edit.putString("lastport", bundle.getString("port"));
        edit.putString("lastusername", bundle.getString("username"));
        edit.apply();
    }

    public static Bundle LoadLastSession(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        int os = sharedPref.getInt("lastos", 0);
        String ip = sharedPref.getString("lastip", "");
        String pass = sharedPref.getString("lastpass", "");
        String label = sharedPref.getString("lastlabel", "");
        String port = sharedPref.getString("lastport", "5900");
        String user = sharedPref.getString("lastusername", "");

        // An empty or missing last address means no session is saved, and callers get null.
        if (ip.isEmpty())
            return null;

        // Uses the same keys SaveLastSession reads, so a loaded bundle can be passed back to it
        // unchanged.
        Bundle bundle = new Bundle();
        bundle.putInt("os", os);
        bundle.putString("ip", ip);
        bundle.putString("pass", pass);
        bundle.putString("label", label);
        bundle.putString("port", port);
        bundle.putString("username", user);
        return bundle;
    }

}
