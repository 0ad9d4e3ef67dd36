package com.ixsarix.uniphone.audio;

/**
 * The audio state for a VoIP call: communication mode, earpiece, microphone on, at the given
 * call volume.
 */
public class AudioStateVoip extends AudioState
{
	private static final int MODE_IN_COMMUNICATION = 3;

	public AudioStateVoip(int naVolume)
	{
		setAudioMode(MODE_IN_COMMUNICATION);
		setSpeakerphoneEnabled(false);
		setMicMuted(false);
		setStreamVolume(naVolume);
	}
}
