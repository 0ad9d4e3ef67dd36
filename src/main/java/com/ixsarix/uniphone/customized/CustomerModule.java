package com.ixsarix.uniphone.customized;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import com.ixsarix.uniphone.DetailFragmentFactory;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.actionbar.ActionTabEntry;
import com.ixsarix.uniphone.actionbar.ActionbarEditField;
import com.ixsarix.uniphone.actionbar.ActionbarFontIconButton;
import com.ixsarix.uniphone.actionbar.ActionbarFontIconEditField;
import com.ixsarix.uniphone.actionbar.ActionbarTabFactory;
import com.ixsarix.uniphone.actionbar.IActionbar;
import com.ixsarix.uniphone.actionbar.IActionbarItem;
import com.ixsarix.uniphone.jni.Csettings;

/**
 * Default Customer module, used when no customer specific module applies.
 */
public class CustomerModule
{
	/**
	 * Private, so subclasses cannot see it. Each subclass that logs declares its own tag.
	 */
	private final String LOG_TAG = "Customer Module";
	protected Context m_context = null;
    protected Resources m_resources;
	protected String s_SERVICE_URL;
	/**
	 * Public defaults. A subclass may overwrite them after super(); Elisa_Module sets 0.55 and
	 * 0.17.
	 */
	public float f_keyRatio = 0.60f;
    public float f_subkeyRatio = 0.20f;


	/**
	 * The service URL is read once here, so later resource changes are not picked up. Subclasses
	 * append it to their invite text.
	 */
	public CustomerModule(Context context)
	{
		m_resources = context.getResources();
		s_SERVICE_URL = m_resources.getString(R.string.default_service_url);
		m_context = context;
	}

	/**
	 * Creates the actionbar tabs for the app.
	 * 
	 * @param master - Interface to manage the Actionbar tabs
	 */
	public void CreateActionbarTabs(IActionbar master, boolean NativeMode)
	{
		// With startID 3 the loop runs only for tab 3, so native mode gets just the More tab.
		int tab, startID = 0;
		if ( NativeMode ) // In native mode only the More tab is in the tabbar.
			startID = 3;
        
		for ( tab = startID; tab < 4; tab++ )
		{
			ActionTabEntry entry;
			
			// Contacts == 0, Keypad == 1, CallLog == 2, More == 3
			switch ( tab ) 
			{
			case 0:
				entry = ActionbarTabFactory.GetTabFragmentEntry(master.getActivity(), R.id.Tab_Contacts);
				break;
			case 1:
				entry = ActionbarTabFactory.GetTabFragmentEntry(master.getActivity(), R.id.Tab_Keypad);
				break;
			case 2:
				entry = ActionbarTabFactory.GetTabFragmentEntry(master.getActivity(), R.id.Tab_CallLog);
				break;
			case 3:
				entry = ActionbarTabFactory.GetTabFragmentEntry(master.getActivity(), R.id.Tab_More);
				break;
			default:
				// Not reachable while the loop stays within 0..3.
				continue;
			}
			IActionbarItem tabStrip = new ActionbarFontIconButton(master, true, entry);	

			// Tabs are added in loop order. RestoreActionbarTabs relies on the same order for its
			// positions.
			master.addTab(tabStrip, entry.fTabPage);
		}
	}
	
	/**
	 * Restore the settings for the actionbar.
	 * @param aSavedInstanceState savedInstanceState from OnCreate and in all relevant Fragments
	 * @param UPActionbar - Actionbar interface class 
	 * @param NativeMode - The current OperMode: False == PBX, true == Native
	 */
	public void RestoreActionbarTabs(Bundle aSavedInstanceState, IActionbar UPActionbar, boolean NativeMode)
	{
		// A null bundle means a fresh start, so the tabs are built instead of restored.
		if ( aSavedInstanceState == null )
		{
			CreateActionbarTabs(UPActionbar, NativeMode);
		}
		else if ( NativeMode )
		{	
			// Restore only the More tab
			IActionbarItem tabStrip;
			ActionTabEntry entry = ActionbarTabFactory.GetTabFragmentEntry(UPActionbar.getActivity(), R.id.Tab_More);
			
			tabStrip = new ActionbarFontIconButton(UPActionbar, true, entry);	
			// More is the only tab in native mode, so it is restored at position 0.
			UPActionbar.restoreTab(aSavedInstanceState, tabStrip, 0);			
		}
		else
		{	
			int tab;
			for ( tab = 0; tab < 4; tab++ )
			{
				ActionTabEntry entry;
				
				switch ( tab ) 
				{
				case 0:
					entry = ActionbarTabFactory.GetTabFragmentEntry(UPActionbar.getActivity(), R.id.Tab_Contacts);
					break;
				case 1:
					entry = ActionbarTabFactory.GetTabFragmentEntry(UPActionbar.getActivity(), R.id.Tab_Keypad);
					break;
				case 2:
					entry = ActionbarTabFactory.GetTabFragmentEntry(UPActionbar.getActivity(), R.id.Tab_CallLog);
					break;
				case 3:
					entry = ActionbarTabFactory.GetTabFragmentEntry(UPActionbar.getActivity(), R.id.Tab_More);
					break;
				default:
					continue;
				}

				IActionbarItem tabStrip = new ActionbarFontIconButton(UPActionbar, true, entry);	
				// The position equals the tab index, which matches the order of
				// CreateActionbarTabs.
				UPActionbar.restoreTab(aSavedInstanceState, tabStrip, tab);
			}
		}
	}

	/**
	 * Returns null for any id not listed here, so callers must handle null.
	 */
	public IActionbarItem CreateActionBarButton(IActionbar master, int id)
	{
		IActionbarItem action = null;
		if ( id == R.id.Action_Delete )
		{
			action = new ActionbarFontIconButton(master, master.isLinearActionbar(), id, R.string.action_font_clear, R.string.action_clear, R.string.Trashcan_cDesc);
		}
		else if ( id == R.id.Action_AddContact || id == R.id.Action_AddCallContact )
		{
			action = new ActionbarFontIconButton(master, master.isLinearActionbar(), id, R.string.action_font_add, R.string.action_add, R.string.AddContact_cDesc);
		}
		else if ( id == R.id.Action_Search )
		{
			if ( master.isTabletMode() ) // The tablet gets an editable search field
				action = new ActionbarFontIconEditField(master, master.isLinearActionbar(), id, R.string.action_font_search, R.string.action_search, R.string.action_search, R.string.Search_cDesc);
			else
				action = new ActionbarFontIconButton(master, master.isLinearActionbar(), id, R.string.action_font_search, R.string.action_search, R.string.Search_cDesc);
		}
		else if ( id == R.id.Action_SearchField )
		{
			action = new ActionbarEditField(master, master.isLinearActionbar(), id, R.string.action_search, R.string.Search_cDesc);
		}
		else if ( id == R.id.Action_Invite )
		{
			action = new ActionbarFontIconButton(master, master.isLinearActionbar(), id, R.string.action_font_invite, R.string.action_invite, R.string.Invite_cDesc);
		}
		else if ( id == R.id.Action_Edit )
		{
			action = new ActionbarFontIconButton(master, master.isLinearActionbar(), id, R.string.action_font_edit, R.string.action_edit, R.string.Edit_cDesc);
		}
		
		return action;
	}
	
	/**
	 * Defines whether the given fragment is shown with icons or as a standard list in text mode.
	 * 
	 * @param FragmentID
	 * @return FRAGMENT_ICON_TYPE
	 */
	public int GetFragmentIconType(int FragmentID)
	{
		// A font icon, whatever the FragmentID.
		return DetailFragmentFactory.FRAGMENT_ICON_TYPE_FONTCHARACTER;
	}
	
	
	/**
	 * Upgrades this configuration with customer specific steps.
	 */
	public void CustomUpgradeConfiguration()
	{
	}
	
	/**
	 * Returns the home country that has to be set during a wizard run. 
	 * If no country returned, none will preset to user.
	 * 
	 * @return a Country
	 */
	public String GetWizardHomeCountry()
	{
		// Null means the wizard presets no country.
		return null;
	}
	
    public String getDefaultFontAssetName()
    {
        // Null means there is no default font asset. NOS_Module returns a .ttf name instead.
        return null;
    }

    /**
     * Allows the customer module to change the unwrapped PhoneNumber to a string that complies with the
     * visual service
     * 
     * @param unformattedNumber
     * @return
     */
    public String FormatPhoneNumber(String unformattedNumber)
    {
	    // Returns the input unchanged, null included.
	    return unformattedNumber;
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
     * @return true, to show today as text.
     */
    public boolean IsShowingTodayInCallLog() 
    {
    	return true;
	}
    
   
    /**
     * Validate the phone number for length and contents
     * 
     * @param sNumber
     * @return return message code R.string id or 0 
     */
    public int ValidatePhoneNumber(String sNumber)
    {
		// Returns 0 when valid, and an empty string is valid. A null number throws, because
		// length() is called on it. Length is checked first, so a 17-character string with letters
		// reports only the length error. A '+' is allowed at any position, so "12+3" passes.
		int errorID = 0;
		if ( sNumber.length() >= 17 ) 
			errorID = R.string.error_telephone_number_length;
		else if ( sNumber.matches(".*[^0-9+].*") ) 
			errorID = R.string.error_telephone_number_validation;
		return errorID;
    }

    public void sendInviteSMS(String asTextMessageNumber)
    {
        try
        {
            // Any exception is logged and swallowed, for example when no app handles the sms: URI.
            // The caller gets no signal that the invite failed.
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.setData(Uri.parse("sms:" + asTextMessageNumber));
            // The invite body is formatted with the user's SIP number as its argument.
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

    /**
     * If exists, allows customer modules to create their own customer logging logic.
     * @return
     */
    public boolean hasLoggingInterface()
    {
        return false;
    }

    /**
     * If overruled, allows customer modules to create their own customer logging logic.
     * @return the ICustomerLogging pointer
     */
    public ICustomerLoggingAPI GetLoggingInterface()
    {
        // Null here goes together with hasLoggingInterface() returning false.
        return null;
    }

    public boolean hasProvisioningInterface()
    {
        return true;
    }

    public ICustomerProvisioningAPI GetProvisioningInterface()
    {
        // The default module provides the Ixsarix provisioning singleton.
        return Ixsarix_Provisioning.getInstance();
    }
}
