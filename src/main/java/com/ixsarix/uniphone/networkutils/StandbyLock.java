package com.ixsarix.uniphone.networkutils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;

/**
 * Keeps the phone reachable for incoming VoIP calls in standby: while enabled it holds a Wi-Fi
 * lock, so Wi-Fi stays up with the screen off, and a partial wake lock, so the engine keeps
 * running. The service enables it while VoIP is enabled.
 */
public class StandbyLock
{
	private static final String LOG_TAG = "StandbyLock";

	private final WifiManager.WifiLock m_WifiLock;
	private final PowerManager.WakeLock m_WakeLock;

	@SuppressWarnings("deprecation")
	public StandbyLock(UniPhoneService aService)
	{
		Context context = aService.getApplicationContext();
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		m_WifiLock = (wifiManager != null) ? wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, LOG_TAG) : null;
		m_WakeLock = (powerManager != null) ? powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "uniphone:" + LOG_TAG) : null;
		// One disable undoes any number of enables.
		if (m_WifiLock != null)
		{
			m_WifiLock.setReferenceCounted(false);
		}
		if (m_WakeLock != null)
		{
			m_WakeLock.setReferenceCounted(false);
		}
	}

	public void enableLock()
	{
		UniPhoneLog.d(LOG_TAG, "enableLock");
		if ((m_WifiLock != null) && !m_WifiLock.isHeld())
		{
			m_WifiLock.acquire();
		}
		if ((m_WakeLock != null) && !m_WakeLock.isHeld())
		{
			m_WakeLock.acquire();
		}
	}

	public void disableLock()
	{
		UniPhoneLog.d(LOG_TAG, "disableLock");
		if ((m_WifiLock != null) && m_WifiLock.isHeld())
		{
			m_WifiLock.release();
		}
		if ((m_WakeLock != null) && m_WakeLock.isHeld())
		{
			m_WakeLock.release();
		}
	}
}
