package com.ixsarix.uniphone.customized;

import android.content.Context;

import com.ixsarix.uniphone.DetailFragmentFactory;

public class Nokia_Module extends CustomerModule
{
	public Nokia_Module(Context context)
	{
		super(context);
	}	
	
	public int GetFragmentIconType(int FragmentID)
	{
		// A font icon, the same as the base.
		return DetailFragmentFactory.FRAGMENT_ICON_TYPE_FONTCHARACTER;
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
     * @return false, to hide text Today and show timestamp in calllog.
     */
    public boolean IsShowingTodayInCallLog() 
    {
    	// Returns false, so no "today" text appears in the call log.
    	return false;
	}

    /**
     * If exists, allows customer modules to create their own customer provisioning logic.
     * @return
     */
    public boolean hasProvisioningInterface()
    {
        return true;
    }

    /**
     * If overruled, allows customer modules to create their own customer provisioning logic.
     * @return ICustomerProvisioning
     */
    public ICustomerProvisioningAPI GetProvisioningInterface()
    {
        // Nokia_Module replaces the default provisioning with the Nokia singleton.
        return Nokia_Provisioning.getInstance();
    }
}
