/*
 * Adds a running call timer and name and number display to the active call screen. initializeView
 * starts a handler task that refreshes the duration about once a second, and onCloseView stops it,
 * so the two calls must be paired.
 */
package com.ixsarix.uniphone.phone;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UiUtilities;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;

public class ActiveView extends ActiveCallView {
	private long				m_lStartTime = 0;
	private Handler			    m_UpdateCallDurationHandler = new Handler();

	public ActiveView(Context aContext) {
		super(aContext, R.layout.calls_active_view);

		m_ContactImage = findViewById(R.id.imageview_call_display_image);	
	}
	
	public void handoverToCell() {
		Cphone.handover(Cphone.eHandoverModeToCell);
	}

	public void handoverToVoip() {
		Cphone.handover(Cphone.eHandoverModeToVoip);
	}

	public void holdCall() {
		Cphone.holdCall(m_CallIdCurrent);
	}

	@Override
	public void initializeView(CcallId aCallIdActive, CcallInfo aCallInfoActive, CcallId aCallIdOnHold, CcallInfo aCallInfoOnHold) {
		super.initializeView(aCallIdActive, aCallInfoActive, aCallIdOnHold, aCallInfoOnHold);

		String sDisplayName = m_CallInfoCurrent.getDisplayName();
		// An empty or null display name falls back to the call's number.
		if ((sDisplayName != null) && (!sDisplayName.equals(""))) {
			setDisplayName(sDisplayName);	
		} else {
			sDisplayName = m_CallInfoCurrent.getNumber();
			setDisplayName(sDisplayName);
		}
	
		if (FeatureManager.isAlwaysMultipleVoipCallsViewEnabled()) {
			setActiveName(aCallIdActive, aCallInfoActive);
			setHeldName(aCallIdOnHold, aCallInfoOnHold);
		}

		initializeDisplayImage();
		
		// The number is shown separately only when it differs from the name shown and is not the
		// VoIP test call number.
		if(!sDisplayName.equals(m_CallInfoCurrent.getNumber()) && !m_CallInfoCurrent.getNumber().equals(getContext().getString(R.string.voip_test_call_number))) {
			setNumber(m_CallInfoCurrent.getNumber());
		} else {
			setNumber("");
		}
	
		// Posting at once draws the duration straight away; the task then reschedules itself.
		m_lStartTime = SystemClock.uptimeMillis();
		m_UpdateCallDurationHandler.post(m_UpdateCallDurationTask);
	    showCallTimer();
	}

	@Override
	public void onCloseView() {
		// Removes any pending run, which stops the chain of once-a-second updates.
		m_UpdateCallDurationHandler.removeCallbacks(m_UpdateCallDurationTask);
	}


	private final Runnable m_UpdateCallDurationTask = new Runnable() {
		public void run() {
			setCallDuration(UiUtilities.getCallDuration(m_lStartTime, m_CallInfoCurrent.getDuration()));
			// Reschedules itself 1000 ms after the current uptime, so it keeps running until
			// onCloseView removes it.
			m_UpdateCallDurationHandler.postAtTime(m_UpdateCallDurationTask, SystemClock.uptimeMillis() + 1000); // 1 sec
		}
	};

}
