package com.ixsarix.uniphone.locationmanagement;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.jni.Csettings;

import java.util.List;
import java.util.Locale;

/**
 * Tells whether the app may be used where the device is. The place comes from the platform's
 * network location; calls are allowed abroad, and in the home country (Csettings'
 * home-country selection) only when the user enabled "use in home country". The resulting status
 * is kept in Csettings; it indexes the home_country_* string arrays.
 */
public class HomeCountryHandler implements LocationListener
{
	private static final String LOG_TAG = "HomeCountryHandler";

	/** No network location known */
	public static final int STATUS_LOCATION_UNKNOWN = 0;
	/** Outside the home country */
	public static final int STATUS_ABROAD = 1;
	/** In the home country */
	public static final int STATUS_IN_HOME_COUNTRY = 2;

	/** ISO 3166 codes of the home countries, in the order of R.array.in_set_home_country */
	private static final String[] HOME_COUNTRY_ISO = { "SE", "NO", "DK", "FI", "LT", "LV", "EE" };

	private static final String KEY_USE_IN_HOME_COUNTRY = "settings_sip_advanced_use_in_home_country";
	private static final long UPDATE_INTERVAL_MS = 60000;
	private static final float UPDATE_DISTANCE_M = 1000;

	private final Context m_context;
	private final LocationManager m_LocationManager;
	private Location m_LastLocation = null;
	private String m_sCurrentCountry = null;

	public HomeCountryHandler(Context context)
	{
		m_context = context.getApplicationContext();
		m_LocationManager = (LocationManager) m_context.getSystemService(Context.LOCATION_SERVICE);
		try
		{
			m_LocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, UPDATE_INTERVAL_MS, UPDATE_DISTANCE_M, this, Looper.getMainLooper());
		}
		catch (Exception e)
		{
			UniPhoneLog.e(LOG_TAG, "No network location updates: " + e.getMessage());
		}
		updateStatus();
	}

	/**
	 * @return true if the platform's network location provider is enabled
	 */
	public boolean isNetworkProviderEnabled()
	{
		try
		{
			return m_LocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * @return true if the network location tells in which country the device is
	 */
	public boolean gotNetwork()
	{
		return updateStatus() != STATUS_LOCATION_UNKNOWN;
	}

	/**
	 * @return true if calls may be made where the device is
	 */
	public boolean getAllowedToCall()
	{
		int status = updateStatus();
		if (status == STATUS_ABROAD)
			return true;
		if (status == STATUS_IN_HOME_COUNTRY)
			return PreferenceManager.getDefaultSharedPreferences(m_context).getBoolean(KEY_USE_IN_HOME_COUNTRY,
					m_context.getResources().getBoolean(R.bool.settings_sip_advanced_use_in_home_country_default));
		return false;
	}

	/**
	 * Works out the status from the last network location and stores it in Csettings when it changed.
	 * @return The status
	 */
	private int updateStatus()
	{
		Location location = null;
		try
		{
			location = m_LocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		catch (Exception e)
		{
			UniPhoneLog.e(LOG_TAG, "No network location: " + e.getMessage());
		}

		int status;
		String country = countryOf(location);
		if (country == null)
		{
			status = STATUS_LOCATION_UNKNOWN;
		}
		else
		{
			int selection = Csettings.getHomeCountrySelection();
			boolean home = selection >= 0 && selection < HOME_COUNTRY_ISO.length && HOME_COUNTRY_ISO[selection].equalsIgnoreCase(country);
			status = home ? STATUS_IN_HOME_COUNTRY : STATUS_ABROAD;
		}

		if (status != Csettings.getHomeCountryStatus())
		{
			UniPhoneLog.i(LOG_TAG, "Home country status " + status + " (country " + country + ")");
			Csettings.setHomeCountryStatus(status);
		}
		return status;
	}

	/**
	 * @return ISO code of the country of the location, null if it can't be told
	 */
	private String countryOf(Location location)
	{
		if (location == null)
			return null;
		if (m_LastLocation != null && m_LastLocation.getLatitude() == location.getLatitude()
				&& m_LastLocation.getLongitude() == location.getLongitude())
			return m_sCurrentCountry;

		String country = null;
		try
		{
			if (Geocoder.isPresent())
			{
				List<Address> addresses = new Geocoder(m_context, Locale.ENGLISH).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty())
					country = addresses.get(0).getCountryCode();
			}
		}
		catch (Exception e)
		{
			UniPhoneLog.e(LOG_TAG, "Country of location unknown: " + e.getMessage());
		}
		m_LastLocation = location;
		m_sCurrentCountry = country;
		return country;
	}

	@Override
	public void onLocationChanged(Location location)
	{
		updateStatus();
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		updateStatus();
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		updateStatus();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}
}
