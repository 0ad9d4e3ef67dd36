/*
 * Front end for the native phone engine: most members are native declarations reached through JNI,
 * and the few Java methods decide whether and how a dial request reaches the engine.
 * dialCallIfReady passes every request on when dual mode is on. Otherwise it dials emergency
 * numbers through dialSosCall, and dials through the public dialCall only when the cellular side
 * is idle and VoIP is ready or dialing without registration is enabled; in every other case it
 * plays a failure tone with a toast. The public dialCall adds home-country checks, and when they
 * fail it shows a dialog and refreshes the call state instead of dialing.
 */
package com.ixsarix.uniphone.jni;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.widget.Toast;

import com.ixsarix.uniphone.BuildInfoUtils;
import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.wrappers.CcallId;

public class Cphone {
	
	public static final int eHandoverModeToCell  = 1;
	public static final int eHandoverModeToVoip = 2;
	/**
	 * Tone duration in milliseconds, passed to startTone.
	 */
	private static final int FAILURE_TONE_LENGTH = 5000;
	/**
	 * Made on the first refused dial and reused, so repeated refusals hold one generator.
	 */
	private static ToneGenerator s_FailureTone = null;
	
	private static final String LOG_TAG = "Cphone";
	
	/**
	 * baPreferCellPhone is forwarded only in dual mode; the single-mode path always passes false.
	 */
	public static void dialCallIfReady(Context aContext,String saNumber, String saName, String saNameType, boolean baPreferCellPhone)
	{
		UniPhoneLog.d(LOG_TAG,"dialCallIfReady " + saNumber );

		if (FeatureManager.isDualModeEnabled()) {
		    Cphone.dialCall(aContext,saNumber, saName, saNameType,baPreferCellPhone);
		} else {
		    //SOS call option
		    boolean isSOSNumber = isSosNumber(saNumber); 

            if(isSOSNumber){
                dialSosCall(saNumber);
            }
            //ok to dial if idle and VOIP ready (dial option for testing)
            else if (CcellPhone.isIdle() && (isVoipPhoneReady() || Csettings.isVoipDialWithoutRegistrationEnabled())){
                Cphone.dialCall(aContext,saNumber, saName, saNameType,false);
            }
            else{//failure tone
                // The generator plays on the voice-call stream at maximum volume.
                if (s_FailureTone == null)
                    s_FailureTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
                s_FailureTone.startTone(ToneGenerator.TONE_CDMA_PIP,FAILURE_TONE_LENGTH);

                // The toast text distinguishes an idle cellular side (service currently not
                // available) from a busy one (not available during a call).
                if(CcellPhone.isIdle()){
                    Toast.makeText(UniPhoneService.getInstance(),aContext.getString(R.string.phone_res_service_is_currently_not_available,BuildInfoUtils.getAppName()),Toast.LENGTH_LONG ).show();
                }else{
                    Toast.makeText(UniPhoneService.getInstance(),aContext.getString(R.string.phone_res_service_is_not_available_during_call_call,BuildInfoUtils.getAppName()),Toast.LENGTH_LONG ).show();        
                }
            }
	    }
		
	}
	
	/**
	 * Returns true only when the number equals the voicemail number reported by the telephony
	 * manager; a null voicemail number never matches, because equals is called on saNumber.
	 */
	public static boolean shallBeDialledWithCellPhone(String saNumber)
	{
		boolean bResult						= false;
		
		UniPhoneLog.d(LOG_TAG,"shallBeDialledWithCellPhone " + saNumber );
		
		String sVoiceMailNumber = UniPhoneService.getInstance().getTelephonyManager().getVoiceMailNumber();
		
		if( saNumber.equals( sVoiceMailNumber ) == true )
		{
			UniPhoneLog.d(LOG_TAG,"Dial using CS, since the number equals to the Voice mail number: " + sVoiceMailNumber );
			bResult = true;
		}
		
		return( bResult );
	}
	
	/**
	 * Hands the request to the private native dialCall unless the home-country feature blocks it.
	 * With that feature on, the test-call number is dialed only when the home-country handler
	 * reports a network. Any other number is blocked only when the handler disallows calling and a
	 * context is present; a blocked request shows an alert instead of dialing.
	 */
	public static void dialCall(
		    final Context aContext,
	        final String saNumber, 
	        final String saName, 
	        final String saNameType, 
	        final boolean baPreferCellPhone
	        )
	{
        if (FeatureManager.useInHomeCountry() && saNumber.equals(UniPhoneService.getInstance().getString(R.string.voip_test_call_number)))
        {
            if(UniPhoneService.getInstance().getHomeCountryHandler().gotNetwork()){
                Cphone.dialCall(saNumber, saName, saNameType, baPreferCellPhone);
            }
            else{
                // The message is picked from an array by the stored home-country status and filled
                // with the app name and the selected country's name; both indexes are read from
                // Csettings.
                String messagestring =String.format(aContext.getResources().getStringArray(R.array.home_country_call_fail)[Csettings.getHomeCountryStatus()],
                        BuildInfoUtils.getAppName(),aContext.getResources().getStringArray(R.array.in_set_home_country)[Csettings.getHomeCountrySelection()]);
            
                new AlertDialog.Builder(aContext)
                            .setMessage(messagestring)
                            .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .show();            
                // The caller shows the dialing view next; the engine's report of no calls takes
                // it back to idle.
                Cphone.refreshCallState();
            }        
        }else if(FeatureManager.useInHomeCountry() && !UniPhoneService.getInstance().getHomeCountryHandler().getAllowedToCall() && aContext != null){
            String messagestring =String.format(aContext.getResources().getStringArray(R.array.home_country_call_fail)[Csettings.getHomeCountryStatus()],
                     BuildInfoUtils.getAppName(),aContext.getResources().getStringArray(R.array.in_set_home_country)[Csettings.getHomeCountrySelection()]);
            
            new AlertDialog.Builder(aContext)
                        .setMessage(messagestring)
                        .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .show();            
            // The call state is refreshed here for the same reason as in the test-call branch.
            Cphone.refreshCallState();
        }
        else{
            Cphone.dialCall(saNumber, saName, saNameType, baPreferCellPhone);
        }
	}
	
	/**
	 * Every member from here on is native and bound through JNI; the Java methods above use
	 * isSosNumber, dialSosCall, the private dialCall, isVoipPhoneReady and refreshCallState.
	 */
	public static native void phoneInitialize();
	public static native void phoneUninitialize();
	
	public static native String getAudioProviderVersion();
	
	public static native boolean isSosNumber(final String saNumber);
	public static native void dialSosCall(final String saNumber);
	/**
	 * Being private, this is reachable from outside the class only through the public overload and
	 * its home-country checks.
	 */
	private static native void dialCall(final String saNumber, final String saName,final String saNameType, boolean baPreferCellPhone );

	public static native boolean reinitialize(boolean bEnable);    

	public static native void handover(int naHandoverMode);
	public static native boolean isHandoverToCellPossible();
	public static native boolean isHandoverToVoipPossible();

	public static native void sendDtmf(String sDtmf);
	
	public static native void answerCall(final CcallId aCallIdPtr, final CcallId aOtherCallIdPtr, boolean forwardCellCall);
	public static native void endCall(final CcallId aCallIdPtr);
	public static native void holdCall(final CcallId aCallIdPtr);
	public static native void rejectCall(final CcallId aCallIdPtr);
	public static native void resumeCall(final CcallId aCallIdPtr);
	public static native void ignoreCall(final CcallId aCallIdPtr);
	public static native boolean isHoldPossible(final CcallId aCallIdPtr);
	public static native void playNotificationSound(final CcallId aCallIdPtr);
	
	public static native void transferCall(final CcallId aCallIdPtr, String saTargetCall, final String saContactName);
	public static native void transferCalls(final CcallId aCallId1Ptr, final CcallId aCallId2Ptr);
	public static native void swapCalls(final CcallId aCallId1Ptr, final CcallId aCallId2Ptr);
	public static native void setCallTransfer(boolean bEnable);

	public static native void muteMic(boolean bEnable);
	public static native boolean isMicMuted();

	public static native void useLoudSpeaker(boolean bEnable);
	public static native boolean isLoudSpeakerOn();

	public static native boolean hasVoipCall();
	public static native void increaseVolume(int nVolumeStep);
	public static native void decreaseVolume(int nVolumeStep);
	
	public static native boolean isCellPhoneReady();

	public static native void verifyVoip();
	public static native void loginVoip();
	public static native void logoutVoip();
	public static native boolean isVoipPhoneReady();
	public static native void refreshCallState();
	
	public static native void setVolume(int nVolume, boolean bHornAndRinger);
	public static native void setVolume();
	public static native int  getVolume();
	public static native void enableVoip(boolean baEnable, boolean isVoipTestCall);
	public static native void selectDialingLine(boolean isCellularNumber);
}
