/*
 * Tracks which app activities are visible as bits in a static mask and uses it, with the service,
 * tab activity and phone view supplied through setters, to bring the app forward and later send it
 * back. Activities report visibility through setActivityIsInForeground. bringUniPhoneToForeground
 * chooses a path from the references and mask, and may record that it raised the app itself.
 * sendUniPhoneToBackgroundAccordingPreviousVisibilityState consumes that record, so one raise
 * pairs with one return. The starting paths call m_Service, so setService must come first.
 */
package com.ixsarix.uniphone.screen;

import android.content.Intent;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneMainTabActivity;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.phone.PhoneViewInterface;

public class VisibilityHandler
{
	private static final String LOG_TAG = "VisibilityHandler";

	private UniPhoneService            m_Service = null;
	private UniPhoneMainTabActivity    m_TabActivity = null;
	private PhoneViewInterface         m_PhoneView = null;
	/**
	 * Set only when a caller asked to remember and this handler raised the app; cleared once the
	 * app is sent back.
	 */
	private boolean m_bSendUniPhoneToBackground = false;
	
	private static final int NOT_VISIBLE = 0X0;
	
	public static final int PHONE_VIEW_ACTIVITY					= 0x1;
	public static final int BUDDY_LIST_ACTIVITY					= 0x2;
	public static final int CHAT_ACTIVITY						= 0x4;
	public static final int QUERY_DIALING_LINE_ACTIVITY 		= 0x8;
	public static final int HELP_ACTIVITY       				= 0x10;
	public static final int USER_PREFERENCES_ACTIVITY      	    = 0x20;
	public static final int CONFIG_WIZARD_ONE					= 0x40;
	public static final int CONFIG_WIZARD_TWO					= 0x80;
	public static final int CONFIG_WIZARD_THREE					= 0x100;
	public static final int INTERNAL_CALL_LOG_ACTIVITY			= 0x200;
	public static final int INTERNAL_CALL_LOG_DETAILS_ACTIVITY 	= 0x400;
	public static final int INTERNAL_CONTACT_BOOK_ACTIVITY 		= 0x800;
	public static final int INTERNAL_CONTACT_DETAILS_ACTIVITY 	= 0x1000;
	public static final int MENU_MORE_ACTIVITY					= 0x2000;
	public static final int MENU_MORE_INFO_ACTIVITY 			= 0x4000;
	public static final int MENU_MORE_RINGTONE_ACTIVITY			= 0x8000;
	public static final int MENU_MORE_SETTINGS_ACTIVITY			= 0x10000;
	public static final int MENU_MORE_SHARE_ACTIVITY			= 0x20000;
	public static final int MENU_MORE_DEBUG_ACTIVITY			= 0x40000;
	
	/**
	 * Static, so every instance shares it; phone view plus chat visible gives 0x1 | 0x4 = 0x5.
	 */
	private static int s_nUniPhoneActivitiesVisibilityState = NOT_VISIBLE;
	
	/**
	 * The query-dialing-line activity alone does not count: 0x8 gives false, 0x9 gives true.
	 */
	public static boolean isUniPhoneInForeground()
	{
		boolean bResult = false;
		
		if ( (s_nUniPhoneActivitiesVisibilityState != NOT_VISIBLE) &&
		     (s_nUniPhoneActivitiesVisibilityState != QUERY_DIALING_LINE_ACTIVITY) )
		{
			bResult = true;
		}
		
		return bResult;
	}
	
	/**
	 * Setting a bit twice leaves one bit, and clearing touches only the given bits, so a combined
	 * mask updates several activities at once.
	 */
	public static void setActivityIsInForeground(int naActivity, boolean baIsInForeground)
	{
		// for debugging purposes
		UniPhoneLog.v(LOG_TAG,"Setting visibility state: " + baIsInForeground +" for activity: " + naActivity);
		if (baIsInForeground)
		{
			s_nUniPhoneActivitiesVisibilityState |= naActivity;
		}
		else
		{
			s_nUniPhoneActivitiesVisibilityState &= ~naActivity;
		}
		
		UniPhoneLog.v(LOG_TAG,"Visibility state is now: " + Integer.toBinaryString(s_nUniPhoneActivitiesVisibilityState));
	}
	
	public void bringUniPhoneToForeground(boolean baRememberPreviousVisibilityState)
	{
		UniPhoneLog.d(LOG_TAG, "bringUniPhoneToForeground: " + baRememberPreviousVisibilityState);
	
		boolean bUniPhoneWasAutomaticallyBroughtToForeground = false;
	
		if (m_TabActivity == null)
		{
			Intent bringUniPhoneToForeground = new Intent(m_Service,  UniPhoneMainTabActivity.class);
			bringUniPhoneToForeground.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			m_Service.startActivity(bringUniPhoneToForeground);
			bUniPhoneWasAutomaticallyBroughtToForeground = true;
			UniPhoneLog.d(LOG_TAG, "create tabs view");

		}
		else if (m_PhoneView == null)
		{
			if (!FeatureManager.isNativeModeDefaultState(m_Service) )
			{
				m_TabActivity.UPActionbar.setSelectedNavigationItemByTab(R.id.Tab_Keypad);
			}
			
			bUniPhoneWasAutomaticallyBroughtToForeground = true;
			UniPhoneLog.d(LOG_TAG, "create phone view activity");

		}
		else if (isUniPhoneInForeground() == false)
		{
			Intent bringUniPhoneCallsToFront =  new Intent(m_Service, UniPhoneMainTabActivity.class);
			bringUniPhoneCallsToFront.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			bringUniPhoneCallsToFront.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			m_Service.startActivity(bringUniPhoneCallsToFront);
			bUniPhoneWasAutomaticallyBroughtToForeground = true; 
			UniPhoneLog.d(LOG_TAG, "show uniphone");
		}
		else if( (s_nUniPhoneActivitiesVisibilityState & PHONE_VIEW_ACTIVITY) != PHONE_VIEW_ACTIVITY)
		{
			Intent bringUniPhoneCallsToFront =  new Intent(m_Service, UniPhoneMainTabActivity.class);
			bringUniPhoneCallsToFront.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			m_Service.startActivity(bringUniPhoneCallsToFront);
		}
		
		// Once true, a later call cannot reset it to false; only
		// sendUniPhoneToBackgroundAccordingPreviousVisibilityState clears it.
		if ((baRememberPreviousVisibilityState) && (m_bSendUniPhoneToBackground == false) )
		{
			m_bSendUniPhoneToBackground = bUniPhoneWasAutomaticallyBroughtToForeground;
		}
	}
	
	public void sendUniPhoneToBackground()
	{
		if (m_TabActivity != null)
		{
			UniPhoneLog.d(LOG_TAG, "Send UniPhone to background");
			// Passing true moves the whole task back even when the tab activity is not its root.
			m_TabActivity.moveTaskToBack(true);
		}
	}

	public void sendUniPhoneToBackgroundAccordingPreviousVisibilityState()
	{
		if (m_bSendUniPhoneToBackground)
		{
			this.sendUniPhoneToBackground();
			m_bSendUniPhoneToBackground = false;
		}
	}
	
	/**
	 * Returns false, changing nothing, until setTabsView has supplied a tab activity.
	 */
	public boolean setCurrentTab(int naNewTab)
	{
		boolean bResult = false;
		
		if (m_TabActivity != null)
		{
			m_TabActivity.UPActionbar.setSelectedNavigationItemByTab(naNewTab);
			
			bResult = true;
		}
		
		return bResult;
	}

	public void setPhoneView(PhoneViewInterface aPhoneView)
	{
		m_PhoneView = aPhoneView;
	}
	
	public void setService(UniPhoneService aService)
	{
		this.m_Service = aService;
	}
	
	public void setTabsView(UniPhoneMainTabActivity aTabsView)
	{
		m_TabActivity = aTabsView;
	}
	

}
