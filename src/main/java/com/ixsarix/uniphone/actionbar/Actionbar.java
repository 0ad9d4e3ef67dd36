/*
 * Base class for the tab and action bars. Three sequences share one order: the tabs list, the tab
 * bar's child views and the adapter's fragment pages, so index i means the same tab in each.
 * selectedNavigationItem holds that index. Actions are keyed by item id in actions, with their tab
 * and visibility. The main-activity constructor wires the tab bar and pager; the details
 * constructor does not, so addTab and removeTab return false there. Subclasses supply selection
 * and action layout.
 */
package com.ixsarix.uniphone.actionbar;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.MainTabFragmentAdapter;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UiUtilities;
import com.ixsarix.uniphone.UniPhoneMainTabActivity;
import com.ixsarix.uniphone.UniphoneDetailsActivity;
import com.ixsarix.uniphone.customized.CustomerModule;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public abstract class Actionbar implements IActionbar,IDetailFragmentHandler,
		View.OnTouchListener,View.OnClickListener {

	protected FragmentActivity m_activity = null;
	protected FragmentManager m_manager = null;
	protected ViewPager viewPager = null;
	protected MainTabFragmentAdapter m_adapter = null;
	protected View m_actionBar = null;
	protected LinearLayout m_tabBar = null;
	protected CustomerModule m_custom = null;
	/**
	 * -1 means no tab is selected.
	 */
	int selectedNavigationItem = -1;
	/**
	 * Kept in the same order as the tab bar's children and the adapter's pages.
	 */
	ArrayList<IActionbarItem> tabs = new ArrayList<IActionbarItem>();
	/**
	 * LinkedHashMap keeps actions in insertion order, keyed by the item's id.
	 */
	LinkedHashMap<Integer,ActionEntry> actions  = new LinkedHashMap<Integer,ActionEntry>();
	
	protected int m_focusTint;
	protected int m_unfocusTint;
	protected int m_PressedColor;
	protected int m_UnpressedColor;
	protected int m_FocusColor;
	protected int m_FocusPressedColor;

	public Actionbar(UniPhoneMainTabActivity main) {
		m_activity = main;
		m_tabBar = m_activity.findViewById(R.id.customTabBar);
		m_actionBar = m_activity.findViewById(R.id.customActionBar);
		viewPager = m_activity.findViewById(R.id.pager);
		m_manager = m_activity.getSupportFragmentManager();
		// The customization module comes from the main activity rather than from FeatureManager.
		m_custom = main.m_custom;
		Resources res = m_activity.getResources();
		m_focusTint = res.getColor(R.color.Menu_Focused_tint);
		m_unfocusTint = res.getColor(R.color.Menu_Unfocused_tint);
		m_PressedColor = res.getColor(R.color.Tab_Pressed);
		m_UnpressedColor = res.getColor(R.color.Tab_Unpressed);
		m_FocusColor = res.getColor(R.color.Tab_Focused);
		m_FocusPressedColor = res.getColor(R.color.Tab_Focused_Pressed);
	}

	/**
	 * Leaves m_tabBar and viewPager null, because the detail screen has only an action bar.
	 */
	public Actionbar(UniphoneDetailsActivity detail) {

		actions  = new LinkedHashMap<Integer,ActionEntry>();
		
		m_activity = detail;
		m_actionBar = m_activity.findViewById(R.id.customActionBar);
		m_manager = m_activity.getSupportFragmentManager();
		m_custom = FeatureManager.getCustomizationModule(detail);
		Resources res = m_activity.getResources();
		m_focusTint = res.getColor(R.color.Menu_Focused_tint);
		m_unfocusTint = res.getColor(R.color.Menu_Unfocused_tint);
		m_PressedColor = res.getColor(R.color.Tab_Pressed);
		m_FocusColor = res.getColor(R.color.Tab_Focused);
		m_UnpressedColor = res.getColor(R.color.Tab_Unpressed);
		m_FocusPressedColor = res.getColor(R.color.Tab_Focused_Pressed);
	}

	@Override
	public boolean addTab(IActionbarItem tabItem, Fragment fragment) {

		if(m_tabBar!=null)
		{
			View tabView = tabItem.getView();
			tabView.setOnTouchListener(this);
			tabView.setOnClickListener(this);
			m_tabBar.addView(tabView);
			tabs.add(tabItem);
			// The adapter is read from the pager on each add, so m_adapter follows any adapter set
			// on the pager.
			m_adapter = (MainTabFragmentAdapter) viewPager.getAdapter();
			m_adapter.AddTabFragment(fragment);
			return true;

		}
		
		return false;
	}

	@Override
	public boolean addTab(IActionbarItem tabItem, Fragment fragment, int index) {
		if(m_tabBar!=null)
		{
			View tabView = tabItem.getView();
			tabView.setOnTouchListener(this);
			tabView.setOnClickListener(this);
			m_tabBar.addView(tabView,index);
			tabs.add(index, tabItem);
			m_adapter = (MainTabFragmentAdapter) viewPager.getAdapter();
			m_adapter.AddTabFragment(fragment, index);
			// Shifts the selection so it stays on the same tab; for example, with tab 2 selected,
			// an insert at 1 moves the selection to 3.
			if(selectedNavigationItem >= index)
				++selectedNavigationItem;
			return true;
		}
		else
		{
			return false;
		}
		
	}

	@Override
	public abstract boolean addAction(IActionbarItem action, int tab,
			boolean asCustom);

	@Override
	public boolean removeTab(int Tab) 
	{
		if(m_tabBar!=null)
		{
			// Tab is a view id; its child position in the bar indexes both the list and the
			// adapter.
			View tabView = m_tabBar.findViewById(Tab);
			if(tabView != null)
			{
				int index = m_tabBar.indexOfChild(tabView);
				m_tabBar.removeView(tabView);
				tabs.remove(index);
				// m_adapter must already have been set by an earlier addTab, restoreTab or
				// setViewPager.
				m_adapter.RemoveTabFragment(index);
				// Keeps the selection on the same tab, as addTab does for an insert.
				if(selectedNavigationItem > index)
					--selectedNavigationItem;
				return true;
			}
		}
		
		return false;
	}

	@Override
	public void restoreTab(Bundle aSavedInstanceState,IActionbarItem tabItem,int index) 
	{

			// Unlike addTab, there is no null check on m_tabBar here.
			View tabView = tabItem.getView();
			tabView.setOnTouchListener(this);
			tabView.setOnClickListener(this);
			tabs.add(index, tabItem);
			m_tabBar.addView(tabView,index);
			// The page is looked up in saved state under "FragmentPage" plus the index and added
			// to the adapter without an index; if it is not found, only the tab view is added.
			Fragment fragment = m_manager.getFragment(aSavedInstanceState, "FragmentPage"+index);
			if(fragment != null)
			{
				m_adapter = (MainTabFragmentAdapter) viewPager.getAdapter();
				m_adapter.AddTabFragment(fragment);
			}
		
	}
	
	
	
	@Override
	public void clearActionBar() {
		// Clears actions, tab views, the tab list and the adapter's pages, then sets the adapter
		// on the pager again.
		clearAllActions();
		m_tabBar.removeAllViews();
		tabs.clear();
		m_adapter.RemoveAllTabFragments();
		viewPager.setAdapter(m_adapter);
	}

	protected View CreateActionDivider()
	{
		Resources res = m_activity.getResources();
		//Create divider
		View div = new View(m_activity);
		// Builds a vertical line of width min1px, full bar height and equal top and bottom
		// margins.
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				res.getDimensionPixelSize(R.dimen.min1px),
				LinearLayout.LayoutParams.MATCH_PARENT);
		final int TBmargin = res.getDimensionPixelSize(R.dimen.ActionTabBarItemTBpadding);
		params.topMargin = TBmargin;
		params.bottomMargin = TBmargin;
		div.setLayoutParams(params);
		div.setBackgroundColor(res.getColor(R.color.Actionbar_lines));
		return div;
	}

	@Override
	public abstract Fragment getVisibleDetailFragment();

	@Override
	public Activity getActivity() {
		return m_activity;
	}
	
	@Override
	public int getSelectedTab()
	{
		return selectedNavigationItem;
	}

	@Override
	public int getTabCount()
	{
		return tabs.size();
	}

	@Override
	public abstract boolean isLinearActionbar();

	@Override
	public abstract boolean isRelativeActionbar();

	@Override
	public int getTabPosition(View tab) {
		return getPositionForTab(tab.getId());
	}

	@Override
	public int getTabFromPosition(int pos) {
		// Throws IndexOutOfBoundsException when pos is outside the tab list.
		return tabs.get(pos).getId();
	}

	/**
	 * Linear search by id; returns -1 when no tab has that id.
	 */
	@Override
	public int getPositionForTab(int id) {
		if (tabs != null) {
			for (int i = 0; i < tabs.size(); i++) {
				if (tabs.get(i).getId() == id) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	public void hideActionbar() {
		m_tabBar.setVisibility(View.GONE);
		m_actionBar.setVisibility(View.GONE);
	}

	@Override
	public boolean isCurrentTab(int tab) {
		return tab == selectedNavigationItem;
	}

	@Override
	public abstract void logFragmentBackStack();

	@Override
	public boolean isActionbarShowing() {
		return m_actionBar.getVisibility() == View.VISIBLE;
	}

	@Override
	public void setActionDividerVisibility(IActionbarItem action,
			int visibility) {
		Integer id = action.getId();
		// Unknown ids are ignored; the visibility is stored in the entry either way.
		if (actions.containsKey(id)) {
			ActionEntry entry = actions.get(id);
			entry.divVisibility = visibility;
			if (selectedNavigationItem == entry.tab) {				
				if ((entry.div != null)) {
					entry.div.setVisibility(visibility);
				}
				m_actionBar.invalidate();
				m_actionBar.requestLayout();
			}
			else {
				entry.view.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void setActionVisibility(IActionbarItem action, int visibility) {
		Integer id = action.getId();
		if (actions.containsKey(id)) {
			ActionEntry entry = actions.get(id);
			entry.visibility = visibility;
			if (selectedNavigationItem == entry.tab) {
				entry.view.setVisibility(visibility);
				// Selecting the current index again runs the subclass's selection code with the
				// new visibility.
				setSelectedNavigationItem(selectedNavigationItem);
			}
			else {
				entry.view.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void setIsFocused(IActionbarItem action, boolean state) {
		// Items that are not tintable are left unchanged; focused items get the focus tint and
		// color, others get the unfocus tint and unpressed color.
		if(action.isTintable())
		{
			if (state) {

				action.TintForeground(m_focusTint);
				action.TintBackground(m_FocusColor);
			} else {
				action.TintForeground(m_unfocusTint);
				action.TintBackground(m_UnpressedColor);
			}
			ActionEntry entry = actions.get(action.getId());
			// The bar is laid out again only when the action belongs to the selected tab.
			if ((entry != null) && (entry.tab == selectedNavigationItem)) {
				m_actionBar.invalidate();
				m_actionBar.requestLayout();
			}
		}

	}

	@Override
	public abstract void setSelectedNavigationItem(int item);

	@Override
	public void setSelectedNavigationItemByTab(int id) {
		// pos is -1 for an unknown id. The pager moves only when pos is not already current, but
		// the selection is always applied.
		int pos = getPositionForTab(id);
		if (viewPager != null) {
			if (!isCurrentTab(pos))
				viewPager.setCurrentItem(pos);
		}
		setSelectedNavigationItem(pos);
	}

	@Override
	public void showActionbar() {
		// Shows the tab bar, and the action bar again when the selected tab has a visible action.
		m_tabBar.setVisibility(View.VISIBLE);	
		showActions();
	}

	@Override
	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		// A null pager is stored, and no selection is made.
		if(viewPager != null)
		{
			m_adapter = (MainTabFragmentAdapter) viewPager.getAdapter();
			setSelectedNavigationItem(viewPager.getCurrentItem());
		}

	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean result = false;
		// Views that are not tabs, such as actions, get -1 and use the plain pressed colors.
		int tab = getTabPosition(view);
		int motionEvent = event.getAction();
		switch (motionEvent) {
		case MotionEvent.ACTION_DOWN:
			// A press on the selected tab uses the focus-pressed color; any other view uses the
			// pressed color.
			if(tab == -1)
				view.setBackgroundColor(m_PressedColor);
			else if (tab == selectedNavigationItem)
				view.setBackgroundColor(m_FocusPressedColor);
			else
				view.setBackgroundColor(m_PressedColor);
			result = true;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_OUTSIDE:
			if(tab == -1)
				view.setBackgroundColor(m_UnpressedColor);
			else if (tab == selectedNavigationItem)
				view.setBackgroundColor(m_FocusColor);
			else
				view.setBackgroundColor(m_UnpressedColor);
			// The touch is consumed, so the click is raised here, only when the release point lies
			// inside the view. A cancelled gesture raises no click.
			if(motionEvent == MotionEvent.ACTION_UP && UiUtilities.isMotionEventWithinView(event, view))
				view.performClick();
			result = true;
		    
			break;
		}
		return result;
	}

	/**
	 * Does nothing here; clicks come from performClick in onTouch.
	 */
	@Override
	public void onClick(View v) {
		
	}
}
