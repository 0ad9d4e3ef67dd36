package com.ixsarix.uniphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.ixsarix.uniphone.jni.CcellPhone;
import com.ixsarix.uniphone.jni.Ccontacts;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.wrappers.Contact;

/**
 * Intercepts the cellular calls the user places with the platform dialer (the ordered
 * NEW_OUTGOING_CALL broadcast). With call intercept on and VoIP ready, the cellular call is
 * cancelled and the number is dialled over VoIP; with the query-dialling setting on, the engine
 * asks the user first (UniPhoneService.queryDialingLine). Emergency numbers, the voice mail
 * number and a number handed to UniPhoneService.makeCall stay cellular.
 * The constructor registers the receiver.
 */
public class OutgoingCallReceiver extends BroadcastReceiver
{
	private static final String LOG_TAG = "OutgoingCallReceiver";
	private static final String KEY_QUERY_DIALLING = "settings_misc_routing_query_dialling";

	private UniPhoneService m_Service = null;
	private boolean m_bRegistered = false;
	/**
	 * The number the next outgoing call to which is let through; null if none.
	 */
	private String m_sDontInterceptNumber = null;

	public OutgoingCallReceiver(UniPhoneService aService)
	{
		m_Service = aService;
		registerReceiver();
	}

	/**
	 * Starts listening for outgoing cellular calls; does nothing if already listening.
	 */
	public void registerReceiver()
	{
		if (!m_bRegistered)
		{
			m_Service.registerReceiver(this, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
			m_bRegistered = true;
			UniPhoneLog.d(LOG_TAG, "registered");
		}
	}

	/**
	 * Stops listening for outgoing cellular calls; does nothing if not listening.
	 */
	public void unregisterReceiver()
	{
		if (m_bRegistered)
		{
			m_Service.unregisterReceiver(this);
			m_bRegistered = false;
			UniPhoneLog.d(LOG_TAG, "unregistered");
		}
	}

	/**
	 * The next outgoing call to this number is not intercepted (once).
	 */
	public void dontInterceptNextCallToNumber(String saNumber)
	{
		m_sDontInterceptNumber = saNumber;
	}

	@Override
	public void onReceive(Context aContext, Intent aIntent)
	{
		// An earlier receiver may have rewritten the number; a cancelled call has none.
		String sNumber = getResultData();
		if (sNumber == null)
		{
			sNumber = aIntent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		}
		UniPhoneLog.d(LOG_TAG, "Outgoing cellular call to " + sNumber);

		if (TextUtils.isEmpty(sNumber))
		{
			return;
		}

		if (m_sDontInterceptNumber != null
						&& PhoneNumberUtils.compare(m_sDontInterceptNumber, sNumber))
		{
			UniPhoneLog.d(LOG_TAG, "Placed by the app, not intercepted");
			m_sDontInterceptNumber = null;
			return;
		}

		if (!Csettings.isInterceptEnabled()
						|| PhoneNumberUtils.isEmergencyNumber(sNumber)
						|| Cphone.shallBeDialledWithCellPhone(sNumber)
						|| !CcellPhone.isIdle()
						|| !Cphone.isVoipPhoneReady())
		{
			UniPhoneLog.d(LOG_TAG, "Not intercepted");
			return;
		}

		// Cancels the cellular call for the platform
		setResultData(null);

		if (PreferenceManager.getDefaultSharedPreferences(aContext).getBoolean(KEY_QUERY_DIALLING,
						aContext.getResources().getBoolean(R.bool.settings_misc_routing_query_dialling_default)))
		{
			// The engine asks the user (VoIP, or cellular through makeCall) before it dials
			m_Service.enableQueryDialingLineForThisCall(true);
		}

		Contact contact = Ccontacts.getContact(sNumber);
		UniPhoneLog.d(LOG_TAG, "Intercepted, dialling over VoIP");
		Cphone.dialCallIfReady(m_Service, sNumber, contact.getName(), contact.getNameType(), false);
	}
}
