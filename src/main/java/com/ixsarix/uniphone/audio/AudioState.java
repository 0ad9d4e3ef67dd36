package com.ixsarix.uniphone.audio;

/**
 * A snapshot of the audio settings of the device: mode, microphone, ringer, speaker, call stream
 * volume and vibrate settings.
 */
public class AudioState
{
	private int m_nAudioMode = 0;
	private boolean m_bMicMuted = false;
	private int m_nRingerMode = 0;
	private boolean m_bSpeakerphoneEnabled = false;
	private int m_nStreamVolume = 0;
	private int m_nVibrateNotificationSetting = 0;
	private int m_nVibrateRingerSetting = 0;

	public void setAudioMode(int naAudioMode)
	{
		m_nAudioMode = naAudioMode;
	}

	public void setMicMuted(boolean baMicMuted)
	{
		m_bMicMuted = baMicMuted;
	}

	public void setRingerMode(int naRingerMode)
	{
		m_nRingerMode = naRingerMode;
	}

	public void setSpeakerphoneEnabled(boolean baEnabled)
	{
		m_bSpeakerphoneEnabled = baEnabled;
	}

	public void setStreamVolume(int naVolume)
	{
		m_nStreamVolume = naVolume;
	}

	public void setVibrateNotificationSetting(int naSetting)
	{
		m_nVibrateNotificationSetting = naSetting;
	}

	public void setVibrateRingerSetting(int naSetting)
	{
		m_nVibrateRingerSetting = naSetting;
	}

	/**
	 * @return the voice call stream volume
	 */
	public int getStreamVolume()
	{
		return m_nStreamVolume;
	}
}
