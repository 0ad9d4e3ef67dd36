package com.ixsarix.uniphone.phone;

import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyEvent;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;

/**
 * The Call View is for showing the active incoming call
 * 
 */
public class IncomingCallView extends CallView {
	public IncomingCallView(Context aContext, int naViewId) {
		super(aContext, naViewId);
	}

	@Override
	public boolean handleHardKeyDown(int naKeyCode, KeyEvent aKeyEvent) {
		boolean bHandled = true;

		switch (naKeyCode) {
		// should ignore the call
		case KeyEvent.KEYCODE_BACK: {
			break;
		}
		// stop the ringing and lower the volume
		case KeyEvent.KEYCODE_VOLUME_DOWN: {
			// Ringing stops before the volume is lowered, so volume down also silences the ring.
			UniPhoneService.getInstance().stopIncomingRinging();
			UniPhoneService.getInstance().getAudioManager().decreaseVolume();
			break;
		}
		// pass the event to the audio manager to handle the volume control
		case KeyEvent.KEYCODE_VOLUME_UP: {
			UniPhoneService.getInstance().getAudioManager().increaseVolume();
			break;
		}
		// Returning false lets the caller handle every other key.
		default:
			bHandled = false;
			break;
		}

		return bHandled;
	}
	
	public void initializeView(CcallId aCallIdIncoming, CcallInfo aCallInfoIncoming, CcallId aCallIdActive,
			CcallInfo aCallInfoActive, CcallId aCallIdOnHold, CcallInfo aCallInfoOnHold) {

		// All call fields are set before the display helpers, since initializeDisplayImage reads
		// m_CallInfoCurrent.
		m_CallIdCurrent = aCallIdIncoming;
		m_CallInfoCurrent = aCallInfoIncoming;

		m_CallIdActive = aCallIdActive;
		m_CallInfoActive = aCallInfoActive;

		m_CallIdOnHold = aCallIdOnHold;
		m_CallInfoOnHold = aCallInfoOnHold;

		// set the contact name
		setDisplayName(aCallInfoIncoming.getDisplayName());

		// Active and held rows are filled only when the multiple-call view is always shown.
		if (FeatureManager.isAlwaysMultipleVoipCallsViewEnabled()) {
			setActiveName(aCallIdActive, aCallInfoActive);
			setHeldName(aCallIdOnHold, aCallInfoOnHold);
		}

		// set number of the contact
		if (!aCallInfoIncoming.getDisplayName().equals(aCallInfoIncoming.getNumber())) {
			setNumber(aCallInfoIncoming.getNumber());
		} else {
			setNumber("");
		}
		initializeDisplayImage();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}
}
