package com.ixsarix.uniphone;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.Csettings;

/**
 * Passes setting changes that the preference screens store on to the engine: when the user
 * allows or forbids VoIP over mobile data, the engine is re-initialised (when VoIP is enabled and
 * no VoIP call is up) so that its registration follows the new rule.
 */
public class SettingsMonitor implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private static final String LOG_TAG = "SettingsMonitor";
	private static final String KEY_ALLOW_3G_SIP = "settings_sip_advanced_allow_3g_sip";

	private final SharedPreferences m_Preferences;

	public SettingsMonitor(UniPhoneService aService)
	{
		// The preferences keep only a weak reference; the service holds this monitor.
		m_Preferences = PreferenceManager.getDefaultSharedPreferences(aService);
		m_Preferences.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Stops passing changes on; called when the service goes.
	 */
	public void uninitialize()
	{
		m_Preferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences aPreferences, String saKey)
	{
		if (KEY_ALLOW_3G_SIP.equals(saKey)
						&& Csettings.isVoipEnabled()
						&& !Cphone.hasVoipCall())
		{
			UniPhoneLog.d(LOG_TAG, "Mobile data for VoIP changed, re-initialising the engine");
			Cphone.reinitialize(Csettings.isVoipLoginEnabled());
		}
	}
}
