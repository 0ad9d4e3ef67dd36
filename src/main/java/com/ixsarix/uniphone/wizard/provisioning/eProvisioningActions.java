package com.ixsarix.uniphone.wizard.provisioning;

/**
 * What a provisioning wizard run does with the account. The code travels in the Intent extra
 * "ACTION" that starts WizardActivity.
 */
public enum eProvisioningActions
{
	REGISTER(1),
	UNREGISTER(2),
	TERMINATE(3);

	private final int m_iCode;

	private eProvisioningActions(int code)
	{
		m_iCode = code;
	}

	/**
	 * @return The code put into the Intent extra "ACTION"
	 */
	public int getCode()
	{
		return m_iCode;
	}

	/**
	 * @param code Code from the Intent extra "ACTION"
	 * @return The action with that code, or null if no action has it
	 */
	public static eProvisioningActions fromCode(int code)
	{
		for (eProvisioningActions action : values())
		{
			if (action.m_iCode == code)
				return action;
		}
		return null;
	}
}
