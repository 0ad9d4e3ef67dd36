package com.ixsarix.uniphone.keys;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.provider.Settings;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.UniPhoneLog;

/**
 * Plays the local key tone of a keypad key (not the DTMF sent in a call, which is Cphone.sendDtmf),
 * on the DTMF stream, when the system setting "dial pad touch tones" (DTMF_TONE_WHEN_DIALING) is
 * on (a missing setting counts as off). Keys without a tone (letters, '+') play nothing.
 */
public class KeyDTMFPlayback
{
	private static final String LOG_TAG = "KeyDTMFPlayback";
	private static final int TONE_DURATION_MS = 150;
	private static final int TONE_VOLUME = 80;

	private static KeyDTMFPlayback s_Instance = null;

	private ToneGenerator m_ToneGenerator = null;

	private KeyDTMFPlayback()
	{
	}

	public static synchronized KeyDTMFPlayback instance()
	{
		if (s_Instance == null)
		{
			s_Instance = new KeyDTMFPlayback();
		}
		return s_Instance;
	}

	/**
	 * Plays the tone of the first character of the key text if it has one and the system
	 * setting asks for key tones. The asterisk shown as U+2217 plays the '*' tone.
	 */
	public synchronized void playDTMFifAvailiable(CharSequence aKey)
	{
		if (aKey == null || aKey.length() == 0)
		{
			return;
		}
		int nTone = getTone(aKey.charAt(0));
		if (nTone < 0 || !isKeyToneEnabled())
		{
			return;
		}
		ToneGenerator toneGenerator = getToneGenerator();
		if (toneGenerator != null)
		{
			toneGenerator.startTone(nTone, TONE_DURATION_MS);
		}
	}

	private static int getTone(char cKey)
	{
		if (cKey >= '0' && cKey <= '9')
		{
			return ToneGenerator.TONE_DTMF_0 + (cKey - '0');
		}
		switch (cKey)
		{
		case '*':
		case '\u2217':
			return ToneGenerator.TONE_DTMF_S;
		case '#':
			return ToneGenerator.TONE_DTMF_P;
		default:
			return -1;
		}
	}

	private static boolean isKeyToneEnabled()
	{
		Context context = FeatureManager.getContext();
		if (context == null)
		{
			return false;
		}
		return Settings.System.getInt(context.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 0) > 0;
	}

	/**
	 * Made on first use; null when the platform has no tone generator to give.
	 */
	private ToneGenerator getToneGenerator()
	{
		if (m_ToneGenerator == null)
		{
			try
			{
				m_ToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, TONE_VOLUME);
			}
			catch (RuntimeException e)
			{
				UniPhoneLog.e(LOG_TAG, "no tone generator: " + e.getMessage());
			}
		}
		return m_ToneGenerator;
	}
}
