package com.ixsarix.uniphone.phone;

import android.os.Handler;
import android.os.Looper;

import com.ixsarix.uniphone.NotificationUtilities;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.audio.AudioManager;
import com.ixsarix.uniphone.headset.HeadsetCallCommand;
import com.ixsarix.uniphone.jni.CcallInfoManager;
import com.ixsarix.uniphone.jni.CcellPhone;
import com.ixsarix.uniphone.jni.ChandoverTrigger;
import com.ixsarix.uniphone.jni.CnetworkManager;
import com.ixsarix.uniphone.jni.CphoneView;
import com.ixsarix.uniphone.screen.ScreenController;
import com.ixsarix.uniphone.screen.VisibilityHandler;
import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;
import com.ixsarix.uniphone.wrappers.CrtcpStats;

/**
 * Carries the phone engine's events (from CphoneView, on engine threads) to the main thread and
 * from there to the registered phone view, the ringing, the headset button's command, the audio
 * route, the screen controller and the app's visibility. The two questions the engine asks (dialing line, RPN code) are put to
 * the service on the asking thread, since they block until the user answers.
 */
public class PhoneViewEventHandler extends VisibilityHandler
{
	private static final String LOG_TAG = "PhoneViewEventHandler";

	/**
	 * Result codes of a call that failed for lack of media; setCallFailedNoMedia shows a dialog for them.
	 */
	static final int RESULT_NO_MEDIA_DETECTED = -2147483629;
	static final int RESULT_NO_MEDIA_SENDING = -2147483634;

	private final Handler m_MainHandler = new Handler(Looper.getMainLooper());

	private UniPhoneService m_Service = null;
	private PhoneViewInterface m_PhoneView = null;

	/**
	 * The last call state carried out on the main thread (CphoneView.CALL_STATE_...).
	 */
	private int m_nCallState = CphoneView.CALL_STATE_IDLE;
	private boolean m_bRinging = false;

	public PhoneViewEventHandler()
	{
		super();
	}

	@Override
	public void setService(UniPhoneService aService)
	{
		super.setService(aService);
		m_Service = aService;
	}

	/**
	 * Called on the main thread (the fragment registers on service connection, null on destroy).
	 */
	@Override
	public void setPhoneView(PhoneViewInterface aPhoneView)
	{
		super.setPhoneView(aPhoneView);
		m_PhoneView = aPhoneView;
	}

	/**
	 * Tells an idle phone view whether the cellular and VoIP phones are ready. Ignored while a
	 * call is shown.
	 */
	public void handleIdlePhoneState(final boolean baCellPhoneReady, final boolean baVoipPhoneReady)
	{
		m_MainHandler.post(new Runnable() {
			public void run() {
				if ((m_nCallState == CphoneView.CALL_STATE_IDLE) && (m_PhoneView != null))
				{
					m_PhoneView.setIdlePhoneStatus(baCellPhoneReady, baVoipPhoneReady);
				}
			}
		});
	}

	/**
	 * See CphoneView.onCallState for what the slots hold in each state.
	 */
	public void handleCallState(final int naState, final CcallId aCallId1, final CcallInfo aCallInfo1,
			final CcallId aCallId2, final CcallInfo aCallInfo2, final CcallId aCallId3, final CcallInfo aCallInfo3)
	{
		m_MainHandler.post(new Runnable() {
			public void run() {
				followCallState(naState);
				if (m_Service != null)
				{
					m_Service.setHeadsetCommand(HeadsetCallCommand.forCallState(naState, aCallId1, aCallId2));
				}
				if (m_PhoneView == null)
				{
					return;
				}
				switch (naState)
				{
					case CphoneView.CALL_STATE_PREDIAL:
						m_PhoneView.setCallPreDial(aCallId1.isVoipCallId(), aCallInfo1);
						break;
					case CphoneView.CALL_STATE_DIALING:
						m_PhoneView.setCallDialing(aCallId1, aCallInfo1, aCallId2, aCallInfo2);
						break;
					case CphoneView.CALL_STATE_RINGING:
						m_PhoneView.setCallRinging(aCallId1, aCallInfo1, aCallId2, aCallInfo2);
						break;
					case CphoneView.CALL_STATE_ACTIVE:
						m_PhoneView.setCallActive(aCallId1, aCallInfo1, aCallId2, aCallInfo2);
						break;
					case CphoneView.CALL_STATE_ONHOLD:
						m_PhoneView.setCallOnHold(aCallId1, aCallInfo1, aCallId2, aCallInfo2);
						break;
					case CphoneView.CALL_STATE_INCOMING:
						m_PhoneView.setCallIncoming(aCallId1, aCallInfo1, aCallId2, aCallInfo2, aCallId3, aCallInfo3);
						break;
					case CphoneView.CALL_STATE_TRANSFER:
						m_PhoneView.setCallTransfer(aCallId1, aCallInfo1, aCallId2, aCallInfo2);
						break;
					default:
						UniPhoneLog.e(LOG_TAG, "unknown call state " + naState);
						return;
				}
				m_PhoneView.onSignalLevels(CnetworkManager.getRssi(), CcellPhone.getSignal());
			}
		});
	}

	public void handleCallsIdle(final boolean baCellPhoneReady, final boolean baVoipPhoneReady)
	{
		m_MainHandler.post(new Runnable() {
			public void run() {
				followCallState(CphoneView.CALL_STATE_IDLE);
				if (m_Service != null)
				{
					m_Service.setHeadsetCommand(null);
				}
				if (m_PhoneView != null)
				{
					m_PhoneView.setCallsIdle(baCellPhoneReady, baVoipPhoneReady);
				}
			}
		});
	}

	/**
	 * The no-media results go to setCallFailedNoMedia, which explains them in a dialog; others to
	 * setCallFailed.
	 */
	public void handleCallFailed(final CcallId aCallId, final CcallInfo aCallInfo, final int naPhoneResult, final int naResultDetails)
	{
		m_MainHandler.post(new Runnable() {
			public void run() {
				if (m_PhoneView == null)
				{
					return;
				}
				if ((naPhoneResult == RESULT_NO_MEDIA_DETECTED) || (naPhoneResult == RESULT_NO_MEDIA_SENDING))
				{
					m_PhoneView.setCallFailedNoMedia(aCallId, aCallInfo, naPhoneResult, naResultDetails);
				}
				else
				{
					m_PhoneView.setCallFailed(aCallId, aCallInfo, naPhoneResult, naResultDetails);
				}
			}
		});
	}

	/**
	 * Counts the missed call and shows the count in the missed-call notification.
	 */
	public void handleMissedCall(final CcallInfo aCallInfo)
	{
		m_MainHandler.post(new Runnable() {
			public void run() {
				int nMissedCalls = CcallInfoManager.increaseNrOfMissedCalls();
				if (m_Service != null)
				{
					NotificationUtilities.showMissedCallNotification(m_Service, nMissedCalls);
				}
			}
		});
	}

	public void handleVoipPhoneReady(final boolean baReady)
	{
		m_MainHandler.post(new Runnable() {
			public void run() {
				if (m_PhoneView != null)
				{
					m_PhoneView.setVoipPhoneReady(baReady);
					if (!baReady)
					{
						m_PhoneView.setCallsNotReady();
					}
				}
			}
		});
	}

	public void handleVoipRegistrationFailed(final int naPhoneResult, final int naResultDetails)
	{
		m_MainHandler.post(new Runnable() {
			public void run() {
				if (m_PhoneView != null)
				{
					m_PhoneView.setVoipRegistrationFailed(naPhoneResult, naResultDetails);
					m_PhoneView.showVoipRegistrationFailedDialog(naPhoneResult, naResultDetails);
				}
			}
		});
	}

	/**
	 * The platform's speakerphone follows the engine's loudspeaker.
	 */
	public void handleLoudSpeakerEvent(final boolean baLoudSpeakerOn)
	{
		m_MainHandler.post(new Runnable() {
			public void run() {
				AudioManager audioManager = getAudioManager();
				if (audioManager != null)
				{
					audioManager.enableLoudSpeaker(baLoudSpeakerOn);
				}
				if (m_PhoneView != null)
				{
					m_PhoneView.onLoudSpeakerEvent();
				}
			}
		});
	}

	/**
	 * The platform's microphone mute follows the engine's.
	 */
	public void handleMicMuteEvent(final boolean baMicMuted)
	{
		m_MainHandler.post(new Runnable() {
			public void run() {
				AudioManager audioManager = getAudioManager();
				if (audioManager != null)
				{
					audioManager.muteMic(baMicMuted);
				}
				if ((m_PhoneView != null) && (m_nCallState != CphoneView.CALL_STATE_IDLE))
				{
					m_PhoneView.onMicMuteEvent();
				}
			}
		});
	}

	public void handleVolumeEvent()
	{
		m_MainHandler.post(new Runnable() {
			public void run() {
				if (m_PhoneView != null)
				{
					m_PhoneView.onVolumeEvent();
				}
			}
		});
	}

	/**
	 * Only an active call, shown on the active view, is handed over.
	 */
	public void handleHandoverInitiated(final boolean baHandoverToGsm)
	{
		m_MainHandler.post(new Runnable() {
			public void run() {
				if ((m_PhoneView != null) && (m_nCallState == CphoneView.CALL_STATE_ACTIVE))
				{
					m_PhoneView.setHandoverInitiated(baHandoverToGsm);
				}
			}
		});
	}

	public void handleMediaRtcpStats(final CcallId aCallId, final CrtcpStats aRtcpStats)
	{
		m_MainHandler.post(new Runnable() {
			public void run() {
				if ((m_PhoneView != null) && (m_nCallState != CphoneView.CALL_STATE_IDLE))
				{
					m_PhoneView.setMediaRtcpStats(aCallId, aRtcpStats);
				}
			}
		});
	}

	/**
	 * The platform dials the number; the service lets that call pass the interception once.
	 */
	public void handleDialCellPhoneCall(final String saNumber)
	{
		m_MainHandler.post(new Runnable() {
			public void run() {
				if (m_Service != null)
				{
					m_Service.makeCall(saNumber);
				}
				if (m_PhoneView != null)
				{
					m_PhoneView.dialCellPhoneCall(saNumber);
				}
			}
		});
	}

	/**
	 * Runs on the asking engine thread and blocks there until the user has chosen.
	 * @return 1 VoIP, 0 cellular, -1 cancelled
	 */
	public int queryDialingLine(String saNumber, String saName)
	{
		return (m_Service != null) ? m_Service.queryDialingLine(saNumber, saName) : 1;
	}

	/**
	 * Runs on the asking engine thread and blocks there until the user has typed the code.
	 */
	public String rpnValidate()
	{
		return (m_Service != null) ? m_Service.rpnValidate() : "";
	}

	public void handleRpnValidationResult(final boolean baSucceeded)
	{
		m_MainHandler.post(new Runnable() {
			public void run() {
				if (m_Service != null)
				{
					m_Service.rpnValidationSucceeded(baSucceeded);
				}
			}
		});
	}

	private AudioManager getAudioManager()
	{
		return (m_Service != null) ? m_Service.getAudioManager() : null;
	}

	/**
	 * What follows a change of the call state, whether or not a view is registered: the ringing
	 * while a call comes in, the VoIP audio route from dialing to the end of the last call, the
	 * screen controller, a pending handover stopped when the calls end, and the app brought to
	 * the front when a call starts and sent back after it if it was brought.
	 */
	private void followCallState(int naState)
	{
		if (naState == m_nCallState)
		{
			return;
		}
		UniPhoneLog.d(LOG_TAG, "call state " + m_nCallState + " -> " + naState);

		if (naState == CphoneView.CALL_STATE_INCOMING)
		{
			if (m_Service != null)
			{
				m_Service.startIncomingRinging();
			}
			m_bRinging = true;
		}
		else if (m_bRinging)
		{
			if (m_Service != null)
			{
				m_Service.stopIncomingRinging();
			}
			m_bRinging = false;
		}

		AudioManager audioManager = getAudioManager();
		if (audioManager != null)
		{
			if (naState == CphoneView.CALL_STATE_IDLE)
			{
				audioManager.disableVoipSpeakerRoute(false);
			}
			else if ((naState != CphoneView.CALL_STATE_INCOMING) && (naState != CphoneView.CALL_STATE_PREDIAL))
			{
				audioManager.enableVoipSpeakerRoute();
			}
		}

		if (naState == CphoneView.CALL_STATE_IDLE)
		{
			ChandoverTrigger.stop();
		}

		// The remote ringing is the dialing state for the screen. While the line is being chosen
		// the screen stays as it is, since the question is on it.
		int nScreenState = (naState == CphoneView.CALL_STATE_RINGING) ? CphoneView.CALL_STATE_DIALING : naState;
		ScreenController screenController = ScreenController.getInstance();
		if ((nScreenState != CphoneView.CALL_STATE_PREDIAL) && (screenController != null))
		{
			screenController.handleCallStateChange(nScreenState);
		}

		// Not while the line is being chosen, so the question stays in front.
		if (m_Service != null)
		{
			boolean bWasIdle = (m_nCallState == CphoneView.CALL_STATE_IDLE) || (m_nCallState == CphoneView.CALL_STATE_PREDIAL);
			if (naState == CphoneView.CALL_STATE_IDLE)
			{
				sendUniPhoneToBackgroundAccordingPreviousVisibilityState();
			}
			else if (bWasIdle && (naState != CphoneView.CALL_STATE_PREDIAL))
			{
				bringUniPhoneToForeground(true);
			}
		}
		m_nCallState = naState;
	}
}
