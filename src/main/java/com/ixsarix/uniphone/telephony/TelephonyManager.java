package com.ixsarix.uniphone.telephony;

import android.content.Context;

import com.ixsarix.uniphone.UniPhoneLog;

/**
 * The app's access to the platform's cellular phone: the voice mail number of the SIM.
 * (Whether a cellular call is up is asked through jni.CcellPhone.)
 */
public class TelephonyManager
{
	private static final String LOG_TAG = "TelephonyManager";

	private android.telephony.TelephonyManager m_TelephonyManager = null;

	public TelephonyManager(Context aContext)
	{
		m_TelephonyManager = (android.telephony.TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Lets go of the platform's manager; getVoiceMailNumber gives "" afterwards.
	 */
	public void uninitialize()
	{
		m_TelephonyManager = null;
	}

	/**
	 * @return the SIM's voice mail number, "" if there is none or it may not be read
	 */
	public String getVoiceMailNumber()
	{
		String sNumber = null;

		if (m_TelephonyManager != null)
		{
			try
			{
				sNumber = m_TelephonyManager.getVoiceMailNumber();
			}
			catch (SecurityException e)
			{
				// READ_PHONE_STATE not granted
				UniPhoneLog.e(LOG_TAG, "Voice mail number not readable: " + e.getMessage());
			}
		}
		return (sNumber == null) ? "" : sNumber;
	}
}
