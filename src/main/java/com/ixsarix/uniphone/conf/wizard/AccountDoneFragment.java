package com.ixsarix.uniphone.conf.wizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.phone.PhoneViewFragment;

/**
 * Last page of the configuration wizard: offers the test call and, once it has been made, shows
 * whether it succeeded.
 */
public class AccountDoneFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Set when the test call failed, cleared when a test call starts.
	 */
	public static boolean m_bTestCallFailed = false;

	private View m_TestCallButton = null;
	private View m_SkipButton = null;
	private View m_ContinueButton = null;
	private TextView m_InstructionsText = null;
	private TextView m_ResultText = null;

	/**
	 * PhoneViewFragment reports the idle phone state to the wizard once VoIP is ready; the test
	 * call can be made from then on.
	 */
	private final BroadcastReceiver m_IdleStatusReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context aContext, Intent aIntent)
		{
			if (m_TestCallButton != null)
			{
				m_TestCallButton.setEnabled(aIntent.getBooleanExtra("voipPhoneReady", false));
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState)
	{
		View view = aInflater.inflate(R.layout.account_done_activity, aContainer, false);
		m_TestCallButton = view.findViewById(R.id.make_test_call_button);
		m_SkipButton = view.findViewById(R.id.skip_test_call_button);
		m_ContinueButton = view.findViewById(R.id.done_continue_button);
		m_InstructionsText = view.findViewById(R.id.test_instructions_text);
		m_ResultText = view.findViewById(R.id.done_text);

		m_TestCallButton.setOnClickListener(this);
		m_SkipButton.setOnClickListener(this);
		m_ContinueButton.setOnClickListener(this);
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		getActivity().registerReceiver(m_IdleStatusReceiver, new IntentFilter(PhoneViewFragment.s_sIDLE_PHONE_STATUS));
		updateView();
	}

	@Override
	public void onPause()
	{
		getActivity().unregisterReceiver(m_IdleStatusReceiver);
		super.onPause();
	}

	/**
	 * Before the test call: instructions, test call (while VoIP is ready) and skip. After it: the
	 * result, continue, and the test call again if it failed.
	 */
	private void updateView()
	{
		if (ConfigurationWizardActivity.getCurrentWizardTestState() == WizardHandler.WizardTestState.TESTCALL_PERFORMED)
		{
			m_InstructionsText.setVisibility(View.GONE);
			m_ResultText.setText(m_bTestCallFailed ? R.string.test_call_failed : R.string.test_call_successfull);
			m_ResultText.setVisibility(View.VISIBLE);
			m_TestCallButton.setVisibility(m_bTestCallFailed ? View.VISIBLE : View.GONE);
			m_SkipButton.setVisibility(View.GONE);
			m_ContinueButton.setVisibility(View.VISIBLE);
		}
		else
		{
			m_InstructionsText.setVisibility(View.VISIBLE);
			m_ResultText.setVisibility(View.GONE);
			m_TestCallButton.setVisibility(View.VISIBLE);
			m_SkipButton.setVisibility(View.VISIBLE);
			m_ContinueButton.setVisibility(View.GONE);
		}
		m_TestCallButton.setEnabled(Cphone.isVoipPhoneReady());
	}

	@Override
	public void onClick(View aView)
	{
		ConfigurationWizardActivity wizard = (ConfigurationWizardActivity) getActivity();
		if (aView == m_TestCallButton)
		{
			wizard.startTestCall();
		}
		else
		{
			wizard.completeWizard();
		}
	}
}
