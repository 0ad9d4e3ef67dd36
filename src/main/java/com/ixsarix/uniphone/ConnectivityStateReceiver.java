package com.ixsarix.uniphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.Csettings;

/**
 * Follows the device's active data connection. When it changes (another network type, or
 * connected/lost) while VoIP is enabled and no VoIP call is up, the engine is re-initialised so
 * that it registers over the new connection (or reports that it cannot), where automatic
 * re-initialisation is enabled.
 */
public class ConnectivityStateReceiver extends BroadcastReceiver
{
	private static final String LOG_TAG = "ConnectivityStateReceiver";
	/**
	 * The state value for "no connection".
	 */
	private static final int NOT_CONNECTED = -1;

	private UniPhoneService m_Service = null;
	private int m_nConnectedType = NOT_CONNECTED;

	/**
	 * Takes the current connection as the starting state and starts listening.
	 */
	public void initialize(UniPhoneService aService)
	{
		m_Service = aService;
		m_nConnectedType = getConnectedType(aService);
		aService.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void unregister()
	{
		if (m_Service != null)
		{
			m_Service.unregisterReceiver(this);
			m_Service = null;
		}
	}

	@Override
	public void onReceive(Context aContext, Intent aIntent)
	{
		int nConnectedType = getConnectedType(aContext);

		if (nConnectedType == m_nConnectedType)
		{
			return;
		}
		UniPhoneLog.d(LOG_TAG, "Connection changed from " + m_nConnectedType + " to " + nConnectedType);
		m_nConnectedType = nConnectedType;

		if (FeatureManager.isAutomaticReinitializeEnabled()
						&& Csettings.isVoipEnabled()
						&& !Cphone.hasVoipCall())
		{
			UniPhoneLog.d(LOG_TAG, "Re-initialising the engine");
			Cphone.reinitialize(Csettings.isVoipLoginEnabled());
		}
	}

	/**
	 * @return the type (ConnectivityManager.TYPE_*) of the connected active network, or
	 * NOT_CONNECTED
	 */
	private static int getConnectedType(Context aContext)
	{
		ConnectivityManager connectivity = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();

		return (info != null && info.isConnected()) ? info.getType() : NOT_CONNECTED;
	}
}
