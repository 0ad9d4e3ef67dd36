/*
 * Turns each headset plug broadcast into a plugged-or-unplugged flag and passes it to the listener
 * given at construction.
 */
package com.ixsarix.uniphone.headset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixsarix.uniphone.UniPhoneLog;

/**
 * Receives the platform's headset plug broadcast (ACTION_HEADSET_PLUG, extra "state": 1 plugged,
 * 0 unplugged) and tells its listener.
 */
public class HeadsetDetectionReceiver extends BroadcastReceiver
{
	private static final String LOG_TAG = "HeadsetDetectionReceiver";
	private static final String EXTRA_STATE = "state";

	private HeadsetDetectionInterface m_Listener = null;

	public HeadsetDetectionReceiver(HeadsetDetectionInterface aListener)
	{
		m_Listener = aListener;
	}

	@Override
	public void onReceive(Context aContext, Intent aIntent)
	{
		if (Intent.ACTION_HEADSET_PLUG.equals(aIntent.getAction()))
		{
			// A missing extra reads as 0, and any value other than 1 counts as unplugged, so the
			// listener only hears true for an explicit 1.
			boolean bPresent = aIntent.getIntExtra(EXTRA_STATE, 0) == 1;
			UniPhoneLog.d(LOG_TAG, "Headset " + (bPresent ? "plugged" : "unplugged"));
			m_Listener.headsetStateChanged(bPresent);
		}
	}
}
