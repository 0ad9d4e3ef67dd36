package com.ixsarix.uniphone.customized;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ixsarix.uniphone.DetailFragmentFactory;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.actionbar.ActionbarIconButton;
import com.ixsarix.uniphone.actionbar.IActionbar;
import com.ixsarix.uniphone.actionbar.IActionbarItem;
import com.ixsarix.uniphone.calllog.CallLogFragment;
import com.ixsarix.uniphone.keys.KeypadFragment;
import com.ixsarix.uniphone.menu_more.MenuMoreFragment;
import com.ixsarix.uniphone.phone.contacts.ContactBookFragment;

public class Elisa_Module extends CustomerModule
{

	public Elisa_Module(Context context)
	{
		super(context);
		// These overwrite the base defaults, which super() has already set.
		f_keyRatio = 0.55f;
		f_subkeyRatio = 0.17f;
	}	
	
	@Override
	public void CreateActionbarTabs(IActionbar master, boolean NativeMode)
	{
        Fragment fw;
		int tab, resIdIcon, resIdText, resId, startID = 0;
		// Only tab 3 (More) is created in native mode.
		if ( NativeMode ) // At this customer, keypad shouldn't be visible. So it won't be in the tabbar.
			startID = 3;
        
		for ( tab = startID; tab < 4; tab++ )
		{
			// Contacts == 0, Keypad == 1, CallLog == 2, More == 3
			switch ( tab ) 
			{
			case 0:
	    		resId = R.id.Tab_Contacts;
				resIdIcon = R.drawable.menu_contacts_focused;
				resIdText = R.string.tab_contacts;

				// Fragments are created only on a fresh build. Restore passes only the tab strip,
				// not a fragment.
				fw = new ContactBookFragment();				
	        	break;
	        	
			case 1:
	    		resId = R.id.Tab_Keypad;
				resIdIcon = R.drawable.menu_keypad_focused;
				resIdText = R.string.tab_phone;

	            fw = new KeypadFragment();
	        	break;
	        	
			case 2:
	    		resId = R.id.Tab_CallLog;
				resIdIcon = R.drawable.menu_calllog_focused;
				resIdText = R.string.tab_calllog;
				
				fw = new CallLogFragment();
				break;
				
			case 3:
				resId = R.id.Tab_More;
				resIdIcon = R.drawable.menu_more_focused;
				resIdText = R.string.tab_more;

				fw = new MenuMoreFragment();
				break;
				
			default:
				continue;
			}
 
 			// resIdText is passed for both text arguments.
 			IActionbarItem tabStrip = new ActionbarIconButton(master, true, resId, resIdIcon, resIdText, resIdText);	

			master.addTab(tabStrip, fw);
		}
	}

	@Override
	public void RestoreActionbarTabs(Bundle aSavedInstanceState, IActionbar UPActionbar, boolean NativeMode)
	{
		if ( aSavedInstanceState == null )
		{
			CreateActionbarTabs(UPActionbar, NativeMode);
		}
		else
		{	
			IActionbarItem tabStrip;
			int tab, resId, resIdIcon, resIdText, startID = 0;
			if ( NativeMode )
				startID = 3;
			// Uses the same startID as create, so native mode restores only More, at index 0.
			for ( tab = startID; tab < 4; tab++ )
			{
				switch ( tab ) 
				{
				case 0:
		    		resId = R.id.Tab_Contacts;
					resIdIcon = R.drawable.menu_contacts_focused;
					resIdText = R.string.tab_contacts;
					break;
				case 1:
		    		resId = R.id.Tab_Keypad;
					resIdIcon = R.drawable.menu_keypad_focused;
					resIdText = R.string.tab_phone;
					break;
				case 2:
		    		resId = R.id.Tab_CallLog;
					resIdIcon = R.drawable.menu_calllog_focused;
					resIdText = R.string.tab_calllog;
					break;
				case 3:
					resId = R.id.Tab_More;
					resIdIcon = R.drawable.menu_more_focused;
					resIdText = R.string.tab_more;
					break;
				default:
					continue;
				}

				tabStrip = new ActionbarIconButton(UPActionbar, true, resId, resIdIcon, resIdText, resIdText);	

	 			// The index must match the order used in CreateActionbarTabs.
	 			UPActionbar.restoreTab(aSavedInstanceState, tabStrip, tab - startID);
			}
		}
	}

	/**
	 * The call log and contact details and the settings, info, help and ringtone pages show an
	 * image icon. All others, including the empty fragment and the share page, show a font icon.
	 */
	public int GetFragmentIconType(int FragmentID)
	{
		switch(FragmentID)
		{
			case DetailFragmentFactory.FRAGMENT_CALLLOG_DETAIL:
			case DetailFragmentFactory.FRAGMENT_CONTACT_DETAIL:
			case DetailFragmentFactory.FRAGMENT_MENUMORE_SETTINGS:
			case DetailFragmentFactory.FRAGMENT_MENUMORE_INFO:
			case DetailFragmentFactory.FRAGMENT_MENUMORE_HELP:
			case DetailFragmentFactory.FRAGMENT_MENUMORE_RINGTONE:
				return DetailFragmentFactory.FRAGMENT_ICON_TYPE_IMAGE;
			default:
				return DetailFragmentFactory.FRAGMENT_ICON_TYPE_FONTCHARACTER;
		}
	}
	  /**
     * Allow the CallLog Timestamp to show the time of the log.
     * 
     * @return false, to hide the time stamp
     */
    public boolean IsShowingTimeInCallLog() 
    {
    	return false;
    }
    
    /**
     * Allow time stamp in calllog to show today as text when log happened today.
     * 
     * @return false, to replace todays date with time stamp
     */
    public boolean IsShowingTodayInCallLog() 
    {
    	// Returns false, so a call from today is not labelled with "today" text.
    	return false;
	}

    public boolean hasProvisioningInterface()
    {
        return true;
    }

    public ICustomerProvisioningAPI GetProvisioningInterface()
    {
        // Elisa_Module uses the Elisa provisioning singleton instead of the default.
        return Elisa_Provisioning.getInstance();
    }
}
