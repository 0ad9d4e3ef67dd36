package com.ixsarix.uniphone.customized;

import android.content.Context;

/**
 * Customer module of the NOS softphone build: the NOS customisation of NOS_Module.
 */
public class NOS_Softphone_Module extends NOS_Module
{
	public NOS_Softphone_Module(Context context)
	{
		super(context);
	}
}
