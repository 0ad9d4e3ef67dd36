package com.ixsarix.uniphone.customized;

import android.content.Context;

/**
 * Customer module of the ZZ build, a Tele2 release.
 */
public class ZZ_Module extends Tele2_Module
{
	public ZZ_Module(Context context)
	{
		super(context);
	}
}
