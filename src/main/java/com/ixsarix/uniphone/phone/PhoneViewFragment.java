/*
 * Shows the phone's call screens, taking call-state callbacks through PhoneViewInterface from
 * UniPhoneService and switching a PhoneViewFlipper between one PhoneView page per state.
 * onCreateView inflates the layout and binds to the service. When the connection comes up the
 * fragment registers itself and asks Cphone to refresh call state, which replays the current state
 * into the setCall methods. Each state method updates the host through MainViewCommunicator, picks
 * a page through setCurrentView, and then sets a status line chosen by VoIP versus cellular call
 * and dual mode. Several events also go out as broadcasts for the configuration wizard screens.
 */
package com.ixsarix.uniphone.phone;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ViewFlipper;

import com.ixsarix.uniphone.DialogContent;
import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.HardKeyHandler;
import com.ixsarix.uniphone.MainViewCommunicator;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UiUtilities;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.UniphoneFragmentActivity;
import com.ixsarix.uniphone.conf.wizard.AccountDoneFragment;
import com.ixsarix.uniphone.conf.wizard.ConfigurationWizardActivity;
import com.ixsarix.uniphone.conf.wizard.WizardHandler;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.screen.VisibilityHandler;
import com.ixsarix.uniphone.widgets.PhoneViewFlipper;
import com.ixsarix.uniphone.wizard.provisioning.WizardActivity;
import com.ixsarix.uniphone.wizard.provisioning.eProvisioningActions;
import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;
import com.ixsarix.uniphone.wrappers.CcellPhoneSignal;
import com.ixsarix.uniphone.wrappers.Crssi;
import com.ixsarix.uniphone.wrappers.CrtcpStats;

public class PhoneViewFragment extends Fragment implements PhoneViewInterface {  

	private static final String DECIBEL_ABBREVIATION = "dB";
	private static final String EMPTY_STRING = "";

	/**
	 * Page ids double as flipper keys: createViewAndAddToFlipper adds each page under its id, and
	 * getViewAt and setDisplayedView look it up by the same id.
	 */
	public static final int LOADING_VIEW = 0;
	public static final int DIALING_VIEW = 1;
	public static final int INCOMING_VIEW = 2;
	public static final int ACTIVE_VIEW = 3;
	public static final int IDLE_VIEW = 4;
	public static final int ONHOLD_VIEW = 5;
	public static final int INCOMING_MULTI_VIEW = 6;
	public static final int MULTI_VIEW = 7;
	public static final int TRANSFER_VIEW = 8;
	
	private static final String LOG_TAG = "UniPhoneCallsActivity";
	
	/**
	 * -1 means no page has been shown yet, so setCurrentView skips onCloseView on a previous page.
	 * Only setCurrentView changes it.
	 */
	private int	m_nCurrentViewId = -1;
	private View m_myView;
	private Context m_context;
	private PhoneViewFlipper m_ViewFlipper = null;
	/**
	 * Set in onActivityCreated by casting the host activity, so the host must implement
	 * MainViewCommunicator.
	 */
	private MainViewCommunicator mainViewCommunicator;
	
	private boolean m_isTablet = false;
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected; onDestroy checks
	 * it before unregistering.
	 */
	private UniPhoneService m_UniPhoneService = null;

	public int getCurrentViewId() {
		return m_nCurrentViewId;
	}

	public ViewFlipper getViewFlipper() {
		return m_ViewFlipper;
	}

	/**
	 * Key events go to whichever page is displayed, so every page placed in the flipper has to
	 * implement HardKeyHandler for the cast to succeed. The page's return value tells the caller
	 * whether it consumed the key.
	 */
	public boolean onKeyDown(int naKeyCode, KeyEvent aKeyEvent) {
		UniPhoneLog.d(LOG_TAG, "Key down event: key code is: " + naKeyCode + "key number is: " + aKeyEvent.getNumber());
		return ((HardKeyHandler)m_ViewFlipper.getCurrentView()).handleHardKeyDown(naKeyCode, aKeyEvent);
	}

	public boolean onKeyUp(int naKeyCode, KeyEvent aKeyEvent) {
		UniPhoneLog.d(LOG_TAG, "Key up event: key code is: " + naKeyCode + "key number is: " + aKeyEvent.getNumber());
		return ((HardKeyHandler)m_ViewFlipper.getCurrentView()).handleHardKeyUp(naKeyCode, aKeyEvent);
	}

	/**
	 * Action names for the broadcasts sent below; receivers match on these exact strings and read
	 * extras such as "cellPhoneReady", "voipPhoneReady", "phoneResult" and "resultDetails".
	 */
	public static final String s_sBROADCAST_NAMESPACE = "com.ixsarix.uniphone.";
            
	public static final String s_sCALL_DIALING = s_sBROADCAST_NAMESPACE + "CALL_DIALING";
	public static final String s_sCALL_FAILED = s_sBROADCAST_NAMESPACE + "CALL_FAILED";
	public static final String s_sCALL_ACTIVE = s_sBROADCAST_NAMESPACE + "CALL_ACTIVE";
 	public static final String s_sCALLS_IDLE = s_sBROADCAST_NAMESPACE + "CALLS_IDLE";
 	public static final String s_sIDLE_PHONE_STATUS = s_sBROADCAST_NAMESPACE + "IDLE_PHONE_STATUS";	
	public static final String s_sVOIP_PHONE_READY = s_sBROADCAST_NAMESPACE + "VOIP_PHONE_READY";
	public static final String s_sVOIP_REGISTRATION_FAILED = s_sBROADCAST_NAMESPACE + "VOIP_REGISTRATION_FAILED";
	
	/**
	 * Request codes for started activities; this class uses only WIZARD_ACTIVITY_RESULT, in
	 * showAccountErrorDialog.
	 */
	public static final int PICK_UP_CONTACT = 0;
	public static final int PICK_NUMBER_FROM_CALLLOG = 1;
	public static final int WIZARD_ACTIVITY_RESULT = 2;
	
	/**
	 * The host gets the CALL state and call ids before the page switch. The voice-call stream
	 * makes the hardware volume keys adjust call volume. The status line is the VoIP-dialing
	 * string for a VoIP call in dual mode, the generic outgoing string for VoIP without dual mode,
	 * and otherwise the cellular dialing string.
	 */
	@Override
	public void setCallDialing(CcallId aCallIdDialing, CcallInfo aCallInfoDialing, CcallId aCallIdOnHold, CcallInfo aCallInfoOnHold) {

		mainViewCommunicator.setPhoneViewState(UniphoneFragmentActivity.ePhoneViewState.CALL);
		mainViewCommunicator.setCallID(aCallIdDialing, aCallInfoDialing, aCallIdOnHold, aCallInfoOnHold);

		getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		DialingView dialingView =  (DialingView)setCurrentView(DIALING_VIEW);

		dialingView.initializeDialingView(aCallIdDialing, aCallInfoDialing, aCallIdOnHold, aCallInfoOnHold);

		if(aCallIdDialing.isVoipCallId()){
			if(FeatureManager.isDualModeEnabled()){
				dialingView.setCallStatus(getString(R.string.dialing_view_call_state_voip_dialing));
			} else {
				dialingView.setCallStatus(getString(R.string.dialing_view_call_state_outgoing_call));
			}
		}
		else {
			dialingView.setCallStatus(getString(R.string.dialing_view_call_state_cs_dialing));
		}
		
		UniPhoneLog.d(LOG_TAG,"setCallDialing");

	}

	/**
	 * Shows the dialing page from call info alone, before a call id exists, so
	 * initializePreDailView is used instead of initializeDialingView.
	 */
	@Override
	public void setCallPreDial(boolean baVoipDial, CcallInfo aCallInfo) {
		mainViewCommunicator.setPhoneViewState(UniphoneFragmentActivity.ePhoneViewState.CALL);
		DialingView dialingView =  (DialingView)setCurrentView(DIALING_VIEW);
		dialingView.initializePreDailView(aCallInfo);
	}
	
	/**
	 * Uses the ring stream so volume keys adjust the ringer. FLAG_SHOW_WHEN_LOCKED lets the
	 * incoming screen appear over the lock screen, and setCallsIdle clears it again.
	 */
	@Override
	public void setCallIncoming(CcallId aCallIdIncoming, CcallInfo aCallInfoIncoming, CcallId aCallIdActive, CcallInfo aCallInfoActive, CcallId aCallIdOnHold, CcallInfo aCallInfoOnHold) {
		mainViewCommunicator.setPhoneViewState(UniphoneFragmentActivity.ePhoneViewState.CALL);
		getActivity().setVolumeControlStream(AudioManager.STREAM_RING);
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		// An already active call selects the incoming-multi page, unless the feature forcing the
		// multiple-calls view is on; otherwise the single incoming page is used.
		if(aCallIdActive.isInitialized() && !FeatureManager.isAlwaysMultipleVoipCallsViewEnabled()){
			IncomingMultiView incomingMultiView =  (IncomingMultiView)setCurrentView(INCOMING_MULTI_VIEW);
			incomingMultiView.initializeView(aCallIdIncoming, aCallInfoIncoming, aCallIdActive, aCallInfoActive, aCallIdOnHold, aCallInfoOnHold);
			if(aCallIdIncoming.isVoipCallId()){
				if(FeatureManager.isDualModeEnabled()){
					incomingMultiView.setCallStatus(getString(R.string.incoming_view_call_state_voip_incoming));
				} else {
					incomingMultiView.setCallStatus(getString(R.string.incoming_view_call_state_incoming_call));
				}
			}
			else {
				incomingMultiView.setCallStatus(getString(R.string.incoming_view_call_state_cs_incoming));
			}
		} else{
			IncomingView incomingView = (IncomingView)setCurrentView(INCOMING_VIEW);
			incomingView.initializeView(aCallIdIncoming, aCallInfoIncoming, aCallIdActive, aCallInfoActive, aCallIdOnHold, aCallInfoOnHold);
			if(aCallIdIncoming.isVoipCallId()){
				if(FeatureManager.isDualModeEnabled()){
					((IncomingView)m_ViewFlipper.getCurrentView()).setCallStatus(getString(R.string.incoming_view_call_state_voip_incoming));
				} else {
					((IncomingView)m_ViewFlipper.getCurrentView()).setCallStatus(getString(R.string.incoming_view_call_state_incoming_call));
				}
			}
			else {
				((IncomingView)m_ViewFlipper.getCurrentView()).setCallStatus(getString(R.string.incoming_view_call_state_cs_incoming));
			}
		}
	}

	/**
	 * Shares the dialing page with setCallDialing. Without dual mode a VoIP call reuses the
	 * outgoing-call string, and a cellular call reuses the cellular dialing string.
	 */
	@Override
	public void setCallRinging(CcallId aCallIdRinging, CcallInfo aCallInfoRinging, CcallId aCallIdOnHold, CcallInfo aCallInfoOnHold) {
		mainViewCommunicator.setPhoneViewState(UniphoneFragmentActivity.ePhoneViewState.CALL);
		DialingView dialingView =  (DialingView)setCurrentView(DIALING_VIEW);
		dialingView.initializeDialingView(aCallIdRinging, aCallInfoRinging, aCallIdOnHold, aCallInfoOnHold);
		int resourceId;
		if(aCallIdRinging.isVoipCallId()){
			if(FeatureManager.isDualModeEnabled()){
				resourceId = R.string.dialing_view_call_state_voip_ringing;
			} else {
				resourceId = R.string.dialing_view_call_state_outgoing_call;
			}
		}
		else {
			resourceId = R.string.dialing_view_call_state_cs_dialing;
		}
		dialingView.setCallStatus(getString(resourceId));
		UniPhoneLog.d(LOG_TAG,"setCallRinging");

	}

	@Override
	public void setCallActive(CcallId aCallIdActive, CcallInfo aCallInfoActive, CcallId aCallIdOnHold, CcallInfo aCallInfoOnHold) 
	{
		UniPhoneLog.d(LOG_TAG,"setCallActive");
		getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		
		// The host is moved to CALL only when this id is not already its active call, so a
		// repeated active callback for the same call leaves the host state alone.
		if(!mainViewCommunicator.isActiveCall(aCallIdActive))
		{
			mainViewCommunicator.setPhoneViewState(UniphoneFragmentActivity.ePhoneViewState.CALL);
		}
		// A held call next to the active one selects the multi-call page through setCallMultiple,
		// unless the feature forcing the multiple-calls view is on; otherwise the single active
		// page is used.
		if(aCallIdOnHold.isInitialized() && !FeatureManager.isAlwaysMultipleVoipCallsViewEnabled()){
			mainViewCommunicator.setCallID(aCallIdActive, aCallInfoActive, aCallIdOnHold, aCallInfoOnHold);
			setCallMultiple(aCallIdActive, aCallInfoActive, aCallIdOnHold, aCallInfoOnHold);
		} else{
			ActiveView activeView =  (ActiveView)setCurrentView(ACTIVE_VIEW);
			mainViewCommunicator.setCallID(aCallIdActive, aCallInfoActive, aCallIdOnHold, aCallInfoOnHold);
			activeView.initializeView(aCallIdActive, aCallInfoActive, aCallIdOnHold, aCallInfoOnHold);
			if(aCallIdActive.isVoipCallId()){
				if(FeatureManager.isDualModeEnabled()){
					activeView.setCallStatus(getString(R.string.active_view_call_state_voip_active));
				} else {
					activeView.setCallStatus(getString(R.string.active_view_call_state_on_call));
				}
			}
			else{
				activeView.setCallStatus(getString(R.string.active_view_call_state_cs_active));
			}
		}
		// Level 2 is stored while a call is active; the held, not-ready and idle states store -1.
		Csettings.setNqiCalculatedLevel(2);
	}

	/**
	 * Both arguments are held calls. The status line is emptied before initializeView so text from
	 * an earlier page state does not remain.
	 */
	@Override
	public void setCallOnHold(CcallId aCallIdOnHold1, CcallInfo aCallInfoOnHold1, CcallId aCallIdOnHold2, CcallInfo aCallInfoOnHold2) {
		mainViewCommunicator.setPhoneViewState(UniphoneFragmentActivity.ePhoneViewState.CALL);
		getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		
		OnHoldView onHoldView =  (OnHoldView)setCurrentView(ONHOLD_VIEW);

		onHoldView.setCallStatus("");
		onHoldView.initializeView(aCallIdOnHold1, aCallInfoOnHold1, aCallIdOnHold2, aCallInfoOnHold2);
		Csettings.setNqiCalculatedLevel(-1);
	}

	@Override
	public void setCallTransferring(CcallId aCallIdTransferring, CcallInfo aCallInfoTransferring, String saNumber, CcallId aCallIdOnHold, CcallInfo aCallInfoOnHold) {

	}

	/**
	 * Only the host's state (CALL_CONNECT) and call ids change here; the displayed page stays as
	 * it is.
	 */
	@Override
	public void setCallTransfer(CcallId aCallIdTransfer,	CcallInfo aCallInfoTransfer, CcallId aCallIdOnHold,	CcallInfo aCallInfoOnHold) 
	{
		mainViewCommunicator.setPhoneViewState(UniphoneFragmentActivity.ePhoneViewState.CALL_CONNECT);
		mainViewCommunicator.setCallID(aCallIdTransfer, aCallInfoTransfer, aCallIdOnHold, aCallInfoOnHold);
	}

	/**
	 * During a wizard test call that is already marked performed, the failure is recorded in
	 * AccountDoneFragment's static flag instead of being broadcast. In every other case
	 * CALL_FAILED is broadcast.
	 */
	@Override
	public void setCallFailed(CcallId aCallId, CcallInfo aCallInfo, int naPhoneResult, int naResultDetails) {
		if(FeatureManager.isConfigureWizard()){
			if(ConfigurationWizardActivity.getCurrentWizardTestState() == WizardHandler.WizardTestState.TESTCALL_PERFORMED){
				UniPhoneLog.d(LOG_TAG,"Test call failed!");
				AccountDoneFragment.m_bTestCallFailed = true;
			} else {
				getActivity().sendBroadcast(new Intent(s_sCALL_FAILED));
			}
		} else{
			getActivity().sendBroadcast(new Intent(s_sCALL_FAILED));
		}
	}

	@Override
	public void setCallStatus(Object aStateReason, int naResultDetails) 
	{
	}

	@Override
	public void setWlanIp(String saWlanIp) {

	}

	@Override
	public void setVoipRegistrationStatus(int naPhoneResult, int naResultDetails) {

	}

	/**
	 * The broadcast is sent only in configuration-wizard mode and carries both result codes as int
	 * extras.
	 */
	@Override
	public void setVoipRegistrationFailed(int naPhoneResult, int naResultDetails) {
		if(FeatureManager.isConfigureWizard()){
		Intent intent = new Intent(s_sVOIP_REGISTRATION_FAILED);
		intent.putExtra("phoneResult", naPhoneResult);
		intent.putExtra("resultDetails", naResultDetails);
		getActivity().sendBroadcast(intent);
		}
	}

	/**
	 * Broadcast only in configuration-wizard mode; the intent carries no extras.
	 */
	@Override
	public void setVoipPhoneReady(boolean baReady) {
		if(FeatureManager.isConfigureWizard()){
		getActivity().sendBroadcast(new Intent(s_sVOIP_PHONE_READY));
		}
	}

	@Override
	public void setCellPhoneReady(boolean baReady) {

	}

	@Override
	public void setCallsNotReady() 
	{
		// Resets the stored level to -1, as the held and idle states do.
		Csettings.setNqiCalculatedLevel(-1);
	}

	@Override
	public void setCallsIdle(boolean baCellPhoneReady, boolean baVoipPhoneReady) 
	{
		// Undoes the lock-screen flag that setCallIncoming adds.
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);	

		UniPhoneLog.d(LOG_TAG,"setCallsIdle(" + baCellPhoneReady + ", " + baVoipPhoneReady + ")");
		// Switching to the idle page also clears the parent's keyguard flags in setCurrentView.
		setCurrentView(IDLE_VIEW);

		// Null ids tell the host that no call remains.
		mainViewCommunicator.setCallID(null, null, null, null);
		Intent broadcastIntent = new Intent(s_sCALLS_IDLE);

		broadcastIntent.putExtra("cellPhoneReady", baCellPhoneReady);
		broadcastIntent.putExtra("voipPhoneReady", baVoipPhoneReady);
		getActivity().sendBroadcast(broadcastIntent);

		getActivity().setVolumeControlStream(AudioManager.STREAM_RING);

		// When a wizard test call was in progress, its ending marks the test as performed and
		// reopens ConfigurationWizardActivity. setCallFailed checks for that performed state.
		if(FeatureManager.isConfigureWizard() && ConfigurationWizardActivity.getCurrentWizardTestState() == WizardHandler.WizardTestState.PERFORMING_TESTCALL){
			UniPhoneLog.d(LOG_TAG,"testCall performed");
			ConfigurationWizardActivity.setCurrentWizardTestState(WizardHandler.WizardTestState.TESTCALL_PERFORMED);
			Intent intent = new Intent(getActivity().getApplicationContext(), ConfigurationWizardActivity.class);
			startActivity(intent);
		}
		Csettings.setNqiCalculatedLevel(-1);
		
		// The host is set to IDLE only after the page, the broadcast and the wizard step are done.
		mainViewCommunicator.setPhoneViewState(UniphoneFragmentActivity.ePhoneViewState.IDLE);
	}

	/**
	 * Clears the host's call ids without changing the displayed page. The broadcast goes out only
	 * in wizard mode and only once VoIP is ready.
	 */
	@Override
	public void setIdlePhoneStatus(boolean baCellPhoneReady, boolean baVoipPhoneReady) {
		UniPhoneLog.d(LOG_TAG,"setIdlePhoneStatus(" + baCellPhoneReady + ", " + baVoipPhoneReady + ")");
		mainViewCommunicator.setCallID(null, null, null, null);

		if (FeatureManager.isConfigureWizard() && baVoipPhoneReady) {
			Intent intent = new Intent(s_sIDLE_PHONE_STATUS);
			intent.putExtra("cellPhoneReady", baCellPhoneReady);
			intent.putExtra("voipPhoneReady", baVoipPhoneReady);
			getActivity().sendBroadcast(intent);
		}
	}	

   
	@Override
	public void setInputModePreDial(CcallId aCallId, CcallId aCallIdOnHold) {
	}
	
	@Override
	public void setInputModeDial(CcallId aCallIdOnHold) {
	}

	@Override
	public void setInputModeAnswer(CcallId aCallIdIncoming, CcallId aCallIdActive, CcallId aCallIdOnHold) {
		
	}

	@Override
	public void setInputModeSwap() {
		
	}

	@Override
	public void setInputModeEnd(CcallId aCallId, boolean baEnableHold) {
		
	}

	@Override
	public void setInputModeTransfer(CcallId aCallIdTransfer, CcallId aCallIdOnHold) {
		
	}

	@Override
	public void setInputModeNotReady() {
		
	}

	@Override
	public void setMediaRtcpStats(CcallId aCallId, CrtcpStats aRtcpStats) {
		UniPhoneLog.d(LOG_TAG,"setMediaRtcpStats");
		// Stats go to the page at the recorded id and are dropped when the flipper returns null
		// for it.
		View view = m_ViewFlipper.getViewAt(m_nCurrentViewId);
		if (view != null)
		{
			((PhoneView)view).setMediaRtcpStats(aCallId, aRtcpStats);
		}
	}

	@Override
	public void dialCellPhoneCall(String szANumber) {
		
	}

	@Override
	public void setHandoverInitiated(boolean baHandoverToGsm) 
	{
		// The active page is looked up by its id rather than by what is displayed, so the handover
		// text is written to it even when another page is shown. It assumes that page has already
		// been created.
		ActiveView activeView =  (ActiveView)m_ViewFlipper.getViewAt(ACTIVE_VIEW);
		if(baHandoverToGsm){
			activeView.setCallStatus(getString(R.string.active_view_call_state_handover_to_cs));
		}
		else{
			activeView.setCallStatus(getString(R.string.active_view_call_state_handover_to_voip));
		}
	}

	@Override
	public void answerCellPhoneCall() {
		
	}

	@Override
	public void endCellPhoneCall() {
		
	}

	@Override
	public void enableHandover(boolean baEnable, boolean baHandoverToGsm) {
		
	}
	
	@Override
	public void setAudioState(int naAudioState) 
	{
	}

	@Override
	public void onVolumeEvent() {
		
	}

	@Override
	public void onLoudSpeakerEvent() {
		UniPhoneLog.d(LOG_TAG,"onLoudSpeakerEvent");
		// Loudspeaker changes are forwarded to the displayed page only, and skipped when there is
		// none.
		View view = m_ViewFlipper.getViewAt(m_nCurrentViewId);
		if (view != null)
		{
			((PhoneView)view).onLoudSpeakerEvent();
		}
	}

	@Override
	public void onMicMuteEvent() {
		UniPhoneLog.d(LOG_TAG,"onMicMuteEvent");
		// Mute changes are forwarded the same way as loudspeaker changes.
		View view = m_ViewFlipper.getViewAt(m_nCurrentViewId);
		if (view != null)
		{
			((PhoneView)view).onMicMuteEvent();
		}
	}

	@Override
	public void keepInForeground(boolean baKeepInForeground) {
		
	}

	/**
	 * Sets the displayed page's network line from Wi-Fi or cellular signal data, or clears it when
	 * VoIP is not ready.
	 */
	@Override
	public void onSignalLevels(Crssi aRssi, CcellPhoneSignal aCellPhoneSignal) {

		PhoneView callsView = (PhoneView) m_ViewFlipper.getViewAt(m_nCurrentViewId);

		if( Cphone.isVoipPhoneReady() && callsView!=null )
		{
			// Debug builds add the RSSI and "dB" to the SSID. For example, SSID "office" with RSSI
			// -60 gives "office: -60dB". Release builds show the SSID alone. Without Wi-Fi, both
			// show the cellular operator name.
			if(FeatureManager.isDebugBuild()){
				if (aRssi.isConnected()) {
					String szCurrentRssi = Integer.toString(aRssi.getCurrentRssi());
					callsView.setNetworkStatusText(aRssi.getCurrentSsid() + ": " + szCurrentRssi + DECIBEL_ABBREVIATION);
				}
				else {
					callsView.setNetworkStatusText(aCellPhoneSignal.getCurrentOperator());
				}	
			}
			else{
				if (aRssi.isConnected()) {
					callsView.setNetworkStatusText(aRssi.getCurrentSsid());
				}
				else {
					callsView.setNetworkStatusText(aCellPhoneSignal.getCurrentOperator());
				}
			}
		}
		else
		{
			if (callsView!=null)
			{
				callsView.setNetworkStatusText(EMPTY_STRING);
			}
		}
	}

	@Override
	public void setCallFailedNoMedia(CcallId aCallId, CcallInfo aCallInfo,	int naPhoneResult, int naResultDetails) 
	{
		// no media detected / no media when sending
		if(naPhoneResult==PhoneViewEventHandler.RESULT_NO_MEDIA_DETECTED || naPhoneResult==PhoneViewEventHandler.RESULT_NO_MEDIA_SENDING)
		{
			DialogContent errorDialogCallContent = new DialogContent(getActivity());

			// Comparing the number with the test-call number resource chooses the test-call
			// wording over the normal-call wording.
			if(aCallInfo.getNumber().equals(m_UniPhoneService.getApplicationContext().getString(R.string.voip_test_call_number)))
			{
				errorDialogCallContent.setMessage(getString(R.string.call_error_no_media_test_call));
			}
			else
			{
				errorDialogCallContent.setMessage(getString(R.string.call_error_no_media_normal_call));
			}
			errorDialogCallContent.setNeutralButton(true);
			UiUtilities.popUpDialog(errorDialogCallContent);
		}	
		getActivity().sendBroadcast(new Intent(s_sCALL_FAILED));
	}

	@Override
	public void setNoMediaError(CcallId aCallId, CcallInfo aCallInfo)
	{
		// Opens the same no-media dialog as setCallFailedNoMedia, but gated by a FeatureManager
		// customization flag, and sends no broadcast.
		if(FeatureManager.isTele2Customized())
		{
			DialogContent errorDialogCallContent = new DialogContent(getActivity());
			if(aCallInfo.getNumber().equals(m_UniPhoneService.getApplicationContext().getString(R.string.voip_test_call_number)))
			{
				errorDialogCallContent.setMessage(getString(R.string.call_error_no_media_test_call));
			}
			else
			{
				errorDialogCallContent.setMessage(getString(R.string.call_error_no_media_normal_call));
			}
			errorDialogCallContent.setNeutralButton(true);
			UiUtilities.popUpDialog(errorDialogCallContent);
		}
	}

	@Override
	public void showVoipRegistrationFailedDialog(int naPhoneResult, int naResultDetails) 
	{
		// Only this one result code opens the account error dialog; any other code does nothing
		// here.
		if(naPhoneResult==-2147483645)
		{//Show dialog
			showAccountErrorDialog();
		}
	}

	@Override
	public int queryDialingLine(String saNumber, String saNameString) 
	{
		// Always returns -1, whatever number is given.
		return -1;
	}

	@Override
	public boolean isInForeground() {
		// Always reports false; foreground tracking is done through VisibilityHandler in onStart
		// and onStop.
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		UniPhoneLog.d(LOG_TAG,"PhoneViewFragment onCreateView");
		m_myView = inflater.inflate(R.layout.uniphone_calls, container,false);

		Resources res = getResources();
		m_isTablet = res.getBoolean(R.bool.IsTablet);
		res.getBoolean(R.bool.ShowContactImage);

		m_ViewFlipper = m_myView.findViewById(R.id.uniphone_calls_flipper);

		Intent serviceIntent = new Intent(getActivity(), UniPhoneService.class);
		// The service is bound on the Application context, and onDestroy unbinds on that same
		// context.
		getActivity().getApplication().bindService(serviceIntent, m_Connection,Context.BIND_AUTO_CREATE);
		
		//
		// if we are being called from an incoming call, set the correct view
		//
		Bundle startBundle = getActivity().getIntent().getBundleExtra(PhoneViewFragment.class.getPackage().getName());
		// The launching intent can carry a bundle keyed by this package's name. When
		// "GotIncomingCall" is true, the incoming page is shown at once, before the service
		// replays state.
		if(null != startBundle && startBundle.getBoolean("GotIncomingCall"))
		{
			setCurrentView(INCOMING_VIEW);
		}
		
		// The application context is kept so the account dialog can build its wizard intent later.
		m_context = getActivity().getApplicationContext();

		return m_myView;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		mainViewCommunicator = (MainViewCommunicator)getActivity();
	}

	/**
	 * Closes the displayed page, unregisters from the service so it stops calling this fragment,
	 * and only then unbinds.
	 */
	@Override
	public void onDestroy()
	{
		PhoneView currentView = (PhoneView)m_ViewFlipper.getCurrentView();
		if( currentView != null )
		{
			currentView.onCloseView();
		}

		if( null != m_UniPhoneService )
		{
			m_UniPhoneService.registerPhoneView(null);
		}

		getActivity().getApplication().unbindService(m_Connection);

		super.onDestroy();
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onStart() {
		// Foreground is marked before super.onStart and cleared again in onStop.
		VisibilityHandler.setActivityIsInForeground(VisibilityHandler.PHONE_VIEW_ACTIVITY, true);
		super.onStart();
	}

	@Override
	public void onStop() {
		VisibilityHandler.setActivityIsInForeground(VisibilityHandler.PHONE_VIEW_ACTIVITY, false);
		super.onStop();
	}

	/**
	 * The binder argument is not used; the service is reached through its static instance.
	 */
	private ServiceConnection m_Connection = new ServiceConnection()
	{
		public void onServiceConnected( ComponentName aClassName, IBinder aService )
		{
			m_UniPhoneService = UniPhoneService.getInstance();
			
			m_UniPhoneService.registerPhoneView( PhoneViewFragment.this );
			UniPhoneLog.d(LOG_TAG, "refresh call state");

			// The refresh has to come after registerPhoneView, so that the replayed state
			// callbacks reach this fragment.
			Cphone.refreshCallState();
		}

		public void onServiceDisconnected( ComponentName aClassName )
		{
			m_UniPhoneService = null;
		}
	};

	/**
	 * Creates a page only the first time its id is requested, so each page object is reused across
	 * state changes. Returns true when a page was added and false when one already existed;
	 * setCurrentView ignores the result.
	 */
	private boolean createViewAndAddToFlipper( int naView )
	{
		boolean bViewAdded = false;

		if( !m_ViewFlipper.isViewCreated(naView) )
		{
			View view = null;

			switch(naView)
			{
			case LOADING_VIEW:
				view = new LoadingView(getActivity());
				break;

			case ACTIVE_VIEW:
				view = new ActiveView(getActivity());
				break;

			case IDLE_VIEW:
				view = new IdleView(getActivity());
				break;

			case DIALING_VIEW:
				view = new DialingView(getActivity());
				break;

			case ONHOLD_VIEW:
				view = new OnHoldView(getActivity());
				break;

			case TRANSFER_VIEW:
				break;

			case INCOMING_VIEW:
				view = new IncomingView(getActivity());
				break;

			case INCOMING_MULTI_VIEW:
				view = new IncomingMultiView(getActivity());
				break;

			case MULTI_VIEW:
				view = new MultiView(getActivity());
				break;

			default:
				break;
			}
			
			m_ViewFlipper.addView(naView, view);
			bViewAdded = true;
		}

		return bViewAdded;
	}

	/**
	 * Shows the multi-call page for an active call plus a held call.
	 */
	private void setCallMultiple(CcallId aCallIdActive, CcallInfo aCallInfoActive, CcallId aCallIdOnHold, CcallInfo aCallInfoOnHold) 
	{
		MultiView multiCallsView =  (MultiView)setCurrentView(MULTI_VIEW);
		multiCallsView.initializeView(aCallIdActive, aCallInfoActive, aCallIdOnHold, aCallInfoOnHold);
	}

	/**
	 * Returns the page for naView and shows it if it isn't already shown. Asking again for the
	 * displayed id returns the current page without calling onDisplayView a second time, so
	 * callers just reinitialize it.
	 */
	public PhoneView setCurrentView(int naView) 
	{
		//Create view
		createViewAndAddToFlipper( naView);

		PhoneView pview;

		if( naView != m_nCurrentViewId )
		{
			// The outgoing page gets onCloseView before the new page gets onDisplayView and
			// becomes the displayed child.
			if( m_nCurrentViewId != -1 )
			{
				PhoneView currentView = (PhoneView)m_ViewFlipper.getCurrentView();
				currentView.onCloseView();
			}
			pview = (PhoneView)m_ViewFlipper.getViewAt(naView);
			pview.onDisplayView();
			m_ViewFlipper.setDisplayedView(naView);
			m_nCurrentViewId = naView;
			

		//set/clear the parent's window flags to show over screen lock, when needed
			if(naView == PhoneViewFragment.INCOMING_VIEW || naView == PhoneViewFragment.INCOMING_MULTI_VIEW || naView ==PhoneViewFragment.ACTIVE_VIEW)
			{
				// When this activity is embedded in a parent, the incoming, incoming-multi and
				// active pages set the parent's flags to show over the lock screen and dismiss the
				// keyguard.
				if(null != getActivity().getParent() )
				{
					getActivity().getParent().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
									WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);	
				}
			}
			else if(naView == PhoneViewFragment.IDLE_VIEW)
			{
				// The idle page clears those parent flags again; other pages leave them as they
				// are.
				if(null != getActivity().getParent())
				{
					getActivity().getParent().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
							WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);	
				}
			}
		}
		else
		{
			pview = (PhoneView)m_ViewFlipper.getCurrentView();
		}
		
		return pview;
		
	}
	
	/**
	 * Cancel only dismisses the dialog. Continue empties the SIP proxy, user and password. If the
	 * service holds a wizard, it then starts WizardActivity with the REGISTER action code, as a
	 * single-top activity under WIZARD_ACTIVITY_RESULT.
	 */
	private void showAccountErrorDialog(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setMessage(getString(R.string.registration_error_dialog_text));		
		dialog.setNegativeButton(R.string.registration_error_dialog_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.setPositiveButton(R.string.registration_error_dialog_continue, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Csettings.setSipProxy("");
				Csettings.setSipUser("");
				Csettings.setSipPassword("");
				if(m_UniPhoneService.getWizard()!=null)
				{
					Intent intent = new Intent(m_context,WizardActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("ACTION", eProvisioningActions.REGISTER.getCode());
					startActivityForResult(intent, WIZARD_ACTIVITY_RESULT);
				}				
			}
		});
		dialog.show();
	}
	
	/**
	 * Forwarded to the displayed page only on tablets and on API levels at or above the FROYO
	 * check.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		if(m_isTablet && Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO){
			PhoneView currentView = (PhoneView)m_ViewFlipper.getCurrentView();
			if(currentView != null){
				currentView.onConfigurationChanged(newConfig);
			}
		}
		
	}
	
}
