/*
 * Drives the screen shown while a call is on hold. The constructor wires the toggle buttons and
 * starts a duration refresh that runs once a second. initializeView then stores the current and
 * held call ids and info, and decides which buttons show. Tapping the pause toggle resumes the
 * current call through Cphone, unless a cellular call is in progress without dual mode. The
 * duration task keeps reposting itself until onCloseView removes it.
 */
package com.ixsarix.uniphone.phone;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import com.ixsarix.uniphone.BuildInfoUtils;
import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UiUtilities;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.jni.CcellPhone;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.widgets.UniphoneToggleButton;
import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;

public class OnHoldView extends CallView {
	private static final String LOG_TAG = "OnHoldView";
	private UniphoneToggleButton m_ButtonMuteToggle = null;
	private UniphoneToggleButton m_ButtonSpeakerToggle = null;
	private UniphoneToggleButton m_ButtonPauseToggle = null;
	private UniphoneToggleButton m_ButtonConnectToggle = null;
	private UniphoneToggleButton m_ButtonAddCallToggle = null;
	private UniphoneToggleButton m_ButtonTransferToggle = null;
	private View m_call_audio_buttons;
	private View m_CallEndButton = null;
	private PhoneViewLayoutSettings phoneViewLayoutSettings = null;
	
	public OnHoldView(Context i_aContext) {
		super(i_aContext, R.layout.calls_active_view);
		m_ButtonMuteToggle = findViewById(R.id.button_mute_toggle);
		m_ButtonSpeakerToggle = findViewById(R.id.button_speaker_toggle);
		m_ButtonPauseToggle = findViewById(R.id.button_pause_toggle);
		// The pause toggle is the retrieve control: it rests enabled and checked (see
		// updatePauseButtonIcon), and a tap resumes the held call.
		m_ButtonPauseToggle.setOnClickListener(createButtonPauseToggleOnClickListener());
		m_ButtonConnectToggle = findViewById(R.id.button_connect_toggle);
		m_ButtonConnectToggle.setOnClickListener(createButtonConnectToggleOnClickListener());

		// The connect and add-call buttons appear only when their features are on; the transfer
		// button's visibility is left for initializeView to decide.
		if (FeatureManager.isCallTransferEnabled())
			m_ButtonConnectToggle.setVisibility(View.VISIBLE);
		else
			m_ButtonConnectToggle.setVisibility(View.GONE);

		m_ButtonAddCallToggle = findViewById(R.id.button_addcall_toggle);
		m_ButtonAddCallToggle.setOnClickListener(createButtonAddCallToggleOnClickListener());
        if (FeatureManager.isMultipleVoipCallsEnabled()) {
        	m_ButtonAddCallToggle.setVisibility(View.VISIBLE);
        } else {
        	m_ButtonAddCallToggle.setVisibility(View.GONE);
        }

        m_ButtonTransferToggle = findViewById(R.id.button_transfer_toggle);
        m_ButtonTransferToggle.setOnClickListener(createButtonTransferToggleOnClickListener());

		m_call_audio_buttons = findViewById(R.id.call_audio_buttons);
		m_CallEndButton = findViewById(R.id.button_end_call); 
		// m_endCallClicked and m_UpdateCallDurationHandler are field initializers, which Java runs
		// after the CallView constructor returns and before this body, so both are already set
		// here.
		m_CallEndButton.setOnClickListener(m_endCallClicked);
		m_CallEndButton.setVisibility(View.VISIBLE);

		phoneViewLayoutSettings = new PhoneViewLayoutSettings(this, i_aContext);
		phoneViewLayoutSettings.setPhoneViewParams();
		// m_lStartTime is the uptime at construction, and it is the start value every duration
		// tick passes to UiUtilities.getCallDuration.
		m_lStartTime = SystemClock.uptimeMillis();
		m_UpdateCallDurationHandler.post(m_UpdateCallDurationTask);
	}


	public void initializeView(CcallId currentId, CcallInfo currentInfo, CcallId onHoldId, CcallInfo onHoldInfo) {
		m_CallIdCurrent = currentId;
		m_CallInfoCurrent = currentInfo;
		m_CallIdOnHold = onHoldId;
		m_CallInfoOnHold = onHoldInfo;
		if (FeatureManager.isAlwaysMultipleVoipCallsViewEnabled()){
			setActiveName(currentId, currentInfo);
			setHeldName(onHoldId, onHoldInfo);
		}		
		initializeDisplayStrings();
		setCallDuration(UiUtilities.getCallDuration(SystemClock.uptimeMillis(), m_CallInfoCurrent.getDuration()));

		// A present, initialized held call id means two calls exist, so add-call gives way to
		// transfer; otherwise transfer is hidden and add-call follows the multiple-calls feature.
		if (onHoldId != null && onHoldId.isInitialized()) {
			m_ButtonAddCallToggle.setVisibility(View.GONE);
			m_ButtonTransferToggle.setVisibility(View.VISIBLE);
		} else {
			if (FeatureManager.isMultipleVoipCallsEnabled()) {
	        	m_ButtonAddCallToggle.setVisibility(View.VISIBLE);
	        } else {
	        	m_ButtonAddCallToggle.setVisibility(View.GONE);
	        }
			m_ButtonPauseToggle.setVisibility(View.VISIBLE);
			m_ButtonTransferToggle.setVisibility(View.GONE);
			updatePauseButtonIcon();
		}
		
		m_call_audio_buttons.setVisibility(View.VISIBLE);
		updatePauseButtonIcon();
		updateDialpadButtonIcon();
		keypadHideExtra();
		keypadHideExtra2();
		initializeDisplayImage();
	}
	
	/**
	 * Speaker and mute are both unchecked and disabled on this screen, so neither can be toggled
	 * here.
	 */
	public void keypadHideExtra2() {
    	m_ButtonSpeakerToggle.setEnabled(false);
    	m_ButtonSpeakerToggle.setChecked(false);
    	m_ButtonMuteToggle.setEnabled(false);
    	m_ButtonMuteToggle.setChecked(false);
	}
	
	/**
	 * Enabled and checked is the pause toggle's resting held state; retrieveCallIfAllowed calls
	 * this again to restore that state after a refused retrieve.
	 */
	protected void updatePauseButtonIcon() {
		m_ButtonPauseToggle.setEnabled(true);
		m_ButtonPauseToggle.setChecked(true);
	}

	protected void updateDialpadButtonIcon() {
	}

	private OnClickListener createButtonPauseToggleOnClickListener() {
		return new OnClickListener() {
			public void onClick(View aView) {
				// Disabling and unchecking first blocks repeat taps; a refused retrieve restores
				// the toggle through updatePauseButtonIcon.
				m_ButtonPauseToggle.setEnabled(false);
				m_ButtonPauseToggle.setChecked(false);
				retrieveCall();
			}
		};
	}
	
	private void initializeDisplayStrings() {
		String l_strDisplayName;
		String l_strNumber;

		if (m_CallInfoCurrent != null) {
			l_strDisplayName = m_CallInfoCurrent.getDisplayName();			
			this.setDisplayName(l_strDisplayName);			
			l_strNumber = m_CallInfoCurrent.getNumber();
			// Only display number if not the same as the display name
			if ((l_strDisplayName.equals(l_strNumber) == false) && (m_CallInfoCurrent.getNumber().equals(getContext().getString(R.string.voip_test_call_number)) == false)) {
				this.setNumber(l_strNumber);
			}
			else
			{
				this.setNumber("");
			}

		}
	}
	
	public void retrieveCall() {
    	if (m_CallIdCurrent.isInitialized()) {
    		retrieveCallIfAllowed(m_CallIdCurrent);
    	}
	}

	public void onCloseView() {
		// Stops the self-reposting duration task; without this call the handler keeps running it
		// every second.
		m_UpdateCallDurationHandler.removeCallbacks(m_UpdateCallDurationTask);
	}

	public void onDisplayView() {
	}
	
	public void retrieveCallIfAllowed(CcallId i_CallId) {
		// Don't allow retrieving a VoIP call if we're in a CS call
		boolean bAllowedToRetrieveCall = true;
		// With dual mode on, a VoIP call can always be resumed. With it off, any non-idle cellular
		// state blocks the resume, shows a long toast naming the app, and sets the pause toggle
		// back to checked.
		if (FeatureManager.isDualModeEnabled() == false && !CcellPhone.isIdle()) {
			bAllowedToRetrieveCall = false;

			UniPhoneLog.d(LOG_TAG, "Not allowed to retrieve call during cell call, OnHold Call id is: " + i_CallId.getCallId());
			Toast.makeText( UniPhoneService.getInstance(),
					getContext().getString(R.string.onhold_view_retrieving_voip_during_cs_call_not_supported, BuildInfoUtils.getAppName()),
					Toast.LENGTH_LONG).show();
			updatePauseButtonIcon();
		}
		
		if (bAllowedToRetrieveCall) {
			Cphone.resumeCall(i_CallId);
		}
	}

	public void toggleKeyPadIsVisible(boolean toggle) {
	}
	
	// Handle background calls information
	//
	private Handler m_UpdateCallDurationHandler = new Handler();
	private long m_lStartTime = 0;
	/**
	 * Each run redraws the duration from m_lStartTime and the current call's reported duration,
	 * then posts itself again one second of uptime later.
	 */
	private final Runnable m_UpdateCallDurationTask = new Runnable() {
		public void run() {
			setCallDuration(UiUtilities.getCallDuration(m_lStartTime, m_CallInfoCurrent.getDuration()));
	        m_UpdateCallDurationHandler.postAtTime(m_UpdateCallDurationTask, SystemClock.uptimeMillis() + 1000);		                
		}
	};
	
	private final OnClickListener m_endCallClicked = new OnClickListener() {
        public void onClick(View aView) {
        	if (m_CallIdCurrent.isInitialized()) {
        		Cphone.endCall(m_CallIdCurrent);
        	}
        }
		
	};
	
	/**
	 * Reapplies the contact-image setting, since the boolean resource it reads may differ per
	 * configuration.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		phoneViewLayoutSettings.setPhoneViewParams();
	}

}
