package com.ixsarix.uniphone.jni;

import android.os.Handler;
import android.os.Looper;

import com.ixsarix.uniphone.UniPhoneLog;

/**
 * Hands the active call over to the other line when the Wi-Fi changes (WifiStateReceiver): start
 * asks for a handover (Cphone.eHandoverModeToCell or eHandoverModeToVoip), which is made after a
 * short wait unless it was stopped or replaced meanwhile (the Wi-Fi changed back, the calls ended,
 * the service stopped) and the engine still finds it possible.
 */
public class ChandoverTrigger
{
	private static final String LOG_TAG = "ChandoverTrigger";

	/**
	 * A network loss shorter than this does not move the call.
	 */
	private static final long HANDOVER_DELAY_MS = 3000;

	private static Handler s_Handler = null;
	private static Runnable s_PendingHandover = null;

	public static synchronized void start(final int naHandoverMode)
	{
		stop();
		if (s_Handler == null)
		{
			s_Handler = new Handler(Looper.getMainLooper());
		}
		s_PendingHandover = new Runnable() {
			public void run() {
				synchronized (ChandoverTrigger.class)
				{
					s_PendingHandover = null;
				}
				boolean bPossible = (naHandoverMode == Cphone.eHandoverModeToCell)
						? Cphone.isHandoverToCellPossible() : Cphone.isHandoverToVoipPossible();
				UniPhoneLog.d(LOG_TAG, "handover " + naHandoverMode + " possible: " + bPossible);
				if (bPossible)
				{
					Cphone.handover(naHandoverMode);
				}
			}
		};
		s_Handler.postDelayed(s_PendingHandover, HANDOVER_DELAY_MS);
	}

	public static synchronized void stop()
	{
		if (s_PendingHandover != null)
		{
			s_Handler.removeCallbacks(s_PendingHandover);
			s_PendingHandover = null;
		}
	}
}
