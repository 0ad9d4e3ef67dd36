/*
 * Keeps the device awake, blanks the screen and claims voice-call audio to match the current call
 * state and whether a headset is plugged in. initialize creates the one shared instance, which
 * registers a headset-plug receiver that reports back through headsetStateChanged, while
 * call-state changes arrive through handleCallStateChange. Both paths share the stored call state
 * and headset flag, and a headset change replays the stored call state. uninitialize releases
 * locks, audio and the receiver and clears the instance, so getInstance returns null until
 * initialize runs again.
 */
package com.ixsarix.uniphone.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.PowerManager;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.headset.HeadsetDetectionInterface;
import com.ixsarix.uniphone.headset.HeadsetDetectionReceiver;
import com.ixsarix.uniphone.jni.CphoneView;

public class ScreenController implements HeadsetDetectionInterface 
{

	private static final String LOG_TAG = "Screen controller";

	private Context m_Context = null;
	
	private PowerManager m_powerManager = null;
	
	private ScreenBlankerInterface  m_ScreenBlanker = null;
	
	private PowerManager.WakeLock m_FullWakeLock = null;
	
	private PowerManager.WakeLock m_PartialWakeLock = null;
	
	private HeadsetDetectionReceiver m_HeadsetReceiver = null;
	
	private static ScreenController        s_Instance = null;
	
    /**
     * Starts idle, the state in which headset events are ignored and nothing is held, so plug
     * events before any call change nothing.
     */
    private int m_currentCallState = CphoneView.CALL_STATE_IDLE; 
    
    /**
     * Written only by headsetStateChanged; when true, an active call keeps the CPU awake with the
     * partial lock and leaves the blanker off.
     */
    private boolean m_headsetActive = false;
    
    /**
     * These two flags make the take and release helpers idempotent, so repeated state events never
     * stack focus requests or solo calls.
     */
    private boolean hasAudioFocus;
    private boolean hasSoloAudio;
    
    /**
     * Only logs, so losing focus changes no state here; the same listener object must be passed to
     * abandonAudioFocus for the release to match the request.
     */
    private AudioManager.OnAudioFocusChangeListener focusChangedListener = new AudioManager.OnAudioFocusChangeListener()
    {
		@Override
		public void onAudioFocusChange(int focusChange) 
		{
			UniPhoneLog.d(LOG_TAG, "Audio focus changed!!!");
		}    	            		
    };
    
    /**
     * Assigns s_Instance itself, which is why initialize discards the result of new. The full lock
     * turns the screen on when acquired and keeps it lit briefly after release.
     */
    private ScreenController(Context aContext)
    {
    	m_Context = aContext;
    	 
        m_powerManager = (PowerManager) m_Context.getSystemService(Context.POWER_SERVICE);
    	try
    	{
            m_FullWakeLock = m_powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, LOG_TAG);
            m_PartialWakeLock = m_powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
	        if (FeatureManager.useNativeScreenBlanker())
	        {
	        	m_ScreenBlanker = new NativeScreenBlanker(m_Context);
	        }
	        else
	        {
	        	m_ScreenBlanker = new UniphoneScreenBlanker(m_Context);
	        }
	        
    	}
    	catch (Exception e)
    	{
    		UniPhoneLog.e(LOG_TAG, "Exception captured during create wake lock excpetion = " + e.getMessage());
    		e.printStackTrace();
    	}
    		
    	s_Instance= this;
    	
    	IntentFilter   		    receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    	// The receiver gets this object as its HeadsetDetectionInterface, so plug events reach
    	// headsetStateChanged.
    	m_HeadsetReceiver = new HeadsetDetectionReceiver(this);
    	
    	m_Context.registerReceiver(m_HeadsetReceiver, receiverFilter);
    }
    
	/**
	 * Returns null, with only a log line, before initialize or after uninitialize.
	 */
	public static ScreenController getInstance()
	{
		if (s_Instance == null)
		{
			UniPhoneLog.e(LOG_TAG, "instance is null!");
		}
		
		return s_Instance;
	}
	
	/**
	 * Ignored while an instance exists, even when given a different context.
	 */
	public static void initialize(Context aContext)
	{
		if (s_Instance == null)
		{
			new ScreenController(aContext);
		}
	}
	
	private void TakeAudioFocus()
	{
		if (!hasAudioFocus)
		{
			hasAudioFocus = true;
			AudioManager manager = (AudioManager)m_Context.getSystemService(Context.AUDIO_SERVICE);
			
			 manager.requestAudioFocus(focusChangedListener, AudioManager.STREAM_VOICE_CALL,  AudioManager.AUDIOFOCUS_GAIN);
		}
	}
	
	private void ReleaseAudioFocus()
	{
		if (hasAudioFocus)
		{
			hasAudioFocus = false;
			AudioManager manager = (AudioManager)m_Context.getSystemService(Context.AUDIO_SERVICE);
			
			manager.abandonAudioFocus(focusChangedListener);
		}
	}
	
	/**
	 * Solos the voice-call stream so only it stays audible; UnSoloAudio undoes this on idle and in
	 * uninitialize.
	 */
	private void SoloAudio()
	{
		if (!hasSoloAudio)
		{
			hasSoloAudio = true;
			AudioManager manager = (AudioManager)m_Context.getSystemService(Context.AUDIO_SERVICE);
			manager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
		}
	}
	
	private void UnSoloAudio()
	{
		if (hasSoloAudio)
		{
			hasSoloAudio = false;
			AudioManager manager = (AudioManager)m_Context.getSystemService(Context.AUDIO_SERVICE);
			manager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
		}
	}
	
	/**
	 * Always returns true. Example: dialing without a headset takes the full lock, enables the
	 * blanker, and takes focus and solo; a later active state with a headset swaps to the partial
	 * lock and disables the blanker. Unknown states are only stored.
	 */
	public boolean handleCallStateChange(int naCallState)
	{
	    boolean bResult = true;

	    // Stored before the switch, unknown values included, so a later headset change replays
	    // exactly this state.
	    m_currentCallState = naCallState;
	    
	    switch (naCallState)
	    {
	    	case CphoneView.CALL_STATE_DIALING:
	    		takeFullWakeLock();
	    		if (!m_headsetActive)
	    		{
	    			m_ScreenBlanker.enable(); 
	    		}
	    		else
	    		{
	    			m_ScreenBlanker.disable();
	    		}
	    		TakeAudioFocus();
	    		SoloAudio();
	    		break;
	    	case CphoneView.CALL_STATE_ACTIVE:
	    		if (m_headsetActive)
	    		{
	    			takePartialWakeLock();
	    			m_ScreenBlanker.disable();
	    		}
	    		else
	    		{
		    		takeFullWakeLock();
		    		m_ScreenBlanker.enable();
	    		}
	    		break;
	    	// Undoes everything taken in the dialing, active and incoming states.
	    	case CphoneView.CALL_STATE_IDLE:
	    		m_ScreenBlanker.disable();
	    		releaseWakeLocks();
	    		UnSoloAudio();
	    		ReleaseAudioFocus();
	    		break;
	    	// On hold and transfer only the blanker changes; locks, focus and solo stay as they
	    	// were.
	    	case CphoneView.CALL_STATE_ONHOLD:
	    		m_ScreenBlanker.disable();	    		
	    		break;
	    	case CphoneView.CALL_STATE_TRANSFER:
	    		m_ScreenBlanker.disable();
	    		break;
	    	// Takes no solo and leaves the blanker as it is.
	    	case CphoneView.CALL_STATE_INCOMING:
	    		takeFullWakeLock();
	    		TakeAudioFocus();
	    		break;
	    	default:
	    		break;
	    }	 
	    
	    return bResult;
	}
	
	/**
	 * Acquires the full lock before dropping the partial one, so the CPU is never without a held
	 * lock in between.
	 */
	@SuppressLint("Wakelock")
    private void takeFullWakeLock()
	{
		if (m_FullWakeLock != null)
		{
			if (!m_FullWakeLock.isHeld())
			{
				m_FullWakeLock.acquire();
				UniPhoneLog.d(LOG_TAG,"acquire full wake lock");
			}
		}
		
		if (m_PartialWakeLock != null)
		{
			if (m_PartialWakeLock.isHeld())
			{
				m_PartialWakeLock.release();
				UniPhoneLog.d(LOG_TAG,"Partial wake lock released");
				
			}
		}
	}
	
	/**
	 * Mirror of takeFullWakeLock: the partial lock is taken first, then the full lock is dropped
	 * so the screen may turn off.
	 */
	@SuppressLint("Wakelock")
    private void takePartialWakeLock()
	{
		if (m_PartialWakeLock != null)
		{
			if (!m_PartialWakeLock.isHeld())
			{
				m_PartialWakeLock.acquire();
				UniPhoneLog.d(LOG_TAG,"acquire partial wake lock");
			}
		}
		
		if (m_FullWakeLock != null)
		{
			if (m_FullWakeLock.isHeld())
			{
				m_FullWakeLock.release();
				UniPhoneLog.d(LOG_TAG,"Full wake lock released");
			}
		}
	}
	
	/**
	 * Each lock is released only if held, so repeated calls do nothing further.
	 */
	public void releaseWakeLocks()
	{
		if (m_FullWakeLock != null)
		{
			if (m_FullWakeLock.isHeld())
			{
				m_FullWakeLock.release();
				UniPhoneLog.d(LOG_TAG,"Full wake lock released");
			}
		}
		
		if (m_PartialWakeLock != null)
		{
			if (m_PartialWakeLock.isHeld())
			{
				m_PartialWakeLock.release();
				UniPhoneLog.d(LOG_TAG,"Partial wake lock released");
			}
		}
	}
	
	/**
	 * Must run on a live instance; afterwards initialize can build a fresh one.
	 */
	public void uninitialize()
	{
	    this.releaseWakeLocks();
		UnSoloAudio();
		ReleaseAudioFocus();
		m_ScreenBlanker.disable();
		m_ScreenBlanker.unregister();
		m_Context.unregisterReceiver(m_HeadsetReceiver);
		s_Instance= null;
	}

	@Override
	public void headsetStateChanged(boolean aHeadsetIsPresent) {
		
		m_headsetActive = aHeadsetIsPresent;
	
		// Replays the current call state so locks and blanker follow the new headset state. In
		// the idle state there is nothing to redo.
		if (m_currentCallState != CphoneView.CALL_STATE_IDLE)
		{
			this.handleCallStateChange(m_currentCallState);
		}


	}
}
