package com.ixsarix.uniphone.phone;

import com.ixsarix.uniphone.UniPhoneService;

/**
 * Gives access to the running service.
 */
public interface UniPhoneServiceProvider {

	/** @return The service, or null when it is not bound */
	UniPhoneService getService();
}
