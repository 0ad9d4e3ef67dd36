package com.ixsarix.uniphone.locationmanagement;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells how the device is connected.
 */
public class LocationTracker
{
	/**
	 * @param context Any context
	 * @return The type of the active, connected network, NONE if there is none
	 */
	@SuppressWarnings("deprecation")
	public static ConnectionType IsConnected(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return ConnectionType.NONE;
		switch (info.getType())
		{
			case ConnectivityManager.TYPE_WIFI:
				return ConnectionType.WIFI;
			case ConnectivityManager.TYPE_MOBILE:
				return ConnectionType.MOBILE;
			default:
				return ConnectionType.OTHER;
		}
	}
}
