package com.ixsarix.uniphone.phone;

import android.content.Context;
import android.view.View;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;

/**
 * The incoming call screen while another call is active (call waiting). It shows the active
 * (and a held) call beside the caller and offers: hold the active call and answer, end the
 * active call and answer, or ignore the incoming call. Holding and answering is not offered
 * while a call is already on hold.
 */
public class IncomingMultiView extends IncomingView
{
	private View m_ButtonHoldAnswer = null;
	private View m_ButtonReleaseAnswer = null;
	private View m_ButtonIgnore = null;

	public IncomingMultiView(Context aContext)
	{
		super(aContext, R.layout.calls_incoming_multi_view);

		// The active and held rows are always shown here, not only in the always-multiple view.
		m_ActiveName = findViewById(R.id.textview_active_status);
		m_HeldName = findViewById(R.id.textview_held_status);

		m_ButtonHoldAnswer = findViewById(R.id.hold_answer_button);
		m_ButtonHoldAnswer.setOnClickListener(new OnClickListener() {
			public void onClick(View aView) {
				// The active call is handed over as the one to hold.
				answerCall(m_CallIdActive);
			}
		});

		m_ButtonReleaseAnswer = findViewById(R.id.release_answer_button);
		m_ButtonReleaseAnswer.setOnClickListener(new OnClickListener() {
			public void onClick(View aView) {
				if (!m_bHandled) {
					if (m_CallIdActive != null && m_CallIdActive.isInitialized()) {
						Cphone.endCall(m_CallIdActive);
					}
					answerCall(m_CallIdOnHold);
				}
			}
		});

		m_ButtonIgnore = findViewById(R.id.ignore_button);
		m_ButtonIgnore.setOnClickListener(new OnClickListener() {
			public void onClick(View aView) {
				ignoreCall();
			}
		});
	}

	@Override
	public void initializeView(CcallId aCallIdIncoming, CcallInfo aCallInfoIncoming, CcallId aCallIdActive,
			CcallInfo aCallInfoActive, CcallId aCallIdOnHold, CcallInfo aCallInfoOnHold)
	{
		super.initializeView(aCallIdIncoming, aCallInfoIncoming, aCallIdActive, aCallInfoActive, aCallIdOnHold, aCallInfoOnHold);

		setActiveName(aCallIdActive, aCallInfoActive);
		setHeldName(aCallIdOnHold, aCallInfoOnHold);

		if (aCallIdOnHold.isInitialized())
		{
			m_ButtonHoldAnswer.setVisibility(View.GONE);
		}
		else
		{
			m_ButtonHoldAnswer.setVisibility(View.VISIBLE);
		}
	}
}
