package com.ixsarix.uniphone.headset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;

/**
 * Receives the headset (media) button and hands it to the service. A handled button press is
 * not passed on to other apps.
 */
public class HeadsetControlReceiver extends BroadcastReceiver
{
	private static final String LOG_TAG = "HeadsetControlReceiver";

	@Override
	public void onReceive(Context aContext, Intent aIntent)
	{
		if (!Intent.ACTION_MEDIA_BUTTON.equals(aIntent.getAction()))
		{
			return;
		}

		KeyEvent event = aIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		UniPhoneService service = UniPhoneService.getInstance();

		if (event != null && service != null && service.handleHeadsetButton(event))
		{
			UniPhoneLog.d(LOG_TAG, "Headset button handled: " + event);
			if (isOrderedBroadcast())
			{
				abortBroadcast();
			}
		}
	}
}
