/*
 * Declares what the phone engine pushes to its view. Call-state methods each report one state
 * together with the other calls present, every call as a CcallId and CcallInfo pair. The
 * setInputMode methods set which controls the user gets and take call ids only. The rest report
 * registration, readiness, audio, signal levels and media statistics, or ask for a cellular call
 * to be dialed, answered or ended. All methods but queryDialingLine and isInForeground return
 * nothing.
 */
package com.ixsarix.uniphone.phone;

import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;
import com.ixsarix.uniphone.wrappers.CcellPhoneSignal;
import com.ixsarix.uniphone.wrappers.Crssi;
import com.ixsarix.uniphone.wrappers.CrtcpStats;

/**
 * What the phone engine's events are shown on (PhoneViewFragment). PhoneViewEventHandler calls
 * these on the main thread only. An absent call is passed as a CcallId whose isInitialized() is
 * false, with a null CcallInfo.
 */
public interface PhoneViewInterface
{
	public void setCallDialing(CcallId aCallIdDialing, CcallInfo aCallInfoDialing, CcallId aCallIdOnHold, CcallInfo aCallInfoOnHold);

	public void setCallPreDial(boolean baVoipDial, CcallInfo aCallInfo);

	/**
	 * The only call state with three slots, since an incoming call can meet both an active and a
	 * held call.
	 */
	public void setCallIncoming(CcallId aCallIdIncoming, CcallInfo aCallInfoIncoming, CcallId aCallIdActive, CcallInfo aCallInfoActive, CcallId aCallIdOnHold, CcallInfo aCallInfoOnHold);

	public void setCallRinging(CcallId aCallIdRinging, CcallInfo aCallInfoRinging, CcallId aCallIdOnHold, CcallInfo aCallInfoOnHold);

	public void setCallActive(CcallId aCallIdActive, CcallInfo aCallInfoActive, CcallId aCallIdOnHold, CcallInfo aCallInfoOnHold);

	/**
	 * Both slots are held calls; no active call is passed.
	 */
	public void setCallOnHold(CcallId aCallIdOnHold1, CcallInfo aCallInfoOnHold1, CcallId aCallIdOnHold2, CcallInfo aCallInfoOnHold2);

	/**
	 * Unlike setCallTransfer, also passes a number string next to the transferring call.
	 */
	public void setCallTransferring(CcallId aCallIdTransferring, CcallInfo aCallInfoTransferring, String saNumber, CcallId aCallIdOnHold, CcallInfo aCallInfoOnHold);

	public void setCallTransfer(CcallId aCallIdTransfer, CcallInfo aCallInfoTransfer, CcallId aCallIdOnHold, CcallInfo aCallInfoOnHold);

	/**
	 * Results arrive as two ints, the phone result and its details, as in the registration
	 * methods.
	 */
	public void setCallFailed(CcallId aCallId, CcallInfo aCallInfo, int naPhoneResult, int naResultDetails);

	/**
	 * The reason is typed Object, so the implementation has to check what it receives.
	 */
	public void setCallStatus(Object aStateReason, int naResultDetails);

	public void setWlanIp(String saWlanIp);

	public void setVoipRegistrationStatus(int naPhoneResult, int naResultDetails);

	public void setVoipRegistrationFailed(int naPhoneResult, int naResultDetails);

	public void setVoipPhoneReady(boolean baReady);

	public void setCellPhoneReady(boolean baReady);

	public void setCallsNotReady();

	public void setCallsIdle(boolean baCellPhoneReady, boolean baVoipPhoneReady);

	public void setIdlePhoneStatus(boolean baCellPhoneReady, boolean baVoipPhoneReady);

	public void setInputModePreDial(CcallId aCallId, CcallId aCallIdOnHold);

	public void setInputModeDial(CcallId aCallIdOnHold);

	/**
	 * Mirrors setCallIncoming's three slots, as ids only.
	 */
	public void setInputModeAnswer(CcallId aCallIdIncoming, CcallId aCallIdActive, CcallId aCallIdOnHold);

	public void setInputModeSwap();

	public void setInputModeEnd(CcallId aCallId, boolean baEnableHold);

	public void setInputModeTransfer(CcallId aCallIdTransfer, CcallId aCallIdOnHold);

	public void setInputModeNotReady();

	public void setMediaRtcpStats(CcallId aCallId, CrtcpStats aRtcpStats);

	public void dialCellPhoneCall(String szANumber);

	public void setHandoverInitiated(boolean baHandoverToGsm);

	public void answerCellPhoneCall();

	public void endCellPhoneCall();

	public void enableHandover(boolean baEnable, boolean baHandoverToGsm);

	public void setAudioState(int naAudioState);

	public void onVolumeEvent();

	public void onLoudSpeakerEvent();

	public void onMicMuteEvent();

	public void keepInForeground(boolean baKeepInForeground);

	public void onSignalLevels(Crssi aRssi, CcellPhoneSignal aCellPhoneSignal);

	public void setCallFailedNoMedia(CcallId aCallId, CcallInfo aCallInfo, int naPhoneResult, int naResultDetails);

	public void setNoMediaError(CcallId aCallId, CcallInfo aCallInfo);

	public void showVoipRegistrationFailedDialog(int naPhoneResult, int naResultDetails);

	/**
	 * One of the two methods that return a value: the view answers with an int for the number and
	 * name given.
	 */
	public int queryDialingLine(String saNumber, String saNameString);

	public boolean isInForeground();
}
