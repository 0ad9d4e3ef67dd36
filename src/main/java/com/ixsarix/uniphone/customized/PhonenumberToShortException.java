package com.ixsarix.uniphone.customized;

/**
 * Thrown by Provisioning.validateMSISDN when the entered phone number has too few digits.
 */
public class PhonenumberToShortException extends Exception
{
	private static final long serialVersionUID = 1L;
}
