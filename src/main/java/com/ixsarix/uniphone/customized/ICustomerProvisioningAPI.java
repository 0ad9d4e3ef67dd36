package com.ixsarix.uniphone.customized;

import android.content.Context;

import com.ixsarix.uniphone.MainViewCommunicator;
import com.ixsarix.uniphone.wizard.provisioning.eProvisioningState;

import java.util.Map;

/**
 * Customer specific provisioning, handed out by CustomerModule.GetProvisioningInterface(). The main
 * activity uses it to start the background re-provisioning, WizardActivity to run the wizard.
 */
public interface ICustomerProvisioningAPI
{
	/**
	 * Told by the provider whenever the wizard state or its error changes. Called on the main
	 * thread.
	 */
	public interface IGUIUpdateListener
	{
		public void onProvisioningGUIUpdate();
	}

	/**
	 * @return true while a wizard run is going on
	 */
	public boolean isRunning();

	/**
	 * Starts a wizard run.
	 * @param context Context of the wizard screen
	 * @param actionCode eProvisioningActions code from the Intent extra "ACTION"
	 */
	public void StartWizard(Context context, int actionCode);

	/**
	 * @param listener Listener told of every state change, or null to stop telling
	 */
	public void setGUIUpdateListener(IGUIUpdateListener listener);

	/**
	 * @return The current wizard / reactivation state
	 */
	public eProvisioningState getCurrentState();

	/**
	 * @return The message of the last failed step, "" if none
	 */
	public String getLastError();

	/**
	 * @return Why the last entered phone number was refused (too few / too many digits), "" if none
	 */
	public String getPhonenumberHint();

	public boolean GUI_HasCountrySelection();

	public boolean GUI_HasCountryPrefix();

	public boolean GUI_HasTestCall();

	public String GetCountryCode();

	public boolean validateSMSCode(String smsCode);

	/**
	 * Performs the step the wizard screen was in.
	 * @param origin State the step was taken in
	 * @param stepData "ACTION" ("OK"), "PHONENUMBER", "SMSCODE"
	 * @param baseContext Context of the caller
	 */
	public void wizardPerformAction(eProvisioningState origin, Map<String, String> stepData, Context baseContext);

	/**
	 * Answer of the provisioning server.
	 * @param result Operation code of the answer
	 * @param challenge Challenge of the answer, or null
	 * @return true
	 */
	public boolean callBack(int result, String challenge);

	/**
	 * Re-provisions in the background when the state asks for it.
	 * @return true while a re-provisioning is going on
	 */
	public boolean UpdateProvisioningConfiguration(Context context, MainViewCommunicator mainView);

	/**
	 * Starts the periodic re-provisioning, paced by the registration period the server sent.
	 */
	public void StartReactivateProvisioningCycle();
}
