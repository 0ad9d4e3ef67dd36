/*
 * Loads a fixed set of feature switches from the app's boolean and integer resources into static
 * fields, and exposes them through static getters. initialize must run first. It stores the
 * application context and reads every switch. It works out whether the build is debuggable from
 * the package's ApplicationInfo flags. It then builds the CustomerModule that matches the integer
 * customization resource. Before that call the fields keep their initial defaults (false, -1 or
 * 0), and most getters log an error tagged with a caller number. Several getters combine a
 * resource switch with a platform capability check, so the configured value alone does not decide
 * their result. All state is static, shared across the process, and never reset.
 */
package com.ixsarix.uniphone;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.ixsarix.uniphone.customized.CustomerModule;
import com.ixsarix.uniphone.customized.Elisa_Module;
import com.ixsarix.uniphone.customized.NOS_Softphone_Module;
import com.ixsarix.uniphone.customized.NOS_Telephone_Module;
import com.ixsarix.uniphone.customized.Nokia_Module;
import com.ixsarix.uniphone.customized.Sellalor_Module;
import com.ixsarix.uniphone.customized.Tele2Plus46_Module;
import com.ixsarix.uniphone.customized.Tele2_Module;
import com.ixsarix.uniphone.customized.ZZ_Module;
import com.ixsarix.uniphone.platform.PlatformInfo;
import com.ixsarix.uniphone.platform.PlatformPreferences;

public class FeatureManager {	
	static private String LOG_TAG = "FeatureManager";
	
	/**
	 * Resource default for native mode; it only takes effect through isNativeModeDefaultState,
	 * which also requires the device to report telephony.
	 */
	private static boolean s_bNativeMode = false;
	/**
	 * Only counts when the native mode default state is also true; see isNativeModeSettingEnabled.
	 */
	private static boolean s_bNativeModeSetting = false;
	private static boolean s_bAlwaysListenForTelephonyServiceState = false;
	private static boolean s_bAnonymousCallsEnabled = false;
	private static boolean s_bAutomaticReinitializeEnabled = false;
	private static boolean s_bCallInterceptEnabled = false;
	private static boolean s_bCallRoutingEnabled = false;
	private static boolean s_bCallTransferEnabled = false;
	private static boolean s_bDualModeEnabled = false;
	private static boolean s_bMultipleVoipCallsEnabled = false;
	private static boolean s_bAlwaysMultipleVoipCallsView = false;
	private static boolean s_bExitEnabled = false;
	private static boolean s_bFileLogEnabled = false;
	private static boolean s_bHotspotEnabled = false;
	private static boolean s_bIceSettingEnabled = false;
	private static boolean s_bInviteFriendsEnabled = false;
	private static boolean s_bShowMobileDataOption = false;
	private static boolean s_bIsDebugBuild = false;
	private static boolean s_bIsDebugMenu = false;
	private static boolean s_bLayoutSettingsEnabled = false;
	private static boolean s_bNotificationsSettingsEnabled = false;
	private static boolean s_bRcsEnabled = false;
	private static boolean s_bSmsOverIpEnabled = false;
	private static boolean s_bSignalStrengthChangesEnabled = false;
	private static boolean s_bStopServiceIfVoipIsDisabled = false;
	private static boolean s_bTermsEnabled = false;
	private static boolean s_bTurnSettingsEnabled = false;
	private static boolean s_bUseVoicemailButton= false;
	private static boolean s_bUseAddContactButton= false;
	private static boolean s_bUseCallHomeButton = false;
	private static boolean s_bUseTestCallButton = false;
	private static boolean s_bUseConfigurationWizard = false;
	private static boolean s_bUseInternalCallLog = false;
	private static boolean s_bUseContactButtonInInternalCallLog = false;
	private static boolean s_bUseContactBookFilters = false;
	private static boolean s_bUseNativeScreenBlanker = false;
	private static boolean s_bUseProvisioningWizard = false;
	private static boolean s_bProvisioningWizardShowWelcomPage = false;
	private static boolean s_bIsCallingWithoutRegistrationEnabled = false;
	private static boolean s_bUseSecureStorageforPasswords = false;
	private static boolean s_bUseInHomeCountry = false;
	private static boolean s_bVccEnabled = false;
	private static boolean s_bViewContactImageInCall = false;
	/**
	 * Stays -1 until initialize reads the log_level integer; logLevel skips the initialization
	 * check, so an early caller silently gets -1.
	 */
	private static int s_nLogLevel = -1;
	private static boolean s_bUseG729 = false;
	private static boolean s_bUseAMR = false;
	private static boolean s_bUseOpenSSL = false;
	private static boolean s_bIsNqiBeepEnabled = false;
	/**
	 * Never cleared, so a second initialize, even with a different Context, only logs a warning
	 * and keeps the first values.
	 */
	private static boolean s_bInitialized = false;
	
	// Which of the pre-build customized UniPhone applications is this?
	// An application usually is UniPhone with a bit different layout.
	// When this field is "0" this is "the original" UniPhone.
	private static final int NOS_PHONE = 1;
	/**
	 * Codes must be distinct and match values of the integer customization resource; each one is
	 * used both by eCustomization and by the switch in initialize.
	 */
	private static final int TELE2_PLUS46 = 2;
	private static final int TELE2_PHONE = 3;
	private static final int ZZ_PHONE = 4;
	private static final int PILDYK_PHONE = 5;
	private static final int NOS_SOFTPHONE = 6;
	private static final int ELISA_CLOUDCALL = 7;
	private static final int SELLALOR_WIFICALLINGPLUS = 8;
	private static final int NOKIA_WIFICALLING = 9;
	
	/**
	 * Pairs each customization with its integer resource code; IXSARIX_UNIPHONE takes code 0.
	 */
	public enum eCustomization
	{
		IXSARIX_UNIPHONE(0),
		NOS_PHONE (FeatureManager.NOS_PHONE), 
		TELE2_PLUS46 (FeatureManager.TELE2_PLUS46),
		TELE2_PHONE (FeatureManager.TELE2_PHONE),
		ZZ_PHONE (FeatureManager.ZZ_PHONE),
		PILDYK_PHONE (FeatureManager.PILDYK_PHONE),
		NOS_SOFTPHONE (FeatureManager.NOS_SOFTPHONE),
		ELISA_CLOUDCALL (FeatureManager.ELISA_CLOUDCALL),
		SELLALOR_WIFICALLINGPLUS (FeatureManager.SELLALOR_WIFICALLINGPLUS),
		NOKIA_WIFICALLING (FeatureManager.NOKIA_WIFICALLING);
		
		private int code;
		
		eCustomization (int aCode) {
			code = aCode;
		}
		
		/**
		 * Returns the code given at construction, for example 7 for ELISA_CLOUDCALL.
		 */
		public int getCode(){
			return code;
		}
		
		/**
		 * Any code with no case, including negative ones, maps to IXSARIX_UNIPHONE instead of
		 * failing. The cases must stay in step with the constants above.
		 */
		public static eCustomization getCustomizationFromCode (int aCode) {
			eCustomization ret = IXSARIX_UNIPHONE;
			switch(aCode){
				case FeatureManager.NOS_PHONE:
					ret = NOS_PHONE; 
					break;
					
				case FeatureManager.TELE2_PLUS46:
					ret = TELE2_PLUS46;
					break;
				
				case FeatureManager.TELE2_PHONE:
					ret = TELE2_PHONE;
					break;
				
				case FeatureManager.ZZ_PHONE:
					ret = ZZ_PHONE;
					break;
				
				case FeatureManager.PILDYK_PHONE:
					ret = PILDYK_PHONE;
					break;
				
				case FeatureManager.NOS_SOFTPHONE:
					ret = NOS_SOFTPHONE;
					break;
				case FeatureManager.ELISA_CLOUDCALL:
					ret = ELISA_CLOUDCALL;
					break;
				case FeatureManager.SELLALOR_WIFICALLINGPLUS:
					ret = SELLALOR_WIFICALLINGPLUS;
					break;					
				case FeatureManager.NOKIA_WIFICALLING:
					ret = NOKIA_WIFICALLING;
					break;
				case 0:
				default:
					ret = IXSARIX_UNIPHONE; 
					break;
			}
			return ret;
		}
	};
	
	/**
	 * Raw code read from the resource and kept unmapped; getters map it through
	 * getCustomizationFromCode on every call, so an unknown value such as 12 reads as
	 * IXSARIX_UNIPHONE.
	 */
	private static int s_nCustomization = 0;
	private static boolean s_bIsTabUi = false;

	/**
	 * Null until initialize builds it from the customization code; getCustomizationModule returns
	 * it as is.
	 */
	private static CustomerModule s_Custom = null;
	/**
	 * Holds the application context rather than the caller's, so this static field does not keep a
	 * short-lived component such as an Activity reachable.
	 */
	private static Context s_Context = null;
	

	/**
	 * @return The application context given to initialize, or null before it
	 */
	public static Context getContext() {
		return s_Context;
	}

	public static boolean alwaysListenForTelephonyServiceState() {
		// Caller code 0 is shared with isAutomaticReinitializeEnabled, so a logged 0 does not tell
		// which of the two ran before initialize.
		checkInitialized(0);
		return s_bAlwaysListenForTelephonyServiceState;
	}
	

	/**
	 * aContext must not be null, since getApplicationContext is called on it. Switches come from
	 * aContext.getResources() and are read once, on the first call; any later call leaves every
	 * field untouched.
	 */
	public static void initialize(Context aContext) {
		Log.d(LOG_TAG, "Initialization of featuremanager!");
		if (s_bInitialized) {
			Log.w(LOG_TAG, "Initialization of featuremanager called multiple times!");
		} else {
			s_Context = aContext.getApplicationContext();
			Resources res = aContext.getResources();
			s_bNativeMode = res.getBoolean(R.bool.Native_mode);
			s_bNativeModeSetting = res.getBoolean(R.bool.enable_native_mode_setting);
			s_bAlwaysListenForTelephonyServiceState = res.getBoolean(R.bool.always_listen_for_telephony_service_state);
			s_bAutomaticReinitializeEnabled = res.getBoolean(R.bool.automatic_reinitialize_enabled);
			s_bUseNativeScreenBlanker = res.getBoolean(R.bool.use_native_screenblanker);
			s_bRcsEnabled = res.getBoolean(R.bool.enable_rcs);
			s_bSmsOverIpEnabled = res.getBoolean(R.bool.enable_sms_over_ip);
			s_bLayoutSettingsEnabled = res.getBoolean(R.bool.enable_layout_settings);
			s_bNotificationsSettingsEnabled = res.getBoolean(R.bool.enable_notification_settings);
			s_bIceSettingEnabled = res.getBoolean(R.bool.enable_ice_setting);
			s_bTurnSettingsEnabled = res.getBoolean(R.bool.enable_turn_settings);
			s_bHotspotEnabled = res.getBoolean(R.bool.enable_hotspot);
			s_bDualModeEnabled = res.getBoolean(R.bool.enable_dual_mode);
			s_bMultipleVoipCallsEnabled = res.getBoolean(R.bool.enable_multiple_voip_calls);
			s_bAlwaysMultipleVoipCallsView = res.getBoolean(R.bool.allways_multiple_voip_callview);
			s_bVccEnabled = res.getBoolean(R.bool.enable_vcc);
			s_bCallRoutingEnabled = res.getBoolean(R.bool.enable_call_routing);
			s_bCallTransferEnabled = res.getBoolean(R.bool.enable_call_transfer);
			s_bExitEnabled = res.getBoolean(R.bool.enable_exit_option);
			s_bInviteFriendsEnabled = res.getBoolean(R.bool.enable_invite_friends_option);
			s_bAnonymousCallsEnabled = res.getBoolean(R.bool.enable_anonymous_calls_option);
			s_bCallInterceptEnabled = res.getBoolean(R.bool.enable_call_intercept_option);
			s_bShowMobileDataOption = res.getBoolean(R.bool.show_allow_mobiledata_option);
			s_bTermsEnabled = res.getBoolean(R.bool.enable_terms_option);
			
			s_bFileLogEnabled = res.getBoolean(R.bool.enable_file_log);
			s_nLogLevel = res.getInteger(R.integer.log_level);
			
			
			// If the package lookup throws, the stack trace is printed and pinfo stays null, so
			// the build is treated as not debuggable.
			PackageInfo pinfo = null;
			try {
				// Only applicationInfo.flags is used from the result; the GET_CONFIGURATIONS extra
				// data is not read here.
				pinfo = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			s_bIsDebugBuild = false;
			if (pinfo != null) {
				int flags = pinfo.applicationInfo.flags;
				// The result is true when the FLAG_DEBUGGABLE bit is set in the flags, whatever
				// the other bits hold.
				s_bIsDebugBuild = ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
			}
			// Kept separate from the debuggable flag; isDebugMenu ORs the two together.
			s_bIsDebugMenu = res.getBoolean(R.bool.debug_menu);

			s_bUseProvisioningWizard = res.getBoolean(R.bool.prov_wiz_provisioning);
			s_bProvisioningWizardShowWelcomPage = res.getBoolean(R.bool.prov_wiz_provisioning_show_welcomePage);
			s_bUseConfigurationWizard = res.getBoolean(R.bool.configuration_wizard);
			s_bUseInternalCallLog = res.getBoolean(R.bool.internal_calllog);
			s_bUseContactButtonInInternalCallLog = res.getBoolean(R.bool.internal_calllog_use_contactsbutton);
			s_bUseContactBookFilters = res.getBoolean(R.bool.internal_contact_book_filters);
			s_bUseVoicemailButton = res.getBoolean(R.bool.voicemail_button);
			s_bUseAddContactButton = res.getBoolean(R.bool.add_contact_button);
			s_bUseCallHomeButton = res.getBoolean(R.bool.call_home_button);
			s_bUseTestCallButton = res.getBoolean(R.bool.test_call_button);
			s_bIsCallingWithoutRegistrationEnabled = res.getBoolean(R.bool.calling_without_registration_enabled);
			s_bUseSecureStorageforPasswords = res.getBoolean(R.bool.use_secure_storage_for_passwords);
			s_bUseInHomeCountry = res.getBoolean(R.bool.use_in_home_country);
			s_bUseG729 = res.getBoolean(R.bool.use_g729);
			s_bUseAMR = res.getBoolean(R.bool.use_amr);
			s_bUseOpenSSL = res.getBoolean(R.bool.use_openssl);
			s_bViewContactImageInCall = res.getBoolean(R.bool.view_contact_image_in_call);
			s_bStopServiceIfVoipIsDisabled = res.getBoolean(R.bool.stop_service_if_voip_is_disabled);
			s_bSignalStrengthChangesEnabled = res.getBoolean(R.bool.signal_strength_changes_enabled);
			s_bIsNqiBeepEnabled = res.getBoolean(R.bool.nqi_beep_enabled);

			s_nCustomization = res.getInteger(R.integer.customization);
			s_bIsTabUi = res.getBoolean(R.bool.tabui);
			
			// Set before the customization module is built, so any getter a module constructor
			// calls sees an initialized state and does not log an error.
			s_bInitialized = true;
			// TELE2_PHONE and PILDYK_PHONE share Tele2_Module. Any code with no case, such as 12,
			// gets the plain CustomerModule.
			switch(s_nCustomization) {
			case NOS_PHONE: 
				// Every module receives the caller's context, not the stored application context.
				s_Custom = new NOS_Telephone_Module(aContext);
				break;
			case TELE2_PLUS46:
				s_Custom = new Tele2Plus46_Module(aContext);
				break;
			case TELE2_PHONE:
			case PILDYK_PHONE: 
				s_Custom = new Tele2_Module(aContext);
				break;
			case SELLALOR_WIFICALLINGPLUS: 
				s_Custom = new Sellalor_Module(aContext);
				break;
			case NOKIA_WIFICALLING: 
				s_Custom = new Nokia_Module(aContext);
				break;
			case ZZ_PHONE: 
				s_Custom = new ZZ_Module(aContext);
				break;
			case NOS_SOFTPHONE: 
				s_Custom = new NOS_Softphone_Module(aContext);
				break;
			case ELISA_CLOUDCALL:
				s_Custom = new Elisa_Module(aContext);
				break;
			case 0:
			default:
				s_Custom = new CustomerModule(aContext);
				break;
			}

		}
	}

	/**
	 * Only logs the caller number and does not throw or initialize anything, so the calling getter
	 * goes on to return whatever the field holds. The numbers are not unique: 0, 24 and 26 each
	 * appear in two getters.
	 */
	private static void checkInitialized(int aCaller) {
		if (!s_bInitialized) {
			Log.e(LOG_TAG, "FeatureManager used but not initialized! " + aCaller);
		}
	}

	public static boolean isAutomaticReinitializeEnabled() {
		checkInitialized(0);
		return s_bAutomaticReinitializeEnabled;
	}
	
	public static boolean isAnonymousCallsEnabled() {
		checkInitialized(1);
		return s_bAnonymousCallsEnabled;
	}

	public static boolean isCallInterceptEnabled() {
		checkInitialized(2);
		// Both the resource switch and platform support are needed; if either one is false, the
		// result is false.
		return s_bCallInterceptEnabled && PlatformPreferences.isCallInterceptSupported();
	}
	
	public static boolean showMobileDataOption() {
		checkInitialized(3);
		// If the resource switch is true but PlatformInfo reports no telephony feature, the option
		// stays hidden.
		return s_bShowMobileDataOption && PlatformInfo.hasTelephonyFeature();
	}

	public static boolean isCallRoutingEnabled() {
		checkInitialized(4);
		return s_bCallRoutingEnabled;
	}

	public static boolean isCallTransferEnabled() {
		checkInitialized(5);
		return s_bCallTransferEnabled;
	}
	
	public static boolean isDualModeEnabled() {
		checkInitialized(6);
		return s_bDualModeEnabled;
	}

	public static boolean isDebugBuild() {
		checkInitialized(7);
		return s_bIsDebugBuild;
	}

	public static boolean isDebugMenu() {
		checkInitialized(8);
		// True when either the debug_menu resource or the debuggable build flag is set;
		// isDebugBuild runs its own check with caller code 7.
		return s_bIsDebugMenu || isDebugBuild();
	}
	
	public static boolean isExitEnabled() {
		checkInitialized(9);
		return s_bExitEnabled;
	}
	
	/**
	 * Skips the initialization check, so it returns false silently before initialize.
	 */
	public static boolean isFileLogEnabled() {
		return s_bFileLogEnabled;
	}
	
	public static boolean isHotspotEnabled() {
		checkInitialized(10);
		return s_bHotspotEnabled;
	}

	public static boolean isIceSettingEnabled() {
		checkInitialized(11);
		return s_bIceSettingEnabled;
	}
	
	public static boolean isInviteFriendsEnabled() {
		checkInitialized(12);
		return s_bInviteFriendsEnabled;
	}
	
	public static boolean isLayoutSettingsEnabled() {
		checkInitialized(13);
		return s_bLayoutSettingsEnabled;
	}

	public static boolean isMultipleVoipCallsEnabled() {
		checkInitialized(14);
		// Gated by platform support as well as the resource switch.
		return s_bMultipleVoipCallsEnabled && PlatformPreferences.isMultipleVoipCallsSupported();
	}

	public static boolean isAlwaysMultipleVoipCallsViewEnabled() {
		checkInitialized(60);
		// Uses the same platform gate as isMultipleVoipCallsEnabled, so without platform support
		// both return false.
		return s_bAlwaysMultipleVoipCallsView && PlatformPreferences.isMultipleVoipCallsSupported();
	}

	public static boolean isNotificationSettingsEnabled() {
		checkInitialized(15);
		return s_bNotificationsSettingsEnabled;
	}

	public static boolean isQueryDialingLineForAllCallsEnabled() {
		// Has no resource of its own and follows dual mode exactly, including dual mode's
		// initialization check.
		return isDualModeEnabled();
	}

	public static boolean isRcsEnabled() {
		checkInitialized(16);
		return s_bRcsEnabled;
	}
	
	public static boolean isSmsOverIpEnabled() {
		checkInitialized(17);
		return s_bSmsOverIpEnabled;
	}
	
	public static boolean isSignalStrengthChangesEnabled() {
		checkInitialized(18);
		return s_bSignalStrengthChangesEnabled;
	}

	public static boolean isTermsEnabled() {
		checkInitialized(19);
		return s_bTermsEnabled;
	}
	
	public static boolean isTurnSettingsEnabled() {
		checkInitialized(20);
		return s_bTurnSettingsEnabled;
	}

	public static boolean isVccEnabled() {
		checkInitialized(21);
		// VCC only counts when dual mode is also on; for example, enable_vcc true with
		// enable_dual_mode false gives false.
		return s_bVccEnabled && isDualModeEnabled();
	}

	public static int logLevel() {
		// No initialization check; returns -1 before initialize.
		return s_nLogLevel;
	}

	public static boolean stopServiceIfVoipIsDisabled() {
		checkInitialized(22);

		return s_bStopServiceIfVoipIsDisabled;
	}

	public static boolean useNativeScreenBlanker() {
		
		checkInitialized(23);
		
		return s_bUseNativeScreenBlanker;
	}
	public static boolean isProvisioningWizard() {
		
		checkInitialized(24);
		
		return s_bUseProvisioningWizard;
	}
	
	public static boolean showProvisioningWizardWelcomePage() {
		
		// Reuses caller code 24 from isProvisioningWizard.
		checkInitialized(24);
		
		return s_bProvisioningWizardShowWelcomPage;
	}
	
	public static boolean isConfigureWizard() {
		
		checkInitialized(25);
		
		return s_bUseConfigurationWizard;
	}
	
	public static boolean useInternalCallLog() {
		
		checkInitialized(26);
		
		// True when the resource switch is set or the device lacks telephony. A false switch on a
		// device without telephony still yields true, even before initialize, because the platform
		// check does not depend on this class's state.
		return s_bUseInternalCallLog || !PlatformInfo.hasTelephonyFeature();
	}

	public static boolean useInternalCallLog(ContextWrapper aCw) {
		
		checkInitialized(26);
		
		// Same rule as the no-argument version, but it passes aCw to the telephony check.
		return s_bUseInternalCallLog || !PlatformInfo.hasTelephonyFeature(aCw);
	}

	public static boolean useContactButtonInInternalCallLog() {
		
		checkInitialized(27);
		
		return s_bUseContactButtonInInternalCallLog;
	}
	
	public static boolean useContactBookFilters() {
		
		checkInitialized(28);
		
		return s_bUseContactBookFilters;
	}
	
	public static boolean useVoiceMailButton() {
		// No initialization check; returns false before initialize.
		return s_bUseVoicemailButton;
	}
	
	public static boolean useCallHomeButton(){
		
		checkInitialized(29);
		
		return s_bUseCallHomeButton;
	}
	
	public static boolean useInHomeCountry() {
		
		checkInitialized(30);
		
		return s_bUseInHomeCountry;
	}
	
	public static boolean useG729() {
		
		checkInitialized(31);
		
		return s_bUseG729;
	}
	public static boolean useAMR() {
		
		checkInitialized(32);
		
		return s_bUseAMR;
	}
	public static boolean useOpenSSL() {
		
		checkInitialized(33);
		
		return  s_bUseOpenSSL;
	}
	
	public static boolean useTestCallButton() {
		
		checkInitialized(34);
		
		return s_bUseTestCallButton;
	}
	
	public static boolean viewContactImageInCall() {
		
		checkInitialized(35);
		
		return s_bViewContactImageInCall;
	}
	
	public static boolean isNqiBeepEnabled() {
		
		checkInitialized(36);
		
		return s_bIsNqiBeepEnabled;
	}
	
	public static boolean isCallingWithoutRegistrationEnabled() {
		
		checkInitialized(37);
		
		return s_bIsCallingWithoutRegistrationEnabled;
	}
	
	public static boolean useSecureStorageforPasswords() {
		
		checkInitialized(38);
		
		return s_bUseSecureStorageforPasswords; 
	}
	
	
	//
	// Customization
	//
	public static eCustomization getCustomization() {
		
		checkInitialized(39);
		
		// Maps the stored code on every call; for example, a stored 6 gives NOS_SOFTPHONE, and a
		// stored 12 gives IXSARIX_UNIPHONE.
		return eCustomization.getCustomizationFromCode(s_nCustomization);
	}

	/**
	 * Returns the module built in initialize, or null before it; the result does not depend on the
	 * argument.
	 */
	public static CustomerModule getCustomizationModule(Context aContext) {
		return s_Custom;
	}
	
	/**
	 * True both for code 0 and for any unknown code, because getCustomizationFromCode falls back
	 * to IXSARIX_UNIPHONE.
	 */
	public static boolean isIxsaRixUniPhoneCustomized() {
		
		checkInitialized(40);
		
		return eCustomization.getCustomizationFromCode(s_nCustomization) == eCustomization.IXSARIX_UNIPHONE;
	}
	
	public static boolean isNosCustomized() {
		
		checkInitialized(41);
		
		eCustomization c = eCustomization.getCustomizationFromCode(s_nCustomization);
		// Both the telephone and the softphone NOS variants count as NOS.
		return (c == eCustomization.NOS_PHONE || c == eCustomization.NOS_SOFTPHONE); 
	}
	

	public static boolean isNosSoftphoneCustomized() {
		
		checkInitialized(42);
		
		return eCustomization.getCustomizationFromCode(s_nCustomization) == eCustomization.NOS_SOFTPHONE;
	}
	
	public static boolean isNosTelephoneCustomized() {
		
		checkInitialized(43);
		
		return eCustomization.getCustomizationFromCode(s_nCustomization) == eCustomization.NOS_PHONE;
	}
	
	public static boolean isTele2Customized() {
		
		// Groups four customizations, including ZZ_PHONE and PILDYK_PHONE, under Tele2. It stops
		// at the first match, so only the checks up to that point log their caller codes 44 to 47.
		return isTele2Plus46Customized() || isTele2PhoneCustomized() || isZzPhoneCustomized() || isPildykPhoneCustomized(); 
	}
	
	public static boolean isTele2Plus46Customized() {
		
		checkInitialized(44);
		
		return eCustomization.getCustomizationFromCode(s_nCustomization) == eCustomization.TELE2_PLUS46;
	}
	
	public static boolean isTele2PhoneCustomized() {
		
		checkInitialized(45);
		
		return eCustomization.getCustomizationFromCode(s_nCustomization) == eCustomization.TELE2_PHONE;
	}
	
	public static boolean isZzPhoneCustomized() {
		
		checkInitialized(46);
		
		return eCustomization.getCustomizationFromCode(s_nCustomization) == eCustomization.ZZ_PHONE;
	}
	
	public static boolean isPildykPhoneCustomized() {
		
		checkInitialized(47);
		
		return eCustomization.getCustomizationFromCode(s_nCustomization) == eCustomization.PILDYK_PHONE;
	}
	
	public static boolean isTabUi(){
		
		checkInitialized(48);
		
		return s_bIsTabUi;
	}

	public static boolean useAddContactButton(){
		
		checkInitialized(49);
		
		return s_bUseAddContactButton;
	}
	
	/**
	 * Return if native mode is default value of setting   
	 * 
	 * */ 
	public static boolean isNativeModeDefaultState(ContextWrapper context) {
		
		checkInitialized(50);
		
		// True only when the native_mode resource is set and the given context's device reports
		// telephony.
		return s_bNativeMode && PlatformInfo.hasTelephonyFeature(context);
	}
	
	/**
	 * Return if native mode setting is enabled   
	 * 
	 * */ 
	public static boolean isNativeModeSettingEnabled(ContextWrapper context){
		
		checkInitialized(51);
		
		// The setting requires the default state as well. On a device without telephony it stays
		// disabled even when enable_native_mode_setting is true, and caller codes 51 and then 50
		// are both checked.
		return (s_bNativeModeSetting && isNativeModeDefaultState(context));
	}
	
}
