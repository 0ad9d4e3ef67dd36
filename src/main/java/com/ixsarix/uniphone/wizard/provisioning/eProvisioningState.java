package com.ixsarix.uniphone.wizard.provisioning;

/**
 * The states of the provisioning wizard and of the background re-provisioning ("reactivation").
 * The declaration order is the order of the flow: the wizard steps, then the reactivation steps,
 * then the two end states. isStateBefore compares by this order.
 */
public enum eProvisioningState
{
	NOT_INITIALIZED,
	WELCOME,
	INPUTPHONENUMBER,
	WAITFORSMSREQUESTOK,
	INPUTSMSCODE,
	WAITFORREQUESTCLIENTSETTINGSOK,
	REACTIVATION_REQUESTED,
	WAITFORCHALLENGEOK,
	WAITFORREGISTERCLIENTSETTINGSOK,
	REACTIVATION_BLOCKED,
	DONE,
	EXIT;

	/**
	 * @param other State to compare with
	 * @return true if this state comes before the other one in the flow
	 */
	public boolean isStateBefore(eProvisioningState other)
	{
		return ordinal() < other.ordinal();
	}
}
