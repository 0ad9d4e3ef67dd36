/*
 * Shows the app's "More" tab as a preference list and routes taps on its entries to actions.
 * onStart fetches the service from the provider, then clears the list and rebuilds it from the XML
 * resource. prepareMenu then drops entries according to FeatureManager flags and Csettings
 * permissions. onResume calls updateGUI, which refreshes checkbox and home-country state and
 * registers a WiFi receiver and a shared-preference listener; onPause unregisters both. A single
 * click listener matches each entry's key by prefix and either toggles activation through the
 * service, shows a detail fragment through the action bar, or starts an activity. Phone view state
 * changes either rebuild the list or refresh it.
 */
package com.ixsarix.uniphone.menu_more;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixsarix.uniphone.BuildInfoUtils;
import com.ixsarix.uniphone.DetailFragmentFactory;
import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.HelpFragment;
import com.ixsarix.uniphone.ISelected;
import com.ixsarix.uniphone.MainViewCommunicator;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.SplitFragment;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneMainTabActivity;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.UniphoneFragmentActivity;
import com.ixsarix.uniphone.actionbar.IActionbar;
import com.ixsarix.uniphone.actionbar.IActionbarFragment;
import com.ixsarix.uniphone.conf.wizard.ConfigurationWizardActivity;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.phone.UniPhoneServiceProvider;
import com.ixsarix.uniphone.platform.PlatformInfo;
import com.ixsarix.uniphone.screen.VisibilityHandler;
import com.ixsarix.uniphone.widgets.IconCheckboxPreference;

/**
 * Serves as a preference fragment for the tab, as a tab fragment notified of phone view changes,
 * and as the listener that keeps checkboxes in step with stored settings.
 */
public class MenuMoreFragment extends PreferenceFragment
             implements IActionbarFragment, SharedPreferences.OnSharedPreferenceChangeListener {

  /* UI */

  private final static String LOG_TAG = "MenuMoreFragment";
  
  /**
   * Inflated view kept across onCreateView calls, so the same view is returned while the
   * orientation is unchanged.
   */
  private View m_myView;
  /**
   * Orientation the cached view was inflated for; a different current orientation forces a fresh
   * inflate.
   */
  private int m_orientation = 0;

  /**
   * Tab id passed to every action bar call, so detail fragments open in this tab's detail pane.
   */
  private final int m_myTab = R.id.Tab_More;


  /**
   * Filled by the two-argument constructor, or in onActivityCreated from the hosting activity when
   * the no-argument constructor was used.
   */
  private IActionbar UPActionbar;

  /**
   * Top-level screen looked up by key "root"; it is replaced on each call to initializeViews, so
   * references to old entries go stale.
   */
  private PreferenceScreen m_PreferenceRoot;
  private Preference.OnPreferenceClickListener m_PreferenceClickListener;
  
  /**
   * Entry most recently tapped and shown as selected; it is cleared when another entry is tapped.
   */
  private ISelected        m_selectedPreference;

  /**
   * Keys of the entries in the menu XML; the click listener compares them with startsWith, so any
   * key beginning with one of these strings takes that branch.
   */
  private static final String KEY_ACTIVATE             = "activate";
  private static final String KEY_ACCOUNT              = "account";
  private static final String KEY_APP_SETTINGS         = "app_settings";
  private static final String KEY_RINGTONE             = "ringtone";
  private static final String KEY_INCOMING_CALLS       = "incoming_calls";
  private static final String KEY_SETTINGS             = "settings_menu";
  private static final String KEY_SHARE                = "share";
  private static final String KEY_DEBUG                = "debug";
  private static final String KEY_EXIT                 = "exit";
  private static final String KEY_ROOT                 = "root";
  private static final String KEY_NATIVE_MODE          = "native_mode";

  /**
   * Default shared preferences; this fragment listens to them from updateGUI until onPause.
   */
  private SharedPreferences m_DefaultSharedPrefs;

  // Wifi change listener
  private WifiStateListener m_WifiStateListener;
  // Set while m_WifiStateListener is registered, so onPause unregisters only a registered one
  private boolean m_WifiStateListenerRegistered = false;
  
  /* Service */
  private UniPhoneServiceProvider provider;
  /**
   * Bound service; it stays null until the provider can deliver it, and every use checks for that.
   */
  private UniPhoneService service;
  
  /**
   * No-argument constructor used when the system re-creates the fragment; the action bar and
   * provider are then taken from the activity.
   */
  public MenuMoreFragment() {
  }

  public MenuMoreFragment( IActionbar actionbar,UniPhoneServiceProvider uniPhoneServiceProvider ) {
    UPActionbar = actionbar;
    provider = uniPhoneServiceProvider;
  }
  
  @Override
  public void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
  }

  @Override
  public void onActivityCreated( Bundle savedInstanceState ) {
    // Only needed after the no-argument constructor; the host must then be a
    // UniPhoneMainTabActivity or the cast fails.
    if ( UPActionbar == null ) {
      UniPhoneMainTabActivity activity = (UniPhoneMainTabActivity)getActivity();
      UPActionbar = activity.UPActionbar;
      provider = activity;
    }
    super.onActivityCreated( savedInstanceState );
  }
  
  @Override
  public View onCreateView( LayoutInflater inflater,
                            ViewGroup container,
                            Bundle savedInstanceState ) {

    // Current orientation compared with m_orientation to decide whether the cached view can be
    // reused.
    int currentOrientation = getActivity().getResources().getConfiguration().orientation;

    if ( m_myView != null && m_orientation == currentOrientation) {
      // A view can have only one parent, so the cached view is detached from its previous
      // container before it is returned again.
      ViewGroup parent = (ViewGroup)m_myView.getParent();
      if ( parent != null ) {
        parent.removeView( m_myView );
      }
    } else {

      // attachToRoot is false because the fragment machinery adds the returned view to the
      // container itself.
      m_myView = inflater.inflate( R.layout.fragment_menumore, container, false );
      m_orientation = currentOrientation;
    }

    return m_myView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  private void initializeViews()
  {
    // Appends the XML entries to the current screen, so callers clear the root first to avoid
    // duplicated entries.
    addPreferencesFromResource(R.layout.menu_more_preferences);
    
    // A new receiver is created only while none is registered, so onPause can still unregister the
    // registered instance.
    if (FeatureManager.useInHomeCountry() && !m_WifiStateListenerRegistered)
    {
      m_WifiStateListener = new WifiStateListener();
    }

    m_DefaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

    // Find our preference root
    m_PreferenceRoot = (PreferenceScreen) findPreference(KEY_ROOT);

    // One listener instance is shared by every top-level entry; entries nested inside sub-screens
    // are not given it by the loop below.
    m_PreferenceClickListener = createPreferenceClickListener();

    m_PreferenceRoot.setSelectable( true );
    
    for (int idx = 0; idx < m_PreferenceRoot.getPreferenceCount(); idx++) 
    {
      Preference pref = m_PreferenceRoot.getPreference(idx);
      pref.setOnPreferenceClickListener(m_PreferenceClickListener);
      pref.setSelectable( true );      
    }
    
    // Must run after the loop, on a freshly loaded tree, because it removes entries by key.
    prepareMenu();
  }
  
  @Override
  public void onPause() {
    super.onPause();

    // Pause listening to Wifi changes
    if ( m_WifiStateListenerRegistered && FeatureManager.useInHomeCountry() )
    {
      getActivity().unregisterReceiver(m_WifiStateListener);
      m_WifiStateListenerRegistered = false;
    }

    // Null if initializeViews never ran.
    if (m_DefaultSharedPrefs != null)
    {
      m_DefaultSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Each resume refreshes the checkboxes, the home-country texts and the listeners.
    updateGUI();
  }

  /**
   * With an IDLE phone view the menu is fully refreshed; in any other state the Activate, Exit and
   * Settings entries are hidden.
   */
  public void updateGUI() {

    MainViewCommunicator main = (MainViewCommunicator) getActivity();
    // getActivity returns null while the fragment is detached; in that case the removal branch
    // below runs.
    if ( ( main != null ) && ( main.getPhoneViewState() == UniphoneFragmentActivity.ePhoneViewState.IDLE ) ) {

      // Handle home country setting
      if (m_PreferenceRoot.findPreference("settings_sip_advanced_use_in_home_country")!= null &&
          !Csettings.isAllowOnLocal())
      {
        m_PreferenceRoot.removePreference(m_PreferenceRoot.findPreference("settings_sip_advanced_use_in_home_country"));
      }
      else if (m_PreferenceRoot.findPreference("settings_sip_advanced_allow_3g_sip")!= null &&
          !Csettings.isAllowOnRadio())
      {
        m_PreferenceRoot.removePreference(m_PreferenceRoot.findPreference("settings_sip_advanced_allow_3g_sip"));
      }
      else if ( (m_PreferenceRoot.findPreference("settings_sip_advanced_allow_3g_sip")== null && Csettings.isAllowOnRadio()) ||
          (m_PreferenceRoot.findPreference("settings_sip_advanced_use_in_home_country")== null && Csettings.isAllowOnLocal() ) )
      {
        m_PreferenceRoot.removeAll();
        initializeViews();
      }

      // When native mode is the default state remove the ringtone menu 
      if ( FeatureManager.isNativeModeDefaultState(getActivity() ) )
      {
        // Remove ringtone preference
        Preference ringtone = m_PreferenceRoot.findPreference(KEY_RINGTONE);
        // The ringtone entry may already be gone from an earlier call, hence the null check.
        if ( ringtone != null )
        {
          m_PreferenceRoot.removePreference(ringtone);
        }
      }
              
      if (FeatureManager.useInHomeCountry())
      {
        // Start listening to Wifi changes
        UniPhoneLog.i("MenuMoreActivity", "Start listening to WiFi changes");
        // A fresh receiver is registered on every refresh while the home-country feature is on;
        // the flag tells onPause to unregister it.
        m_WifiStateListener = new WifiStateListener();
        IntentFilter filter = new IntentFilter();
        // This action string is the value of WifiManager.NETWORK_STATE_CHANGED_ACTION.
        filter.addAction("android.net.wifi.STATE_CHANGE");
        getActivity().registerReceiver(m_WifiStateListener, filter);
        m_WifiStateListenerRegistered = true;
  
        // The service is missing while the activity's binding is not yet delivered (e.g. just after
        // it was re-created); the entry is then left as it is until the next refresh.
        if (m_PreferenceRoot.findPreference("settings_sip_advanced_use_in_home_country")!= null && service != null )
        {
          // The entry is enabled only while the network location provider is on.
          boolean bLocationProviderEnabled = service.getHomeCountryHandler().isNetworkProviderEnabled();
          
          // Check home country status
          IconCheckboxPreference useInHomeCountryPreference = (IconCheckboxPreference) m_PreferenceRoot.findPreference("settings_sip_advanced_use_in_home_country");
          // The title inserts the selected home country's name, taken from in_set_home_country at
          // the index Csettings.getHomeCountrySelection() returns; an index outside the array
          // throws ArrayIndexOutOfBoundsException.
          useInHomeCountryPreference.setTitle(String.format(getString(R.string.menu_more_subsettings_homecountry_title), getResources().getStringArray(R.array.in_set_home_country)[Csettings.getHomeCountrySelection()]));

          useInHomeCountryPreference.setEnabled(bLocationProviderEnabled);
          if (bLocationProviderEnabled)
          {
            useInHomeCountryPreference.setStatusText(null);
          }
          else
          {
            // When location is off, a status text replaces the empty one to tell why the entry is
            // disabled.
            useInHomeCountryPreference.setStatusText(getResources().getString(R.string.menu_more_subsettings_homecountry_disabled_summary));
          }
        }
      }
      
      // Runs after any rebuild above, so it works on the current entries.
      populateMenuOptions();
      
      // Register OnSharedPreferenceChangeListener in order to populate incoming calls info
      m_DefaultSharedPrefs.registerOnSharedPreferenceChangeListener(this);
    } else {
      // Exit and Settings are removed only if Activate was still present, so repeated calls in a
      // non-idle state do nothing after the first.
      Preference pref = this.findPreference(KEY_ACTIVATE);
      if (pref != null) {
        m_PreferenceRoot.removePreference( pref );

        pref = this.findPreference(KEY_EXIT);
        if (pref != null) {
          m_PreferenceRoot.removePreference( pref );
        }

        pref = m_PreferenceRoot.findPreference(KEY_SETTINGS);
        if ( pref != null ) {
          m_PreferenceRoot.removePreference( pref );
        }
      }
    }
  }

  /**
   * Invoked when a shared preference is changed, added, or removed. This may be called even if a preference is set to its existing value.
   * This callback will be run on your main thread.
   * @param aSharedPreferences The SharedPreferences which received the event
   * @param aKey The key of the preference that was changed, added, or removed.
   */
  
  @Override
  public void onSharedPreferenceChanged(SharedPreferences aSharedPreferences, String aKey) {
    // Keys are matched by prefix. Only the first matching branch of this chain runs; the
    // home-country block below is checked separately.
    if (aKey.startsWith("is_voip_enabled")) {
      CheckBoxPreference activatePreference = (CheckBoxPreference) this.findPreference(KEY_ACTIVATE);
      if (activatePreference != null) {
        activatePreference.setChecked(Csettings.isVoipEnabled());
      }
    }
    else if (aKey.startsWith("is_voip_login_enabled")) {
      CheckBoxPreference incomingCallsPreference = (CheckBoxPreference) this.findPreference(KEY_INCOMING_CALLS);
      if (incomingCallsPreference != null) {
        incomingCallsPreference.setChecked(Csettings.isVoipLoginEnabled());
      }
    }
    else if(aKey.startsWith("native_mode"))
    {
      // Changing the native-mode setting restarts the hosting activity; the host must be a
      // UniPhoneMainTabActivity.
      UniPhoneMainTabActivity main = (UniPhoneMainTabActivity) getActivity();
      main.Restart();
    }
    // Update home country status in menu
    if (FeatureManager.useInHomeCountry())
    {
      // "is_voip_login_enabled" reaches this block as well as the branch above, so that key
      // updates both the checkbox and its status text.
      if (aKey.startsWith("key_home_country_status") ||
          aKey.startsWith("voip_is_ready") ||
          aKey.startsWith("is_voip_login_enabled"))
      {
        UniPhoneLog.i("MenuMoreFragment", "Preference changed: " + aKey);
        // The status is used as an index into the status string arrays in getStatusString.
        int HomeCountryStatus = Csettings.getHomeCountryStatus();

        // Update incoming call information
        IconCheckboxPreference incomingCallsPreference = (IconCheckboxPreference) this.findPreference(KEY_INCOMING_CALLS);
        if (incomingCallsPreference != null)
        {
          String statusString = getStatusString(HomeCountryStatus);
          incomingCallsPreference.setStatusText(statusString);
        }
      }
    }
  }
  
  
  /**
   * Returns a status string
   * @param HomeCountryStatus Home country status
   * @return Status string
   */
  private String getStatusString(int HomeCountryStatus)
  {
    // Chooses the success or the failure array by Csettings.getVoipIsReady() and indexes it by
    // HomeCountryStatus. The success pattern gets the app name; the failure pattern also gets the
    // selected home country's name. Example: status 2 and ready gives element 2 of
    // home_country_registration_success, formatted with the app name.
    String statusString;
    
    UniPhoneLog.i("MenuMoreActivity", "Current row:" +HomeCountryStatus+ " voipPhoneReady:" +Csettings.getVoipIsReady());

    // Create status string
    if (Csettings.getVoipIsReady())
    {
      statusString = String.format(getResources().getStringArray(R.array.home_country_registration_success)[HomeCountryStatus], BuildInfoUtils.getAppName());
    }
    else
    {
      statusString = String.format(getResources().getStringArray(R.array.home_country_registration_fail)[HomeCountryStatus], BuildInfoUtils.getAppName(), getResources().getStringArray(R.array.in_set_home_country)[Csettings.getHomeCountrySelection()]);
    }
    
    return statusString;
  }

  
  /**
   * Matches the choice made in prepareMenu: with calling without registration only the
   * incoming-calls entry is updated, otherwise only Activate; a missing entry is skipped.
   */
  private void populateMenuOptions()
  {
    if (FeatureManager.isCallingWithoutRegistrationEnabled())
    {
      IconCheckboxPreference incomingCallsPreference = (IconCheckboxPreference) this.findPreference(KEY_INCOMING_CALLS);
      if (incomingCallsPreference != null)
      {
        // Update incoming calls preference
        incomingCallsPreference.setChecked(Csettings.isVoipLoginEnabled());
        
        // Update home country info if used
        if (FeatureManager.useInHomeCountry())
        {
          // Status text is refreshed together with the checkbox so both show the same state.
          int HomeCountryStatus = Csettings.getHomeCountryStatus();
          String statusString = getStatusString(HomeCountryStatus);
          incomingCallsPreference.setStatusText(statusString);
        }
      }
    }
    else
    {
      CheckBoxPreference activatePreference = (CheckBoxPreference) this.findPreference(KEY_ACTIVATE);
      if (activatePreference != null) 
      {
        activatePreference.setChecked(Csettings.isVoipEnabled());
      }
    }    
  }

  /**
   * Works on the tree just loaded by initializeViews and removes entries by key, so it is called
   * once for each rebuild.
   */
  private void prepareMenu()
  {
    // Prepare menu according to feature manager
    // If Calling without registration is enabled, remove Activate item else remove Incoming calls preference
    if (FeatureManager.isCallingWithoutRegistrationEnabled())
    {
      // Exactly one of Activate and Incoming calls is kept, depending on the
      // calling-without-registration flag.
      m_PreferenceRoot.removePreference(m_PreferenceRoot.findPreference(KEY_ACTIVATE));
    }
    else
    {
      m_PreferenceRoot.removePreference(m_PreferenceRoot.findPreference(KEY_INCOMING_CALLS));
    }
  
    if ( !FeatureManager.isNativeModeSettingEnabled( getActivity() ) )
    {
      // Remove Use Native Dialer preference. 
      Preference native_mode = m_PreferenceRoot.findPreference(KEY_NATIVE_MODE);
      if ( native_mode != null )
      {
        m_PreferenceRoot.removePreference(native_mode);
      }
    }
    
    // Remove Invite friends from menu if disabled
    if (!FeatureManager.isInviteFriendsEnabled() )
    {
      m_PreferenceRoot.removePreference(m_PreferenceRoot.findPreference(KEY_SHARE));
    }
    
    // Remove App Settings if configure wizard or provisioning wizard
    if (FeatureManager.isConfigureWizard() || FeatureManager.isProvisioningWizard())
    {
      m_PreferenceRoot.removePreference(m_PreferenceRoot.findPreference(KEY_APP_SETTINGS));
    }
    
    // Remove Account menu if no configuration wizard
    if (!FeatureManager.isConfigureWizard())
    {
      m_PreferenceRoot.removePreference(m_PreferenceRoot.findPreference(KEY_ACCOUNT));
    }
    
    // Remove Exit if disabled
    if (!FeatureManager.isExitEnabled())
    {
      m_PreferenceRoot.removePreference(m_PreferenceRoot.findPreference(KEY_EXIT));
    }
    
    // Remove debug menu if disabled
    if (!FeatureManager.isDebugMenu())
    {
      m_PreferenceRoot.removePreference(m_PreferenceRoot.findPreference(KEY_DEBUG));
    }

    // The home-country entry is kept only when the feature is on and local use is allowed;
    // updateGUI later rechecks the allowance.
    if (!FeatureManager.useInHomeCountry() || !Csettings.isAllowOnLocal())
    {
      // Remove "Use in the home country" menu
      m_PreferenceRoot.removePreference(m_PreferenceRoot.findPreference("settings_sip_advanced_use_in_home_country"));
    }
    
    // The 3G entry needs both radio permission and telephony hardware.
    if (!Csettings.isAllowOnRadio() || !PlatformInfo.hasTelephonyFeature())
    {
      // Remove "Allow 3G SIP" menu
      m_PreferenceRoot.removePreference(m_PreferenceRoot.findPreference("settings_sip_advanced_allow_3g_sip"));
    }

    // Remove settings menu if it is empty
    if (MenuMoreSettingsFragment.isSettingsMenuEmpty(getActivity()))
    {
      m_PreferenceRoot.removePreference(m_PreferenceRoot.findPreference(KEY_SETTINGS));
    }
  }

  
  private Preference.OnPreferenceClickListener createPreferenceClickListener() {
    return new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick( Preference preference ) {
        // Main list click method.

        UniPhoneLog.i( "MenuMoreFragment", "onPreferenceClick " + preference.getTitle() );
        
        // If the service was not yet available in onStart, it is fetched again on each tap.
        if ( service == null )
        {
          service = provider.getService();
        }
        
        // Marks the tapped entry as selected before acting on it.
        SetPreferenceSelection( preference );

        // Branches are tested in this order, and the first key prefix that matches decides the
        // action.
        if ( preference.getKey().startsWith( KEY_ACTIVATE ) ) {

          // Closes any open detail fragment before the activation state changes.
          UPActionbar.removeVisibleDetailFragmentByTab( m_myTab );

          if ( service != null )
          {
            // Toggles activation: when VoIP is enabled it is disabled, otherwise enabled.
            if (Csettings.isVoipEnabled() == true )
            {
              service.activationDisabled();
            }
            else
            {
              service.activationEnabled();
            }
            // The check box toggled itself on the click; it shows the state again (unchanged if
            // activation was refused)
            populateMenuOptions();
          }
        } else if ( preference.getKey().startsWith( KEY_INCOMING_CALLS ) )
        {
          UPActionbar.removeVisibleDetailFragmentByTab( m_myTab );

          if ( service != null )
          {
            // Uses the same service calls as Activate, chosen by the login flag instead of the
            // VoIP flag.
            if ( Csettings.isVoipLoginEnabled() == true )
            {
              service.activationDisabled();
            }
            else
            {
              service.activationEnabled();
            }
            populateMenuOptions();
          }
        } else if ( preference.getKey().startsWith( KEY_EXIT ) )
        {
          // The native phone is uninitialized at once; stopping the service and finishing the
          // activity follow 500 ms later on this thread's looper.
          Cphone.phoneUninitialize();
          Handler handler = new Handler();
          handler.postDelayed(new Runnable() {

            @Override
            public void run() {
              Intent stopUniPhoneServiceIntent = new Intent( getActivity(),UniPhoneService.class );
              getActivity().stopService( stopUniPhoneServiceIntent );
              if ( service != null ) {
                // Flag set on the service after stopService has been called.
                service.CloseGUI = true;
              }
              getActivity().finish();
            }
          }, 500);

        } else if ( preference.getKey().startsWith( KEY_ACCOUNT ) ) {
          UPActionbar.removeVisibleDetailFragmentByTab( m_myTab );
          Intent configWizardIntent = new Intent(getActivity(), ConfigurationWizardActivity.class);
          // The wizard is started with the "reinitialize" extra set to true.
          configWizardIntent.putExtra("reinitialize", true);
          startActivity(configWizardIntent);
        } else if ( preference.getKey().startsWith( KEY_APP_SETTINGS ) ) {
          // App settings and the Settings entry both open the same detail fragment.
          UPActionbar.replaceVisibleDetailFragment(m_myTab, DetailFragmentFactory.FRAGMENT_MENUMORE_SETTINGS, null );
        } else if ( preference.getKey().startsWith( KEY_RINGTONE ) ) {
          UPActionbar.replaceVisibleDetailFragment(m_myTab, DetailFragmentFactory.FRAGMENT_MENUMORE_RINGTONE, null );
        } else if ( preference.getKey().startsWith( KEY_SETTINGS ) ) {
          UPActionbar.replaceVisibleDetailFragment(m_myTab, DetailFragmentFactory.FRAGMENT_MENUMORE_SETTINGS, null );
        } else if ( preference.getKey().startsWith( KEY_SHARE )) {
          UPActionbar.replaceVisibleDetailFragment(m_myTab, DetailFragmentFactory.FRAGMENT_MENUMORE_SHARE, null );
        } else if ( preference.getKey().startsWith( "help" )) {
          // The bundle passes the help page code; the split view is then switched to show the
          // detail pane.
          Bundle bundle = new Bundle();
          bundle.putInt("internalwebpage", HelpFragment.InternalWebPage.HELP.getCode());
          UPActionbar.replaceVisibleDetailFragment( m_myTab, DetailFragmentFactory.FRAGMENT_MENUMORE_HELP, bundle );
          UPActionbar.setSplitState( SplitFragment.SPLITSTATE_DETAIL, m_myTab );
        } else if ( preference.getKey().startsWith( "info" )) {
          UPActionbar.replaceVisibleDetailFragment( m_myTab, DetailFragmentFactory.FRAGMENT_MENUMORE_INFO, null );
        } else if ( preference.getKey().startsWith( KEY_DEBUG )) {
          UPActionbar.removeVisibleDetailFragmentByTab( m_myTab );
          Intent intent = new Intent(getActivity(), MenuMoreDebugActivity.class);
          startActivity(intent);
        }

        // Returning true marks every click as handled, including keys that match no branch.
        return true;
      }

    };
  }

  /**
   * Clears the previous selection, then selects the new entry. If the entry does not implement
   * ISelected, the cast throws; the exception is logged and the old entry stays stored but
   * deselected.
   */
  private void SetPreferenceSelection( Preference pref ) {
    try {
      if ( m_selectedPreference != null ) {
        m_selectedPreference.SetSelectState( false );
      }
      m_selectedPreference = (ISelected)pref;
      m_selectedPreference.SetSelectState( true );

    } catch ( Exception e ) {
      UniPhoneLog.e( "MenuMoreFragment",e.getMessage());
    }
  }

  @Override
  public void onStart() {
    // Marks the menu as in the foreground for VisibilityHandler; onStop clears the mark.
    VisibilityHandler.setActivityIsInForeground( VisibilityHandler.MENU_MORE_ACTIVITY, true );
    super.onStart();
    
    // The service reference is refreshed on each start, because the provider's binding may have
    // changed.
    service = provider.getService();
    
    // Null on the first start, before initializeViews has set the root.
    if ( m_PreferenceRoot != null ) {
      m_PreferenceRoot.removeAll();
    }
    initializeViews();
  }

  @Override
  public void onStop() {
    VisibilityHandler.setActivityIsInForeground( VisibilityHandler.MENU_MORE_ACTIVITY, false );
    super.onStop();
  }

  /**
   * Does nothing until a view exists. Going to IDLE rebuilds the list so entries hidden in other
   * states come back; any other state calls updateGUI, which takes its removal branch.
   */
  @Override
  public void OnPhoneViewStateChanged( com.ixsarix.uniphone.UniphoneFragmentActivity.ePhoneViewState new_state ) {
    if ( m_myView != null ) {
      if ( new_state == UniphoneFragmentActivity.ePhoneViewState.IDLE ) {
        if ( m_PreferenceRoot!= null ) {
          m_PreferenceRoot.removeAll();
        }
        initializeViews();
      } else {
        updateGUI();
      }
    }
  }

  /**
   * No action is needed when the fragment becomes hidden.
   */
  @Override
  public void OnFragmentVisibilityExit() {
  }

  /**
   * No action is needed when the fragment becomes visible.
   */
  @Override
  public void OnFragmentVisibilityEnter() {
  }

  /**
   * The fragment adds no action bar button of its own to handle.
   */
  @Override
  public void OnFragmentActionClick( View view ) {
  }

  
  /**
   * 
   *  WifiStateListener extends BroadcastReceiver
   *
   *  Detects changes in WiFi state.
   *
   */
  private class WifiStateListener extends BroadcastReceiver 
  {
    /**
     * Each broadcast for the registered action refreshes the checkbox and home-country status
     * through populateMenuOptions.
     */
    @Override
    public void onReceive(Context aContext, Intent aIntent) 
    {
      UniPhoneLog.i("MenuMoreActivity", "Received wifi connection change");

      populateMenuOptions();
    }

  }

}
