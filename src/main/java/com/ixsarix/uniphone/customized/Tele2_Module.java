package com.ixsarix.uniphone.customized;

import android.content.Context;

/**
 * Customer module of the Tele2 builds (Tele2 phone, Pildyk) and base of the other Tele2 releases
 * (Tele2Plus46_Module, ZZ_Module).
 */
public class Tele2_Module extends CustomerModule
{
	public Tele2_Module(Context context)
	{
		super(context);
	}
}
