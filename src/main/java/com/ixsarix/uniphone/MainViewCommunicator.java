/*
 * Declares what a host view offers to its fragments: passing call ids together with their owner
 * call's info, styling and enabling call buttons for a dialled number, restarting the phone engine
 * or the provisioning wizard, running a call button's action, and asking whether a call, given by
 * id or number, is held or active. It also reads and sets the shared phone view state.
 */
package com.ixsarix.uniphone;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;

public interface MainViewCommunicator
{
	public void setCallID(CcallId naCallID, CcallInfo loCallInfo, CcallId naOwnerCallID, CcallInfo loOwnerCallInfo);

	public void setCallButtonAppearance(Button aButton);
	
	public void setCallButtonAppearance(TextView aButton, String aNumber);
	
	public void setCallButtonAppearance(TextView aButton, int aGravity, String aNumber);
	
	public void setCallButtonEnabledState(Button aButton, String aNumber);
	
	public void ReinitializePhoneEngine();
	
	public void RestartProvisioningWizard();

	public void PerformCallButtonAction(String aNumber, View aView);
	
	public boolean isHeldCall(CcallId aCallID);

	public boolean isHeldCall(String aNumber);

	public boolean isActiveCall(CcallId aCallID);

	public boolean isActiveCall(String aNumber);
	
	public void setPhoneViewState(UniphoneFragmentActivity.ePhoneViewState new_state);

	public UniphoneFragmentActivity.ePhoneViewState getPhoneViewState();
}
