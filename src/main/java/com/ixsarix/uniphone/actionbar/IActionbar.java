package com.ixsarix.uniphone.actionbar;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Represents an action bar which consists of different tabs, navigation items, items and be in tablet or
 * in phone mode. Also it can have two different implementations, one which is implemented
 * using a linear layout and another implementation which is implemented using a relative layout.
 */
public interface IActionbar extends IDetailFragmentHandler, View.OnTouchListener {

    ///----------------------------------------------
    // Operation
    ///----------------------------------------------
	
	/**
	 * Add an right-aligned item to the action bar.
	 * Size of action bar should be enough to display it entirely.
	 * @param pItem item
	 * @param nIndex the position to add the item to
	 * @param bEnabled whether to show the item
	 * @return true if the item was added
	 */
	boolean addAction(IActionbarItem pItem, int nIndex, boolean bEnabled);
	
	/**
     * Add a tab to the screen
     * @param pView Tab item
     * @param fragment Fragment object
     * @return true if the tab was added
     */
	boolean addTab(IActionbarItem pView, Fragment fragment);
	
	/**
	 * Same as addTab, plus a resource for the divider shown with this tab.
	 */
	boolean addTab(IActionbarItem pItem, Fragment fragment, int nDividerRessource);
	
	/**
	 * Returns wether this is a tablet layout
	 * @return true if this is a tablet layout
	 */
	boolean isTabletMode();

	/**
	 * Empties the currently visible action items from actionbar
	 */
	void clearActionBar();
	
	/**
	 * Clears all actions in the tab itself
	 */
	void clearAllActions();
	
	/**
	 * Gets the activity this actionbar is show on
	 * @return the activity
	 */
	Activity getActivity();
	
	/**
	 * Gets the position of a tab with a specific id in the action bar
	 * @param nTabId The id of the tab
	 * @return the position or -1 if not found
	 */
	int getPositionForTab(int nTabId);
	
	/**
	 * Gets the id of the currently selected tab
	 * @return the id of the tab
	 */
	int getSelectedTab();
	
	/**
     * Get the total number of tabs
     * @return The number of tabs
     */
	int getTabCount();
	
	/**
	 * Gets the id of a position in the action bar
	 * @param nPosition The position in the action bar
	 * @return the id of the tab on the position, or -1 if there is no tab
	 */
	int getTabFromPosition(int nPosition);
	
	/**
	 * Gets the position of a view in the action bar
	 * @param pView The view
	 * @return the position or -1 if not found in the action bar
	 */
	int getTabPosition(View pView);
	
	/**
	 * Hides the action bar
	 */
	void hideActionbar();

	/**
	 * Hide all actions in the action bar
	 */
	void hideActions();
	
	/**
	 * Determines if the action bar is currently shown
	 * @return true/false
	 */
	boolean isActionbarShowing();
	
	/**
	 * Check to see if the action bar is currently on that specific tab
	 * @param nTabId The tab id to compare it to
	 * @return true if that is indeed the current tab
	 */
	boolean isCurrentTab(int nTabId);
	
	/**
	 * Returns whether this action bar is implemented using a linear layout
	 * @return true if the action bar is implemented as a linear layout
	 */
	boolean isLinearActionbar();	

	/**
	 * Returns whether this action bar is implemented using a relative layout
	 * @return True if the action bar is implemented as a relative layout
	 */
	boolean isRelativeActionbar();
	
	/**
     * Removes a display action
     * @param pItem action item
     */
	boolean removeAction(IActionbarItem pItem);
	
	/**
	 * Takes a tab id, as from getSelectedTab, not a position.
	 */
	boolean removeTab(int nTabId);

    /**
     * Restore tab within the actionbars
     * @param savedInstanceState The Bundle object
     * @param pView Tab item
     * @param nId The tab id
     */
	void restoreTab(Bundle savedInstanceState, IActionbarItem pView, int nId);
	
	/**
	 * nVisibility is a View visibility constant applied to the divider beside the given item.
	 */
	void setActionDividerVisibility(IActionbarItem pItem, int nVisibility);
	
	/**
     * Set action visibility
     * @param action action item
     * @param visible The visibility value
     */
	void setActionVisibility(IActionbarItem action, int visible);
	
	/**
	 * Marks the given item as focused or not.
	 */
	void setIsFocused(IActionbarItem pItem, boolean bFocused);

    /**
     * Set the selected navigation item in the panel
     * @param position Position to be selected
     */
	void setSelectedNavigationItem(int position);

    /**
     * Set a tab selected in the panel for a given tab id
     * @param id The tab id
     */
	void setSelectedNavigationItemByTab(int id);

    /**
     * Set the view pager instance
     * @param viewPager View pager instance
     */
	void setViewPager(ViewPager viewPager);
	
	/**
	 * Show the action bar
	 */
	void showActionbar();

	/**
	 * Show all actions in the actio bar
	 */
	void showActions();
}
