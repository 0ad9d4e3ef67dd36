package com.ixsarix.uniphone.actionbar;

import android.view.View;

import com.ixsarix.uniphone.ICallFragment;

/**
 * Represents a fragment with action bar supports.
 */
public interface IActionbarFragment extends ICallFragment {
	
	///-----------
	// Operations
	///-----------
	
	/**
	 * Called when visibility on a fragment is lost.
	 * Its implementation should silently free related resources.
	 */
	void OnFragmentVisibilityExit();
	
	/**
	 * Called when visibility on a fragment is gained.
	 * Its implementation should silently re-aquire/open its resources.
	 */
	void OnFragmentVisibilityEnter();
	
	/**
	 * Handles a click on an action button of the fragment.
	 * @param view The clicked view
	 */
	void OnFragmentActionClick(View view);
}
