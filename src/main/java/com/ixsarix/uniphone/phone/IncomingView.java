package com.ixsarix.uniphone.phone;

import android.content.Context;
import android.widget.SeekBar;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;

/**
 * The incoming call screen when no other call is active. The answer/reject slider rests in the
 * middle; sliding it to the right end answers the call, to the left end rejects it. Each
 * incoming call is answered or rejected once; a slide released before an end springs back.
 */
public class IncomingView extends IncomingCallView
{
	private static final String LOG_TAG = "IncomingView";

	private static final int SLIDER_MAX = 100;
	private static final int SLIDER_REST = SLIDER_MAX / 2;
	/**
	 * How close to an end the slider must come, in slider steps.
	 */
	private static final int SLIDER_END_MARGIN = 5;

	private SeekBar m_AnswerRejectSlider = null;
	protected boolean m_bHandled = false;

	public IncomingView(Context aContext)
	{
		this(aContext, R.layout.calls_incoming_view);
	}

	protected IncomingView(Context aContext, int naLayoutId)
	{
		super(aContext, naLayoutId);

		m_AnswerRejectSlider = findViewById(R.id.answer_reject_slider);
		if (m_AnswerRejectSlider != null)
		{
			m_AnswerRejectSlider.setMax(SLIDER_MAX);
			m_AnswerRejectSlider.setProgress(SLIDER_REST);
			m_AnswerRejectSlider.setOnSeekBarChangeListener(m_SliderListener);
		}
	}

	@Override
	public void initializeView(CcallId aCallIdIncoming, CcallInfo aCallInfoIncoming, CcallId aCallIdActive,
			CcallInfo aCallInfoActive, CcallId aCallIdOnHold, CcallInfo aCallInfoOnHold)
	{
		// A new call may be answered or rejected again.
		m_bHandled = false;
		if (m_AnswerRejectSlider != null)
		{
			m_AnswerRejectSlider.setProgress(SLIDER_REST);
		}

		super.initializeView(aCallIdIncoming, aCallInfoIncoming, aCallIdActive, aCallInfoActive, aCallIdOnHold, aCallInfoOnHold);

		// A caller who sends neither name nor number is shown as withheld.
		if (aCallInfoIncoming.getDisplayName().length() == 0 && aCallInfoIncoming.getNumber().length() == 0)
		{
			setDisplayName(getContext().getString(R.string.incoming_view_withheld_name));
		}
		showCallStatus();
	}

	/**
	 * Answers the incoming call; the call given as the other one (the active call, if any) is
	 * left to the engine to hold.
	 */
	protected void answerCall(CcallId aOtherCallId)
	{
		if (!m_bHandled && m_CallIdCurrent != null)
		{
			m_bHandled = true;
			UniPhoneLog.d(LOG_TAG, "answer call");
			stopRinging();
			Cphone.answerCall(m_CallIdCurrent, aOtherCallId, false);
		}
	}

	protected void rejectCall()
	{
		if (!m_bHandled && m_CallIdCurrent != null)
		{
			m_bHandled = true;
			UniPhoneLog.d(LOG_TAG, "reject call");
			stopRinging();
			Cphone.rejectCall(m_CallIdCurrent);
		}
	}

	protected void ignoreCall()
	{
		if (!m_bHandled && m_CallIdCurrent != null)
		{
			m_bHandled = true;
			UniPhoneLog.d(LOG_TAG, "ignore call");
			stopRinging();
			Cphone.ignoreCall(m_CallIdCurrent);
		}
	}

	private void stopRinging()
	{
		UniPhoneService service = UniPhoneService.getInstance();
		if (service != null)
		{
			service.stopIncomingRinging();
		}
	}

	private final SeekBar.OnSeekBarChangeListener m_SliderListener = new SeekBar.OnSeekBarChangeListener()
	{
		public void onProgressChanged(SeekBar aSeekBar, int naProgress, boolean baFromUser)
		{
			if (naProgress >= SLIDER_MAX - SLIDER_END_MARGIN)
			{
				answerCall(m_CallIdActive);
			}
			else if (naProgress <= SLIDER_END_MARGIN)
			{
				rejectCall();
			}
		}

		public void onStartTrackingTouch(SeekBar aSeekBar)
		{
		}

		public void onStopTrackingTouch(SeekBar aSeekBar)
		{
			// Released before an end: back to the middle.
			if (!m_bHandled)
			{
				aSeekBar.setProgress(SLIDER_REST);
			}
		}
	};
}
