/*
 * Abstract FrameLayout base for the call screens. It inflates a layout into itself, finds the
 * shared status, timer and network text views, and offers null-safe setters for them, plus no-op
 * hooks that subclasses override. The hosting context must implement MainViewCommunicator, which
 * the connect and add-call listeners use to switch the activity's phone view state.
 */
package com.ixsarix.uniphone.phone;

import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.HardKeyHandler;
import com.ixsarix.uniphone.MainViewCommunicator;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniphoneFragmentActivity;
import com.ixsarix.uniphone.customized.CustomerModule;
import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CrtcpStats;

public abstract class PhoneView extends FrameLayout implements HardKeyHandler
{
	protected TextView m_CallStatus = null;
	protected TextView m_CallTimer = null;
	protected TextView m_Ssid = null;	
	protected View m_myView = null;
	
	protected MainViewCommunicator m_mainViewCommunicator;
	protected CustomerModule m_custom;

	public PhoneView(Context i_aContext, int i_Layout_id) {
		super(i_aContext);
		// The cast throws ClassCastException if the context is not a MainViewCommunicator.
		m_mainViewCommunicator = (MainViewCommunicator) i_aContext;
		// Inflate the layout
		m_myView = LayoutInflater.from(i_aContext).inflate(i_Layout_id, this, true);

		m_CallStatus = findViewById(R.id.textview_call_status);
		m_CallTimer = findViewById(R.id.textview_call_timer);
		// The network text view is looked up only in dual mode; otherwise m_Ssid stays null and
		// setNetworkStatusText does nothing.
		if (FeatureManager.isDualModeEnabled()) {
			m_Ssid = findViewById(R.id.textview_ssid);
		}
		
		m_custom = FeatureManager.getCustomizationModule(i_aContext);
	}
	
	public void onMicMuteEvent() {
	}
	
	
	public void onLoudSpeakerEvent() {
	}

	public void onCloseView() {
	}

	public void onDisplayView() {
	}

	public final void setCallDuration(final String i_strCallDuration) {
		if (m_CallTimer != null) {
			m_CallTimer.setText(i_strCallDuration);
		}
	}

	public final void setCallStatus(final String i_strCallStatus) {
		if (m_CallStatus != null) {
			m_CallStatus.setText(i_strCallStatus);
		}
	}
	
	/**
	 * Status and timer take turns in one slot: INVISIBLE keeps the hidden view's space in the
	 * layout, and if either view is absent neither visibility changes.
	 */
	public final void showCallStatus() {
        if (m_CallTimer != null && m_CallStatus != null) {
        	m_CallTimer.setVisibility(View.INVISIBLE);
        	m_CallStatus.setVisibility(View.VISIBLE);
        }
	}

	public final void showCallTimer() {
        if (m_CallTimer != null && m_CallStatus != null) {
        	m_CallTimer.setVisibility(View.VISIBLE);
        	m_CallStatus.setVisibility(View.INVISIBLE);
        }
	}
	
	public final void setNetworkStatusText(String text) {
		if (m_Ssid != null) {
			m_Ssid.setText(text);
		}
	}
	
	/**
	 * The base handlers return false for every key; subclasses override them to consume keys.
	 */
	public boolean handleHardKeyDown( int keyCode, KeyEvent event ) {
		return false;
	}

	public boolean handleHardKeyUp( int keyCode, KeyEvent event ) {
		return false;
	}
	
	public void setMediaRtcpStats(CcallId callId, CrtcpStats stats) {
	}
	
	public void onConfigurationChanged(Configuration newConfiguration) {
	}

	/**
	 * Subclasses attach these listeners to their connect and add-call buttons; each tap only asks
	 * the activity to move to the CALL_CONNECT or CALL_ADDCALL state.
	 */
	protected OnClickListener createButtonConnectToggleOnClickListener() {
		return new OnClickListener() {
			public void onClick(View aView) {
				m_mainViewCommunicator.setPhoneViewState(UniphoneFragmentActivity.ePhoneViewState.CALL_CONNECT);
			}
		};
		
	}
	
	protected OnClickListener createButtonAddCallToggleOnClickListener() {
		return new OnClickListener() {
			public void onClick(View aView) {
				m_mainViewCommunicator.setPhoneViewState(UniphoneFragmentActivity.ePhoneViewState.CALL_ADDCALL);
			}
		};
		
	}
}
