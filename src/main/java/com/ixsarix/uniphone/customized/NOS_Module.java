/*
 * Customizes the app for one customer by overriding the default CustomerModule with a custom font,
 * a tab bar that starts with the keypad, image action buttons, grouped number display,
 * nine-character number validation, its own logging object and no provisioning.
 * CreateActionbarTabs builds the tabs on a fresh start. RestoreActionbarTabs rebuilds the same tab
 * items in the same order when a saved state exists. GetLoggingInterface creates the logging
 * object on first use and keeps it in _Log for later calls.
 */
package com.ixsarix.uniphone.customized;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.actionbar.ActionbarFontIconButton;
import com.ixsarix.uniphone.actionbar.ActionbarImageButton;
import com.ixsarix.uniphone.actionbar.IActionbar;
import com.ixsarix.uniphone.actionbar.IActionbarItem;
import com.ixsarix.uniphone.calllog.CallLogFragment;
import com.ixsarix.uniphone.customized.NOS.NOS_Log;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.keys.KeypadFragment;
import com.ixsarix.uniphone.menu_more.MenuMoreFragment;
import com.ixsarix.uniphone.phone.contacts.ContactBookFragment;

public class NOS_Module extends CustomerModule
{
	/**
	 * Separate from the base class's private tag, so errors from sendInviteSMS here are logged
	 * under this module's name.
	 */
	private final String LOG_TAG = "NOS Module";
	/**
	 * Cache for the logging object; stays null until GetLoggingInterface first runs.
	 */
	protected ICustomerLoggingAPI _Log = null;

	public NOS_Module(Context context)
	{
		super(context);
	}	
	
	@Override
	public String getDefaultFontAssetName()
	{
		// Where the base returns null, this module names a fixed font file.
		return "AzoSansWozo-Regular.ttf";
	}

	/**
	 * Creates the actionbar tabs for the app.
	 * 
	 * @param master - Interface to manage the Actionbar tabs
	 */
	@Override
	public void CreateActionbarTabs(IActionbar master, boolean NativeMode)
	{
        Fragment fw;
		int tab, resLabel, resIcon, resId, startID = 0;
		if ( NativeMode ) // At this customer, keypad is not visible. So it won't be in the tabbar.
			startID = 3;
        
		// Native mode starts at 3, so the loop adds only the More tab; otherwise four tabs are
		// added with Keypad at index 0.
		for ( tab = startID; tab < 4; tab++ )
		{
			// Keypad == 0, Contacts == 1, CallLog == 2, More == 3
			switch ( tab ) 
			{
			case 0:
	    		resId = R.id.Tab_Keypad;
				resIcon = R.string.tabmenu_font_keypad;
				resLabel = R.string.tab_phone;
	            fw = new KeypadFragment();
	        	break;
			case 1:
	    		resId = R.id.Tab_Contacts;
				resIcon = R.string.tabmenu_font_contact;
				resLabel = R.string.tab_contacts;
				fw = new ContactBookFragment();				
	        	break;
	        	
			case 2:
	    		resId = R.id.Tab_CallLog;
				resIcon = R.string.tabmenu_font_call_log;
				resLabel = R.string.tab_calllog;
				fw = new CallLogFragment();
				break;
				
			case 3:
				resId = R.id.Tab_More;
				resIcon = R.string.tabmenu_font_more;
				resLabel = R.string.tab_more;
				fw = new MenuMoreFragment();
				break;
				
			default:
				continue;
			}
 
 			// The label string also serves as the button's description, and the font icon comes
 			// from a string resource.
 			IActionbarItem tabStrip = new ActionbarFontIconButton(master, true, resId, resIcon, resLabel, resLabel);	
 			master.addTab(tabStrip, fw);
		}
	}

	@Override
	public void RestoreActionbarTabs(Bundle aSavedInstanceState, IActionbar UPActionbar, boolean NativeMode)
	{
		// No saved state means a fresh start, so the tabs are created and added from scratch.
		if ( aSavedInstanceState == null )
		{
			CreateActionbarTabs(UPActionbar, NativeMode);
		}
		else
		{	
			IActionbarItem tabStrip;
			int tab, resId, resIcon, resLabel, startID = 0;
			if ( NativeMode )
				startID = 3;
			// Cases must stay in step with CreateActionbarTabs, since the restore index is taken
			// from the loop position.
			for ( tab = startID; tab < 4; tab++ )
			{
				switch ( tab ) 
				{
				case 0:
		    		resId = R.id.Tab_Keypad;
					resIcon = R.string.tabmenu_font_keypad;
					resLabel = R.string.tab_phone;
					break;
				case 1:
		    		resId = R.id.Tab_Contacts;
					resIcon = R.string.tabmenu_font_contact;
					resLabel = R.string.tab_contacts;
					break;
				case 2:
	    			resId = R.id.Tab_CallLog;
					resIcon = R.string.tabmenu_font_call_log;
					resLabel = R.string.tab_calllog;
					break;
				case 3:
					resId = R.id.Tab_More;
					resIcon = R.string.tabmenu_font_more;
					resLabel = R.string.tab_more;
					break;
				default:
					continue;
				}

				tabStrip = new ActionbarFontIconButton(UPActionbar, true, resId, resIcon, resLabel, resLabel);	
	 			// The index matches the order in CreateActionbarTabs, so in native mode More is
	 			// restored at 0.
	 			UPActionbar.restoreTab(aSavedInstanceState, tabStrip, tab - startID);
			}
		}
	}

	/**
	 * The search text items (Action_Search in tablet mode, Action_SearchField) come from the base.
	 */
	@Override
	public IActionbarItem CreateActionBarButton(IActionbar master, int id)
	{
		IActionbarItem action = null;
		if ( id == R.id.Action_Delete )
		{
			action = new ActionbarImageButton(master, id, R.drawable.ic_trashcan, R.string.Trashcan_cDesc);
		}
		else if ( id == R.id.Action_AddContact || id == R.id.Action_AddCallContact )
		{
			action = new ActionbarImageButton(master, id, R.drawable.ic_addcontact, R.string.AddContact_cDesc );
		}
		else if ( id == R.id.Action_Search && !master.isTabletMode() )
		{
			action = new ActionbarImageButton(master, id, R.drawable.ic_search, R.string.Search_cDesc );
		}
		else if ( id == R.id.Action_Invite )
		{
			action = new ActionbarImageButton(master, id, R.drawable.ic_invite, R.string.Invite_cDesc );
		}
		else if ( id == R.id.Action_Edit )
		{
			action = new ActionbarImageButton(master, id, R.drawable.ic_edit, R.string.Edit_cDesc );
		}
		else
		{
			// Any other id goes to the base, which returns null for ids it does not handle.
			action = super.CreateActionBarButton(master, id);
		}
		
		return action;
	}

	@Override
	public int GetFragmentIconType(int FragmentID)
	{
		final int WORD = 0;
		
		// Returns 0 for every FragmentID rather than one of the DetailFragmentFactory icon type
		// constants the base uses.
		return WORD;
	}
	  /**
     * Splits the number into blocks of three characters separated by spaces.
     * A number starting with '+' gets a first block of four characters.
     */
	@Override
    public String FormatPhoneNumber(String unformattedNumber)
    {
		String Number = "";
		// Null and numbers of three characters or fewer are returned unchanged.
		if ( unformattedNumber != null && unformattedNumber.length() > 3 )
		{
			int iStart = 0;
			int iLen = unformattedNumber.length();
			int chunk = 3; // Size of a block
			// For example "+31612345678" (12 characters) becomes "+316 123 456 78", and
			// "912345678" becomes "912 345 678".
			if ( unformattedNumber.startsWith("+") )
				chunk = 4;
			while (iStart < iLen)
			{
				//Verify we are not at the start of the number to begin adding spaces
				if ( iStart != 0)
					Number += ' '; 

				// Shortens the last block so substring stays within the string.
				if (iStart + chunk > iLen)
					chunk = iLen-iStart;
					
				Number += unformattedNumber.substring (iStart, iStart + chunk);
				iStart += chunk;
				// Only the first block can be four long; every later block is three.
				chunk = 3;
			}
		}
		else
		{
			Number = unformattedNumber;
		}
		
	    return Number;
    }
	    
	@Override
	public int ValidatePhoneNumber(String sNumber)
	{
		// The base check runs first (17 or more characters, or any character other than a digit or
		// '+'), and its error is kept if set.
		int errorID = super.ValidatePhoneNumber(sNumber);
		
		// Otherwise the length must be exactly nine, with '+' counted, so "+12345678" passes but
		// "+351912345678" fails.
		if ( errorID == 0 && sNumber.length() != 9 )
			errorID = R.string.error_telephone_number_length;
		
		return errorID;
	}


    /* (non-Javadoc)
	 * @see com.ixsarix.uniphone.customized.CustomerModule#sendInviteSMS(java.lang.String)
	 */
	@Override
	public void sendInviteSMS(String asTextMessageNumber)
	{
        // Builds the same SMS intent as the base method; a failure, such as no app to handle it,
        // is logged under this module's tag rather than thrown.
        try
        {
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.setData(Uri.parse("sms:" + asTextMessageNumber));
            sendIntent.putExtra("sms_body", String.format(m_resources.getString(R.string.invite_contact_sms_body), Csettings.getSipNumber()));
            sendIntent.putExtra("address", asTextMessageNumber);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            m_context.startActivity(sendIntent);
        }
        catch(Exception e)
        {
            UniPhoneLog.e(LOG_TAG, e.getMessage());
        }
	}

	@Override
	public boolean hasLoggingInterface()
	{
		return true;
	}

	@Override
	public ICustomerLoggingAPI GetLoggingInterface()
	{
		// PullLogSettings runs only when the object is first created; later calls return the same
		// object.
		if ( _Log == null )
		{
			_Log = new NOS_Log(m_context);
			_Log.PullLogSettings();
		}
		
		return _Log;
	}

    /**
     * If exists, allows customer modules to create their own customer provisioning logic.
     * @return
     */
    public boolean hasProvisioningInterface()
    {
        // Unlike the base, which returns true, this module reports no provisioning.
        return false;
    }

    /**
     * If overruled, allows customer modules to create their own customer provisioning logic.
     * @return ICustomerProvisioning
     */
    public ICustomerProvisioningAPI GetProvisioningInterface()
    {
        // Null matches hasProvisioningInterface returning false.
        return null;
    }

}
