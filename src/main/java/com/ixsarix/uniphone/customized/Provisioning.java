package com.ixsarix.uniphone.customized;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.MainViewCommunicator;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.wizard.provisioning.eProvisioningActions;
import com.ixsarix.uniphone.wizard.provisioning.eProvisioningState;

import java.net.URI;

/**
 * Base of the customer provisioning singletons (Ixsarix_, Elisa_, Nokia_Provisioning). It holds the
 * wizard state shared with the subclasses and everything around the protocol they speak: the wizard
 * screen updates (main thread), the request timeout, the SMS receiver that catches the code, the
 * server choice and the periodic background re-provisioning.
 */
public abstract class Provisioning extends BroadcastReceiver implements ICustomerProvisioningAPI
{
	private static final String LOG_TAG = "Provisioning";

	/**
	 * Default SharedPreferences key: scheme, host and port ("http://127.0.0.1:8080") of the
	 * provisioning server to use instead of the fixed internal one. Empty: the external server.
	 * It is read when the provisioning singleton is created.
	 */
	public static final String PREF_PROVISIONING_SERVER = "provisioning_server";

	/** Time the wizard waits for an answer of the server */
	private static final long REQUEST_TIMEOUT_MS = 30000;

	private static final int MIN_MSISDN_LENGTH = 5;
	private static final int MAX_MSISDN_LENGTH = 18;

	/** One instance for all subclasses: one customer module per build */
	protected static volatile ICustomerProvisioningAPI s_instance = null;

	protected Context m_context = null;
	protected Context m_appContext = null;
	protected MainViewCommunicator m_mainViewCommunicator = null;

	protected volatile eProvisioningState m_iCurrentWizardState = eProvisioningState.NOT_INITIALIZED;
	protected eProvisioningActions m_iWizardAction = eProvisioningActions.REGISTER;
	protected volatile boolean m_bIsRunning = false;

	protected volatile String m_sLastError = "";
	protected String m_sEnteredPhonenumber = "";
	protected String m_sEnteredSMSCode = "";
	protected int m_FailedAttempts = 0;

	/** true: the requests go to sInternalServer, which ServerAddress points at the set server */
	protected boolean InternalConfiguration = false;

	private volatile String m_sPhonenumberHint = "";
	private final String m_sServerAddress;
	private final Handler m_Handler = new Handler(Looper.getMainLooper());
	private volatile IGUIUpdateListener m_GUIListener = null;
	private boolean m_bSmsReceiverRegistered = false;
	private boolean m_bCycleStarted = false;

	protected Provisioning()
	{
		Context context = FeatureManager.getContext();
		String sServer = null;
		if (context != null)
			sServer = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_PROVISIONING_SERVER, "");
		m_sServerAddress = (sServer == null) ? "" : sServer.trim();
	}

	///----------------------------------------------
	// Protocol steps of the subclasses
	///----------------------------------------------

	protected abstract void requestChallenge(String phonenumber);

	protected abstract void requestSMSCode(String phonenumber);

	protected abstract void requestSettings(String smsCode, String challenge, Context baseContext, boolean activate);

	protected abstract void unregister(String smsCode, Context baseContext);

	protected abstract void terminate(String smsCode, Context baseContext);

	/**
	 * Check if a phonenumber is valid.
	 * @param msisdn Phonenumber to check
	 * @throws PhonenumberToLongException Phonenumber is to long
	 * @throws PhonenumberToShortException Phonenumber is to short
	 */
	protected void validateMSISDN(String msisdn) throws PhonenumberToLongException, PhonenumberToShortException
	{
		if (msisdn.length() > MAX_MSISDN_LENGTH) throw new PhonenumberToLongException();
		if (msisdn.length() < MIN_MSISDN_LENGTH) throw new PhonenumberToShortException();
	}

	/**
	 * A number is valid when validateMSISDN accepts its length and it holds only digits after an
	 * optional '+'. Why a length was refused is kept for getPhonenumberHint().
	 * @param phonenumber Number the user entered
	 * @return true if it can be sent to the server
	 */
	protected boolean validatePhonenumber(String phonenumber)
	{
		m_sPhonenumberHint = "";
		if (phonenumber == null)
			return false;
		try
		{
			validateMSISDN(phonenumber);
		}
		catch (PhonenumberToShortException e)
		{
			m_sPhonenumberHint = m_context.getString(R.string.wizard_to_few_digits);
			return false;
		}
		catch (PhonenumberToLongException e)
		{
			m_sPhonenumberHint = m_context.getString(R.string.wizard_to_many_digits);
			return false;
		}
		return phonenumber.matches("\\+?[0-9]+");
	}

	///----------------------------------------------
	// Server choice
	///----------------------------------------------

	/**
	 * Uses the internal server when a server address is set (PREF_PROVISIONING_SERVER).
	 */
	protected void SetServerMode()
	{
		InternalConfiguration = m_sServerAddress.length() > 0;
	}

	/**
	 * @param sFixedUrl Server URL the subclass names
	 * @return The URL with scheme, host and port replaced by the set server address, if one is set
	 */
	protected String ServerAddress(String sFixedUrl)
	{
		if (m_sServerAddress.length() == 0)
			return sFixedUrl;
		String sBase = m_sServerAddress.endsWith("/") ? m_sServerAddress.substring(0, m_sServerAddress.length() - 1) : m_sServerAddress;
		return sBase + URI.create(sFixedUrl).getRawPath();
	}

	///----------------------------------------------
	// Wizard screen
	///----------------------------------------------

	@Override
	public boolean isRunning()
	{
		return m_bIsRunning;
	}

	@Override
	public void StartWizard(Context context, int actionCode)
	{
		m_context = context.getApplicationContext();
		m_appContext = m_context;
		eProvisioningActions action = eProvisioningActions.fromCode(actionCode);
		m_iWizardAction = (action != null) ? action : eProvisioningActions.REGISTER;
		m_sLastError = "";
		m_sPhonenumberHint = "";
		m_sEnteredSMSCode = "";
		SetServerMode();
		removeRequestTimeout();
		// A blocked re-provisioning stays, so that the wizard's first step tells the user
		if (m_iCurrentWizardState != eProvisioningState.REACTIVATION_BLOCKED)
		{
			m_iCurrentWizardState = FeatureManager.showProvisioningWizardWelcomePage() ? eProvisioningState.WELCOME : eProvisioningState.NOT_INITIALIZED;
		}
		m_bIsRunning = true;
		UniPhoneLog.d(LOG_TAG, "Wizard started in state " + m_iCurrentWizardState + " for " + m_iWizardAction);
	}

	@Override
	public void setGUIUpdateListener(IGUIUpdateListener listener)
	{
		m_GUIListener = listener;
	}

	@Override
	public eProvisioningState getCurrentState()
	{
		return m_iCurrentWizardState;
	}

	@Override
	public String getLastError()
	{
		return m_sLastError;
	}

	@Override
	public String getPhonenumberHint()
	{
		return m_sPhonenumberHint;
	}

	/**
	 * Tells the wizard screen, on the main thread, that the state or the error changed.
	 */
	protected void pushGUIUpdate()
	{
		m_Handler.post(new Runnable() {
			public void run() {
				IGUIUpdateListener listener = m_GUIListener;
				if (listener != null)
					listener.onProvisioningGUIUpdate();
			}
		});
	}

	///----------------------------------------------
	// Request timeout
	///----------------------------------------------

	private final Runnable m_RequestTimeout = new Runnable() {
		public void run() {
			if (m_iCurrentWizardState == eProvisioningState.WAITFORSMSREQUESTOK)
			{
				m_iCurrentWizardState = eProvisioningState.INPUTPHONENUMBER;
			}
			else if (m_iCurrentWizardState == eProvisioningState.WAITFORREQUESTCLIENTSETTINGSOK)
			{
				m_iCurrentWizardState = eProvisioningState.INPUTSMSCODE;
			}
			else
			{
				return;
			}
			UniPhoneLog.i(LOG_TAG, "Provisioning server did not answer in time");
			m_sLastError = m_context.getString(R.string.wizard_request_timeout);
			pushGUIUpdate();
		}
	};

	/**
	 * Ends the wait for the server's answer after REQUEST_TIMEOUT_MS.
	 */
	protected void startRequestTimeout()
	{
		m_Handler.removeCallbacks(m_RequestTimeout);
		m_Handler.postDelayed(m_RequestTimeout, REQUEST_TIMEOUT_MS);
	}

	protected void removeRequestTimeout()
	{
		m_Handler.removeCallbacks(m_RequestTimeout);
	}

	///----------------------------------------------
	// SMS code receiver
	///----------------------------------------------

	/**
	 * Registers this receiver for incoming SMS, which onReceive checks for the code.
	 */
	protected void registerSmsReceiver()
	{
		if (m_bSmsReceiverRegistered || m_context == null)
			return;
		m_context.getApplicationContext().registerReceiver(this, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		m_bSmsReceiverRegistered = true;
	}

	protected void unregisterSmsReceiver()
	{
		if (!m_bSmsReceiverRegistered)
			return;
		m_bSmsReceiverRegistered = false;
		try
		{
			m_context.getApplicationContext().unregisterReceiver(this);
		}
		catch (IllegalArgumentException e)
		{
			UniPhoneLog.e(LOG_TAG, "SMS receiver was not registered");
		}
	}

	///----------------------------------------------
	// Background re-provisioning
	///----------------------------------------------

	private final Runnable m_RetryProvisioning = new Runnable() {
		public void run() {
			if (!m_bIsRunning && m_context != null && m_iCurrentWizardState == eProvisioningState.REACTIVATION_REQUESTED)
				UpdateProvisioningConfiguration(m_context, m_mainViewCommunicator);
		}
	};

	private final Runnable m_ReactivateCycle = new Runnable() {
		public void run() {
			ReactivateNow(true);
		}
	};

	/**
	 * Re-provisions again after the registration retry period.
	 */
	protected void PostDelayRetryProvisioning()
	{
		m_Handler.removeCallbacks(m_RetryProvisioning);
		m_Handler.postDelayed(m_RetryProvisioning, Csettings.getProvisioningRegistrationRetryPeriod() * 1000L);
	}

	@Override
	public void StartReactivateProvisioningCycle()
	{
		if (m_bCycleStarted)
			return;
		m_bCycleStarted = true;
		// Settings just fetched by the wizard need no second round now
		if (m_iCurrentWizardState == eProvisioningState.EXIT || m_iCurrentWizardState == eProvisioningState.DONE)
			m_Handler.postDelayed(m_ReactivateCycle, Csettings.getProvisioningRegistrationPeriod() * 1000L);
		else
			ReactivateNow(false);
	}

	/**
	 * Starts a re-provisioning round unless the wizard runs or there are no settings, and plans the
	 * next round after the registration period.
	 * @param bFromTimer true when a whole period passed: a request still unanswered is lost
	 */
	private void ReactivateNow(boolean bFromTimer)
	{
		m_Handler.removeCallbacks(m_ReactivateCycle);
		if (!m_bIsRunning && m_context != null && !Csettings.isSipSettingsEmpty())
		{
			boolean bWaiting = m_iCurrentWizardState == eProvisioningState.WAITFORCHALLENGEOK
					|| m_iCurrentWizardState == eProvisioningState.WAITFORREGISTERCLIENTSETTINGSOK;
			if (bFromTimer || !bWaiting)
			{
				m_iCurrentWizardState = eProvisioningState.REACTIVATION_REQUESTED;
				UpdateProvisioningConfiguration(m_context, m_mainViewCommunicator);
			}
		}
		m_Handler.postDelayed(m_ReactivateCycle, Csettings.getProvisioningRegistrationPeriod() * 1000L);
	}
}
