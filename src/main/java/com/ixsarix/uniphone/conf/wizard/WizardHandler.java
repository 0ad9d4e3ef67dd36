package com.ixsarix.uniphone.conf.wizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.phone.PhoneViewFragment;

/**
 * Keeps the progress of the configuration wizard: the step reached, stored in the default
 * SharedPreferences so that a completed wizard stays completed across starts, and the state of the
 * test call, which lives only as long as the process.
 */
public class WizardHandler
{
	/**
	 * The wizard's pages in order; WIZARD_COMPLETED_STEP is stored once the account is done.
	 */
	public enum WizardStep
	{
		WELCOME_STEP, ACCOUNT_DETAILS_STEP, ACCOUNT_DONE_STEP, WIZARD_COMPLETED_STEP
	}

	/**
	 * NO_TESTCALL until the user starts the test call; PhoneViewFragment.setCallsIdle moves
	 * PERFORMING_TESTCALL to TESTCALL_PERFORMED when the call has ended.
	 */
	public enum WizardTestState
	{
		NO_TESTCALL, PERFORMING_TESTCALL, TESTCALL_PERFORMED
	}

	private static final String LOG_TAG = "WizardHandler";

	/**
	 * Default SharedPreferences key holding the name of the step reached.
	 */
	public static final String KEY_WIZARD_STEP = "configuration_wizard_step";

	// used while no application context is known
	private static WizardStep s_Step = WizardStep.WELCOME_STEP;
	private static WizardTestState s_TestState = WizardTestState.NO_TESTCALL;
	// context the call-failed receiver is registered with, null while none is
	private static Context s_ReceiverContext = null;

	/**
	 * A call that fails while the test call runs marks the test call as failed. PhoneViewFragment
	 * broadcasts the failure while the state is PERFORMING_TESTCALL and sets the flag itself once it
	 * is TESTCALL_PERFORMED.
	 */
	private static final BroadcastReceiver s_CallFailedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context aContext, Intent aIntent)
		{
			if (s_TestState != WizardTestState.NO_TESTCALL)
			{
				UniPhoneLog.d(LOG_TAG, "Test call failed");
				AccountDoneFragment.m_bTestCallFailed = true;
			}
		}
	};

	private WizardHandler()
	{
	}

	static WizardStep getWizardStep()
	{
		Context context = FeatureManager.getContext();
		if (context != null)
		{
			String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_WIZARD_STEP, s_Step.name());
			s_Step = WizardStep.valueOf(name);
		}
		return s_Step;
	}

	static void setWizardStep(WizardStep aStep)
	{
		s_Step = aStep;
		Context context = FeatureManager.getContext();
		if (context != null)
		{
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_WIZARD_STEP, aStep.name()).apply();
		}
	}

	static WizardTestState getTestState()
	{
		return s_TestState;
	}

	static void setTestState(WizardTestState aState)
	{
		s_TestState = aState;
	}

	/**
	 * Marks the test call as running and listens for its failure until the wizard ends.
	 * @param aContext the application context
	 */
	static void beginTestCall(Context aContext)
	{
		AccountDoneFragment.m_bTestCallFailed = false;
		s_TestState = WizardTestState.PERFORMING_TESTCALL;
		endTestCall();
		aContext.registerReceiver(s_CallFailedReceiver, new IntentFilter(PhoneViewFragment.s_sCALL_FAILED));
		s_ReceiverContext = aContext;
	}

	/**
	 * Forgets the test call and stops listening for its failure.
	 */
	static void endTestCall()
	{
		if (s_ReceiverContext != null)
		{
			try
			{
				s_ReceiverContext.unregisterReceiver(s_CallFailedReceiver);
			}
			catch (IllegalArgumentException e)
			{
				// already unregistered
			}
			s_ReceiverContext = null;
		}
	}
}
