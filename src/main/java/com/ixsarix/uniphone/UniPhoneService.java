package com.ixsarix.uniphone;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.ixsarix.uniphone.activation.RpnActivationActivity;
import com.ixsarix.uniphone.audio.AudioManager;
import com.ixsarix.uniphone.callalert.CallAlert;
import com.ixsarix.uniphone.conf.wizard.ConfigurationWizardActivity;
import com.ixsarix.uniphone.conf.wizard.WizardHandler;
import com.ixsarix.uniphone.customized.CustomerModule;
import com.ixsarix.uniphone.customized.ICustomerLoggingAPI;
import com.ixsarix.uniphone.customized.ICustomerProvisioningAPI;
import com.ixsarix.uniphone.headset.HeadsetCommand;
import com.ixsarix.uniphone.headset.HeadsetControlReceiver;
import com.ixsarix.uniphone.jni.ChandoverTrigger;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.CphoneView;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.locationmanagement.HomeCountryHandler;
import com.ixsarix.uniphone.networkutils.StandbyLock;
import com.ixsarix.uniphone.phone.PhoneViewEventHandler;
import com.ixsarix.uniphone.phone.PhoneViewInterface;
import com.ixsarix.uniphone.phone.QueryDialingLineActivity;
import com.ixsarix.uniphone.platform.PlatformInfo;
import com.ixsarix.uniphone.screen.ScreenController;
import com.ixsarix.uniphone.telephony.TelephonyManager;

import java.util.concurrent.Semaphore;

/**
 * UniphoneService implements a Service that manages all the incoming call received by a UniPhone
 * device.<br>UniPhoneService has the task also to provide all the APIs necessary to manage audio/GUI
 * interactions with the user and modules like TelephonyManager and AudioManager.
 *
 */
public class UniPhoneService extends Service
{
	private static final String PHONE_ENGINE_LIBRARY = "UniphoneEngine";

	static {
		// Runs when the class is initialized, so the engine library is loaded before onCreate
		// calls into Cphone, CphoneView or Csettings.
		System.loadLibrary(PHONE_ENGINE_LIBRARY);
	}

	private static final String LOG_TAG = "UniPhoneService";
	private static final int NO_ERROR = 0;
	private static final int NO_ACQUIRE_ALLOWED = 0;
	public static final String TEL_URL_PREFIX = "tel:";

	/**returns the service instance
	 * @return Instance of UniPhoneService service
	 * */
	public static UniPhoneService getInstance()
	{
		// Null before onCreate and after onDestroy. Callers must handle that.
		if (s_Instance == null)
		{
			UniPhoneLog.e(LOG_TAG, "instance is null!");
		}
		return s_Instance;
	}

	/**callback from C module
	 * @param naResultCode
	 */
	public static void onQueryDialingLineResult(
					int naResultCode)
	{
		// Inverts the native code: 0 becomes 1 and 1 becomes 0. Any other code becomes -1, the
		// same value queryDialingLine starts from.
		switch (naResultCode)
		{
			case 0:
				s_nQueryDialingLineResult = 1;
				break;
			case 1:
				s_nQueryDialingLineResult = 0;
				break;
			default:
				s_nQueryDialingLineResult = -1;
				break;
		}
		// Must come after the result is stored, because the thread blocked in queryDialingLine
		// reads s_nQueryDialingLineResult as soon as it wakes.
		s_Semaphore.release();
	}

	/**callback from C module
	 * @param saValidationCode
	 */
	public static void onReturnRpnValidationCode(
					String saValidationCode)
	{
		s_sRpnValidationCode = saValidationCode;
		// Stores the code before releasing, so rpnValidate returns this value and not the empty
		// string it reset to.
		s_Semaphore.release();
	}
	private boolean m_bIsRpnValidating = false;
	private boolean m_bIsQueryDialingLineEnabledForThisCall = false;
	private boolean m_bVerifyVoipEnabled = false;
	private static int s_nQueryDialingLineResult = -1;
	private static String s_sRpnValidationCode = "";
	private static UniPhoneService s_Instance = null;
	/**
	 * Starts with no permits, so each acquire in queryDialingLine and rpnValidate blocks until a
	 * native callback calls release. Both flows share this one semaphore and their static result
	 * fields.
	 */
	private static Semaphore s_Semaphore = new Semaphore(NO_ACQUIRE_ALLOWED);
	private static WifiStateReceiver s_WifiStateReceiver = null;
	private ConnectivityStateReceiver m_ConnectivityStateReceiver;
	/**
	 * Debug flag enabled by the user
	 */
	public boolean DebugEnabledByUser = false;
	private AudioManager m_AudioManager = null;
	private IBinder m_Binder = new UniPhoneServiceBinder();
	private CallAlert m_CallAlertManager = null;
	private DatabaseCallLogObserver m_CallLogDataBaseObserver = null;
	private DatabaseContactsObserver m_ContactDataBaseObserver = null;
	private HeadsetCommand m_HeadsetCommand = null;
	private HeadsetControlReceiver m_HeadsetReceiver = null;
	private OutgoingCallReceiver m_OutgoingCallReceiver = null;
	private PhoneViewEventHandler m_PhoneViewHandler = null;
	private SettingsMonitor m_SettingsMonitor = null;
	private StandbyLock m_StandbyLock = null;
	private int m_StartId = 0;
	private UniPhoneMainTabActivity m_TabView = null;
	private RpnActivationActivity m_RpnActivationActivity = null;
	private TelephonyManager m_TelephonyManager = null;
	private CustomerModule m_custom = null;
	private ICustomerLoggingAPI m_customLog = null;
	private HomeCountryHandler	m_HomeCountryHandler = null;

	/**
	 * Set when the user wants the GUI to be closed
	 */
	public boolean CloseGUI = false;
	private Handler m_handler = new Handler();
	private Bundle settingsCache = null;

	/**Answers the current call by launching the answer activity
	 */
	public final void answerCall()
	{
		// answer the actual call
		Intent intent =
						new Intent(Intent.ACTION_ANSWER, null);
		// A Service context can start an activity only with FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/** Drops the current call by launching the call button activity
	 */
	public final void dropCall()
	{
		// drop the actual call
		Intent intent =
						new Intent(
						Intent.ACTION_CALL_BUTTON,
						null);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**Make a call given the number
	 * @param saNumber 
	 * @return
	 */
	public final boolean makeCall(String saNumber)
	{
		boolean bResult = false;
		String sUrl = createTelUrl(saNumber);

		if (sUrl != null)
		{
			if (m_OutgoingCallReceiver != null)
			{
				// Tells the receiver not to intercept the call this method is about to place.
				// Otherwise the app's own outgoing call would be caught again.
				m_OutgoingCallReceiver.
					dontInterceptNextCallToNumber(
					saNumber);
			}

			String sIntentAction = "";

			// Emergency numbers only open the dialer, because ACTION_CALL cannot place emergency
			// calls. Other numbers are called directly.
			if (PhoneNumberUtils
							.isEmergencyNumber(
							saNumber))
			{
				UniPhoneLog.d(LOG_TAG,
								"Make a emergency call, number is: "
								+ saNumber);

				sIntentAction =
								Intent.ACTION_DIAL;
			}
			else
			{
				UniPhoneLog.d(LOG_TAG,
								"Make a CS call, "
								+ "Call number is: "
								+ saNumber);

				sIntentAction =
								Intent.ACTION_CALL;
			}

			// place the actual call
			Intent intent = new Intent(
							sIntentAction,
							Uri.parse(sUrl));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

			// This is false only when saNumber is null or empty. Starting the activity is not
			// checked.
			bResult = true;
		}

		return bResult;
	}

	/**translator from phone number to url
	 * @param saNumber
	 * @return
	 */
	protected final String createTelUrl(String saNumber)
	{
		String sResult = null;

		if (!TextUtils.isEmpty(saNumber))
		{
			// For example, "12345" becomes "tel:12345". The number is not encoded or validated.
			// Null or empty input gives null.
			sResult = TEL_URL_PREFIX + saNumber;
		}

		return sResult;
	}

	/**returns the binder UniPhoneService to implement Service APIs (IBinder) 
	 * @param aIntent
	 * @return
	 */
	@Override
	public IBinder onBind(Intent aIntent)
	{
		UniPhoneLog.v(LOG_TAG, "onBind");
		return m_Binder;
	}

	/**
	 *onRebind is prepared to rehash if service would become detached then attached 
	 *@param intent
	 *  Calls superclass
	 */
	@Override
	public void onRebind(Intent intent)
	{
		UniPhoneLog.v(LOG_TAG, "onRebind");
		super.onRebind(intent);
	}

	/**
	 *onUnbind stops the service if Voip is disabled.
	 * @param intent
	 * @return true if the service may stop itself when Voip is disabled, false otherwise
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Service will die only if Voip is disabled and there is no client bound to it
		// (otherwise e.g. mobile registration wouldn't work properly)
		UniPhoneLog.d(LOG_TAG,
						"onUnbind()");
		boolean bResult = false;

		if( FeatureManager.stopServiceIfVoipIsDisabled() )
		{
			// The service stops when VoIP is off. With calling-without-registration enabled, it
			// also stops when VoIP is on but login is off.
			if ( !Csettings.isVoipEnabled()
					|| ( FeatureManager.isCallingWithoutRegistrationEnabled()
							&& !Csettings.isVoipLoginEnabled()))
			{
				UniPhoneLog.d(LOG_TAG,
							"Voip is disabled and no clients are bound to the service, stop it");

				// stopSelfResult only stops the service if m_StartId is still the most recent
				// start id. A later startService call keeps it running.
				super.stopSelfResult(m_StartId);
			}

			// Returning true asks the system to call onRebind when a client binds again. It is
			// true whenever the feature is on, even if the service was not stopped.
			bResult = true;
		}

		return bResult;
	}

	/**Manages the creation of uniphone service instances among them create the CPHONE service that has the task to interact between the service and the Cmodule 
	 * @see Cphone
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must run first, because every FeatureManager query later in onCreate depends on it.
		FeatureManager.initialize(this);
		m_custom =
						FeatureManager.getCustomizationModule(getApplicationContext());
		UniPhoneLog.enableLogWithCLog(true);
		UniPhoneLog.d(LOG_TAG,
						"Creating service");

		// Set early because UiUtilities.popUpStringFromResources below is passed getInstance(),
		// which would be null before this line.
		s_Instance = this;
		PlatformInfo.logPlatformInfo();

		if (m_custom != null)
		{
			m_customLog = m_custom.GetLoggingInterface();
		}

		if (m_OutgoingCallReceiver == null)
		{
			m_OutgoingCallReceiver =
							new OutgoingCallReceiver(this);
		}

		m_TelephonyManager = new TelephonyManager(
						this.getApplicationContext());
		m_PhoneViewHandler = new PhoneViewEventHandler();
		m_PhoneViewHandler.setService(this);
		// The event handler is registered with the view bridge before Cphone.phoneInitialize, so
		// events raised during native start-up have a handler.
		CphoneView.initialize(m_PhoneViewHandler);
		s_WifiStateReceiver = new WifiStateReceiver(
						this);
		m_AudioManager = new AudioManager(
						this.getApplicationContext());
		m_StandbyLock = new StandbyLock(this);

		if( FeatureManager.isConfigureWizard() )
		{
			configureWizardStart();
		}

		if( FeatureManager.useInHomeCountry() )
		{
			m_HomeCountryHandler =
				new HomeCountryHandler(this.getApplicationContext());
		}

		// Initialize the C module
		Cphone.phoneInitialize();

		if (Csettings.isSipSettingsEmpty())
		{
			if (!FeatureManager.isConfigureWizard()
							&& !FeatureManager.isProvisioningWizard())
			{
				UiUtilities.popUpStringFromResources(
								UniPhoneService.getInstance(),
								R.string.settings_sip_settings_are_empty);
			}
		}
		else
		{
			// In dual mode VoIP is always enabled here. Otherwise it is enabled only if the stored
			// setting says so. In both cases login follows isVoipLoginEnabled.
			if( !FeatureManager.isDualModeEnabled() )
			{
				//if user decided to go for VOIP, we need to make it work
				// at next start as well
				if(Csettings.isVoipEnabled())
				{
					//login is enabled only if user wants to register to the
					//VoIP server during startup
					Cphone.enableVoip(true,
								Csettings.isVoipLoginEnabled());
				}
			}
			else
			{
				Cphone.enableVoip(true,
							Csettings.isVoipLoginEnabled());
			}
		}

		// m_StandbyLock is created above, so it is never null here.
		if (Csettings.isVoipEnabled())
		{
			m_StandbyLock.enableLock();
			if (m_customLog != null)
			{
				m_customLog.MakeProfileLogEntry(
								"UniphoneService:Login");
				m_customLog.SendLogEntries(true);
			}
		}

		m_CallAlertManager = new CallAlert(this);
		m_ConnectivityStateReceiver = new ConnectivityStateReceiver();
		m_ConnectivityStateReceiver.initialize(this);

		ScreenController.initialize(this);
		ContentResolver ContentResolver =
						getContentResolver();
		m_ContactDataBaseObserver =
				new DatabaseContactsObserver(
				ContentResolver);

		// The call log observer exists only when the internal call log is not used. onDestroy
		// checks the same flag before uninitializing it.
		if ( !FeatureManager.useInternalCallLog() )
		{
			m_CallLogDataBaseObserver =
				 new DatabaseCallLogObserver(
									ContentResolver);
		}

		m_SettingsMonitor = new SettingsMonitor(this);

		m_HeadsetReceiver = new HeadsetControlReceiver();

		IntentFilter filter = new IntentFilter(
						Intent.ACTION_MEDIA_BUTTON);
		// 1000 is the highest priority an app filter may use, so this receiver gets the ordered
		// media-button broadcast before lower-priority receivers.
		filter.setPriority(1000);

		registerReceiver(m_HeadsetReceiver,
						filter);

		UniPhoneLog.v(LOG_TAG,
						"Service created");
	}

	private void configureWizardStart()
	{
		// With empty SIP settings, outgoing calls are not intercepted until
		// configureWizardFinished registers the receiver again. With settings present, the wizard
		// is marked completed.
		if (Csettings.isSipSettingsEmpty())
		{
			if (m_OutgoingCallReceiver != null)
			{
				m_OutgoingCallReceiver.
					unregisterReceiver();
			}
		}
		else
		{
			ConfigurationWizardActivity.
				setCurrentWizardStep(
				WizardHandler.WizardStep.
				WIZARD_COMPLETED_STEP);
		}
	}

	public void configureWizardFinished()
	{
		if (m_OutgoingCallReceiver != null)
		{
			m_OutgoingCallReceiver.
				registerReceiver();
		}
	}

	/**onDestruct service going destroy stop alert and exit system 
	 */
	@Override
	public void onDestroy()
	{
		UniPhoneLog.d(LOG_TAG,
						"onDestroy()");

		ChandoverTrigger.stop();
		m_StandbyLock.disableLock();

		if (m_OutgoingCallReceiver != null)
		{
			m_OutgoingCallReceiver.
				unregisterReceiver();
		}

		if (m_HeadsetReceiver != null)
		{
			unregisterReceiver(m_HeadsetReceiver);
		}

		if ( !FeatureManager.useInternalCallLog()
						)
		{
			m_CallLogDataBaseObserver.
				uninitialize();
		}

		m_ContactDataBaseObserver.uninitialize();

		m_TelephonyManager.uninitialize();
		s_WifiStateReceiver.unregister();

		m_ConnectivityStateReceiver.unregister();
		m_SettingsMonitor.uninitialize();

		ScreenController.getInstance().uninitialize();

		// The view bridge is released before the C module is uninitialized. This is the reverse of
		// the setup order in onCreate.
		CphoneView.uninitialize();
		Cphone.phoneUninitialize();

		NotificationUtilities.cancelAllNotifications(
						getApplicationContext());

		// Cleared before exit, so isReady() reports false and getInstance() returns null for any
		// code still running during shutdown.
		s_Instance = null;

		UniPhoneLog.closeLog();

		super.onDestroy();

		// Ends the whole process after teardown, so static state such as s_Semaphore and the
		// loaded native engine does not carry over into a later service instance. It must stay the
		// last statement.
		System.exit(NO_ERROR);
	}

	/**
	 * Stores the start id, used by onUnbind to stop the service
	 * @param aIntent 
	 * @param naFlags
	 * @param naStartId
	 * @return START_STICKY (constant 1)
	 */
	@Override
	public int onStartCommand(Intent aIntent,
					int naFlags, int naStartId)
	{
		// Saved for onUnbind. Only the latest id lets stopSelfResult succeed.
		m_StartId = naStartId;
		// START_STICKY makes the system recreate the service after it is killed. onStartCommand
		// may then receive a null intent, which is not read here.
		return Service.START_STICKY;
	}

	/**Returns an Audio  Manager class component
	 */
	public AudioManager getAudioManager()
	{
		return m_AudioManager;
	}

	public boolean getBooleanPreference(String saKey,
					boolean baDefValue)
	{
		SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);

		return prefs.getBoolean(saKey,
						baDefValue);
	}

	public int getIntPreference(String saKey,
					int naDefValue)
	{
		SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);

		return prefs.getInt(saKey,
						naDefValue);
	}

	/**
	 * @brief Gets the module that manage the home country detection
	 * @return The home country handler object, 
	 * null if home country is not enabled
	 */
	public HomeCountryHandler getHomeCountryHandler()
	{
		// Only created in onCreate when useInHomeCountry is enabled.
		return m_HomeCountryHandler;
	}

	public SettingsMonitor getSettingsMonitor()
	{
		return m_SettingsMonitor;
	}

	public StandbyLock getStandbyLock()
	{
		return m_StandbyLock;
	}

	/**
	 * @brief Gets a previously saved string preference
	 * @param saKey Preference key.
	 * @param saDefValue Default value we want if no preference saved for key
	 */
	public String getStringPreference(String saKey, String saDefValue)
	{
		SharedPreferences prefs =
						PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getString(saKey, saDefValue);
	}

	public UniPhoneMainTabActivity getTabsView()
	{
		return m_TabView;
	}

	/**
	 * @brief Gets the TelephonyManager instance.
	 * @return The TelephonyManager instance.
	 */
	public TelephonyManager getTelephonyManager()
	{
		return m_TelephonyManager;
	}

	/**
	 * @brief "Queries" the service to find out if RPN validation is being
	 * performed at the moment.
	 * @return True if RPN validation is being performed, false otherwise.
	 */
	public boolean isRpnValidating()
	{
		return m_bIsRpnValidating;
	}

	/**
	 * @brief Handles key events created by headset control receivers when the
	 * user has pressed the headset button.
	 * @param aEvent The key event generated when the user pressed the headset
	 * button.
	 * @return True if the event was handled, false otherwise.
	 */
	public boolean handleHeadsetButton(KeyEvent aEvent)
	{
		boolean bButtonHandled = false;

		if (m_HeadsetCommand != null)
		{
			bButtonHandled =
							m_HeadsetCommand.executeCommand(aEvent);
		}

		return bButtonHandled;
	}

	public void activationDisabled()
	{
		getStandbyLock().disableLock();
		if( FeatureManager.isCallingWithoutRegistrationEnabled() )
		{
			Csettings.setVoipLoginEnabled(false);
			Cphone.enableVoip(true,
							Csettings.isVoipLoginEnabled());
		}
		else
		{
			Cphone.enableVoip(false,
							Csettings.isVoipLoginEnabled());
		}
		m_PhoneViewHandler.handleIdlePhoneState( false, false );
	}

	public void activationEnabled()
	{
		// Empty SIP settings only show a message, unless a wizard will supply them. In that case
		// activation goes ahead.
		if (Csettings.isSipSettingsEmpty()
						&& !FeatureManager.isProvisioningWizard()
						&& !FeatureManager.isConfigureWizard())
		{
			UiUtilities.popUpStringFromResources(
							UniPhoneService.getInstance(),
							R.string.settings_sip_settings_are_empty);
		}
		else
		{
			Csettings.setVoipLoginEnabled(true);
			Cphone.enableVoip(true,
							Csettings.isVoipLoginEnabled());
			m_PhoneViewHandler.handleIdlePhoneState(
							false, false);
			getStandbyLock().enableLock();
		}
	}

	/**
	 * @brief Set a boolean value that enables/disables QueryDialingLine for
	 * this call.
	 * @param baEnable if boolean argument true, queryDialingLine is enabled
	 * else is disabled
	 */
	public void enableQueryDialingLineForThisCall(boolean baEnable)
	{
		m_bIsQueryDialingLineEnabledForThisCall = baEnable;
	}

	public void logIn()
	{
		if (Csettings.isSipSettingsEmpty()
						&& !FeatureManager.isProvisioningWizard()
						&& !FeatureManager.isConfigureWizard())
		{
			UiUtilities.popUpStringFromResources(
							UniPhoneService.getInstance(),
							R.string.settings_sip_settings_are_empty);
		}
		else
		{
			Cphone.loginVoip();
			getStandbyLock().enableLock();
			if (m_customLog != null)
			{
				m_customLog.MakeProfileLogEntry(
								"UniphoneService:Login");
				m_customLog.SendLogEntries(true);
			}
		}
	}

	/**
	 * Disables VoIP outright. Unlike activationDisabled, calling-without-registration is not
	 * considered.
	 */
	public void logOut()
	{
		getStandbyLock().disableLock();
			Cphone.enableVoip(false,
							Csettings.isVoipLoginEnabled());

		if (m_customLog != null)
		{
			m_customLog.MakeProfileLogEntry(
							"UniphoneService:Logout");
		}
	}

	/**
	 * @brief Asks the user what should be done with a certain call.
	 * Blocks until the user has answered.
	 * @param saFromNumber The phone number of the callee.
	 * @param saFromName The name of the callee.
	 * @return The choice taken by the user.
	 */
	public int queryDialingLine(String saFromNumber, String saFromName)
	{
		// Reset so that an interrupted wait returns -1 and not a result left over from an earlier
		// query.
		s_nQueryDialingLineResult = -1;

		boolean bDisplayQuery = true;

		if (FeatureManager.isQueryDialingLineForAllCallsEnabled()
						== false)
		{
			// Without the global feature or the per-call flag, this returns 1 at once and shows no
			// activity. The per-call flag is one-shot and is cleared when it is used.
			if (m_bIsQueryDialingLineEnabledForThisCall == false)
			{
				s_nQueryDialingLineResult = 1;
				bDisplayQuery = false;
			}
			else
			{
				enableQueryDialingLineForThisCall(
								false);
			}
		}

		if (bDisplayQuery)
		{
			Intent intent = new Intent(
							UniPhoneService.this,
							QueryDialingLineActivity.class);
			intent.putExtra(
							"callee_name",
							saFromName);
			intent.putExtra(
							"callee_number",
							saFromNumber);
			
			
                 
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //This should be a activity so it shall be started with
			//startActivity not startService.
			startActivity(intent);

			try
			{
				// Blocks the calling thread until onQueryDialingLineResult releases the semaphore.
				// If interrupted, the method falls through and returns -1.
				s_Semaphore.acquire();
			}
			catch (InterruptedException e)
			{
				UniPhoneLog.e(LOG_TAG, e.toString());
			}
		}

		return s_nQueryDialingLineResult;
	}

	/**
	 * @brief Registers a listener that must be informed of any change in the
	 * call log database.
	 * @param aContentChangeListener The object that must be added to the list
	 * of listeners interested in call log changes.
	 */
	public void registerCallLogChangeListener(
					ContentChangeListenerInterface aContentChangeListener)
	{
		// No platform call-log observer exists while the internal call log is used
		if (m_CallLogDataBaseObserver != null)
		{
			m_CallLogDataBaseObserver.registerListener(aContentChangeListener);
		}
	}

	/**
	 * @brief Registers a listener that must be informed of any change in the
	 * contacts database.
	 * @param aContentChangeListener The object that must be added to the list
	 * of listeners interested in contact changes.
	 */
	public void registerContactChangeListener(
					ContentChangeListenerInterface aContentChangeListener)
	{
		m_ContactDataBaseObserver.registerListener(
						aContentChangeListener);
	}

	/**
	 * @brief Stores an existing PhoneView instance.
	 * @param aPhoneView The PhoneView instance that we want to store.
	 * @see PhoneViewInterface
	 */
	public void registerPhoneView(PhoneViewInterface aPhoneView)
	{
		m_PhoneViewHandler.setPhoneView(aPhoneView);
	}

	/**
	 * @brief Stores a reference to an existing RpnActivationActivity instance.
	 * @param aRpnValidationActivity RpnActivationActivity instance that we want to store.
	 */
	public void registerRpnValidationActivity(RpnActivationActivity aRpnValidationActivity)
	{
		m_RpnActivationActivity = aRpnValidationActivity;
	}

	/**
	 * @brief Stores a reference to an existing UniPhoneMainTabActivity instance.
	 * @param aTabView The reference to the TabView that we want to store.
	 */
	public void registerTabsView(UniPhoneMainTabActivity aTabView)
	{
		m_TabView = aTabView;
		m_PhoneViewHandler.setTabsView(aTabView);
	}

	/**
	 * @brief Sets a boolean preference
	 * @param saKey Preference key
	 * @param baValue Boolean value to be saved for the key specified before
	 */
	public void setBooleanPreference(String saKey,
					boolean baValue)
	{
		SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);

		// Do not save if nothing has changed 
		if (!(prefs.contains(saKey))
						|| prefs.getBoolean(saKey,
						false) != baValue)
		{
			SharedPreferences.Editor spe =
							prefs.edit();
			spe.putBoolean(saKey,
							baValue);
			spe.commit();
		}
	}

	/**
	 * @brief Start the incoming call ringing alert.
	 */
	public void startIncomingRinging()
	{
		m_CallAlertManager.startCallAlert();
	}

	/**
	 * @brief Stop incoming call ringing alert.
	 */
	public void stopIncomingRinging()
	{
		m_CallAlertManager.stopCallAlert();
	}

	/**
	 * @brief Tries to validate RPN code.
	 * @return The validation code obtained from user interaction, if the
	 * process was successful.
	 */
	public String rpnValidate()
	{
		// Cleared first, so an interrupted wait returns an empty string and not the previous code.
		s_sRpnValidationCode = "";
		m_bIsRpnValidating = true;

		if (m_OutgoingCallReceiver != null)
		{
			// Outgoing calls are not intercepted while validation runs. Only
			// rpnValidationSucceeded(true) registers the receiver again.
			m_OutgoingCallReceiver.unregisterReceiver();
		}

		Intent intent =
						new Intent(UniPhoneService.this,
						RpnActivationActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		//This shall be activity so startActivity iso startService.
		startActivity(intent);

		try
		{
			// Blocks until onReturnRpnValidationCode releases the semaphore.
			s_Semaphore.acquire();
		}
		catch (InterruptedException e)
		{
			UniPhoneLog.e(LOG_TAG, e.toString());
		}

		m_bIsRpnValidating = false;

		return s_sRpnValidationCode;
	}

	/**
	 * @brief To be invoked to inform the service that the RPN validation process
	 * has been completed successfully, or that it has been completed un-successfully.
	 * @param baSucceeded True if the RPN validation succeeded, false otherwise.
	 */
	public void rpnValidationSucceeded(boolean baSucceeded)
	{
		if (m_RpnActivationActivity != null)
		{
			if (baSucceeded)
			{
				m_RpnActivationActivity.finish();
			}
			else
			{
				// A failed validation clears the stored code. The outgoing call receiver stays
				// unregistered.
				setStringPreference(
								"validation_code_preference_key",
								"");
				m_RpnActivationActivity.rpnValidationFailed();
			}
		}

		// Re-enable outgoing call receiver only if validation was successful
		if (baSucceeded && m_OutgoingCallReceiver != null)
		{
			m_OutgoingCallReceiver.registerReceiver();
		}
	}

	/**
	 * @brief Sets the command that handles headset control.
	 * @param aCommand The command that handles headset control, as its
	 * subclasses with e.g. single click, double click, etc.
	 */
	public void setHeadsetCommand(HeadsetCommand aCommand)
	{
		m_HeadsetCommand = aCommand;
	}

	/**
	 * @brief Sets an integer preference for the specified key
	 * @param saKey Preference key
	 * @param naValue Integer value we want to set for "saKey" preference key
	 */
	public void setIntPreference(String saKey, int naValue)
	{
		SharedPreferences prefs =
						PreferenceManager.getDefaultSharedPreferences(this);

		// Do not save if nothing has changed
		if (!prefs.contains(saKey) || prefs.getInt(saKey, 0) != naValue)
		{
			SharedPreferences.Editor spe = prefs.edit();
			spe.putInt(saKey, naValue);
			spe.commit();
		}
	}

	/**
	 * @brief Sets a string preference for the specified key
	 * @param saKey Preference key
	 * @param saValue String value we want to set for "saKey" preference key
	 */
	public void setStringPreference(String saKey, String saValue)
	{
		SharedPreferences prefs =
						PreferenceManager.getDefaultSharedPreferences(this);

		// Do not save if nothing has changed 
		if (!prefs.contains(saKey) || !prefs.getString(saKey, "").equals(saValue))
		{
			SharedPreferences.Editor spe = prefs.edit();
			spe.putString(saKey, saValue);
			spe.commit();
		}
	}

	/**
	 * @brief Unregisters a listener that wants to be notified of changes in
	 * the call log database.
	 * @return True if the listener was successfully unregistered, false
	 * otherwise.
	 * @param aContentChangeListener The object that must be removed from the
	 * list of listeners interested in call log changes.
	 */
	public boolean unregisterCallLogChangeListener(
					ContentChangeListenerInterface aContentChangeListener)
	{
		return m_CallLogDataBaseObserver != null && m_CallLogDataBaseObserver.unregisterListener(
						aContentChangeListener);
	}

	/**
	 * @brief Unregisters a listener that wants to be notified of changes in
	 * the contacts database.
	 * @return True if the listener was successfully unregistered, false
	 * otherwise.
	 * @param aContentChangeListener The object that must be removed from the
	 * list of listeners interested in contact changes.
	 */
	public boolean unregisterContactChangeListener(
					ContentChangeListenerInterface aContentChangeListener)
	{
		return m_ContactDataBaseObserver.unregisterListener(
						aContentChangeListener);
	}

	/**
	 * Verifies Voip on every call except the first one.
	 */
	public void verifyVoip()
	{
		UniPhoneLog.d(LOG_TAG,
						"Verify voip if enabled");
		// The first call only arms the flag. Verification runs from the second call onwards.
		if (m_bVerifyVoipEnabled)
		{
			UniPhoneLog.d(LOG_TAG,
							"Verify voip");
			Cphone.verifyVoip();
		}
		else
		{
			m_bVerifyVoipEnabled = true;
		}
	}

	public ICustomerProvisioningAPI getWizard()
	{
		return m_custom.GetProvisioningInterface();
	}

	/* Stores a copy of the settings
	 * 
	 */
	public final void setSettingsCache(Bundle data)
	{
		UniPhoneLog.d(LOG_TAG,
						"setSettingsCache " + data.size());
		settingsCache = data;
	}

	public final Bundle getSettingsCache()
	{
		UniPhoneLog.d(LOG_TAG,
						"getSettingsCache");
		return settingsCache;
	}

	/**
	 * @return true is service is initialized
	 */
	public static boolean isReady()
	{
		return s_Instance != null;
	}

	public Handler getHandler()
	{
		return m_handler;
	}

	public class UniPhoneServiceBinder extends Binder
	{

		/**
		 * @return
		 * @see UniPhoneService
		 */
		public UniPhoneService getService()
		{
			// Returns the static instance and not the enclosing object. After onDestroy this is
			// null.
			return UniPhoneService.getInstance();
		}

	}
}
