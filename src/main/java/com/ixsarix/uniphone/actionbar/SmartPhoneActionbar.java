/*
 * Manages the phone action bar, a horizontal strip of action views that can each be paired with a
 * divider, for either the main tab activity or the detail activity. Actions are registered per tab
 * with addAction. setSelectedNavigationItem then decides which views and dividers show for the
 * selected tab and this host type, and removeAction reruns it after each removal. Clicks on tab
 * views switch the pager, and other clicks go to the current tab fragment or to the detail
 * activity's fragment. Details open in a separate activity rather than a split pane, so the split
 * and back-stack calls do nothing here.
 */
package com.ixsarix.uniphone.actionbar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneMainTabActivity;
import com.ixsarix.uniphone.UniphoneDetailsActivity;

import java.util.Iterator;

public class SmartPhoneActionbar extends Actionbar {
	private static final String LOG_TAG = "SmartPhoneActionbar";
	/**
	 * Layout divider; actions get a divider of their own from CreateActionDivider only when this
	 * exists.
	 */
	View m_div = null;
	LinearLayout m_smartPhoneActionBar = null;
	/**
	 * True when hosted by the detail activity; setSelectedNavigationItem shows only actions whose
	 * detail flag equals it.
	 */
	private boolean m_isDetail = false;

	UniphoneDetailsActivity m_detailhost = null;

	public SmartPhoneActionbar(UniPhoneMainTabActivity main) {
		super(main);
		m_smartPhoneActionBar = (LinearLayout) m_actionBar;
		m_div = m_activity.findViewById(R.id.ActionBarDivider);
	}

	public SmartPhoneActionbar(UniphoneDetailsActivity detail) {
		super(detail);
		m_smartPhoneActionBar = (LinearLayout) m_actionBar;
		m_div = m_activity.findViewById(R.id.ActionBarDivider);
		m_isDetail = true;
		m_detailhost = detail;
	}

	@Override
	public boolean addAction(IActionbarItem action, int Tab, boolean detailAction) {
		boolean result = false;
		View div = null;

		Integer id = action.getId();

		// An entry with the same id is dropped first, so the check below always passes and the
		// later call replaces the earlier entry.
		if (actions.containsKey(id)) {
			actions.remove(id);
		}

		if (!actions.containsKey(id)) {

			if (m_div != null) {
				div = CreateActionDivider();
			}
			
			int TabPosition = getPositionForTab(Tab);
			ActionEntry entry = new ActionEntry(TabPosition, action.getView(), div, detailAction);
			actions.put(id, entry);

			// Actions for other tabs start hidden; setSelectedNavigationItem reveals them when
			// their tab is selected.
			if (selectedNavigationItem != entry.tab) {
				if (div != null) {
					div.setVisibility(View.GONE);
				}
				
				entry.view.setVisibility(View.GONE);
			}
 
			// Both are inserted at index 0, so the view ends up first with its divider right after
			// it, and each new action sits left of earlier ones: adding A then B gives B, B's
			// divider, A, A's divider.
			if (entry.view.getParent() == null) {

				if (div != null) {
					m_smartPhoneActionBar.addView(div, 0);
				}

				m_smartPhoneActionBar.addView(entry.view, 0);

			}

			entry.view.setOnClickListener(this);

			result = true;
		}

		return result;

	}

	public boolean removeAction(IActionbarItem action) {
		Integer id = action.getId();
		ActionEntry entry = actions.get(id);

		if (entry != null) {
			m_smartPhoneActionBar.removeView(entry.view);
			m_smartPhoneActionBar.removeView(entry.div);
		}

		// Rerunning selection on the current item recounts the visible actions, so the bar hides
		// once none of the tab's actions remain visible.
		boolean result = actions.remove(id) != null;

		if (result)
			setSelectedNavigationItem(selectedNavigationItem);

		return result;
	}

	public void clearAllActions() {
		m_smartPhoneActionBar.removeAllViews();
		actions.clear();
	}

	@Override
	public void hideActionbar() {
		m_tabBar.setVisibility(View.GONE);
		m_smartPhoneActionBar.setVisibility(View.GONE);
	}

	public void hideActions() {
		m_smartPhoneActionBar.setVisibility(View.GONE);
	}

	public boolean isLinearActionbar() {
		return true;
	}

	public boolean isRelativeActionbar() {
		return false;
	}

	/**
	 * selectedNavigationItem is assigned last, so the callbacks below compare id against the tab
	 * being left.
	 */
	public void setSelectedNavigationItem(int id) {

		View lastAction = null;
		int NumVisibleActions = 0;

		// Notify the selected pager fragment
		if (id != selectedNavigationItem && m_adapter != null) {
			// Only valid positions (0 and up) get exit/enter callbacks here, and only when the
			// selection actually changes.
			if (selectedNavigationItem >= 0)
				try {
					IActionbarFragment fragment = (IActionbarFragment) m_adapter.getItem(selectedNavigationItem);
					if (fragment != null)
						fragment.OnFragmentVisibilityExit();
				}
				catch (Exception e) {
					// A page that is not an IActionbarFragment, or a callback that throws, is only
					// logged, so tinting and action filtering still run.
					UniPhoneLog.e(LOG_TAG, e.getMessage());
				}

			if (id >= 0)
				try {
					IActionbarFragment fragment = (IActionbarFragment) m_adapter.getItem(id);
					fragment.OnFragmentVisibilityEnter();
				}
				catch (Exception e) {
					UniPhoneLog.e(LOG_TAG, e.getMessage());
				}
		}
 
		// Tinting is skipped for an id past the last tab, while actions are still filtered for it.
		if (tabs != null && id < tabs.size()) {
			for (int i = 0; i < tabs.size(); i++) {
				IActionbarItem tabview = tabs.get(i);
				if (tabview.isTintable())
				{
					if (i == id) {
						tabview.TintBackground(m_FocusColor);
						tabview.TintForeground(m_focusTint); 
					}
					else {
						tabview.TintBackground(m_UnpressedColor);
						tabview.TintForeground(m_unfocusTint);
					}
				}
			}
				
		}

		// Hide all the actions except for the ones belonging to this navigation
		// item
		for (Iterator<ActionEntry> i = actions.values().iterator(); i.hasNext();) {
			ActionEntry entry = i.next();
			View actionView = entry.view;
			// lastAction marks any earlier matching entry, visible or not, so only the first
			// matching entry has its divider hidden; later visible ones use their stored divider
			// visibility.
			if (entry.tab == id && entry.detailAction == m_isDetail) {
 
				actionView.setVisibility(entry.visibility);

				if (entry.visibility == View.VISIBLE) {

					NumVisibleActions++;

					if (entry.div != null) {
						if (lastAction == null) {
							entry.div.setVisibility(View.GONE);
						}
						else {
							entry.div.setVisibility(entry.divVisibility);
						}
					}

				}

				lastAction = actionView;

			}
			else {
				if (entry.div != null)
					entry.div.setVisibility(View.GONE);
				actionView.setVisibility(View.GONE);
			}
		}

		// The bar is GONE, freeing its space, when no matching action is visible.
		if (NumVisibleActions > 0)
			m_actionBar.setVisibility(View.VISIBLE);
		else
			m_actionBar.setVisibility(View.GONE);

		m_actionBar.invalidate();
		m_actionBar.requestLayout();
		selectedNavigationItem = id;
	}

	@Override
	public void onClick(View view) {
		// A click on the current tab, or on a non-tab view, goes to a fragment's action handler:
		// the current pager page on the main screen, otherwise the detail activity's fragment.
		int tabPosition = getTabPosition(view);
		if (tabPosition >= 0 && !isCurrentTab(tabPosition)) {
			viewPager.setCurrentItem(tabPosition);
		}
		else if (m_adapter != null) {
			IActionbarFragment fragment = (IActionbarFragment) m_adapter.getItem(selectedNavigationItem);
			fragment.OnFragmentActionClick(view);
		}
		else if (m_detailhost != null) {
			IActionbarFragment fragment = (IActionbarFragment) m_detailhost.getFragment();
			fragment.OnFragmentActionClick(view);
		}
	}
 
	public Fragment getVisibleDetailFragment() {
		return null;
	}

 

	@Override
	public void removeVisibleDetailFragmentByTab(int tab) {

	}

	@Override
	public void removeVisibleDetailFragmentByPosition(int TabPosition) {

	}

	@Override
	public void replaceVisibleDetailFragment(int tab, int detail, Bundle bundle) {
		// With no detail pane on the phone, replacing a detail opens a new detail activity just as
		// setting one does.
		setVisibleDetailFragment(tab, detail, bundle);
	}

	@Override
	public void setVisibleDetailFragment(int tab, int detail, Bundle bundle) {
		// The phone shows details in a separate activity. The detail id is also sent as "Icon".
		Intent intent = new Intent(m_activity, UniphoneDetailsActivity.class);
		intent.putExtra("DetailView", detail);
		intent.putExtra("Bundle", bundle);
		intent.putExtra("Icon", detail);
		// The request code DETAIL_ACTIVITY_RESULT lets the main activity recognize the result of
		// this detail activity.
		m_activity.startActivityForResult(intent, UniPhoneMainTabActivity.DETAIL_ACTIVITY_RESULT);
	}

	@Override
	public void setSplitState(int state) {

	}

	@Override
	public void setSplitState(int state, int tab) {

	}

	@Override
	public void setSplitWidth(int width) {

	}

	@Override
	public boolean isTabletMode() {
		return false;
	}
 

	@Override
	public void logFragmentBackStack() {}

	@Override
	public void showActions() {
		// Shows the bar if at least one child is already visible; with none visible it is left as
		// it is.
		for (int i = 0; i < m_smartPhoneActionBar.getChildCount(); i++) {
			if (m_smartPhoneActionBar.getChildAt(i).getVisibility() == View.VISIBLE) {
				m_smartPhoneActionBar.setVisibility(View.VISIBLE);

			}
		}
	}

}
