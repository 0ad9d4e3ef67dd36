package com.ixsarix.uniphone;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsarix.uniphone.actionbar.Actionbar;
import com.ixsarix.uniphone.actionbar.SmartPhoneActionbar;
import com.ixsarix.uniphone.actionbar.TabletActionbar;
import com.ixsarix.uniphone.activation.RpnActivationActivity;
import com.ixsarix.uniphone.calllog.ICallLogFragment;
import com.ixsarix.uniphone.conf.wizard.ConfigurationWizardActivity;
import com.ixsarix.uniphone.conf.wizard.WizardHandler;
import com.ixsarix.uniphone.customized.CustomerModule;
import com.ixsarix.uniphone.customized.ICustomerProvisioningAPI;
import com.ixsarix.uniphone.jni.CcellPhone;
import com.ixsarix.uniphone.jni.Ccontacts;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.phone.DialingView;
import com.ixsarix.uniphone.phone.PhoneViewFragment;
import com.ixsarix.uniphone.phone.UniPhoneServiceProvider;
import com.ixsarix.uniphone.screen.VisibilityHandler;
import com.ixsarix.uniphone.wizard.provisioning.ProvisioningWizard;
import com.ixsarix.uniphone.wizard.provisioning.VersionToLowActivity;
import com.ixsarix.uniphone.wizard.provisioning.WizardActivity;
import com.ixsarix.uniphone.wizard.provisioning.eProvisioningActions;
import com.ixsarix.uniphone.wrappers.Contact;

/**
 * Main User Interface
 *         In Tabs the Different views for
 *         Call Dialling, Call Log, Contacts, Settings are shown, but other Views are displayed also in this Activity.
 */
public class UniPhoneMainTabActivity extends UniphoneFragmentActivity implements ViewTreeObserver.OnGlobalLayoutListener, ViewPager.OnPageChangeListener, UniPhoneServiceProvider
{
	private static final String LOG_TAG = "UniPhoneMainTabActivity";
	
    int[] actionTab;
    ViewPager viewPager = null;
    // Holds if Layout is a Tablet Layout
    boolean m_isTablet = false;
    // Holds which mode the phone uses
    boolean m_isInNativeMode = false;

    int viewState = 0;
    // Phone Dialler View
    private RelativeLayout m_phoneView = null;
    // header view when a call is connected
    private RelativeLayout m_callHeader = null;
    // call header textview
    private TextView m_callHeaderTextView = null;

    // holds if the phone engine shall be reinitialized
    private boolean m_reinitEngine = false;

    // contains the reference to the service
    private UniPhoneService m_UniPhoneService = null;
	    /**
	     * onServiceConnected can fire after onResume has already run updateGUIstate with a null
	     * service, so the GUI state checks are repeated here once the service is known.
	     */
	    private ServiceConnection m_Connection = new ServiceConnection()
	    {
	    	@Override
	    	public void onServiceConnected(ComponentName aClassName, IBinder aService)
	    	{
	    		// The service is taken from its static instance, not from the IBinder argument.
	    		m_UniPhoneService = UniPhoneService.getInstance();
	    		m_UniPhoneService.registerTabsView(UniPhoneMainTabActivity.this);
	    		m_UniPhoneService.verifyVoip();
	    		updateGUIstate();

	    	}

			@Override
			public void onServiceDisconnected(ComponentName aClassName)
			{
				// While this is null, updateGUIstate does nothing and onDestroy skips
				// deregistration.
				m_UniPhoneService = null;
			}

	    };
	    @Override
	    public UniPhoneService getService()
	    {
	    	return m_UniPhoneService;
	    }

	    // Reference to the phone view fragment
	    public PhoneViewFragment phoneViewFragment = null;
	    // Reference to Actionbar implementation
	    public Actionbar UPActionbar = null; 
	    // Reference to Customization Module
	    public CustomerModule m_custom = null;
	    
	    // Code for welcomeactivity result
	    private static final int WELCOME_ACTIVITY_RESULT = 1;
	    // Code for WizardActivity result
	    private static final int WIZARD_ACTIVITY_RESULT = 2;
	    // Code for VersionToLowActivity result
	    private static final int VERSION_TO_LOW_ACTIVITY_RESULT = 3;
	    // Request code of the detail activity
	    public static final int DETAIL_ACTIVITY_RESULT = 4;

	    /**
	     * WIZARD_ACTIVITY_RESULT with RESULT_OK or RESULT_CANCELED returns early and never reaches
	     * super. All other codes and results are passed on.
	     */
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode,Intent data)
	    {
		// check which activity has ended
		switch (requestCode)
		{
		    // welcomeactivity finished
		    case WELCOME_ACTIVITY_RESULT:
			// A cancel without result data does not finish this activity.
			if(resultCode == RESULT_CANCELED && data != null)
			{
			    // the activity was cancelled, so finish this activity too
			    finish();
			}
			
			break;
		    // WizardActivity finished
		    case WIZARD_ACTIVITY_RESULT:
		        // check if there is an exit request pending
		        if (resultCode != RESULT_OK && resultCode != RESULT_CANCELED)
		        {
		            if (resultCode == WizardActivity.RESULT_EXIT_APP)
		            {
		                appExit();
		            }
		        }
		        // return without passing the result to the super class
		        else
		        {
		            return;
		        }
		        break;
		    case VERSION_TO_LOW_ACTIVITY_RESULT:
			if( resultCode == WizardActivity.RESULT_EXIT_APP )
			{
			    appExit();
			}
			break;
		    default: break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	    }
	    
	    /**
	     * close GUI from any place
	     */
	    private void appExit()
	    {
		// The flag is set on the service instance before the service is stopped. Any tab activity
		// that later runs updateGUIstate against that instance finishes and clears the flag.
		UniPhoneService.getInstance().CloseGUI = true;
		Intent stopUniPhoneServiceIntent = new Intent(this, UniPhoneService.class);
		stopService(stopUniPhoneServiceIntent);
		finish();
	    }

	    @Override
	    protected void onCreate(Bundle aSavedInstanceState)
	    {
		super.onCreate(aSavedInstanceState);
		// FeatureManager must be initialized before getCustomizationModule and the native-mode
		// default are read.
		FeatureManager.initialize(this);
		UniPhoneLog.d(LOG_TAG, "UniPhoneMainTabActivity onCreate");
		// on the first creation of the activity
		// make sure the Service is started and bound
		startServices();
		
		// Now we know the customer Module and can initialize it with the this.
		m_custom = FeatureManager.getCustomizationModule(this);
		
		// hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set the respective View
		setContentView(R.layout.uniphone_maintabview_activity);

		// Any exception here is only logged. Fields assigned after the failing step keep their
		// null defaults.
		try
		{
		    // contains if the activity used is a Tablet Layout
		    m_isTablet = getResources().getBoolean(R.bool.IsTablet);
		    
			//find the viewpager
			viewPager = findViewById(R.id.pager);
			
			//Dependent on the platform Instantiate to the correct Actionbar
			if (m_isTablet)
			    UPActionbar = new TabletActionbar(this);
			else
			    UPActionbar = new SmartPhoneActionbar(this);

			// create custom tab FragmentAdapter and set it to the viewPager
			MainTabFragmentAdapter Adapter = new MainTabFragmentAdapter(getSupportFragmentManager());
			viewPager.setAdapter(Adapter);

			// read the configured phone mode
			m_isInNativeMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("native_mode", FeatureManager.isNativeModeDefaultState(this));

			// On first creation the tabs are built. On recreation they are restored from the saved
			// bundle for the same mode.
			if (aSavedInstanceState == null)
			{
				m_custom.CreateActionbarTabs(UPActionbar,m_isInNativeMode);
			}
			else

			{
				m_custom.RestoreActionbarTabs(aSavedInstanceState,UPActionbar,m_isInNativeMode);
			}

			viewPager.setOnPageChangeListener(this);
			// Keeps up to three pages on each side of the current one alive, so the tab fragments
			// are not destroyed while swiping.
			viewPager.setOffscreenPageLimit(3);
			UPActionbar.setViewPager(viewPager);


			if (m_isInNativeMode)
			{
			    UPActionbar.setSelectedNavigationItemByTab(R.id.Tab_More);		    
				UPActionbar.hideActionbar(); 
			}
			else
			{
			    // The list item for the keypad always exists; select it as default tab
			    UPActionbar.setSelectedNavigationItemByTab(R.id.Tab_Keypad);		   
			    UPActionbar.showActionbar();
			}

			
			// Only execute this part for a tablet
			if (m_isTablet)
			{
				// if the Display is in landscape
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					// now calculate the Width of the ScreenSize
					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics); 
					int width = metrics.widthPixels;

					// Set the SplitWidth, the screen width is half to the left screen
					UPActionbar.setSplitWidth(width / 2);
					// start splitted
					UPActionbar.setSplitState(SplitFragment.SPLITSTATE_SPLIT);
				}
				// to portrait
				else
				{
					UPActionbar.setSplitState(SplitFragment.SPLITSTATE_DETAIL);
				}
			}
			
			// Smartphones shall not rotate at all
			if (!m_isTablet)
			{	
			    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

		    // bind to the service
		    Intent bindServiceIntent = new Intent(this,UniPhoneService.class);
		    // Binding uses the application context, so onDestroy must unbind through the same
		    // application context.
		    getApplication().bindService(bindServiceIntent, m_Connection, Context.BIND_AUTO_CREATE);
		    
		    // Creates PhoneViewFragment on Activities first launch
		    // And store the Reference

		    FragmentManager fragmentManager = getSupportFragmentManager();

		    // The key "phoneViewFragment" must match the one used in onSaveInstanceState. A
		    // recreated activity reuses the fragment kept by the FragmentManager instead of adding
		    // a second one.
		    if (aSavedInstanceState != null)
		    {
		    	
		    	phoneViewFragment = (PhoneViewFragment)fragmentManager.getFragment(aSavedInstanceState, "phoneViewFragment");
			}
		    else
		    {
		        FragmentTransaction ft = fragmentManager.beginTransaction();
		        // Create the phoneview on first creation (-> aSavedInstancestate == null)
		        phoneViewFragment = new PhoneViewFragment();
		        // Add the fragment to the phone view
		        ft.add(R.id.phoneViewContent, phoneViewFragment);

		        // commit() is asynchronous, so the fragment is not attached yet when onCreate
		        // returns.
		        ft.commit();
		    }
		    
		    // retrieve UI elements from the main activity layout
		    m_phoneView = findViewById(R.id.phoneView);
			if(m_phoneView != null)
			{
				// The phone view starts hidden. Only setPhoneViewState(CALL) makes it visible.
				m_phoneView.setVisibility(View.INVISIBLE);
			}
	    
		    m_callHeader = findViewById(R.id.callHeader);
		    
		    if(m_callHeader != null)
		    {
		    	// get text view for caller details
		    	m_callHeaderTextView = m_callHeader.findViewById(android.R.id.title);
		    	
		    	Button backButton = m_callHeader.findViewById(R.id.backButton);
		    	if(backButton != null)
		    	{
		    		backButton.setOnClickListener(createOnBackButtonClickListener());
		    	}
		    	
		    }
	    
	    }
		catch(Exception e)
		{
			UniPhoneLog.d(LOG_TAG,e.getMessage());
		}

	}
	

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);

	    // Adapter state is saved into the same bundle as the fragment reference.
	    if (outState != null)
	    {
		// Retain the phoneViewFragment Reference  
		if (phoneViewFragment != null)
		{		    
		    FragmentManager fm = getSupportFragmentManager();

		    fm.putFragment(outState, "phoneViewFragment", phoneViewFragment);
		}	
		
		// save adapters states
		MainTabFragmentAdapter adapter = (MainTabFragmentAdapter) viewPager.getAdapter();
		
		if (adapter != null)
		    adapter.saveState(outState);
		
	    }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
	    super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onDestroy()
	{
	    // Deregister before unbinding so the service no longer holds this activity.
	    if (m_UniPhoneService != null)
	        m_UniPhoneService.registerTabsView(null);
	    // Stop listening for the Service
	    getApplication().unbindService(m_Connection);
	    
	    // Call method from base class
	    super.onDestroy();

	}

	@Override
	protected void onNewIntent(Intent intent)
	{

	    // Any positive value selects the call log. A missing extra reads as 0 and is ignored, as
	    // is any value in native mode.
	    int launchCallLog = intent.getIntExtra("LaunchCallLog", 0);

	    if (launchCallLog > 0 && !m_isInNativeMode)
	    {
		// show the call log tab
		UPActionbar.setSelectedNavigationItemByTab(R.id.Tab_CallLog);
	    }

	    // Call super last
	    super.onNewIntent(intent);
	}

	@Override
	protected void onPause()
	{

		super.onPause();

	}

	@Override
	protected void onResume()
	{
	    UniPhoneLog.i(LOG_TAG,"On Resume (TabActivity");
	    
	    // This runs before super.onResume and has no effect until the service is connected.
	    updateGUIstate();
	    super.onResume();
	    
		VisibilityHandler.setActivityIsInForeground(VisibilityHandler.PHONE_VIEW_ACTIVITY, true);
		
		boolean NativeMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("native_mode", FeatureManager.isNativeModeDefaultState(this));
		
		// The tabs were built for the mode read in onCreate, so a native_mode change made while
		// this activity was in the background needs a full restart.
		if (m_isInNativeMode != NativeMode )
		{
			Restart();
		}

	}

	/**
	 * At most one branch runs per call, in this priority order: close request, RPN validation,
	 * running provisioning wizard, forced version check, provisioning or re-activation, configuration
	 * wizard, what's-new page. This method runs on every resume and on each service connection.
	 */
	private void updateGUIstate()
	{
		if (m_UniPhoneService != null)
		{
		        ICustomerProvisioningAPI wizard = m_UniPhoneService.getWizard();
			    if(m_UniPhoneService.CloseGUI)
			    {
				    // The flag is reset before finish(), so the close request is consumed by one
				    // activity only.
				    m_UniPhoneService.CloseGUI = false;
				    finish();
			    }			    
			    else if( m_UniPhoneService.isRpnValidating()){
				    Intent intent = new Intent( this, RpnActivationActivity.class );
				    startActivity(intent);			
			    }
				// check if ProvisioningWizard is running	

			    else if (FeatureManager.isProvisioningWizard() && wizard != null && wizard.isRunning())
			    {
			    	Intent intent = new Intent( this, WizardActivity.class );
                    // SINGLE_TOP keeps repeated resumes from stacking WizardActivity instances
                    // while it is already on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // start WizardActivity for possible result
                    startActivityForResult(intent, WIZARD_ACTIVITY_RESULT);
			    }
			    // checks if version is restricted by provisioning and compares it to the current version
			    // (stored settings only: before the re-provisioning branch, which takes every other turn)
				else if (FeatureManager.isProvisioningWizard() && Csettings.isForcedAppVersion() && !Csettings.isSipSettingsEmpty()
				    // VersionToLowActivity opens when the provisioned version is the literal
				    // "unkown" or when currentVersionGreater returns false for the current
				    // version. The literal is compared by exact spelling.
				    && (Csettings.getProvisionedAppVersion().equals("unkown") || 
				       !ProvisioningWizard.currentVersionGreater(BuildInfoUtils.getAppVersion(), Csettings.getProvisionedAppVersion())) )
				{
				    UniPhoneLog.i(LOG_TAG, "Current version: " + BuildInfoUtils.getAppVersion() + "\t Provisioned version: "+ Csettings.getProvisionedAppVersion() );
					Intent intent = new Intent( this, VersionToLowActivity.class );
					startActivityForResult(intent, VERSION_TO_LOW_ACTIVITY_RESULT);
				}
			    else if(FeatureManager.isProvisioningWizard() && wizard != null)
			    {
				// if the sip settings are empty, provisioning has to be performed
				if( Csettings.isSipSettingsEmpty() )
				{
				    Intent intent = new Intent( this, WizardActivity.class );
				    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				    intent.putExtra("ACTION", eProvisioningActions.REGISTER.getCode() );
				    // start WizardActivity for possible result
				    startActivityForResult(intent, WIZARD_ACTIVITY_RESULT);
				}
				else
				{
				    wizard.UpdateProvisioningConfiguration(getApplicationContext(), this);
				    wizard.StartReactivateProvisioningCycle();
				}
			    }
			    // check the configuration wizard on each start
			    else if (FeatureManager.isConfigureWizard() && (ConfigurationWizardActivity
					.getCurrentWizardStep() != WizardHandler.WizardStep.WIZARD_COMPLETED_STEP)
					&& ConfigurationWizardActivity.getCurrentWizardTestState() != WizardHandler.WizardTestState.PERFORMING_TESTCALL)
			    {
					Intent intent = new Intent( this, ConfigurationWizardActivity.class );
		    		startActivityForResult(intent, WELCOME_ACTIVITY_RESULT);			  
		    
				}
			    // Display whatsnew information if it has not been shown for the current app version yet
			    else if (FeatureManager.isConfigureWizard() && BuildInfoUtils.getAppVersionCode() > Csettings.getWhatsnewShownForVersioncode())
			    {
			    	m_custom.CustomUpgradeConfiguration();
				    Intent intent = new Intent( this, ConfigurationWizardActivity.class );
				    intent.putExtra("whatsnew", true );
				    // start ConfigurationWizardActivity with the whatsnew page
				    startActivityForResult(intent, WELCOME_ACTIVITY_RESULT); 
			    }
		}
	}

	/**
	 * Starts all necessary services to run the application.
	 */
	private void startServices()
	{
	    // start UniPhoneService
	    startService(new Intent(this, UniPhoneService.class));
	    UniPhoneLog.d(LOG_TAG,"UniPhoneService started");

	}


	/**
	 * Shows or hides the screen blanker and switches the fullscreen mode accordingly.
	 * @param enable true to show the screen blanker
	 */
	public void setScreenblanker(boolean enable)
	{
	    View view = findViewById(R.id.blank);
	    if (view != null)
	    {
		view.setVisibility(enable ? View.VISIBLE : View.GONE);
		if (enable ) 
		{
		    // One fullscreen flag is always added and the other cleared, so the two never stay set
		    // together.
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		else
		{
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	    }
	}

	/* :non-Javadoc
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		View view = findViewById(R.id.blank);

		// While the blanker is visible, every key except volume up and down is consumed, the back
		// key included.
		if (view != null && view.getVisibility()==View.VISIBLE 
				&& event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_DOWN 
				&& event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_UP )
			return true;
		else 
			return super.dispatchKeyEvent(event);
	}


	/**
	 * The engine is shut down first. Relaunch is scheduled about 100 ms later through
	 * AlarmManager, and then this activity finishes. FLAG_CANCEL_CURRENT with the fixed request
	 * code replaces any relaunch still pending, so repeated calls schedule a single launch. RTC
	 * does not wake a sleeping device.
	 */
	public void Restart ()
	{
		//End Phone Engine
		Cphone.phoneUninitialize();
		
		// Restart App
		Intent mStartActivity = new Intent(this, UniPhoneMainTabActivity.class);
		int mPendingIntentId = 123456;
		PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);         
		finish();
	}


	@Override
	public void onGlobalLayout()
	{

	}


	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels)
	{
		// Not used now.
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{

		if (!m_isTablet)
		{
		    LinearLayout actionbar = findViewById(R.id.customActionBar);
			 if(actionbar != null)
			 {
			     // Actions show only when the pager rests and are hidden during drag and settle.
			     // This applies only to the smartphone layout.
			     if(state == ViewPager.SCROLL_STATE_IDLE)
				 {
			         UPActionbar.showActions();
				 }
				else
				{
					UPActionbar.hideActions();
				}
			 }
		}
	}



	@Override
	public void onPageSelected(int position)
	{

	    UniPhoneLog.d(LOG_TAG,"Page selected" + position);
		UPActionbar.setSelectedNavigationItem(position);
		UPActionbar.logFragmentBackStack();

	}

	@Override
	public boolean onKeyDown(int naKeyCode, KeyEvent aKeyEvent)
	{
		boolean lbReturn = false;
		// Back is always consumed here and in onKeyUp, so the base class never receives the back
		// key. onBackPressed runs only when the phone view is not shown.
		if (naKeyCode == KeyEvent.KEYCODE_BACK)
		{
		    // handle the back key only if the phone view is hidden
			if(!m_phoneView.isShown())
			{
			    onBackPressed();
			}
			// prevents the calling of the base class onKeyDown
			lbReturn = true;
		}
		// other hard keys go to the shown call view (volume, DTMF digits)
		else if (m_phoneView.isShown())
		{
			lbReturn = phoneViewFragment.onKeyDown(naKeyCode, aKeyEvent);
		}
		
		return lbReturn;
	}
	
	@Override
	public boolean onKeyUp(int naKeyCode, KeyEvent aKeyEvent)
	{
	    // default value for current activity
	    boolean lbReturn = (naKeyCode == KeyEvent.KEYCODE_BACK);
	    if (!lbReturn && m_phoneView.isShown())
	    {
	    	lbReturn = phoneViewFragment.onKeyUp(naKeyCode, aKeyEvent);
	    }
		return lbReturn;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			
			if (m_isTablet)
			{
				// now calculate the Width of the ScreenSize
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics); 
				int width = metrics.widthPixels;

				// Set the SplitWidth, the screen width is half to the left screen
				UPActionbar.setSplitWidth(width / 2);

				// in landscape always the list is shown
				UPActionbar.setSplitState(SplitFragment.SPLITSTATE_SPLIT);
			}
			else
			{
				// On smartphones portrait is requested again after every orientation change.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if (m_isTablet)
			{
				UPActionbar.setSplitState(SplitFragment.SPLITSTATE_DETAIL);
			}
			else
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}
	
	/**
	 * on click listener for backbuttons
	 * @return the on click listener
	 */
	private View.OnClickListener createOnBackButtonClickListener()
	{
	    return new View.OnClickListener()
	    {
		@Override
		public void onClick(View aView)
		{
		    // set the state of the view back to CALL
		    setPhoneViewState(ePhoneViewState.CALL);
		}
	    };
	}

	@Override
	public void onBackPressed()
	{
	    // An open detail fragment on the current page is closed first. When the phone view is
	    // shown, back is ignored.
	    Fragment detail = UPActionbar.getVisibleDetailFragment();
	    if(detail != null)
	    {
	    	// remove visible detail fragment
	    	UPActionbar.removeVisibleDetailFragmentByPosition(viewPager.getCurrentItem());
    	}
	    // if the phone view is shown, the back button does nothing
	    else if (phoneViewFragment != null && m_phoneView.isShown())
	    {
	    	// do nothing
	    }
	    else
	    {
	    	super.onBackPressed();
	    }
	}
	
	/*
	 * Prepare to initiate VoIP call if the state of the IP engine permits it
	 * param Name e.g. the name of the contact
	 * param Number is the number to dial
	 */
	public void PrepareVoipCall(String Name, String Number)
	{

		// check engine status and call type
		if ((Csettings.getVoipIsReady()) && (!Cphone.isSosNumber(Number)) && (!Cphone.shallBeDialledWithCellPhone(Number) && CcellPhone.isIdle()))
		{
		    DialingView currentView = (DialingView)phoneViewFragment.setCurrentView(PhoneViewFragment.DIALING_VIEW);
		    
			currentView.initializePreDailView(Name, Number);
			
			// show the phone view
	        setPhoneViewState(ePhoneViewState.CALL);
			
		}
	}
	
	
	public void emptyFunction(View aView)
	{
		return;
	}
	
	// ------------------------------------------------------------
    // Function: setPhoneViewState()
    //
    // Param: in callState is the current view into which the phone application
    //			has to switch
    //
    // Returns: void
    //
    // ------------------------------------------------------------ 
	@Override
	public void setPhoneViewState (ePhoneViewState callState)
	{	
		// Repeating the current state does nothing, not even the adapter notification. Leaving
		// CALL_CONNECT clears the call transfer flag before the new state is applied, so the flag
		// is set only while CALL_CONNECT is the state.
		if(callState != m_PhoneViewState)
		{
		    if (m_PhoneViewState == ePhoneViewState.CALL_CONNECT)
		    {
		    	// reset the call transfer flag
		    	Cphone.setCallTransfer(false);
		    }
		    m_PhoneViewState = callState;
			
		    MainTabFragmentAdapter Adapter = (MainTabFragmentAdapter)viewPager.getAdapter();
		    // FLAG_SHOW_WHEN_LOCKED is cleared for every state except CALL and is never added in
		    // this method.
		    if (callState != ePhoneViewState.CALL)
		    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		    
			switch (callState)
			{
				case CALL:
					m_phoneView.setVisibility(View.VISIBLE);
					m_callHeader.setVisibility(View.GONE);
					UPActionbar.removeVisibleDetailFragmentByTab(R.id.Tab_More);
					// Force the fragmented activity to exit too
					finishActivity(DETAIL_ACTIVITY_RESULT);
					break;

				case CALL_ADDCALL:	
					m_phoneView.setVisibility(View.INVISIBLE);
					m_callHeader.setVisibility(View.VISIBLE);
					m_callHeaderTextView.setText(R.string.callheader_addcall);
					break;

				case CALL_CONNECT:
					// mark that a call transfer is in progress
					Cphone.setCallTransfer(true);
					m_phoneView.setVisibility(View.INVISIBLE);
					m_callHeader.setVisibility(View.VISIBLE);
					m_callHeaderTextView.setText(R.string.callheader_connect);
					break;

				case IDLE:
				    // IDLE drops all current and held call IDs.
				    setCallID(null, null, null, null);

					m_phoneView.setVisibility(View.INVISIBLE);
					m_callHeader.setVisibility(View.GONE);
					
					// Force the fragmented activity to exit too
					finishActivity(DETAIL_ACTIVITY_RESULT);

					if(viewPager != null)
					{
					    if (!m_isInNativeMode)
					    {
						ICallLogFragment callLog;

						if (m_isTablet)
						{
						    // On tablets the call log sits inside a SplitFragment and must be
						    // unwrapped.
						    SplitFragment split = (SplitFragment)Adapter.getItem(UPActionbar.getPositionForTab(R.id.Tab_CallLog));
						    callLog = (ICallLogFragment)split.getFragment();
						}
						else
						{
						    callLog = (ICallLogFragment)Adapter.getItem(UPActionbar.getPositionForTab(R.id.Tab_CallLog));
						}

						callLog.updateCurrentList();
					    }
					}
					
					// This carries out a reinitialization that ReinitializePhoneEngine deferred
					// because a call was active at the time.
					if (m_reinitEngine)
					{
						ReinitializePhoneEngine();
					}
					break;
				
				default:
					break;

			}
			// Inform the adapter about the new state
			Adapter.OnPhoneViewStateChanged(callState);				
		}
	}


	@Override
	public void PerformCallButtonAction (String Number, View view)
	{
		Contact contact = Ccontacts.getContact(Number);

    	switch (m_PhoneViewState)
    	{
	    	// do a conference call
			case CALL_ADDCALL:
				// we don't check for idle, because conference call takes place when second call is in hold!
				Cphone.dialCall(this, Number, contact.getName(),contact.getNameType(), false);
				PrepareVoipCall(contact.getName(), Number);
	        	break;
	        		
	    	// transfer call
			case CALL_CONNECT:
				// check if call we are currently transferring on to is still on hold
				if(m_CallInfoOnHold != null && TextUtils.equals(m_CallInfoOnHold.getNumber(), Number))
				{
					Cphone.transferCalls(m_CallIdCurrent, m_CallIdOnHold);
				}
				else
				{
					Cphone.transferCall(m_CallIdCurrent, Number, contact.getName());
					// Could be VoIP transfer, so check if we have to go to connect phone view
					PrepareVoipCall(contact.getName(), Number);
				} 
	        	break;
	
	        // Just make a normal call    	
	    	case IDLE:
	    		// IDLE dials only if ready. ADDCALL dials directly because the first call is on
	    		// hold.
	    		Cphone.dialCallIfReady(this, Number, contact.getName(), contact.getNameType(),false);
	    		PrepareVoipCall(contact.getName(), Number);
				break;
	
	    	default:
	    		break;
    	}
	}
	
	@Override
	public void RestartProvisioningWizard()
	{
	    Restart();
	}
	
	/**
	 * Reinitialization runs only while the phone view state is IDLE. Otherwise m_reinitEngine is
	 * set, and setPhoneViewState runs this method again on the next switch to IDLE. The flag is
	 * cleared on both IDLE paths, including the restart path taken when the native_mode preference
	 * no longer matches the mode the tabs were built for.
	 */
	@Override
	public void ReinitializePhoneEngine()
	{
		if (m_PhoneViewState == ePhoneViewState.IDLE)
		{
			boolean NativeMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("native_mode", FeatureManager.isNativeModeDefaultState(this));
			if (m_isInNativeMode != NativeMode )
			{
				Restart();
			}
			else
			{
				Cphone.reinitialize(Csettings.isVoipLoginEnabled());
			}
			m_reinitEngine = false;
		}
		else
		{
			m_reinitEngine = true;
		}
	}

}
