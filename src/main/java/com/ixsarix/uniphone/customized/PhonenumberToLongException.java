package com.ixsarix.uniphone.customized;

/**
 * Thrown by Provisioning.validateMSISDN when the entered phone number has too many digits.
 */
public class PhonenumberToLongException extends Exception
{
	private static final long serialVersionUID = 1L;
}
