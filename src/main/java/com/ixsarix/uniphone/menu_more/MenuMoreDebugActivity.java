/*
 * A preference screen loaded from menu_more_debug whose dump_settings entry logs all stored
 * default preferences when clicked.
 */
package com.ixsarix.uniphone.menu_more;

import java.util.Map;
import java.util.TreeMap;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;

/**
 * The debug menu (More, Debug; only in builds with the debug menu). "Dump settings" writes every
 * stored setting of the default preferences to the log.
 */
public class MenuMoreDebugActivity extends PreferenceActivity
{
	private static final String LOG_TAG = "MenuMoreDebugActivity";
	private static final String KEY_DUMP_SETTINGS = "dump_settings";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before findPreference, which otherwise finds no preference.
		addPreferencesFromResource(R.layout.menu_more_debug);

		// The key must match an entry in menu_more_debug, or findPreference returns null.
		findPreference(KEY_DUMP_SETTINGS).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				dumpSettings();
				// true marks the click as handled.
				return true;
			}
		});
	}

	private void dumpSettings()
	{
		// Copying into a TreeMap sorts the settings by key, so the log lists them alphabetically.
		Map<String, ?> settings = new TreeMap<String, Object>(PreferenceManager.getDefaultSharedPreferences(this).getAll());
		UniPhoneLog.i(LOG_TAG, "Settings (" + settings.size() + "):");
		for (Map.Entry<String, ?> entry : settings.entrySet())
		{
			// Each value is written through its string form, as stored (boolean, string, number).
			UniPhoneLog.i(LOG_TAG, entry.getKey() + " = " + entry.getValue());
		}
	}
}
