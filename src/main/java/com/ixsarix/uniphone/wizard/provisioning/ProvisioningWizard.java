package com.ixsarix.uniphone.wizard.provisioning;

/**
 * Helpers of the provisioning wizard.
 */
public class ProvisioningWizard
{
	/**
	 * Compares dotted versions ("1.2.10") part by part, numerically; a missing part counts as 0.
	 * @param current Version of the running app
	 * @param provisioned Version the provisioning server asks for
	 * @return true if the current version is not lower than the provisioned one
	 */
	public static boolean currentVersionGreater(String current, String provisioned)
	{
		String[] currentParts = current.trim().split("\\.");
		String[] provisionedParts = provisioned.trim().split("\\.");
		int count = Math.max(currentParts.length, provisionedParts.length);
		for (int i = 0; i < count; i++)
		{
			long c = (i < currentParts.length) ? leadingNumber(currentParts[i]) : 0;
			long p = (i < provisionedParts.length) ? leadingNumber(provisionedParts[i]) : 0;
			if (c != p)
				return c > p;
		}
		return true;
	}

	/**
	 * @return The number the part starts with ("3" of "3-beta"), 0 if it starts with none
	 */
	private static long leadingNumber(String part)
	{
		int end = 0;
		while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end)))
			end++;
		return (end == 0) ? 0 : Long.parseLong(part.substring(0, end));
	}
}
