/*
 * Supplies a fragment whose view is just the empty_fragment layout. It implements
 * IActionbarFragment with empty callbacks, so phone-view state changes, visibility changes and
 * action clicks leave it unchanged.
 */
package com.ixsarix.uniphone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixsarix.uniphone.actionbar.IActionbarFragment;

/**
 * The detail pane's content when no detail is shown (layout empty_fragment).
 */
public class EmptyFragment extends Fragment implements IActionbarFragment
{
	public EmptyFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Passing false returns the inflated view unattached; the fragment manager adds it to the
		// container.
		return inflater.inflate(R.layout.empty_fragment, container, false);
	}

	@Override
	public void OnPhoneViewStateChanged(UniphoneFragmentActivity.ePhoneViewState newState)
	{
	}

	@Override
	public void OnFragmentVisibilityExit()
	{
	}

	@Override
	public void OnFragmentVisibilityEnter()
	{
	}

	@Override
	public void OnFragmentActionClick(View view)
	{
	}
}
