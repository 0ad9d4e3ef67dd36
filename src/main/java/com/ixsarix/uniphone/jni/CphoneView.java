package com.ixsarix.uniphone.jni;

import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.phone.PhoneViewEventHandler;
import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;
import com.ixsarix.uniphone.wrappers.CrtcpStats;

/**
 * Bridge from the phone engine to the views. The engine calls these static methods from its own
 * threads; each is handed to the PhoneViewEventHandler given to initialize, which carries it to
 * the main thread. Without a handler (before initialize, after uninitialize) the events are
 * dropped, and the two questions get their no-UI answers (VoIP line, no RPN code).
 */
public class CphoneView
{
	private static final String LOG_TAG = "CphoneView";

	/**
	 * Call states the engine reports through onCallState. 1 to 5 and 7 are also the states
	 * ScreenController.handleCallStateChange takes.
	 */
	public static final int CALL_STATE_IDLE = 1;
	public static final int CALL_STATE_DIALING = 2;
	public static final int CALL_STATE_ACTIVE = 3;
	public static final int CALL_STATE_ONHOLD = 4;
	public static final int CALL_STATE_INCOMING = 5;
	/** The remote party is alerted (ringing). */
	public static final int CALL_STATE_RINGING = 6;
	/** An answered call made to connect a held call to (see Cphone.transferCall). */
	public static final int CALL_STATE_TRANSFER = 7;
	/** A call waiting for its line to be chosen; its id is already known. */
	public static final int CALL_STATE_PREDIAL = 8;

	private static PhoneViewEventHandler s_EventHandler = null;

	public static void initialize(PhoneViewEventHandler aEventHandler)
	{
		s_EventHandler = aEventHandler;
	}

	public static void uninitialize()
	{
		s_EventHandler = null;
	}

	/**
	 * The engine's picture of its calls after a change. What the three call slots hold depends on
	 * the state (absent calls are uninitialized ids with null infos):
	 * PREDIAL, DIALING, RINGING, ACTIVE, TRANSFER: the call, then the held call;
	 * ONHOLD: the call held last, then the other held call;
	 * INCOMING: the incoming call, the active call, the held call.
	 */
	public static void onCallState(int naState, CcallId aCallId1, CcallInfo aCallInfo1,
			CcallId aCallId2, CcallInfo aCallInfo2, CcallId aCallId3, CcallInfo aCallInfo3)
	{
		UniPhoneLog.d(LOG_TAG, "onCallState " + naState + " " + aCallId1 + " " + aCallId2 + " " + aCallId3);
		PhoneViewEventHandler handler = s_EventHandler;
		if (handler != null)
		{
			handler.handleCallState(naState, aCallId1, aCallInfo1, aCallId2, aCallInfo2, aCallId3, aCallInfo3);
		}
	}

	/**
	 * No call is left.
	 */
	public static void onCallsIdle(boolean baCellPhoneReady, boolean baVoipPhoneReady)
	{
		UniPhoneLog.d(LOG_TAG, "onCallsIdle " + baCellPhoneReady + " " + baVoipPhoneReady);
		PhoneViewEventHandler handler = s_EventHandler;
		if (handler != null)
		{
			handler.handleCallsIdle(baCellPhoneReady, baVoipPhoneReady);
		}
	}

	/**
	 * A call could not be made or was refused by the network; onCallState or onCallsIdle follows.
	 */
	public static void onCallFailed(CcallId aCallId, CcallInfo aCallInfo, int naPhoneResult, int naResultDetails)
	{
		UniPhoneLog.d(LOG_TAG, "onCallFailed " + aCallId + " " + naPhoneResult);
		PhoneViewEventHandler handler = s_EventHandler;
		if (handler != null)
		{
			handler.handleCallFailed(aCallId, aCallInfo, naPhoneResult, naResultDetails);
		}
	}

	/**
	 * An incoming call ended before it was answered; it is already in the call log.
	 */
	public static void onMissedCall(CcallInfo aCallInfo)
	{
		UniPhoneLog.d(LOG_TAG, "onMissedCall " + aCallInfo);
		PhoneViewEventHandler handler = s_EventHandler;
		if (handler != null)
		{
			handler.handleMissedCall(aCallInfo);
		}
	}

	/**
	 * The idle phone's readiness, after each registration attempt or change.
	 */
	public static void onIdlePhoneStatus(boolean baCellPhoneReady, boolean baVoipPhoneReady)
	{
		PhoneViewEventHandler handler = s_EventHandler;
		if (handler != null)
		{
			handler.handleIdlePhoneState(baCellPhoneReady, baVoipPhoneReady);
		}
	}

	public static void onVoipPhoneReady(boolean baReady)
	{
		UniPhoneLog.d(LOG_TAG, "onVoipPhoneReady " + baReady);
		PhoneViewEventHandler handler = s_EventHandler;
		if (handler != null)
		{
			handler.handleVoipPhoneReady(baReady);
		}
	}

	public static void onVoipRegistrationFailed(int naPhoneResult, int naResultDetails)
	{
		UniPhoneLog.d(LOG_TAG, "onVoipRegistrationFailed " + naPhoneResult + " " + naResultDetails);
		PhoneViewEventHandler handler = s_EventHandler;
		if (handler != null)
		{
			handler.handleVoipRegistrationFailed(naPhoneResult, naResultDetails);
		}
	}

	public static void onLoudSpeakerEvent(boolean baLoudSpeakerOn)
	{
		PhoneViewEventHandler handler = s_EventHandler;
		if (handler != null)
		{
			handler.handleLoudSpeakerEvent(baLoudSpeakerOn);
		}
	}

	public static void onMicMuteEvent(boolean baMicMuted)
	{
		PhoneViewEventHandler handler = s_EventHandler;
		if (handler != null)
		{
			handler.handleMicMuteEvent(baMicMuted);
		}
	}

	public static void onVolumeEvent()
	{
		PhoneViewEventHandler handler = s_EventHandler;
		if (handler != null)
		{
			handler.handleVolumeEvent();
		}
	}

	public static void onHandoverInitiated(boolean baHandoverToGsm)
	{
		PhoneViewEventHandler handler = s_EventHandler;
		if (handler != null)
		{
			handler.handleHandoverInitiated(baHandoverToGsm);
		}
	}

	public static void onMediaRtcpStats(CcallId aCallId, CrtcpStats aRtcpStats)
	{
		PhoneViewEventHandler handler = s_EventHandler;
		if (handler != null)
		{
			handler.handleMediaRtcpStats(aCallId, aRtcpStats);
		}
	}

	/**
	 * The engine hands a call to the cellular phone (emergency numbers, the cellular line chosen).
	 */
	public static void onDialCellPhoneCall(String saNumber)
	{
		UniPhoneLog.d(LOG_TAG, "onDialCellPhoneCall " + saNumber);
		PhoneViewEventHandler handler = s_EventHandler;
		if (handler != null)
		{
			handler.handleDialCellPhoneCall(saNumber);
		}
	}

	/**
	 * Blocks the engine thread that asks until the user has chosen.
	 * @return 1 VoIP, 0 cellular, -1 cancelled
	 */
	public static int queryDialingLine(String saNumber, String saName)
	{
		PhoneViewEventHandler handler = s_EventHandler;
		return (handler != null) ? handler.queryDialingLine(saNumber, saName) : 1;
	}

	/**
	 * Blocks the engine thread that asks until the user has typed the RPN validation code.
	 * @return the code, "" if none was given
	 */
	public static String rpnValidate()
	{
		PhoneViewEventHandler handler = s_EventHandler;
		return (handler != null) ? handler.rpnValidate() : "";
	}

	public static void onRpnValidationResult(boolean baSucceeded)
	{
		UniPhoneLog.d(LOG_TAG, "onRpnValidationResult " + baSucceeded);
		PhoneViewEventHandler handler = s_EventHandler;
		if (handler != null)
		{
			handler.handleRpnValidationResult(baSucceeded);
		}
	}
}
