package com.ixsarix.uniphone.phone;

import android.content.Context;

import com.ixsarix.uniphone.R;

/**
 * Shown while the phone engine is not yet able to tell the call state: a progress indicator
 * and a loading text.
 */
public class LoadingView extends PhoneView
{
	public LoadingView(Context aContext)
	{
		super(aContext, R.layout.loading_view);
		setCallStatus(aContext.getString(R.string.loading_view_uniphone_loading));
	}
}
