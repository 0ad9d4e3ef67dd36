package com.ixsarix.uniphone.callalert;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;

import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;

/**
 * Rings and vibrates for an incoming call, as the ringer mode allows: the ringtone chosen in
 * More > Ringtone (Csettings.getCurrentRingtone), or the platform ringtone when none is chosen
 * (RingtoneUtillity.getCurrentRingtoneUri).
 */
public class CallAlert
{
	private static final String LOG_TAG = "CallAlert";
	/**
	 * Vibration pattern in ms: off, on, off; repeated from index 0 until stopped.
	 */
	private static final long[] VIBRATE_PATTERN = { 0, 1000, 1000 };
	private static final int REPEAT_FROM_START = 0;

	private Context m_Context = null;
	private Ringtone m_Ringtone = null;
	private Vibrator m_Vibrator = null;
	private boolean m_bAlerting = false;

	public CallAlert(UniPhoneService aService)
	{
		m_Context = aService.getApplicationContext();
	}

	/**
	 * Starts ringing and vibrating; does nothing while already alerting.
	 */
	@SuppressWarnings("deprecation")
	public void startCallAlert()
	{
		if (m_bAlerting)
		{
			return;
		}
		m_bAlerting = true;

		AudioManager audioManager = (AudioManager) m_Context.getSystemService(Context.AUDIO_SERVICE);
		int nRingerMode = audioManager.getRingerMode();
		UniPhoneLog.d(LOG_TAG, "startCallAlert, ringer mode " + nRingerMode);

		if (nRingerMode == AudioManager.RINGER_MODE_NORMAL)
		{
			m_Ringtone = RingtoneManager.getRingtone(m_Context, RingtoneUtillity.getCurrentRingtoneUri(m_Context));
			if (m_Ringtone != null)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				{
					m_Ringtone.setLooping(true);
				}
				m_Ringtone.play();
			}
		}

		if (nRingerMode != AudioManager.RINGER_MODE_SILENT)
		{
			m_Vibrator = (Vibrator) m_Context.getSystemService(Context.VIBRATOR_SERVICE);
			if (m_Vibrator != null && m_Vibrator.hasVibrator())
			{
				m_Vibrator.vibrate(VIBRATE_PATTERN, REPEAT_FROM_START);
			}
		}
	}

	/**
	 * Stops ringing and vibrating.
	 */
	public void stopCallAlert()
	{
		UniPhoneLog.d(LOG_TAG, "stopCallAlert");

		if (m_Ringtone != null)
		{
			m_Ringtone.stop();
			m_Ringtone = null;
		}
		if (m_Vibrator != null)
		{
			m_Vibrator.cancel();
			m_Vibrator = null;
		}
		m_bAlerting = false;
	}
}
