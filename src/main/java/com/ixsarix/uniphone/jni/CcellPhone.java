package com.ixsarix.uniphone.jni;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.wrappers.CcellPhoneSignal;

/**
 * The device's cellular phone, as the platform's TelephonyManager reports it. A device without
 * telephony has an idle cellular phone that is never ready.
 */
public class CcellPhone
{
	private static final String LOG_TAG = "CcellPhone";

	/**
	 * @return true when no cellular call is ringing or in progress
	 */
	public static boolean isIdle()
	{
		TelephonyManager telephonyManager = getTelephonyManager();
		if (telephonyManager == null)
		{
			return true;
		}
		try
		{
			return telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
		}
		catch (SecurityException e)
		{
			UniPhoneLog.e(LOG_TAG, "call state not readable: " + e.getMessage());
			return true;
		}
	}

	/**
	 * Asked by the engine (Cphone.isCellPhoneReady): a cellular call can be made when a SIM is
	 * ready.
	 */
	public static boolean isReady()
	{
		TelephonyManager telephonyManager = getTelephonyManager();
		return (telephonyManager != null)
				&& (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
				&& (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY);
	}

	/**
	 * The cellular network's operator, for the call views' network line.
	 */
	public static CcellPhoneSignal getSignal()
	{
		TelephonyManager telephonyManager = getTelephonyManager();
		return new CcellPhoneSignal((telephonyManager != null) ? telephonyManager.getNetworkOperatorName() : "");
	}

	private static TelephonyManager getTelephonyManager()
	{
		Context context = FeatureManager.getContext();
		return (context != null) ? (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE) : null;
	}
}
