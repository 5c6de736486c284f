/*
 * Edits the modifier-key settings for one OS, chosen by the "os" argument. Each OS keeps its
 * settings in its own private SharedPreferences file. A missing or unknown argument falls back to
 * Windows ("prefwin", index 0). ModPref manages the preference widgets. After each save, the
 * listener recomputes the modifier name and value, sets the result to OK, and binds the file again
 * so the screen shows the saved values.
 */
package nine.viewer.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import nine.viewer.R;
import nine.viewer.hotkey.ModPref;

public class ModPrefFragment extends PreferenceFragmentCompat
{
	public static final String	PREF_WIN	= "prefwin";
	public static final String	PREF_MAC	= "prefmac";
	public static final String	PREF_LINUX	= "preflinux";

	private ModPref				modpref;

	private String				prefname;
	// 0 = Windows, 1 = Mac, 2 = Linux
	private int					os;

	@Override
	public void onCreatePreferences(Bundle bundle, String s)
	{
		addPreferencesFromResource(R.xml.pref_mod);

		// These Windows values are the fallback when the argument is null or matches none of the
		// keys below.
		prefname = PREF_WIN;
		os = 0;

		String osversion = getArguments().getString("os");
		if (osversion != null)
		{
			switch (osversion)
			{
				case MainPrefFragment.KEY_WINDOWS:
					prefname = PREF_WIN;
					os = 0;
				break;
				case MainPrefFragment.KEY_MAC:
					prefname = PREF_MAC;
					os = 1;
				break;
				case MainPrefFragment.KEY_LINUX:
					prefname = PREF_LINUX;
					os = 2;
				break;
			}
		}
		// The modifier name for the chosen OS is set before ModPref is created in
		// onActivityCreated.
		ModPref.SetModifierName(getActivity(), os);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		SharedPreferences sharedPref = getActivity().getSharedPreferences(prefname, Context.MODE_PRIVATE);
		// The field initializer for modChangeListener runs when the fragment is constructed, so
		// the listener is already set when it is passed here.
		modpref = new ModPref(getPreferenceManager(), modChangeListener);
		modpref.setSharedPref(sharedPref, os);
	}

	private ModPref.ModChangeListener modChangeListener = new ModPref.ModChangeListener()
	{
		@Override
		public void onPrefSave(Preference preference)
		{
			ModPref.SetModifierName(getActivity(), os);
			ModPref.SetModifierValue(getActivity(), os);

			getActivity().setResult(Activity.RESULT_OK);

			// The OS file is fetched and bound again after each save, so the widgets reload the
			// values just written.
			SharedPreferences sharedPref = getActivity().getSharedPreferences(prefname, Context.MODE_PRIVATE);
			modpref.setSharedPref(sharedPref, os);
		}
	};

	@Override
	public boolean onPreferenceTreeClick(Preference preference)
	{
		String key = preference.getKey();

		switch (key)
		{
			default:
				break;
			case ModPref.KEY_SHIFT:
			case ModPref.KEY_CTRL:
			case ModPref.KEY_META:
			case ModPref.KEY_ALT:
				// Only the four modifier keys open an edit dialog. Returning true for every key
				// consumes all clicks on this screen, including the default case.
				modpref.showEditDialog(getActivity(), key);
				break;
		}
		return true;
	}
}
