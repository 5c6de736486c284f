/*
 * Edits and loads the four modifier-key settings (shift, ctrl, meta, alt) for each remote
 * platform. An instance wraps the preference screen: the constructor finds the rows, setSharedPref
 * fills their titles, summaries and extras from a SharedPreferences store, and showEditDialog
 * opens an editor whose OK button writes a label and a value back and tells the ModChangeListener.
 * The static methods read the same "<key>_LABEL" and "<key>_VALUE" entries from the per-platform
 * store into public static fields, with platform defaults when nothing is stored. Platform codes
 * are 1 for Mac, 2 for Linux and anything else for Windows.
 */
package nine.viewer.hotkey;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.view.KeyEvent;

import nine.viewer.R;
import nine.viewer.settings.ModPrefFragment;

public class ModPref {
    /**
     * Key of each modifier's preference row and the prefix of its stored entries, e.g. KEY_CTRL
     * gives "MOD2_LABEL" and "MOD2_VALUE".
     */
    public static final String KEY_SHIFT = "MOD1";
    public static final String KEY_CTRL = "MOD2";
    public static final String KEY_META = "MOD3";
    public static final String KEY_ALT = "MOD4";
    private static final String KEY_INFO = "mod_info";
    private Preference prefShift, prefCtrl, prefMeta, prefAlt;
    private ListPreference prefInfo;

    private SharedPreferences sharedPref;
    private ModChangeListener listener;

    /**
     * Process-wide copies of the stored modifier values, filled only by SetModifierValue; they
     * stay 0 until it runs.
     */
    public static int
            ShiftValue,
            CtrlValue,
            MetaValue,
            AltValue;
    public static int
            MetaIcon;
    /**
     * Display names filled by SetModifierName; they are null until it runs, and never empty after
     * that because each falls back to a default.
     */
    public static String
            ShiftLabel,
            CtrlLabel,
            MetaLabel,
            AltLabel;

    /**
     * Only looks up the rows; setSharedPref must be called before showEditDialog, since both
     * initPref and the dialog's OK handler use sharedPref.
     */
    public ModPref(PreferenceManager preferenceManager, ModChangeListener listener) {
        this.listener = listener;
        prefInfo = (ListPreference) preferenceManager.findPreference(KEY_INFO);
        prefShift = preferenceManager.findPreference(KEY_SHIFT);
        prefCtrl = preferenceManager.findPreference(KEY_CTRL);
        prefMeta = preferenceManager.findPreference(KEY_META);
        prefAlt = preferenceManager.findPreference(KEY_ALT);
    }

    // platform: 1 = Mac, 2 = Linux, anything else = Windows
    public void setSharedPref(SharedPreferences sharedPref, int platform) {
        this.sharedPref = sharedPref;

        // The numbers passed to initPref are indexes into KeyManager.MOD_VALUES used when nothing
        // is stored. They equal the defaults in SetModifierValue, so changing one side alone makes
        // the editor and the runtime values disagree for a fresh store.
        int resInfo;
        switch (platform) {
            case 1:
                resInfo = R.string.key_info_mac;
                initPref(prefShift, 0, "SHIFT");
                initPref(prefCtrl, 2, "CTRL");
                initPref(prefMeta, 9, "CMD");
                initPref(prefAlt, 5, "OPTION");
                break;
            case 2:
                resInfo = R.string.key_info_linux;
                initPref(prefShift, 0, "SHIFT");
                initPref(prefCtrl, 2, "CTRL");
                initPref(prefMeta, 8, "SUPER");
                initPref(prefAlt, 6, "ALT");
                break;
            default:
                resInfo = R.string.key_info_windows;
                initPref(prefShift, 0, "SHIFT");
                initPref(prefCtrl, 2, "CTRL");
                initPref(prefMeta, 8, "WIN");
                initPref(prefAlt, 6, "ALT");
                break;
        }
        // The title reads e.g. "... Linux keys info" after a symbol prefix, and the dialog text
        // comes from the platform's string resource.
        prefInfo.setTitle("\ud83d\udcc3 " + getTitle(platform) + " keys info");
        prefInfo.setDialogMessage(resInfo);
    }

    /**
     * Shows one modifier row from the store: the title is the stored label, or defLabel when that
     * label is empty, and the summary is the MOD_NAMES entry at the value's position.
     */
    private void initPref(Preference preference, int defIndex, String defLabel) {
        int value = sharedPref.getInt(preference.getKey() + "_VALUE", KeyManager.MOD_VALUES[defIndex]);
        int index = KeyManager.GetModPositionByValue(value);
        // The empty default is kept as is in the extras, so the editor sees no custom label; only
        // the title falls back to defLabel.
        String label = sharedPref.getString(preference.getKey() + "_LABEL", "");

        preference.setTitle(label.isEmpty() ? defLabel : label);
        String summary = KeyManager.MOD_NAMES[index];
        // The last MOD_NAMES entry gets the raw value appended in hex, e.g. a value of 113 becomes
        // "<name> [0x71] ".
        if (index == KeyManager.MOD_NAMES.length - 1) summary += " [0x" + Integer.toHexString(value) + "] ";
        preference.setSummary(summary);

        // Extras carry the current value and label to getDialog, which hands them to
        // EditorViewMod.init; putAll replaces the earlier "value" and "label" on each call.
        Bundle bundle = new Bundle();
        bundle.putInt("value", value);
        bundle.putString("label", label);
        preference.getExtras().putAll(bundle);
    }

    /**
     * Opens the editor only for the four modifier keys; KEY_INFO and any other key fall through
     * and do nothing here.
     */
    public void showEditDialog(Activity activity, String key) {
        switch (key) {
            case KEY_SHIFT:
                getDialog(activity, prefShift).show();
                break;
            case KEY_CTRL:
                getDialog(activity, prefCtrl).show();
                break;
            case KEY_META:
                getDialog(activity, prefMeta).show();
                break;
            case KEY_ALT:
                getDialog(activity, prefAlt).show();
                break;
            case KEY_INFO:
            default:
        }
    }

    /**
     * Builds the editor dialog for one row but does not show it. On OK the editor's result bundle
     * is written under the row's key-suffixed names with apply, which saves asynchronously, and
     * then the listener is told. The row's extras are not touched here. Cancel only closes the
     * dialog.
     */
    private AlertDialog getDialog(Activity activity, Preference pref) {
        EditorViewMod editorMod = new EditorViewMod(activity);
        editorMod.init(pref.getExtras());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(editorMod);
        builder.setMessage(null);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Bundle bundle = editorMod.saveMod();
                String label = bundle.getString("label");
                int value = bundle.getInt("value");

                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString(pref.getKey() + "_LABEL", label);
                editor.putInt(pref.getKey() + "_VALUE", value);
                editor.apply();

                listener.onPrefSave(pref);
            }
        });
        builder.setNegativeButton("Cancel", null);
        return builder.create();
    }


    /**
     * Maps a left-side modifier keycode to its label; any other value, right-side keys included,
     * gives an empty string.
     */
    public static String GetModifierName(int modValue) {
        switch (modValue) {
            case KeyEvent.KEYCODE_SHIFT_LEFT:
                return ShiftLabel;
            case KeyEvent.KEYCODE_CTRL_LEFT:
                return CtrlLabel;
            case KeyEvent.KEYCODE_META_LEFT:
                return MetaLabel;
            case KeyEvent.KEYCODE_ALT_LEFT:
                return AltLabel;
            default:
                return "";
        }
    }

    /**
     * Loads the four labels and the meta icon for a platform into the static fields. It reads the
     * same "_LABEL" entries the dialog writes and falls back to platform names when a label is
     * empty.
     */
    public static void SetModifierName(Context context, int platform) {
        String nameMeta, prefName, nameAlt;
        int iconMeta;
        switch (platform) {
            case 1:
                iconMeta = R.drawable.ic_key_command;
                prefName = ModPrefFragment.PREF_MAC;
                nameMeta = "Cmd";
                nameAlt = "Option";
                break;
            case 2:
                iconMeta = R.drawable.ic_key_super;
                prefName = ModPrefFragment.PREF_LINUX;
                nameMeta = "Super";
                nameAlt = "Alt";
                break;
            default:
                iconMeta = R.drawable.ic_key_windows;
                prefName = ModPrefFragment.PREF_WIN;
                nameMeta = "Win";
                nameAlt = "Alt";
                break;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        ShiftLabel = sharedPreferences.getString(KEY_SHIFT + "_LABEL", "");
        CtrlLabel = sharedPreferences.getString(KEY_CTRL + "_LABEL", "");
        MetaLabel = sharedPreferences.getString(KEY_META + "_LABEL", "");
        AltLabel = sharedPreferences.getString(KEY_ALT + "_LABEL", "");
        // 0 stands for no stored icon, so the platform's own drawable is used instead.
        MetaIcon = sharedPreferences.getInt(KEY_META + "_ICON", 0);
        ShiftLabel = ShiftLabel.isEmpty() ? "Shift" : ShiftLabel;
        CtrlLabel = CtrlLabel.isEmpty() ? "Ctrl" : CtrlLabel;
        MetaLabel = MetaLabel.isEmpty() ? nameMeta : MetaLabel;
        AltLabel = AltLabel.isEmpty() ? nameAlt : AltLabel;
        MetaIcon = MetaIcon != 0 ? MetaIcon : iconMeta;
    }

    /**
     * Loads the stored value of each modifier into the static fields. The default indexes equal
     * those in setSharedPref, e.g. Mac meta falls back to MOD_VALUES[9] in both.
     */
    public static void SetModifierValue(Context context, int platform) {
        int defMeta, defAlt;
        String prefName;
        switch (platform) {
            case 1:
                defMeta = 9;
                defAlt = 5;
                prefName = ModPrefFragment.PREF_MAC;
                break;
            case 2:
                defMeta = 8;
                defAlt = 6;
                prefName = ModPrefFragment.PREF_LINUX;
                break;
            default:
                defMeta = 8;
                defAlt = 6;
                prefName = ModPrefFragment.PREF_WIN;
                break;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        ShiftValue = sharedPreferences.getInt(KEY_SHIFT + "_VALUE", KeyManager.MOD_VALUES[0]);
        CtrlValue = sharedPreferences.getInt(KEY_CTRL + "_VALUE", KeyManager.MOD_VALUES[2]);
        MetaValue = sharedPreferences.getInt(KEY_META + "_VALUE", KeyManager.MOD_VALUES[defMeta]);
        AltValue = sharedPreferences.getInt(KEY_ALT + "_VALUE", KeyManager.MOD_VALUES[defAlt]);
    }


    private String getTitle(int platform) {
        switch (platform) {
            case 1:
                return "Mac";
            case 2:
                return "Linux";
            default:
                return "Windows";
        }
    }


    /**
     * Told after a modifier's label and value have been queued for saving.
     */
    public interface ModChangeListener {
        void onPrefSave(Preference preference);
    }
}
