package com.ixsarix.uniphone.jni;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.wrappers.Crssi;

/**
 * The data connection VoIP runs over, as the platform's ConnectivityManager reports it.
 */
public class CnetworkManager
{
	public static final int CONNECTION_STATUS_NOT_CONNECTED = 1;
	public static final int CONNECTION_STATUS_WIFI = 2;
	public static final int CONNECTION_STATUS_MOBILE_DATA = 3;

	/**
	 * @return CONNECTION_STATUS_WIFI (2), CONNECTION_STATUS_MOBILE_DATA (3) or
	 * CONNECTION_STATUS_NOT_CONNECTED (1)
	 */
	@SuppressWarnings("deprecation")
	public static int getConnectionStatus()
	{
		int nStatus = CONNECTION_STATUS_NOT_CONNECTED;
		Context context = FeatureManager.getContext();
		ConnectivityManager connectivityManager = (context != null)
				? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
		NetworkInfo networkInfo = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;

		if ((networkInfo != null) && networkInfo.isConnected())
		{
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			{
				nStatus = CONNECTION_STATUS_WIFI;
			}
			else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				nStatus = CONNECTION_STATUS_MOBILE_DATA;
			}
		}
		return nStatus;
	}

	/**
	 * The Wi-Fi link for the call views' network line: connected only while Wi-Fi carries the
	 * data connection.
	 */
	@SuppressWarnings("deprecation")
	public static Crssi getRssi()
	{
		Context context = FeatureManager.getContext();
		WifiManager wifiManager = (context != null)
				? (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE) : null;
		WifiInfo wifiInfo = (wifiManager != null) ? wifiManager.getConnectionInfo() : null;

		if ((wifiInfo == null) || (getConnectionStatus() != CONNECTION_STATUS_WIFI))
		{
			return new Crssi(false, 0, "");
		}
		// The platform quotes the SSID when it is valid UTF-8.
		String sSsid = wifiInfo.getSSID();
		if ((sSsid != null) && (sSsid.length() >= 2) && sSsid.startsWith("\"") && sSsid.endsWith("\""))
		{
			sSsid = sSsid.substring(1, sSsid.length() - 1);
		}
		return new Crssi(true, wifiInfo.getRssi(), sSsid);
	}
}
