package com.ixsarix.uniphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.ixsarix.uniphone.jni.ChandoverTrigger;
import com.ixsarix.uniphone.jni.Cphone;

/**
 * Follows the Wi-Fi connection. When Wi-Fi is lost during a VoIP call, the handover trigger is
 * started to move the call to the cellular network; when Wi-Fi comes back, a pending handover is
 * stopped and one back to VoIP is started (made only if a call runs on the cellular line). Both
 * only where handover (VCC) is enabled; the trigger waits briefly and asks the engine whether the
 * handover is possible.
 * The constructor registers the receiver.
 */
public class WifiStateReceiver extends BroadcastReceiver
{
	private static final String LOG_TAG = "WifiStateReceiver";

	private UniPhoneService m_Service = null;
	private boolean m_bWifiConnected = false;

	public WifiStateReceiver(UniPhoneService aService)
	{
		m_Service = aService;

		ConnectivityManager connectivity = (ConnectivityManager) aService.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		m_bWifiConnected = info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;

		aService.registerReceiver(this, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	public void unregister()
	{
		m_Service.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context aContext, Intent aIntent)
	{
		NetworkInfo info = aIntent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		if (info == null)
		{
			return;
		}

		boolean bConnected = info.isConnected();
		if (bConnected == m_bWifiConnected)
		{
			return;
		}
		m_bWifiConnected = bConnected;
		UniPhoneLog.d(LOG_TAG, "Wi-Fi " + (bConnected ? "connected" : "disconnected"));

		if (!FeatureManager.isVccEnabled())
		{
			return;
		}

		if (!bConnected && Cphone.hasVoipCall())
		{
			ChandoverTrigger.start(Cphone.eHandoverModeToCell);
		}
		else if (bConnected)
		{
			ChandoverTrigger.start(Cphone.eHandoverModeToVoip);
		}
	}
}
