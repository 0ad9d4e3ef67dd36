/*
 * Plain holder that links a tab page fragment to its id and to resource ids for its icon text,
 * button text and content description.
 */
package com.ixsarix.uniphone.actionbar;

import android.support.v4.app.Fragment;

public class ActionTabEntry {

	public int id = 0;
	public int iconText= 0;
	public int btnText= 0;
	public int cDesc= 0;
	public Fragment fTabPage = null;
	
	/**
	 * All fields keep their defaults: zero ids and no page.
	 */
	ActionTabEntry()
	{
		
	}
	
	ActionTabEntry(Fragment TabPage,int ID, int IconText, int BtnText,int cDesc)
	{
		this.id = ID;
		this.iconText = IconText;
		this.btnText = BtnText;
		this.cDesc = cDesc;
		this.fTabPage = TabPage;
	}
	
}
