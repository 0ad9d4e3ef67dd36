package com.ixsarix.uniphone.headset;

import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.CphoneView;
import com.ixsarix.uniphone.wrappers.CcallId;

/**
 * The headset button during a call: a click answers the incoming call (the active call, if any,
 * is handed to the engine as the other call, as the incoming view's answer does) or ends the
 * call that is up.
 */
public class HeadsetCallCommand extends HeadsetCommand
{
	private static final String LOG_TAG = "HeadsetCallCommand";

	private final boolean m_bAnswer;
	private final CcallId m_CallId;
	private final CcallId m_OtherCallId;

	private HeadsetCallCommand(boolean baAnswer, CcallId aCallId, CcallId aOtherCallId)
	{
		m_bAnswer = baAnswer;
		m_CallId = aCallId;
		m_OtherCallId = aOtherCallId;
	}

	/**
	 * @param naState a call state as CphoneView.onCallState reports it
	 * @param aCallId1 the state's first call (the incoming call while one comes in)
	 * @param aCallId2 the state's second call (the active call while one comes in)
	 * @return the command for that state: answer while a call comes in, end while a call is
	 *         dialed, ringing, active or made for a transfer; null otherwise
	 */
	public static HeadsetCommand forCallState(int naState, CcallId aCallId1, CcallId aCallId2)
	{
		switch (naState)
		{
			case CphoneView.CALL_STATE_INCOMING:
				return new HeadsetCallCommand(true, aCallId1, aCallId2);
			case CphoneView.CALL_STATE_DIALING:
			case CphoneView.CALL_STATE_RINGING:
			case CphoneView.CALL_STATE_ACTIVE:
			case CphoneView.CALL_STATE_TRANSFER:
				return new HeadsetCallCommand(false, aCallId1, null);
			default:
				return null;
		}
	}

	@Override
	protected boolean onClick()
	{
		UniPhoneLog.d(LOG_TAG, (m_bAnswer ? "answer " : "end ") + m_CallId);
		if (m_bAnswer)
		{
			Cphone.answerCall(m_CallId, m_OtherCallId, false);
		}
		else
		{
			Cphone.endCall(m_CallId);
		}
		return true;
	}
}
