package com.ixsarix.uniphone;

import com.ixsarix.uniphone.UniphoneFragmentActivity.ePhoneViewState;

/**
 * Represents a fragment (or page holder) that follows the state of the phone view.
 */
public interface ICallFragment {

	/**
	 * Called when the phone view changes its state.
	 * @param newState The new state of the phone view
	 */
	void OnPhoneViewStateChanged(ePhoneViewState newState);
}
