package com.ixsarix.uniphone;

/**
 * Told when the platform data a listener shows (contacts, call log) has changed.
 * @see UniPhoneService#registerContactChangeListener
 * @see UniPhoneService#registerCallLogChangeListener
 */
public interface ContentChangeListenerInterface
{
	/**
	 * Called on the main thread after the watched content changed.
	 */
	void onContentChanged();
}
