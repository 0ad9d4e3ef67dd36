/*
 * Saves the voice-call stream volume before a VoIP call, applies a persisted VoIP volume while the
 * VoIP speaker route is on, and on teardown persists the in-call volume and restores the saved
 * one. enableVoipSpeakerRoute and disableVoipSpeakerRoute are meant to be paired.
 * m_bVoipSpeakerRouteEnabled makes a repeated enable do nothing, and lets disable restore only
 * after an enable. Volume keys go through adjustVolume, which also writes the new level to
 * Csettings, so the next call starts at that level. Speaker, microphone and mode calls pass
 * straight to the system audio service.
 */
package com.ixsarix.uniphone.audio;

import android.content.Context;
import android.media.AudioTrack;
import android.media.ToneGenerator;

import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.platform.PlatformInfo;
import com.ixsarix.uniphone.platform.PlatformPreferences;

/**
 *
 * The purpose of this AudioManager is to restore the call stream volume after a
 * VoIP call.
 *
 * The AudioManager has two main functions:
 *
 * enableVoipSpeakerRoute: saves the current state and sets the stored VoIP volume
 * disableVoipSpeakerRoute: stores the VoIP volume and restores the saved volume
 *
 */
public class AudioManager {
	private static final String LOG_TAG = "AudioManager";

	/**
	 * Tone volume on the ToneGenerator's 0 to 100 scale; 1 is the lowest level that is not silent.
	 */
	private static final int MIN_VOLUME_NOT_SILENT = 1;
	private static final int ADJUST_RAISE = 1;
	private static final int ADJUST_LOWER = -1;
	/**
	 * These values match the platform constants of the same names and are passed to the system
	 * audio service unchanged.
	 */
	private static final int STREAM_VOICE_CALL = 0;

	private static final int MODE_IN_CALL = 2;
	private static final int NO_FLAGS = 0;
	private static final int FLAG_SHOW_UI = 1;
	private static final int VIBRATE_TYPE_NOTIFICATION = 1;
	private static final int VIBRATE_TYPE_RINGER = 0;

	/**
	 * When true, the next saveAudioState replaces an existing snapshot; it is reset to false each
	 * time a snapshot is taken.
	 */
	private boolean m_bForgetSavedAudioState = false;
	private boolean m_bVoipSpeakerRouteEnabled = false;
	private android.media.AudioManager m_AudioManager;
	/**
	 * Call-stream state captured before the first VoIP route; null until then, or after
	 * disableVoipSpeakerRoute(true).
	 */
	private AudioState m_SavedAudioState = null;
	/**
	 * Latest VoIP volume, loaded from Csettings at construction and on each enable, and updated by
	 * adjustVolume.
	 */
	private int m_nVoipStreamVolume;
	
	/**
	 * Only logs focus changes and takes no action on them.
	 */
	private android.media.AudioManager.OnAudioFocusChangeListener focusChangedListener = new android.media.AudioManager.OnAudioFocusChangeListener() {
	    @Override
	    public void onAudioFocusChange(int focusChange) {
	        UniPhoneLog.d(LOG_TAG, "Audio focus changed!!!");
	    }
	};


	public AudioManager(Context aContext) {
		m_AudioManager = (android.media.AudioManager) aContext
				.getSystemService(Context.AUDIO_SERVICE);
		m_nVoipStreamVolume = Csettings.getVoipVolume();
	}

	public void decreaseVolume() {
		adjustVolume(false);
	}

	/**
	 * Restores volume settings.
	 *
	 * If baForgetSavedAudioState is set to true the saved audiostate will be
	 * deleted.
	 */
	public void disableVoipSpeakerRoute(boolean baForgetSavedAudioState) {
		UniPhoneLog.d(LOG_TAG, "TOMAS: disableVoipSpeakerRoute: "
				+ baForgetSavedAudioState);
		UniPhoneLog.d(LOG_TAG, "TOMAS: Current volume in stream: "
				+ m_AudioManager.getStreamVolume(STREAM_VOICE_CALL));
		// The current in-call level is stored before restoring, because after restoreAudioState
		// the stream reads the saved level instead. Example: saved 3, raised to 5 during the call:
		// 5 is persisted, then the stream returns to 3.
		if (m_bVoipSpeakerRouteEnabled) {
			Csettings.setVoipVolume(m_AudioManager
					.getStreamVolume(STREAM_VOICE_CALL));
			restoreAudioState();
			m_bVoipSpeakerRouteEnabled = false;
		}

		// Clearing the snapshot makes the next enable capture a fresh one instead of reusing this
		// one.
		if (baForgetSavedAudioState) {
			m_SavedAudioState = null;
		}
	}

	public void enableLoudSpeaker(boolean baEnable) {
		UniPhoneLog.d(LOG_TAG, "enableLoudSpeaker: " + baEnable);
		m_AudioManager.setSpeakerphoneOn(baEnable);
	}

	public void enableVoipSpeakerRoute() {
		UniPhoneLog.d(LOG_TAG, "enableVoipSpeakerRoute");

		// Order matters: ringing stops and the snapshot is taken before any volume change, so the
		// restore target is the pre-call level.
		if (!m_bVoipSpeakerRouteEnabled) {
			UniPhoneService.getInstance().stopIncomingRinging();
			saveAudioState();

			m_nVoipStreamVolume = Csettings.getVoipVolume();
			UniPhoneLog.d(LOG_TAG, "TOMAS: Getting saved volume from settings: "
					+ m_nVoipStreamVolume);

			playToneBeforeVoipAudioIfNeeded();

			// A platform check selects a different state class; in both cases setAudioState
			// applies only its stream volume.
			if (PlatformInfo.isZTE()) {
				setAudioState(new AudioStateVoipZTE(m_nVoipStreamVolume));				
			} else {
				setAudioState(new AudioStateVoip(m_nVoipStreamVolume));
			}
			m_bVoipSpeakerRouteEnabled = true;
		}
	}

	/**
	 * Only logs; the snapshot is cleared through disableVoipSpeakerRoute(true).
	 */
	public void forgetSavedAudioState() {
		UniPhoneLog.d(LOG_TAG, "forgetSavedAudioState");
	}

	/**
	 * Logs the given AudioTrack.
	 *
	 * @param aAudioTrack
	 *            An AudioTrack object
	 */
	public void setAudioTrack(AudioTrack aAudioTrack) {
		UniPhoneLog.d(LOG_TAG, "Set the AudioTrack:" + aAudioTrack);
	}

	public void increaseVolume() {
		adjustVolume(true);
	}

	public boolean isLoudSpeakerEnabled() {
		boolean isSpeakerPhoneOn = m_AudioManager.isSpeakerphoneOn();
		UniPhoneLog.d(LOG_TAG, "isLoudSpeakerEnabled: "
				+ isSpeakerPhoneOn);
		return isSpeakerPhoneOn;
	}

	public boolean isMicMuted() {
		boolean isMicMuted = m_AudioManager.isMicrophoneMute();
		UniPhoneLog.d(LOG_TAG, "isMicMuted: "
				+ isMicMuted);
		return isMicMuted;
	}

	public void muteMic(boolean aMute) {
		UniPhoneLog.d(LOG_TAG, "muteMic: " + aMute);
		m_AudioManager.setMicrophoneMute(aMute);
	}

	public void playToneBeforeVoipAudioIfNeeded() {
		if (PlatformPreferences.isToneBeforeVoipAudioNeeded()) {
			UniPhoneLog
					.d(LOG_TAG,
							"playToneBeforeVoIPAudioIfNeeded: isToneBeforeVoipAudioNeeded returned true");
			// Plays a confirm tone on the call stream at volume 1, stops it at once and releases
			// the generator's native resources.
			ToneGenerator fixVoipAudioToneGenerator = new ToneGenerator(
					AudioManager.STREAM_VOICE_CALL, MIN_VOLUME_NOT_SILENT);
			fixVoipAudioToneGenerator.startTone(ToneGenerator.TONE_CDMA_CONFIRM);
			fixVoipAudioToneGenerator.stopTone();
			fixVoipAudioToneGenerator.release();
		}
	}

	/**
	 * Clears the route flag without storing or restoring volume, so a later disable skips
	 * restoration and the next enable redoes the full setup.
	 */
	public void voipSpeakerRouteDisabled() {
		UniPhoneLog.d(LOG_TAG, "voipSpeakerRouteDisabled");

		if (m_bVoipSpeakerRouteEnabled) {
			m_bVoipSpeakerRouteEnabled = false;
		}
	}

	private void adjustVolume(boolean baIncrease) {
		// The level is read back after adjusting because the system keeps it within the stream's
		// range. For example, raising at the maximum leaves it unchanged, and that value is what
		// gets persisted.
		m_AudioManager.adjustStreamVolume(STREAM_VOICE_CALL,	baIncrease ? ADJUST_RAISE : ADJUST_LOWER, FLAG_SHOW_UI);
		m_nVoipStreamVolume = m_AudioManager.getStreamVolume(STREAM_VOICE_CALL);
		Csettings.setVoipVolume(m_nVoipStreamVolume);
		UniPhoneLog.d(LOG_TAG, "Set voip stream volume to: "
				+ m_nVoipStreamVolume);
	}

	public void setMode(int mode) {
		// Guards against getSystemService having returned null.
		if (m_AudioManager != null) {
			m_AudioManager.setMode(mode);
		}
	}

	/**
	 * Snapshots several call-audio properties, although setAudioState applies only the stream
	 * volume.
	 */
	private AudioState getAudioState() {
		UniPhoneLog.d(LOG_TAG, "getAudioState");
		AudioState audioState = new AudioState();
		audioState.setAudioMode(m_AudioManager.getMode());
		audioState.setMicMuted(m_AudioManager.isMicrophoneMute());
		audioState.setRingerMode(m_AudioManager.getRingerMode());
		audioState.setSpeakerphoneEnabled(m_AudioManager.isSpeakerphoneOn());
		audioState.setStreamVolume(m_AudioManager
				.getStreamVolume(STREAM_VOICE_CALL));

		audioState.setVibrateNotificationSetting(m_AudioManager
				.getVibrateSetting(VIBRATE_TYPE_NOTIFICATION));
		audioState.setVibrateRingerSetting(m_AudioManager
				.getVibrateSetting(VIBRATE_TYPE_RINGER));

		return audioState;
	}

	private void restoreAudioState() {
		UniPhoneLog.d(LOG_TAG, "restoreAudioState");
		if (m_SavedAudioState != null) {
			setAudioState(m_SavedAudioState);
		}
	}

	private void saveAudioState() {
		UniPhoneLog.d(LOG_TAG, "saveAudioState");
		// Keeps the first snapshot across repeated enables, so a later enable cannot record the
		// VoIP volume as the pre-call level.
		if (m_SavedAudioState == null || m_bForgetSavedAudioState) {

			m_bForgetSavedAudioState = false;
			m_SavedAudioState = getAudioState();
		}
	}

	// Only the call stream volume of the given state is applied
	private void setAudioState(AudioState aAudioState) {
		UniPhoneLog.d(LOG_TAG, "setAudioState");

		UniPhoneLog.d(LOG_TAG, "Setting STREAM VOLUME TO: "
				+ aAudioState.getStreamVolume());
		m_AudioManager.setStreamVolume(STREAM_VOICE_CALL, aAudioState.getStreamVolume(), NO_FLAGS);
		
	}

	private void setAudioTrackVolume() {
	}

}
