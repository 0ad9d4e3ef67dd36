/*
 * Shows an outgoing call while it is set up, both before and after a call id exists. The
 * constructor binds the held-call row, applies layout parameters and sets up the buttons, leaving
 * only the speaker and end-call buttons active. initializePreDailView fills in contact details
 * before dialing, with no call id. initializeDialingView then stores the dialing and on-hold
 * calls, refreshes the display and reapplies the layout. The speaker button and loudspeaker events
 * both go through Cphone's loudspeaker state.
 */
package com.ixsarix.uniphone.phone;

import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UiUtilities;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.widgets.UniphoneToggleButton;
import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;

/**
 * The Dialing View is for showing an outgoing call being set up
 * 
 */
public class DialingView extends CallView {
	private static final String LOG_TAG = "DialingView";

	/**
	 * This private field hides CallView's m_CallIdOnHold, so code in CallView, such as its
	 * transfer listener, reads the inherited field, not this one.
	 */
	private CcallId m_CallIdOnHold = null; /* Call that is on hold */

	private View m_EndCallButton = null;

	private View m_OnHoldCallInfoView = null;
	public View m_call_audio_buttons = null;

	private UniphoneToggleButton m_ButtonMuteToggle = null;
	private UniphoneToggleButton m_ButtonSpeakerToggle = null;

	private UniphoneToggleButton m_ButtonPauseToggle = null;
	private UniphoneToggleButton m_ButtonDialpadToggle = null;
	private UniphoneToggleButton m_ButtonConnectToggle = null;
	private UniphoneToggleButton m_ButtonAddCallToggle = null;

	private PhoneViewLayoutSettings phoneViewLayoutSettings = null;

	public DialingView(Context aContext) {
		super(aContext, R.layout.calls_active_view);

		UniPhoneLog.d(LOG_TAG, "Create Dialing view");

		// locate for showing the onHold call information
		m_OnHoldCallInfoView = findViewById(R.id.onhold_call_info);
		// The held name label is bound only when the held-call row exists in this layout,
		// replacing any binding made by CallView.
		if (m_OnHoldCallInfoView != null) {
			m_HeldName = findViewById(R.id.textview_held_status);
		}

		// Layout parameters are applied here, again in initializeDialingView and on each
		// configuration change.
		phoneViewLayoutSettings = new PhoneViewLayoutSettings(this, aContext);
		phoneViewLayoutSettings.setPhoneViewParams();

		// initialize the buttons and the extra features
		initializeButtons();

		// initialize the View
		initializeView();
	}

	/**
	 * Ends whichever call is stored as current. After the CcallInfo form of initializePreDailView
	 * that is null until initializeDialingView runs.
	 */
	public void endCall() {
		Cphone.endCall(m_CallIdCurrent);
	}

	private void initializeView() {
		m_call_audio_buttons = findViewById(R.id.call_audio_buttons);
		m_call_audio_buttons.setVisibility(VISIBLE);
	}

	public void initializePreDailView(String name, String number) {
		setDisplayName(name);
		setNumber(number);
		// Shows a zero duration because no call time has elapsed yet.
		setCallDuration(UiUtilities.getCallDuration(0, 0));
		UiUtilities.setContactImage(m_Context, m_ContactImage, number);
	}

	public void initializePreDailView(CcallInfo aCallInfoDialing) {
		UniPhoneLog.d(LOG_TAG, "initialize PreDialing View");
		// No call id exists before dialing, so only the call info is kept to supply the display
		// name, number and image.
		m_CallIdCurrent = null;
		m_CallInfoCurrent = aCallInfoDialing;

		initializeDisplayStrings();
		initializeDisplayImage();
	}

	public void initializeDialingView(CcallId aCallIdDialling, CcallInfo aCallInfoDialing, CcallId aCallIdOnHold,
			CcallInfo aCallInfoOnHold) {
		UniPhoneLog.d(LOG_TAG, "initialize Dialing View");
		m_CallIdCurrent = aCallIdDialling;
		m_CallIdOnHold = aCallIdOnHold;

		m_CallInfoCurrent = aCallInfoDialing;
		m_CallInfoOnHold = aCallInfoOnHold;

		initializeDisplayStrings();
		initializeDisplayImage();
		// Syncs the toggle with the loudspeaker state at the moment dialing starts.
		updateLoudSpeakerButtonIcon();
		keypadHideExtra();
		showCallStatus();

		phoneViewLayoutSettings.setPhoneViewParams();
	}

	@Override
	public boolean handleHardKeyDown(int naKeyCode, KeyEvent aKeyEvent) {
		boolean bHandled = true;

		switch (naKeyCode) {
		// pass the event to the audio manager to handle the volume control
		case KeyEvent.KEYCODE_VOLUME_DOWN: {
			UniPhoneService.getInstance().getAudioManager().decreaseVolume();
			break;
		}
		// pass the event to the audio manager to handle the volume control
		case KeyEvent.KEYCODE_VOLUME_UP: {
			UniPhoneService.getInstance().getAudioManager().increaseVolume();
			break;
		}
		// Other keys return false so the caller handles them.
		default:
			bHandled = false;
			break;
		}

		return bHandled;
	}

	@Override
	public void onCloseView() {
		// No held call is known when the view closes from pre-dial (the line was not VoIP)
		if (m_CallIdOnHold != null && m_CallIdOnHold.isInitialized())
			m_OnHoldCallInfoView.setVisibility(View.GONE);
	}

	/**
	 * Handle on LoudSpeaker event.
	 */
	@Override
	public void onLoudSpeakerEvent() {
		updateLoudSpeakerButtonIcon();
	}

	private OnClickListener createButtonSpeakerToggleOnClickListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// Flips the loudspeaker. The toggle's checked state is set by
				// updateLoudSpeakerButtonIcon, which onLoudSpeakerEvent calls.
				Cphone.useLoudSpeaker(!Cphone.isLoudSpeakerOn());
			}
		};
	}

	private OnClickListener createEndCallButtonOnClickListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				endCall();
			}
		};
	}

	/**
	 * Mute, pause, dialpad, transfer and add-call stay disabled and unchecked while dialing.
	 * Transfer and add-call are visible only when their features are on. Only the speaker and
	 * end-call buttons get listeners.
	 */
	private void initializeButtons() {
		m_ButtonMuteToggle = findViewById(R.id.button_mute_toggle);
		m_ButtonMuteToggle.setEnabled(false);
		m_ButtonMuteToggle.setChecked(false);
		m_ButtonMuteToggle.setVisibility(VISIBLE);

		m_ButtonPauseToggle = findViewById(R.id.button_pause_toggle);
		m_ButtonPauseToggle.setEnabled(false);
		m_ButtonPauseToggle.setChecked(false);
		m_ButtonPauseToggle.setVisibility(VISIBLE);

		m_ButtonDialpadToggle = findViewById(R.id.button_dialpad_toggle);
		m_ButtonDialpadToggle.setEnabled(false);
		m_ButtonDialpadToggle.setChecked(false);
		m_ButtonDialpadToggle.setVisibility(VISIBLE);

		m_ButtonConnectToggle = findViewById(R.id.button_connect_toggle);
		m_ButtonConnectToggle.setEnabled(false);
		m_ButtonConnectToggle.setChecked(false);
		if (FeatureManager.isCallTransferEnabled())
			m_ButtonConnectToggle.setVisibility(VISIBLE);
		else
			m_ButtonConnectToggle.setVisibility(GONE);

		m_ButtonAddCallToggle = findViewById(R.id.button_addcall_toggle);
		m_ButtonAddCallToggle.setEnabled(false);
		m_ButtonAddCallToggle.setChecked(false);
		if (FeatureManager.isMultipleVoipCallsEnabled())
			m_ButtonAddCallToggle.setVisibility(VISIBLE);
		else
			m_ButtonAddCallToggle.setVisibility(GONE);

		m_ButtonSpeakerToggle = findViewById(R.id.button_speaker_toggle);
		m_ButtonSpeakerToggle.setEnabled(true);
		m_ButtonSpeakerToggle.setChecked(false);
		m_ButtonSpeakerToggle.setVisibility(VISIBLE);
		m_ButtonSpeakerToggle.setOnClickListener(createButtonSpeakerToggleOnClickListener());

		m_EndCallButton = findViewById(R.id.button_end_call);
		m_EndCallButton.setOnClickListener(createEndCallButtonOnClickListener());
		m_EndCallButton.setVisibility(View.VISIBLE);
	}

	private void initializeDisplayStrings() {
		if (m_CallInfoCurrent != null) {
			String sName = m_CallInfoCurrent.getDisplayName();
			setDisplayName(sName);

			String sNumber = m_CallInfoCurrent.getNumber();
			// The number line is blanked when it just repeats the display name or is the test call
			// number.
			if (sName.equals(sNumber) || sNumber.equals(this.getContext().getString(R.string.voip_test_call_number)))
				setNumber("");
			else
				setNumber(sNumber);

			// Without held call info the held-call row is hidden; with it, setHeldName decides
			// visibility from the held call id.
			if (m_CallInfoOnHold != null)
				setHeldName(m_CallIdOnHold, m_CallInfoOnHold);
			else
				m_OnHoldCallInfoView.setVisibility(View.GONE);
		}
	}

	/**
	 * Keeps the toggle enabled in both states and mirrors only the on/off state.
	 */
	private void updateLoudSpeakerButtonIcon() {
		if (Cphone.isLoudSpeakerOn()) {
			m_ButtonSpeakerToggle.setEnabled(true);
			m_ButtonSpeakerToggle.setChecked(true);
		} else {
			m_ButtonSpeakerToggle.setEnabled(true);
			m_ButtonSpeakerToggle.setChecked(false);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		phoneViewLayoutSettings.setPhoneViewParams();
	}
}
