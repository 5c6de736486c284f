/*
 * Main settings screen. It inflates pref_main, then builds PcPref and AppPref on the same
 * preference manager and forwards resume and pause to them, so their change listeners run only
 * while the screen is visible. Tapping one of the three OS entries opens ModPrefFragment for that
 * OS on the back stack. On pause, the static app and VNC settings are reloaded from storage.
 */
package nine.viewer.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import nine.material.vending.StoreActivity;
import nine.viewer.R;
import nine.viewer.pc.PcPref;

public class MainPrefFragment extends PreferenceFragmentCompat
{
	final static String	KEY_WINDOWS = "os_windows";
	final static String	KEY_MAC		= "os_mac";
	final static String	KEY_LINUX	= "os_linux";

	private PcPref		pcPref;
	private AppPref		appPref;

	@Override
	public void onCreatePreferences(Bundle bundle, String rootKey)
	{
		addPreferencesFromResource(R.xml.pref_main);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// These are created after onCreatePreferences has inflated the XML, so their
		// findPreference lookups can find the preferences.
		pcPref = new PcPref(getActivity(), getPreferenceManager());
		appPref = new AppPref(getActivity(), getPreferenceManager());
	}

	@Override
	public boolean onPreferenceTreeClick(Preference preference)
	{
		String key = preference.getKey();
		// Any key other than the three OS entries returns false, which leaves the default click
		// handling in place.
		switch (key)
		{
			default:
				return false;
			case KEY_WINDOWS:
			case KEY_MAC:
			case KEY_LINUX:
				break;
		}

		ModPrefFragment modFragment = new ModPrefFragment();
		Bundle args = new Bundle();
		// The clicked key is passed on as "os", and ModPrefFragment maps it to a preferences file
		// and an index.
		args.putString("os", key);

		modFragment.setArguments(args);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.container, modFragment);
		transaction.addToBackStack("os");
		transaction.commit();

		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		pcPref.pause();
		appPref.pause();

		// The listeners are removed first, and then the static settings are rebuilt so the rest of
		// the app sees the edits.
		AppPref.SetAPPSettings(getActivity());
		PcPref.SetVNCSettings(getActivity(), StoreActivity.PremiumUserLvl(getActivity()));
	}

	@Override
	public void onResume()
	{
		super.onResume();
		pcPref.resume();
		appPref.resume();
	}
}
