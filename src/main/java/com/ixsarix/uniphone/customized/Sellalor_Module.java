package com.ixsarix.uniphone.customized;

import android.content.Context;

public class Sellalor_Module extends CustomerModule
{
	public Sellalor_Module(Context context)
	{
		super(context);
	}	
	
	public int GetFragmentIconType(int FragmentID)
	{
		// Always 1, the same as the base.
		final int FRAGMENT_ICON_TYPE = 1;
		
		return FRAGMENT_ICON_TYPE;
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
     * If exists, allows customer modules to create their own customer provisioning logic.
     * @return ICustomerProvisioning
     */
    public ICustomerProvisioningAPI GetProvisioningInterface()
    {
        // Sellalor_Module replaces the default provisioning with the Sellalor singleton.
        return Sellalor_Provisioning.getInstance();
    }
}
