package com.ixsarix.uniphone.locationmanagement;

/**
 * The kind of data connection the device has.
 */
public enum ConnectionType
{
	NONE,
	WIFI,
	MOBILE,
	OTHER
}
