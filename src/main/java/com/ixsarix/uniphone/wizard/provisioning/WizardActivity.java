package com.ixsarix.uniphone.wizard.provisioning;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.customized.ICustomerProvisioningAPI;

import java.util.HashMap;
import java.util.Map;

/**
 * The provisioning wizard screen. It shows the page of the provider's current state (welcome,
 * phone number, waiting, SMS code, done), hands each step to wizardPerformAction and follows the
 * state changes the provider pushes. It ends with RESULT_OK once the account is provisioned, or with
 * RESULT_EXIT_APP when the user leaves it before: the app can't be used without an account.
 */
public class WizardActivity extends Activity implements ICustomerProvisioningAPI.IGUIUpdateListener
{
	private static final String LOG_TAG = "WizardActivity";

	/** Result asking the main activity to close the app */
	public static final int RESULT_EXIT_APP = RESULT_FIRST_USER;

	private static final int SMS_PERMISSION_REQUEST = 1;

	private ICustomerProvisioningAPI m_Wizard = null;
	private ViewGroup m_Content = null;
	private int m_iShownPage = 0;

	@Override
	protected void onCreate(Bundle aSavedInstanceState)
	{
		super.onCreate(aSavedInstanceState);
		FeatureManager.initialize(this);
		m_Wizard = FeatureManager.getCustomizationModule(this).GetProvisioningInterface();
		if (m_Wizard == null)
		{
			// This build provisions nothing
			setResult(RESULT_OK);
			finish();
			return;
		}
		setContentView(R.layout.wizard);
		m_Content = findViewById(R.id.contentView);

		if (aSavedInstanceState == null && getIntent().hasExtra("ACTION"))
		{
			m_Wizard.StartWizard(this, getIntent().getIntExtra("ACTION", eProvisioningActions.REGISTER.getCode()));
			// The first step needs no input: it goes on to the phone number (telling why, if the
			// account was provisioned before)
			eProvisioningState state = m_Wizard.getCurrentState();
			if (state == eProvisioningState.NOT_INITIALIZED || state == eProvisioningState.REACTIVATION_BLOCKED)
				perform(state, null, null);
		}

		// The SMS with the code is caught only with this permission
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[] { Manifest.permission.RECEIVE_SMS }, SMS_PERMISSION_REQUEST);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (m_Wizard == null)
			return;
		m_Wizard.setGUIUpdateListener(this);
		showState();
	}

	@Override
	protected void onPause()
	{
		if (m_Wizard != null)
			m_Wizard.setGUIUpdateListener(null);
		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		// Leaving before the account is provisioned leaves the app
		eProvisioningState state = m_Wizard.getCurrentState();
		boolean bProvisioned = state == eProvisioningState.DONE || state == eProvisioningState.EXIT;
		m_Wizard.wizardPerformAction(eProvisioningState.EXIT, new HashMap<String, String>(), this);
		setResult(bProvisioned ? RESULT_OK : RESULT_EXIT_APP);
		finish();
	}

	@Override
	public void onProvisioningGUIUpdate()
	{
		if (!isFinishing())
			showState();
	}

	/**
	 * Shows the page of the current state with the last error.
	 */
	private void showState()
	{
		eProvisioningState state = m_Wizard.getCurrentState();
		UniPhoneLog.d(LOG_TAG, "Showing state " + state);
		switch (state)
		{
			case WELCOME:
				if (showPage(R.layout.wizard_reg_welcome))
					setContinue(R.id.welcome_continue_button, eProvisioningState.WELCOME, null, 0);
				break;

			case NOT_INITIALIZED:
			case INPUTPHONENUMBER:
			case REACTIVATION_BLOCKED:
				if (showPage(R.layout.wizard_reg_country_and_number))
				{
					TextView countryCode = m_Content.findViewById(R.id.wizardCountryCode);
					countryCode.setText(m_Wizard.GetCountryCode());
					countryCode.setVisibility(m_Wizard.GUI_HasCountryPrefix() ? View.VISIBLE : View.GONE);
					setContinue(R.id.btn_ww_continiue, eProvisioningState.INPUTPHONENUMBER, "PHONENUMBER", R.id.wizardPhonenumber);
				}
				break;

			case INPUTSMSCODE:
				if (showPage(R.layout.wizard_reg_smscode))
					setContinue(R.id.SMS_continue_button, eProvisioningState.INPUTSMSCODE, "SMSCODE", R.id.wizardSMSCodeText);
				break;

			case DONE:
				if (showPage(R.layout.wizard_reg_done))
					setContinue(R.id.done_continue_button, eProvisioningState.DONE, null, 0);
				break;

			case EXIT:
				m_Wizard.wizardPerformAction(eProvisioningState.EXIT, new HashMap<String, String>(), this);
				setResult(RESULT_OK);
				finish();
				return;

			default:
				// Waiting for the server
				showPage(R.layout.wizard_reg_wait_test_settings);
				((TextView) m_Content.findViewById(R.id.MessageField)).setText(
						state == eProvisioningState.WAITFORSMSREQUESTOK ? R.string.wizard_dialog_waitsmsrequestok
						: state == eProvisioningState.WAITFORREQUESTCLIENTSETTINGSOK ? R.string.wizard_dialog_waitforrequestclientsettingsok
						: R.string.wizard_dialog_validating_account);
				break;
		}

		TextView error = m_Content.findViewById(R.id.error_text);
		if (error != null)
		{
			String sError = m_Wizard.getLastError();
			if (sError.length() > 0 && m_Wizard.getPhonenumberHint().length() > 0
					&& m_iShownPage == R.layout.wizard_reg_country_and_number)
				sError += "\n" + m_Wizard.getPhonenumberHint();
			error.setText(sError);
			error.setVisibility(sError.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * @return true if the page was newly put on the screen, false if it was already there (and keeps
	 * what was typed)
	 */
	private boolean showPage(int layout)
	{
		if (m_iShownPage == layout)
			return false;
		m_iShownPage = layout;
		m_Content.removeAllViews();
		getLayoutInflater().inflate(layout, m_Content, true);
		return true;
	}

	/**
	 * Makes the button perform the page's step, with the text of the input field under the key.
	 */
	private void setContinue(int buttonId, final eProvisioningState origin, final String key, final int inputId)
	{
		m_Content.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String value = null;
				if (inputId != 0)
				{
					value = ((EditText) m_Content.findViewById(inputId)).getText().toString().trim();
					if (origin == eProvisioningState.INPUTPHONENUMBER && m_Wizard.GUI_HasCountryPrefix())
						value = m_Wizard.GetCountryCode() + value;
				}
				perform(origin, key, value);
			}
		});
	}

	private void perform(eProvisioningState origin, String key, String value)
	{
		Map<String, String> stepData = new HashMap<String, String>();
		stepData.put("ACTION", "OK");
		if (key != null)
			stepData.put(key, value);
		m_Wizard.wizardPerformAction(origin, stepData, this);
	}
}
