package com.ixsarix.uniphone.conf.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.ixsarix.uniphone.BuildInfoUtils;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneMainTabActivity;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.Csettings;

/**
 * Configuration wizard: welcome page, SIP account entry, test call and its result.
 * Started by the main activity while the wizard is not completed (a cancel carrying result data
 * ends the main activity), by More -> Account with the extra "reinitialize" (the engine is
 * re-initialised with the new account), by PhoneViewFragment once the test call has ended, and
 * with the extra "whatsnew" to show the what's-new page of this version.
 */
public class ConfigurationWizardActivity extends FragmentActivity implements View.OnClickListener
{
	private static final String LOG_TAG = "ConfigurationWizardActivity";
	private static final String ACCOUNT_DONE_TAG = "AccountDoneFragment";

	// tags of the account fields in account_details_activity
	static final String TAG_SIP_USER = "sip_user";
	static final String TAG_SIP_PASSWORD = "sip_password";
	static final String TAG_SIP_PROXY = "sip_proxy";

	private ViewGroup m_Content = null;
	// page shown, null for the what's-new page
	private WizardHandler.WizardStep m_Page = null;
	// started from More -> Account: the wizard is already completed
	private boolean m_bReinitialize = false;

	public static WizardHandler.WizardStep getCurrentWizardStep()
	{
		return WizardHandler.getWizardStep();
	}

	public static void setCurrentWizardStep(WizardHandler.WizardStep aStep)
	{
		WizardHandler.setWizardStep(aStep);
	}

	public static WizardHandler.WizardTestState getCurrentWizardTestState()
	{
		return WizardHandler.getTestState();
	}

	public static void setCurrentWizardTestState(WizardHandler.WizardTestState aState)
	{
		WizardHandler.setTestState(aState);
	}

	@Override
	protected void onCreate(Bundle aSavedInstanceState)
	{
		super.onCreate(aSavedInstanceState);
		setContentView(R.layout.configuration_wizard_activity);
		m_Content = findViewById(R.id.contentView);

		Intent intent = getIntent();
		m_bReinitialize = intent.getBooleanExtra("reinitialize", false);

		if (intent.getBooleanExtra("whatsnew", false))
		{
			showWhatsNew();
		}
		else if (getCurrentWizardTestState() != WizardHandler.WizardTestState.NO_TESTCALL)
		{
			// back from the test call
			showPage(WizardHandler.WizardStep.ACCOUNT_DONE_STEP);
		}
		else if (m_bReinitialize || getCurrentWizardStep() == WizardHandler.WizardStep.WIZARD_COMPLETED_STEP)
		{
			showPage(WizardHandler.WizardStep.ACCOUNT_DETAILS_STEP);
		}
		else
		{
			showPage(getCurrentWizardStep());
		}
	}

	/**
	 * Shows the what's-new page and stores that it has been shown for this version.
	 */
	private void showWhatsNew()
	{
		m_Page = null;
		View page = inflatePage(R.layout.whatsnew_activity);
		page.findViewById(R.id.whatsnew_continue_button).setOnClickListener(this);
		Csettings.setWhatsnewShownForVersioncode(BuildInfoUtils.getAppVersionCode());
	}

	/**
	 * Shows a page of the wizard. The step is stored unless the wizard is already completed.
	 */
	private void showPage(WizardHandler.WizardStep aStep)
	{
		UniPhoneLog.d(LOG_TAG, "showPage " + aStep);
		if (getCurrentWizardStep() != WizardHandler.WizardStep.WIZARD_COMPLETED_STEP)
		{
			setCurrentWizardStep(aStep);
		}
		m_Page = aStep;

		FragmentManager manager = getSupportFragmentManager();
		Fragment done = manager.findFragmentByTag(ACCOUNT_DONE_TAG);

		if (aStep == WizardHandler.WizardStep.ACCOUNT_DONE_STEP)
		{
			if (done == null)
			{
				m_Content.removeAllViews();
				manager.beginTransaction().add(R.id.contentView, new AccountDoneFragment(), ACCOUNT_DONE_TAG).commit();
			}
			return;
		}

		if (done != null)
		{
			manager.beginTransaction().remove(done).commitNow();
		}

		if (aStep == WizardHandler.WizardStep.ACCOUNT_DETAILS_STEP)
		{
			View page = inflatePage(R.layout.account_details_activity);
			page.findViewById(R.id.account_continue_button).setOnClickListener(this);
		}
		else
		{
			m_Page = WizardHandler.WizardStep.WELCOME_STEP;
			View page = inflatePage(R.layout.welcome_activity);
			page.findViewById(R.id.welcome_continue_button).setOnClickListener(this);
		}
	}

	private View inflatePage(int aLayout)
	{
		m_Content.removeAllViews();
		return LayoutInflater.from(this).inflate(aLayout, m_Content, true);
	}

	@Override
	public void onClick(View aView)
	{
		int id = aView.getId();
		if (id == R.id.welcome_continue_button)
		{
			showPage(WizardHandler.WizardStep.ACCOUNT_DETAILS_STEP);
		}
		else if (id == R.id.account_continue_button)
		{
			saveAccount();
		}
		else if (id == R.id.whatsnew_continue_button)
		{
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Stores the SIP account entered, brings the engine onto it and goes on to the test call page.
	 */
	private void saveAccount()
	{
		String user = getField(TAG_SIP_USER);
		String password = getField(TAG_SIP_PASSWORD);
		String proxy = getField(TAG_SIP_PROXY);

		if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password) || TextUtils.isEmpty(proxy))
		{
			Toast.makeText(this, R.string.settings_sip_settings_are_empty, Toast.LENGTH_LONG).show();
			return;
		}

		Csettings.setSipUser(user);
		Csettings.setSipPassword(password);
		Csettings.setSipProxy(proxy);

		UniPhoneService service = UniPhoneService.getInstance();
		if (m_bReinitialize)
		{
			// the main activity defers the reinitialisation while a call is going on
			UniPhoneMainTabActivity main = (service != null) ? service.getTabsView() : null;
			if (main != null)
			{
				main.ReinitializePhoneEngine();
			}
			else
			{
				Cphone.reinitialize(Csettings.isVoipLoginEnabled());
			}
		}
		else if (service != null)
		{
			// VoIP was left off while the SIP settings were empty
			service.activationEnabled();
		}

		showPage(WizardHandler.WizardStep.ACCOUNT_DONE_STEP);
	}

	private String getField(String aTag)
	{
		EditText field = m_Content.findViewWithTag(aTag);
		return (field != null) ? field.getText().toString().trim() : "";
	}

	/**
	 * Places the test call through the main activity, which shows it in the phone view, and leaves
	 * the wizard; PhoneViewFragment opens it again when the call has ended.
	 */
	void startTestCall()
	{
		WizardHandler.beginTestCall(getApplicationContext());
		String number = getString(R.string.voip_test_call_number);

		UniPhoneService service = UniPhoneService.getInstance();
		UniPhoneMainTabActivity main = (service != null) ? service.getTabsView() : null;
		if (main != null)
		{
			main.PerformCallButtonAction(number, null);
		}
		else
		{
			Cphone.dialCallIfReady(this, number, getString(R.string.dialer_test_name), "", false);
		}
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Marks the wizard completed and lets the service intercept calls again.
	 */
	void completeWizard()
	{
		setCurrentWizardStep(WizardHandler.WizardStep.WIZARD_COMPLETED_STEP);
		setCurrentWizardTestState(WizardHandler.WizardTestState.NO_TESTCALL);
		WizardHandler.endTestCall();

		UniPhoneService service = UniPhoneService.getInstance();
		if (service != null)
		{
			service.configureWizardFinished();
		}
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		if (m_Page == WizardHandler.WizardStep.ACCOUNT_DONE_STEP)
		{
			setCurrentWizardTestState(WizardHandler.WizardTestState.NO_TESTCALL);
			showPage(WizardHandler.WizardStep.ACCOUNT_DETAILS_STEP);
		}
		else if (m_Page == WizardHandler.WizardStep.ACCOUNT_DETAILS_STEP && !m_bReinitialize)
		{
			showPage(WizardHandler.WizardStep.WELCOME_STEP);
		}
		else if (m_Page == WizardHandler.WizardStep.WELCOME_STEP)
		{
			// a cancel with data ends the main activity as well
			setResult(RESULT_CANCELED, new Intent());
			finish();
		}
		else
		{
			finish();
		}
	}
}
