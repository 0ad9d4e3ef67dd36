package com.ixsarix.uniphone.jni;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;

/**
 * The settings of the phone: the app, the preference screens and the engine read and write them
 * here. They are kept in the default SharedPreferences, under the keys the preference screens and
 * listeners use, with the defaults from res/ (R.bool/R.integer/R.string *_default). Setters write
 * only when the value changes, so listeners hear real changes only.
 */
public class Csettings
{
	private static final String LOG_TAG = "Csettings";

	private static final String KEY_VOIP_ENABLED = "is_voip_enabled";
	private static final String KEY_VOIP_LOGIN_ENABLED = "is_voip_login_enabled";
	private static final String KEY_VOIP_IS_READY = "voip_is_ready";
	private static final String KEY_INTERCEPT_ENABLED = "is_intercept_enabled";
	private static final String KEY_CALLER_ID_BLOCKED = "settings_sip_advanced_block_caller_id";
	private static final String KEY_ALLOW_3G_SIP = "settings_sip_advanced_allow_3g_sip";
	private static final String KEY_CALL_WITHOUT_REGISTRATION = "settings_sip_advanced__allow_call_without_registration";
	private static final String KEY_ALLOW_ON_LOCAL = "allow_on_local";
	private static final String KEY_ALLOW_ON_RADIO = "allow_on_radio";
	private static final String KEY_SIP_USER = "settings_sip_sip_user_name";
	private static final String KEY_SIP_PASSWORD = "settings_sip_sip_password";
	private static final String KEY_SIP_AUTH_USER = "settings_sip_sip_auth_user";
	private static final String KEY_SIP_PROXY = "settings_sip_sip_proxy";
	private static final String KEY_SIP_OUTBOUND_PROXY = "settings_sip_sip_outbound_proxy";
	private static final String KEY_SIP_TIMEOUT = "settings_sip_advanced_sip_timeout";
	private static final String KEY_VOICEMAIL_NUMBER = "settings_sip_advanced_voicemail_number";
	private static final String KEY_TRANSPORT_MODE = "settings_sip_advanced_transport_mode";
	private static final String KEY_TRANSPORT_SRTP_USE = "settings_sip_advanced_transport_srtp_use";
	private static final String KEY_DTMF_MODE = "settings_sip_advanced_dtmf_mode";
	private static final String KEY_HOME_COUNTRY_SELECTION = "settings_sip_advanced_home_country";
	private static final String KEY_HOME_COUNTRY_STATUS = "key_home_country_status";
	private static final String KEY_VOIP_VOLUME = "voip_volume";
	private static final String KEY_RINGTONE = "custom_ringtone";
	private static final String KEY_NQI_LOSS_LOW = "nqi_packet_loss_low_treshold";
	private static final String KEY_NQI_LOSS_MID = "nqi_packet_loss_mid_treshold";
	private static final String KEY_NQI_JITTER_LOW = "nqi_packet_jitter_low_treshold";
	private static final String KEY_NQI_JITTER_MID = "nqi_packet_jitter_mid_treshold";
	private static final String KEY_NQI_SERIE_LENGTH = "nqi_time_serie_length";
	private static final String KEY_NQI_LEVEL = "nqi_calculated_level";
	private static final String KEY_PROV_HASH_CODE = "provisioning_hash_code";
	private static final String KEY_PROV_CODE = "provisioning_code";
	private static final String KEY_PROV_REG_PERIOD = "provisioning_registration_period";
	private static final String KEY_PROV_REG_RETRY_PERIOD = "provisioning_registration_retry_period";
	private static final String KEY_PROV_REG_DEACTIVATE_ATTEMPTS = "provisioning_registration_deactivate_failed_attempts";
	private static final String KEY_PROVISIONED_APP_VERSION = "provisioned_app_version";
	private static final String KEY_FORCED_APP_VERSION = "is_forced_app_version";
	private static final String KEY_WHATSNEW_SHOWN = "whatsnew_shown_for_versioncode";

	/**
	 * The value getProvisionedAppVersion gives before any provisioning; UniPhoneMainTabActivity
	 * compares with this spelling.
	 */
	private static final String PROVISIONED_APP_VERSION_UNKNOWN = "unkown";

	// ------------------------------------------------------------------ VoIP state

	public static boolean isVoipEnabled()
	{
		return getBoolean(KEY_VOIP_ENABLED, R.bool.is_voip_enabled_default);
	}

	/**
	 * Stored by the engine when VoIP is enabled or disabled (Cphone.enableVoip).
	 */
	public static void setVoipEnabled(boolean baEnabled)
	{
		putBoolean(KEY_VOIP_ENABLED, baEnabled);
	}

	public static boolean isVoipLoginEnabled()
	{
		return getBoolean(KEY_VOIP_LOGIN_ENABLED, R.bool.is_voip_login_enabled_default);
	}

	public static void setVoipLoginEnabled(boolean baEnabled)
	{
		putBoolean(KEY_VOIP_LOGIN_ENABLED, baEnabled);
	}

	/**
	 * @return true while the engine is registered (VoIP phone ready)
	 */
	public static boolean getVoipIsReady()
	{
		return prefs().getBoolean(KEY_VOIP_IS_READY, false);
	}

	/**
	 * Stored by the engine when its registration state changes.
	 */
	public static void setVoipIsReady(boolean baReady)
	{
		putBoolean(KEY_VOIP_IS_READY, baReady);
	}

	public static boolean isVoipDialWithoutRegistrationEnabled()
	{
		return getBoolean(KEY_CALL_WITHOUT_REGISTRATION, R.bool.settings_sip_advanced__allow_call_without_registration_default);
	}

	public static boolean isInterceptEnabled()
	{
		return getBoolean(KEY_INTERCEPT_ENABLED, R.bool.is_intercept_enabled_default);
	}

	public static boolean isCallerIdDeliveryBlocked()
	{
		return getBoolean(KEY_CALLER_ID_BLOCKED, R.bool.settings_sip_advanced_block_caller_id_default);
	}

	/**
	 * @return true if VoIP may use mobile data
	 */
	public static boolean isPppEnabled()
	{
		return getBoolean(KEY_ALLOW_3G_SIP, R.bool.settings_sip_advanced_allow_3g_sip_default);
	}

	public static boolean isAllowOnLocal()
	{
		return getBoolean(KEY_ALLOW_ON_LOCAL, R.bool.allow_on_local_default);
	}

	public static boolean isAllowOnRadio()
	{
		return getBoolean(KEY_ALLOW_ON_RADIO, R.bool.allow_on_radio_default);
	}

	// ------------------------------------------------------------------ SIP account

	public static String getSipUser()
	{
		return getString(KEY_SIP_USER, R.string.settings_sip_sip_user_name_default);
	}

	public static void setSipUser(String saUser)
	{
		putString(KEY_SIP_USER, saUser);
	}

	public static String getSipPassword()
	{
		return getString(KEY_SIP_PASSWORD, R.string.settings_sip_sip_password_default);
	}

	public static void setSipPassword(String saPassword)
	{
		putString(KEY_SIP_PASSWORD, saPassword);
	}

	public static String getSipProxy()
	{
		return getString(KEY_SIP_PROXY, R.string.settings_sip_sip_proxy_default);
	}

	public static void setSipProxy(String saProxy)
	{
		putString(KEY_SIP_PROXY, saProxy);
	}

	public static void setSipAuthenticationUser(String saUser)
	{
		putString(KEY_SIP_AUTH_USER, saUser);
	}

	public static void setSipOutboundProxy(String saProxy)
	{
		putString(KEY_SIP_OUTBOUND_PROXY, saProxy);
	}

	/**
	 * @param naTimeout registration expiry in seconds
	 */
	public static void setSipRegistrationTimeout(int naTimeout)
	{
		putInt(KEY_SIP_TIMEOUT, naTimeout);
	}

	/**
	 * @param naMode 0 UDP, 1 TCP, 2 TLS
	 */
	public static void setTransportMode(int naMode)
	{
		// Kept as text, the form of the list preference's entry values
		putString(KEY_TRANSPORT_MODE, String.valueOf(naMode));
	}

	/**
	 * @param naUse 0 disabled, 2 mandatory
	 */
	public static void setTransportSRTPUse(int naUse)
	{
		putString(KEY_TRANSPORT_SRTP_USE, String.valueOf(naUse));
	}

	/**
	 * @param naMode 0 in-band, 1 RTP event, 2 SIP INFO
	 */
	public static void setDtmfMode(int naMode)
	{
		putString(KEY_DTMF_MODE, String.valueOf(naMode));
	}

	/**
	 * True when the user name, the password or the proxy is missing; the engine cannot register
	 * then.
	 */
	public static boolean isSipSettingsEmpty()
	{
		return getSipUser().length() == 0
						|| getSipPassword().length() == 0
						|| getSipProxy().length() == 0;
	}

	/**
	 * The user's own number: the user part of the SIP user name ("+4670123@host" gives
	 * "+4670123"), "" when no account is stored.
	 */
	public static String getSipNumber()
	{
		String sNumber = getSipUser();

		if (sNumber.startsWith("sip:"))
		{
			sNumber = sNumber.substring(4);
		}
		int nAt = sNumber.indexOf('@');
		if (nAt >= 0)
		{
			sNumber = sNumber.substring(0, nAt);
		}
		return sNumber;
	}

	public static String getSipVoicemailNumber()
	{
		return getString(KEY_VOICEMAIL_NUMBER, R.string.settings_sip_advanced_voicemail_number_default);
	}

	// ------------------------------------------------------------------ home country

	/**
	 * @return the index of the chosen home country (in_set_home_country, wizard_country_selection),
	 * 0 if the stored value is no index of them
	 */
	public static int getHomeCountrySelection()
	{
		String sSelection = getString(KEY_HOME_COUNTRY_SELECTION, R.string.settings_sip_advanced_home_country_default);
		try
		{
			return withinArray(Integer.parseInt(sSelection.trim()), R.array.in_set_home_country);
		}
		catch (NumberFormatException e)
		{
			UniPhoneLog.e(LOG_TAG, "Home country selection is not a number: " + sSelection);
			return 0;
		}
	}

	/**
	 * @return the home-country registration status, an index into the home_country_* arrays (0 if
	 * the stored value is none)
	 */
	public static int getHomeCountryStatus()
	{
		return withinArray(prefs().getInt(KEY_HOME_COUNTRY_STATUS, 0), R.array.home_country_call_fail);
	}

	/**
	 * @return naIndex if it indexes the string array, else 0
	 */
	private static int withinArray(int naIndex, int naArrayId)
	{
		return (naIndex >= 0 && naIndex < context().getResources().getStringArray(naArrayId).length) ? naIndex : 0;
	}

	/**
	 * Stored by the home-country handler when the status changes.
	 */
	public static void setHomeCountryStatus(int naStatus)
	{
		putInt(KEY_HOME_COUNTRY_STATUS, naStatus);
	}

	// ------------------------------------------------------------------ audio

	public static int getVoipVolume()
	{
		return getInt(KEY_VOIP_VOLUME, R.integer.voip_volume_default);
	}

	public static void setVoipVolume(int naVolume)
	{
		putInt(KEY_VOIP_VOLUME, naVolume);
	}

	/**
	 * @return the chosen ringtone file name, "" for the platform ringtone
	 */
	public static String getCurrentRingtone()
	{
		return getString(KEY_RINGTONE, R.string.custom_ringtone_default);
	}

	public static void setCurrentRingtone(String saRingtone)
	{
		putString(KEY_RINGTONE, saRingtone);
	}

	// ------------------------------------------------------------------ network quality

	public static int getNqiPacketLossLowTreshold()
	{
		return getInt(KEY_NQI_LOSS_LOW, R.integer.nqi_packet_loss_low_treshold_default);
	}

	public static int getNqiPacketLossMidTreshold()
	{
		return getInt(KEY_NQI_LOSS_MID, R.integer.nqi_packet_loss_mid_treshold_default);
	}

	public static int getNqiPacketJitterLowTreshold()
	{
		return getInt(KEY_NQI_JITTER_LOW, R.integer.nqi_packet_jitter_low_treshold_default);
	}

	public static int getNqiPacketJitterMidTreshold()
	{
		return getInt(KEY_NQI_JITTER_MID, R.integer.nqi_packet_jitter_mid_treshold_default);
	}

	public static int getNqiTimeSerieLength()
	{
		return getInt(KEY_NQI_SERIE_LENGTH, R.integer.nqi_time_serie_length_default);
	}

	/**
	 * @param naLevel 0 poor, 1 fair, 2 good, -1 no call
	 */
	public static void setNqiCalculatedLevel(int naLevel)
	{
		putInt(KEY_NQI_LEVEL, naLevel);
	}

	// ------------------------------------------------------------------ provisioning

	public static String getProvisioningHashCode()
	{
		return prefs().getString(KEY_PROV_HASH_CODE, "");
	}

	public static void setProvisioningHashCode(String saHashCode)
	{
		putString(KEY_PROV_HASH_CODE, saHashCode);
	}

	public static String getProvisioningCode()
	{
		return prefs().getString(KEY_PROV_CODE, "");
	}

	public static void setProvisioningCode(String saCode)
	{
		putString(KEY_PROV_CODE, saCode);
	}

	/**
	 * @return seconds between two re-provisioning cycles
	 */
	public static int getProvisioningRegistrationPeriod()
	{
		return getInt(KEY_PROV_REG_PERIOD, R.integer.provisioning_registration_period);
	}

	public static void setProvisioningRegistrationPeriod(int naPeriod)
	{
		putInt(KEY_PROV_REG_PERIOD, naPeriod);
	}

	/**
	 * @return seconds before a failed provisioning is retried
	 */
	public static int getProvisioningRegistrationRetryPeriod()
	{
		return getInt(KEY_PROV_REG_RETRY_PERIOD, R.integer.provisioning_registration_retry_period);
	}

	public static void setProvisioningRegistrationRetryPeriod(int naPeriod)
	{
		putInt(KEY_PROV_REG_RETRY_PERIOD, naPeriod);
	}

	public static int getProvisioningRegistrationDeactivateFailedAttempts()
	{
		return getInt(KEY_PROV_REG_DEACTIVATE_ATTEMPTS, R.integer.provisioning_registration_deactivate_failed_attempts);
	}

	public static void setProvisioningRegistrationDeactivateFailedAttempts(int naAttempts)
	{
		putInt(KEY_PROV_REG_DEACTIVATE_ATTEMPTS, naAttempts);
	}

	/**
	 * @return the app version the server provisioned, "unkown" before any provisioning
	 */
	public static String getProvisionedAppVersion()
	{
		return prefs().getString(KEY_PROVISIONED_APP_VERSION, PROVISIONED_APP_VERSION_UNKNOWN);
	}

	public static void setProvisionedAppVersion(String saVersion)
	{
		putString(KEY_PROVISIONED_APP_VERSION, saVersion);
	}

	public static boolean isForcedAppVersion()
	{
		return getBoolean(KEY_FORCED_APP_VERSION, R.bool.is_forced_app_version_default);
	}

	public static int getWhatsnewShownForVersioncode()
	{
		return getInt(KEY_WHATSNEW_SHOWN, R.integer.whatsnew_shown_for_versioncode_default);
	}

	/**
	 * Stored when the what's-new page has been shown for this version code.
	 */
	public static void setWhatsnewShownForVersioncode(int naVersionCode)
	{
		putInt(KEY_WHATSNEW_SHOWN, naVersionCode);
	}

	// ------------------------------------------------------------------ storage

	/**
	 * The application context FeatureManager was initialised with, else the service.
	 */
	private static Context context()
	{
		Context context = FeatureManager.getContext();

		if (context == null)
		{
			context = UniPhoneService.getInstance();
		}
		if (context == null)
		{
			UniPhoneLog.e(LOG_TAG, "used before FeatureManager.initialize and the service");
		}
		return context;
	}

	private static SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(context());
	}

	private static boolean getBoolean(String saKey, int naDefaultId)
	{
		Context context = context();
		return PreferenceManager.getDefaultSharedPreferences(context)
						.getBoolean(saKey, context.getResources().getBoolean(naDefaultId));
	}

	private static int getInt(String saKey, int naDefaultId)
	{
		Context context = context();
		return PreferenceManager.getDefaultSharedPreferences(context)
						.getInt(saKey, context.getResources().getInteger(naDefaultId));
	}

	private static String getString(String saKey, int naDefaultId)
	{
		Context context = context();
		String sValue = PreferenceManager.getDefaultSharedPreferences(context)
						.getString(saKey, context.getString(naDefaultId));
		return (sValue == null) ? "" : sValue;
	}

	private static void putBoolean(String saKey, boolean baValue)
	{
		SharedPreferences prefs = prefs();

		if (!prefs.contains(saKey) || prefs.getBoolean(saKey, false) != baValue)
		{
			prefs.edit().putBoolean(saKey, baValue).commit();
		}
	}

	private static void putInt(String saKey, int naValue)
	{
		SharedPreferences prefs = prefs();

		if (!prefs.contains(saKey) || prefs.getInt(saKey, 0) != naValue)
		{
			prefs.edit().putInt(saKey, naValue).commit();
		}
	}

	private static void putString(String saKey, String saValue)
	{
		SharedPreferences prefs = prefs();
		String sValue = (saValue == null) ? "" : saValue;

		if (!prefs.contains(saKey) || !sValue.equals(prefs.getString(saKey, "")))
		{
			prefs.edit().putString(saKey, sValue).commit();
		}
	}
}
