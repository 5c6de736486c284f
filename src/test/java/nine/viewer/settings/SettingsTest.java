/*
 * Robolectric tests for SettingsActivity's preferences: summaries follow the stored values, the
 * premium lock, a checkbox that depends on a multi-select, editing a Mac modifier, and the restart
 * after a theme change. Each test writes preferences or flips the premium flag, then reaches
 * preferences through open, which builds the activity once per test and looks them up in its
 * fragment. After each test, unpaid turns premium off again, because the flag is set through a
 * static call.
 */
package nine.viewer.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import nine.material.settings.SettingsActivity;
import nine.material.vending.StoreActivity;
import nine.viewer.R;
import nine.viewer.hotkey.KeyManager;
import nine.viewer.hotkey.ModPref;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Built on the first open call; JUnit creates a new test object for each test, so every test
     * gets a fresh activity.
     */
    private SettingsActivity activity;

    /**
     * The preference is found in the PreferenceFragmentCompat inside R.id.container; a key it does
     * not hold gives null, as the non-null check on MOD3 relies on.
     */
    private Preference open(String key) {
        if (activity == null)
            activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        return ((PreferenceFragmentCompat) f).getPreferenceManager().findPreference(key);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void unpaid() {
        StoreActivity.SetPremiumForTest(false);
    }

    @Test
    public void summariesFollowStoredValues() {
        // scan_manual is set so that the scan timeout preference is present; a timeout of "0"
        // reads as Infinite.
        prefs().edit().putBoolean("scan_manual", true).putString("scan_timeout", "0").commit();
        assertEquals("Infinite", open("scan_timeout").getSummary());
        // The activity is not rebuilt, so the summary follows a stored change; a value that is not
        // a number shows as 10 ms.
        prefs().edit().putString("scan_timeout", "soon").commit();
        assertEquals("10 ms", open("scan_timeout").getSummary());
        assertEquals("Disable", open("typing_pan").getSummary());
        // API 26+: the Oreo encoder list with its default 2
        assertEquals("RRE", open("vnc_encoder_oreo").getSummary());
        assertEquals("Windows", open("default_os").getSummary());
    }

    @Test
    public void premiumOptionRefusedUntilPaid() {
        CheckBoxPreference connect = (CheckBoxPreference) open("auto_connect");
        // Without premium, the click is refused: the box stays unchecked, nothing is stored, and a
        // dialog is shown.
        connect.performClick();
        assertFalse(connect.isChecked());
        assertFalse(prefs().getBoolean("auto_connect", false));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        StoreActivity.SetPremiumForTest(true);
        // The same preference object, now with premium on, accepts the click and stores true.
        connect.performClick();
        assertTrue(connect.isChecked());
        assertTrue(prefs().getBoolean("auto_connect", false));
    }

    @Test
    public void edgeRightClickFollowsScrollEdges() {
        AppPref.SetAPPSettings(RuntimeEnvironment.getApplication()); // as MainActivity does first
        MultiSelectListPreference scroll = (MultiSelectListPreference) open("scroll_option");
        CheckBoxPreference edge = (CheckBoxPreference) open("side_right_click");
        // With the settings as MainActivity loads them, the right-edge click option starts enabled
        // and checked.
        assertTrue(edge.isEnabled() && edge.isChecked());

        // Scroll value "3" keeps the option enabled and changes its title.
        scroll.setValues(Collections.singleton("3"));
        assertEquals("Tap right edge (right click)", edge.getTitle());
        assertTrue(edge.isEnabled());

        // Scroll value "1" disables the option and also unchecks it.
        scroll.setValues(Collections.singleton("1"));
        assertFalse(edge.isEnabled());
        assertFalse(edge.isChecked());
    }

    @Test
    public void macModifierEditIsStoredAndLoaded() {
        open("os_mac").performClick();
        // Idling lets the Mac modifier screen appear before MOD3 is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Preference meta = open("MOD3");
        assertNotNull(meta);
        meta.performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner spin = dialog.findViewById(R.id.spinModKey);
        assertEquals(9, spin.getSelectedItemPosition()); // Mac Command by default
        ((EditText) dialog.findViewById(R.id.editModLabel)).setText("Opt");
        // The last entry of MOD_NAMES lets a raw value be typed; "ff61" is read as hex and stored
        // as 0xff61.
        spin.setSelection(KeyManager.MOD_NAMES.length - 1);
        ((EditText) dialog.findViewById(R.id.editModValue)).setText("ff61");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Mac modifiers are stored in their own PREF_MAC file under MOD3_VALUE and MOD3_LABEL.
        SharedPreferences mac = activity.getSharedPreferences(ModPrefFragment.PREF_MAC, Context.MODE_PRIVATE);
        assertEquals(0xff61, mac.getInt("MOD3_VALUE", 0));
        assertEquals("Opt", mac.getString("MOD3_LABEL", null));
        // The preference's title and summary update right away from the saved label and value.
        assertEquals("Opt", meta.getTitle());
        assertTrue(meta.getSummary().toString().contains("[0xff61]"));

        // Loading with 1 picks up the Mac set, so MetaValue and MetaLabel take the edited entry.
        ModPref.SetModifierValue(activity, 1);
        ModPref.SetModifierName(activity, 1);
        assertEquals(0xff61, ModPref.MetaValue);
        assertEquals("Opt", ModPref.MetaLabel);
        // The activity reports RESULT_OK after a modifier has been changed.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void darkThemeRelaunchesSettings() {
        // Toggling dark_theme starts a new SettingsActivity marked with the restart extra and
        // finishes this one.
        open("dark_theme").performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("restart", false));
        assertTrue(activity.isFinishing());
    }
}
