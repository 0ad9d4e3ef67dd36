/*
 * Runs when the system boot broadcast arrives and starts UniPhoneService only if both the
 * autostart preference and a VoIP preference are true. Both are read from the default shared
 * preferences, with resource booleans as defaults.
 * FeatureManager.isCallingWithoutRegistrationEnabled() chooses which VoIP key is read.
 * FeatureManager.initialize is called only on the path that starts the service.
 */
package com.ixsarix.uniphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootCompleteReceiver extends BroadcastReceiver
{
	private static final String LOG_TAG = "BootCompleteReceiver";

	@Override
	public void onReceive(Context aContext, Intent aIntent)
	{
		UniPhoneLog.d(LOG_TAG, "onReceive");
		
		// Any other action, or a null context, intent or action, is silently ignored; getAction()
		// is checked for null before equals is called on it.
		if (aContext != null && aIntent != null && aIntent.getAction() != null && aIntent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) == true)
		{
			UniPhoneLog.d(LOG_TAG, "BOOT_COMPLETE event received");
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aContext);
			
			// Get the setting to start on boot
			boolean bAutoStart = prefs.getBoolean("settings_misc_general_autostart",
					aContext.getResources().getBoolean(R.bool.settings_misc_general_autostart_default));
			
			// Get the setting if Voip is enabled
			boolean bVoipEnabled = false;
			
			/* If calling without registration is enabled, is_voip_login_enabled is read from the settings.
			 * Otherwise is_voip_enabled is read.
			 */
			if (FeatureManager.isCallingWithoutRegistrationEnabled() == true)
			{
				bVoipEnabled = prefs.getBoolean("is_voip_login_enabled",
						aContext.getResources().getBoolean(R.bool.is_voip_login_enabled_default));
			}
			else
			{
				bVoipEnabled = prefs.getBoolean("is_voip_enabled",
						aContext.getResources().getBoolean(R.bool.is_voip_enabled_default));
			}
	
			// Both flags are needed: autostart true with VoIP false only logs "Autostart disabled"
			// and starts nothing.
			if (bAutoStart == true && bVoipEnabled == true)
			{
				FeatureManager.initialize(aContext);
				UniPhoneLog.d(LOG_TAG, "Autostart enabled, starting UniPhone");
				
				//Start UniPhoneService
				Intent serviceIntent = new Intent(aContext, UniPhoneService.class);
				aContext.startService(serviceIntent);
			}
			else
			{
				UniPhoneLog.d(LOG_TAG, "Autostart disabled");
			}
		}
	}
}
