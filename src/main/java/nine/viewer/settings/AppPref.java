/*
 * Connects the app-level settings screen to the default SharedPreferences and copies the saved
 * values into static fields that other code reads. The constructor looks up the editable
 * preferences, disables fullscreen below KitKat, stores the default scroll options if none are
 * saved, and fills in the summaries. Between resume() and pause(), each change refreshes the
 * matching summary and may set the activity result to OK or restart the settings activity.
 * SetAPPSettings reloads all the static fields from storage without needing a screen, and
 * SetScrollSetting turns the stored scroll set into five flags.
 */
package nine.viewer.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;

import nine.material.Device;
import nine.material.Utils;
import nine.material.settings.SettingsActivity;
import nine.viewer.R;

public class AppPref implements SharedPreferences.OnSharedPreferenceChangeListener
{
	//App Actions
	private static final String	KEY_FULLSCREEN		= "fullscreen_mode";
	private static final String	KEY_TRANSLUCENT_UI	= "translucent_ui";

	//Display
	public static final String	KEY_EXH_PORT		= "exh_port";
	public static final String	KEY_EXH_LAND		= "exh_land";
	public static final String	KEY_ADJUST_PAN		= "adjust_pan";
	public static final String	KEY_TYPING_PAN		= "typing_pan";
	/**
	 * These static values stay at their initial values until SetAPPSettings or SetScrollSetting
	 * writes them.
	 */
	public static boolean		Fullscreen = false;
	public static boolean		TranslucentUI;
	public static int			PanTyping = 0;

	//Input
	private static final String	KEY_SCROLL_OPT		= "scroll_option";
	private static final String	KEY_SIDE_RIGHT_CLICK	= "side_right_click";
	private static final String	KEY_SWIPE_TOP		= "side_top_swipe";
	private static final String	KEY_SWIPE_BOTTOM	= "side_bottom_swipe";
	private static final String	KEY_VIBRATE			= "vibrate_ms";
	public static boolean		ScrollVolKey = false, ScrollTwoFinger = false, ScrollLeftEdge = false;
	public static boolean		ScrollRightEdge = false, ScrollOverPan = false, RightClickEdge = false;
	public static boolean   	SwipeTopEdge = false, SwipeBottomEdge = false;
	public static int			VibrateValue = 0;

	//*************** Launcher *******************
	private static final String 	KEY_LAUNCHER_DELAY	= "launcher_delay";
	public static int		LauncherDelay = 0;

	/**
	 * These are looked up once in the constructor and used later by setSummary, so their keys must
	 * exist in the preference screen passed in.
	 */
	private EditTextPreference	prefTypePan, prefExhPort, prefExhLand;
	private CheckBoxPreference	prefEdgeTap;
	private EditTextPreference	prefVibrate, prefLauncherDelay;

	private SharedPreferences	sharedPref;
	private Activity			mActivity;

	public AppPref(Activity activity, PreferenceManager prefMgr)
	{
		mActivity = activity;
		sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);

		prefTypePan = (EditTextPreference) prefMgr.findPreference(KEY_TYPING_PAN);
		prefExhPort = (EditTextPreference) prefMgr.findPreference(KEY_EXH_PORT);
		prefExhLand = (EditTextPreference) prefMgr.findPreference(KEY_EXH_LAND);

		prefEdgeTap = (CheckBoxPreference) prefMgr.findPreference(KEY_SIDE_RIGHT_CLICK);
		prefVibrate = (EditTextPreference) prefMgr.findPreference(KEY_VIBRATE);

		//Launcher
		prefLauncherDelay = (EditTextPreference) prefMgr.findPreference(KEY_LAUNCHER_DELAY);

		// Below KitKat the fullscreen checkbox is unchecked and locked, so the user cannot turn it
		// on there.
		if (Device.Below(Build.VERSION_CODES.KITKAT))
		{
			CheckBoxPreference prefFullscreen = (CheckBoxPreference) prefMgr
					.findPreference(KEY_FULLSCREEN);
			prefFullscreen.setEnabled(false);
			prefFullscreen.setChecked(false);
			prefFullscreen.setSummary("Require Android K+");
		}
		
		//Store the default scroll options when none are saved yet
		if(!sharedPref.contains(KEY_SCROLL_OPT))
		{
			String[] scroll_default = activity.getResources().getStringArray(R.array.entries_scroll_default);
			MultiSelectListPreference prefScrollOpt	= (MultiSelectListPreference) prefMgr.findPreference(KEY_SCROLL_OPT);
			// Once the defaults are saved under KEY_SCROLL_OPT, SetScrollSetting reads the same
			// set that the list shows.
			prefScrollOpt.setValues(new HashSet<>(Arrays.asList(scroll_default)));
		}

		// The side-right-click summary depends on the static edge-scroll flags, so it shows
		// whatever SetScrollSetting loaded most recently.
		setSummary(sharedPref, KEY_TYPING_PAN);
		setSummary(sharedPref, KEY_EXH_PORT);
		setSummary(sharedPref, KEY_EXH_LAND);
		setSummary(sharedPref, KEY_SIDE_RIGHT_CLICK);
		setSummary(sharedPref, KEY_VIBRATE);
		setSummary(sharedPref, KEY_LAUNCHER_DELAY);
	}

	/**
	 * The listener is registered only while the screen is resumed; MainPrefFragment calls resume()
	 * and pause() from its own lifecycle.
	 */
	public void resume()
	{
		sharedPref.registerOnSharedPreferenceChangeListener(this);
	}

	public void pause()
	{
		sharedPref.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// The summary is refreshed before the key-specific side effects below.
		setSummary(sharedPreferences, key);
		switch (key)
		{
			// Changing the theme relaunches SettingsActivity with a "restart" extra, sets that
			// intent as the result, and finishes this activity so the new theme is applied.
			case "dark_theme":
				Intent inte = new Intent(mActivity, SettingsActivity.class);
				inte.putExtra("restart", true);
				mActivity.setResult(Activity.RESULT_OK, inte);
				mActivity.startActivity(inte);
				mActivity.finish();
				break;
			case KEY_FULLSCREEN:
			case KEY_TRANSLUCENT_UI:
			case KEY_EXH_PORT:
			case KEY_EXH_LAND:
				// These display keys only set the result to OK, which tells the caller that
				// display settings changed.
				mActivity.setResult(Activity.RESULT_OK);
				break;
		}
	}

	/**
	 * Keys without a case here are ignored. Numbers are read from string preferences with
	 * defaults. For example, a missing or "0" typing pan shows "Disable", and "40" shows "40 px".
	 */
	private void setSummary(SharedPreferences prefs, String key)
	{
		switch (key)
		{
			default:
				break;

			//Summary
			case KEY_TYPING_PAN:
				int pan = Utils.Pref.StringToIntValue(prefs, key, 0);
				prefTypePan.setSummary(pan >= 1 ? pan + " px" : "Disable");
				break;
			case KEY_EXH_PORT:
				int portHeight = Utils.Pref.StringToIntValue(prefs, key, 88);
				prefExhPort.setSummary(portHeight + " dp");
				break;
			case KEY_EXH_LAND:
				int landHeight = Utils.Pref.StringToIntValue(prefs, key, 24);
				prefExhLand.setSummary(landHeight + " dp");
				break;
			case KEY_VIBRATE:
				int vibrate = Utils.Pref.StringToIntValue(prefs, key, 20);
				prefVibrate.setSummary(vibrate >= 1 ? "" + vibrate : "Disable");
				break;

			//Launcher settings
			case KEY_LAUNCHER_DELAY:
				int launchDelay = Utils.Pref.StringToIntValue(prefs, key, 100);
				prefLauncherDelay.setSummary(launchDelay + " ms");
				break;

			//Input sub setting
			case KEY_SCROLL_OPT:
				// The scroll flags are reloaded first, because the edge-tap title and enabled
				// state are worked out from ScrollLeftEdge and ScrollRightEdge.
				SetScrollSetting(mActivity);
				setSummary(prefs, KEY_SIDE_RIGHT_CLICK);
				break;
			case KEY_SIDE_RIGHT_CLICK:
				// With only the right edge on, the title is "Tap right edge (right click)". With
				// neither edge on, the box is unchecked and disabled and keeps the generic title.
				boolean enableEdgeTap = ScrollRightEdge || ScrollLeftEdge;
				String title = "Tap left/right edge (right click)";

				if (ScrollRightEdge && !ScrollLeftEdge)
					title = "Tap right edge (right click)";
				else if (!ScrollRightEdge && ScrollLeftEdge)
					title = "Tap left edge (right click)";
				else if (!enableEdgeTap)
					prefEdgeTap.setChecked(false);

				prefEdgeTap.setTitle(title);
				prefEdgeTap.setEnabled(enableEdgeTap);
				break;
		}
	}

	/**
	 * The defaults here apply to keys that were never saved. For example, TranslucentUI and the
	 * edge gestures default to true.
	 */
	public static void SetAPPSettings(Context c)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);

		Fullscreen = pref.getBoolean(KEY_FULLSCREEN, false);
		TranslucentUI = pref.getBoolean(KEY_TRANSLUCENT_UI, true);
		PanTyping = Utils.Pref.StringToIntValue(pref, KEY_TYPING_PAN, 0);

		SetScrollSetting(c);
		RightClickEdge = pref.getBoolean(KEY_SIDE_RIGHT_CLICK, true);
		SwipeTopEdge = pref.getBoolean(KEY_SWIPE_TOP, true);
		SwipeBottomEdge = pref.getBoolean(KEY_SWIPE_BOTTOM, true);
		VibrateValue = Utils.Pref.StringToIntValue(pref, KEY_VIBRATE, 20);

		LauncherDelay = Utils.Pref.StringToIntValue(pref, KEY_LAUNCHER_DELAY, 100);
	}

	/**
	 * Each int in the returned array sets one of five flags, and values outside 0..4 are skipped.
	 * For example, {1, 3} turns on two-finger and right-edge scrolling and turns off the other
	 * three.
	 */
	private static void SetScrollSetting(Context c)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		int[] scrollOpt = Utils.Pref.StringSetToIntArrayValue(c, pref, KEY_SCROLL_OPT, R.array.entries_scroll_default);
		boolean[] scroll = new boolean[5];

		for (int i : scrollOpt)
		{
			if (i > -1 && i < 5) scroll[i] = true;
		}
		ScrollVolKey = scroll[0];
		ScrollTwoFinger = scroll[1];
		ScrollLeftEdge = scroll[2];
		ScrollRightEdge = scroll[3];
		ScrollOverPan = scroll[4];
	}
}
