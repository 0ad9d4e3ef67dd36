package com.ixsarix.uniphone.audio;

/**
 * The audio state for a VoIP call on ZTE devices, which route VoIP audio to the earpiece only in
 * call mode.
 */
public class AudioStateVoipZTE extends AudioState
{
	private static final int MODE_IN_CALL = 2;

	public AudioStateVoipZTE(int naVolume)
	{
		setAudioMode(MODE_IN_CALL);
		setSpeakerphoneEnabled(false);
		setMicMuted(false);
		setStreamVolume(naVolume);
	}
}
