package com.ixsarix.uniphone.phone;

import android.content.Context;

/**
 * A phone view from which a number of a contact can be picked (for example from the list that
 * UiUtilities.popUpMultiNumberSelectionDialog shows); the subclass decides what is done with
 * the picked number.
 */
public abstract class PickUpContactPhoneView extends PhoneView
{
	public PickUpContactPhoneView(Context aContext, int naLayoutId)
	{
		super(aContext, naLayoutId);
	}

	/**
	 * Called with the number the user picked.
	 */
	public abstract void handleSelectedNumber(String saNumber);
}
