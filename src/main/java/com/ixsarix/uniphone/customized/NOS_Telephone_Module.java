package com.ixsarix.uniphone.customized;

import android.content.Context;

/**
 * Customer module of the NOS telephone build: the NOS customisation of NOS_Module.
 */
public class NOS_Telephone_Module extends NOS_Module
{
	public NOS_Telephone_Module(Context context)
	{
		super(context);
	}
}
