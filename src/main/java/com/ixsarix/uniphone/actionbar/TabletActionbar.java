/*
 * Manages the tablet action bar, where a tab page can be a split view holding a master fragment
 * plus a stack of detail fragments. addTab wraps the contacts, call log and more tabs in
 * SplitFragment and keeps one detail stack per tab position in the static customBackStack, which
 * the constructor replaces with an empty map. The detail methods push, pop or replace entries on
 * those stacks and hand the result to the page's split view. The split state bits, together with
 * whether a stack is empty, decide whether master or detail actions show. Rerunning
 * setSelectedNavigationItem re-filters the actions and chains the visible ones right to left in
 * the relative layout.
 */
package com.ixsarix.uniphone.actionbar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixsarix.uniphone.DetailFragmentFactory;
import com.ixsarix.uniphone.MainTabFragmentAdapter;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.SplitFragment;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneMainTabActivity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Stack;

public class TabletActionbar extends Actionbar {

	private static final String LOG_TAG = "TabletActionbar";
	/**
	 * SplitFragment state bits, given to split pages and tested by shouldShowAction; starts at 0.
	 */
	private int m_splitState;

	protected RelativeLayout m_tabletActionBar = null;

	// super set to include all the fragments
	public static LinkedHashMap<Integer, Stack<Fragment>> customBackStack;

	public TabletActionbar(UniPhoneMainTabActivity main) {
		super(main);
		m_tabletActionBar = (RelativeLayout) m_actionBar;
		// The field is static, so creating another instance discards the stacks kept for the
		// previous one.
		customBackStack = new LinkedHashMap<Integer, Stack<Fragment>>();
	}

	@Override
	public boolean addTab(IActionbarItem tabItem, Fragment fragment) {
		boolean result = false;

		// Without a tab bar nothing is added and false is returned.
		if (m_tabBar != null) {

			View tabView = tabItem.getView();

			tabView.setOnTouchListener(this);
			tabView.setOnClickListener(this);

			// The new tab's position equals the current tab count, so its empty stack is keyed
			// before the tab is appended.
			customBackStack.put(tabs.size(), new Stack<Fragment>());

			m_tabBar.addView(tabView);

			tabs.add(tabItem);
			m_tabBar.setWeightSum(tabs.size() + 1);
			int Id = tabItem.getId();
			int splitId = 0;
			int detailId = 0;
			// Known tab ids map to the ids of their split view, master container and detail
			// container; any other tab keeps splitId 0, and its fragment is added unwrapped.
			if (Id == R.id.Tab_Contacts) {
				splitId = R.id.ContactSplitView;
				Id = R.id.ContactContainer;
				detailId = R.id.ContactDetailContainer;
			}
			else if (Id == R.id.Tab_CallLog) {
				splitId = R.id.CallLogSplitView;
				Id = R.id.CallLogContainer;
				detailId = R.id.CallLogDetailContainer;
			}
			else if (Id == R.id.Tab_More) {
				splitId = R.id.MenuMoreSplitView;
				Id = R.id.MenuMoreContainer;
				detailId = R.id.MenuMoreDetailContainer;
			}

			// The adapter is read again from the pager on each add, so m_adapter is set once a tab
			// exists.
			m_adapter = ((MainTabFragmentAdapter) viewPager.getAdapter());

			if (splitId != 0) {
				SplitFragment splitView = new SplitFragment(splitId, Id, detailId);
				splitView.setFragment(fragment);
				m_adapter.AddTabFragment(splitView);
			}
			else {
				m_adapter.AddTabFragment(fragment);
			}
			result = true;
		}

		return result;

	}

	@Override
	public boolean addTab(IActionbarItem tabItem, Fragment fragment, int index) {
		boolean result = false;

		if (m_tabBar != null) {

			View tabView = tabItem.getView();

			tabView.setOnTouchListener(this);
			tabView.setOnClickListener(this);

			// Stacks at and after index move up one position, so each stays with its tab.
			for (int i = tabs.size(); i > index; i--)
				customBackStack.put(i, customBackStack.get(i - 1));
			// For example, with stacks at 0, 1 and 2 and index 1, the old 2 moves to 3, the old 1
			// moves to 2, and position 1 gets a new empty stack.
			customBackStack.put(index, new Stack<Fragment>());

			m_tabBar.addView(tabView, index);

			tabs.add(index, tabItem);

			m_tabBar.setWeightSum(tabs.size() + 1);
			int Id = tabItem.getId();
			int splitId = 0;
			int detailId = 0;

			if (Id == R.id.Tab_Contacts) {
				splitId = R.id.ContactSplitView;
				Id = R.id.ContactContainer;
				detailId = R.id.ContactDetailContainer;
			}
			else if (Id == R.id.Tab_CallLog) {
				splitId = R.id.CallLogSplitView;
				Id = R.id.CallLogContainer;
				detailId = R.id.CallLogDetailContainer;
			}
			else if (Id == R.id.Tab_More) {
				splitId = R.id.MenuMoreSplitView;
				Id = R.id.MenuMoreContainer;
				detailId = R.id.MenuMoreDetailContainer;
			}

			m_adapter = ((MainTabFragmentAdapter) viewPager.getAdapter());

			if (splitId != 0) {
				SplitFragment splitView = new SplitFragment(splitId, Id, detailId);
				splitView.setFragment(fragment);
				m_adapter.AddTabFragment(splitView, index);
			}
			else {
				m_adapter.AddTabFragment(fragment, index);
			}

			// Keeps the same tab selected after the insert shifts positions: with 2 selected, an
			// insert at 1 makes it 3.
			if (selectedNavigationItem >= index)
				selectedNavigationItem++;
			result = true;
		}

		return result;

	}

	@Override
	public void restoreTab(Bundle aSavedInstanceState, IActionbarItem tabItem, int index) {
		View tabView = tabItem.getView();

		tabView.setOnTouchListener(this);
		tabView.setOnClickListener(this);

		// The stack is keyed by the current count and the view is appended, whatever index is;
		// index only forms the saved fragment key.
		customBackStack.put(tabs.size(), new Stack<Fragment>());

		m_tabBar.addView(tabView);

		tabs.add(tabItem);

		Fragment f = m_manager.getFragment(aSavedInstanceState, "FragmentPage"+index);
		// The saved fragment goes into the adapter as it is, without SplitFragment wrapping; when
		// none was saved, no page is added for this tab.
		if (f != null) {
			m_adapter = ((MainTabFragmentAdapter) viewPager.getAdapter());
			m_adapter.AddTabFragment(f);
		}
	}

	@Override
	public boolean addAction(IActionbarItem action, int Tab, boolean detailAction) {

		boolean result = false;
		Integer id = action.getId();

		// A repeated id is refused and the existing entry kept, returning false, unlike the phone
		// bar, which replaces it.
		if (!actions.containsKey(id)) {

			int TabPosition = getPositionForTab(Tab);
			// There is no divider here; placement in the relative layout comes from the rules set
			// in setSelectedNavigationItem.
			ActionEntry entry = new ActionEntry(TabPosition, action.getView(), null, detailAction);
			actions.put(id, entry);

			if (selectedNavigationItem == entry.tab) {
				m_actionBar.invalidate();
				m_actionBar.requestLayout();
			}
			else {
				entry.view.setVisibility(View.GONE);
			}

			if (entry.view.getParent() == null) {
				m_tabletActionBar.addView(entry.view);
			}

			entry.view.setOnClickListener(this);
			result = true;
		}

		return result;

	}

	public boolean removeAction(IActionbarItem action) {
		Integer id = action.getId();
		ActionEntry entry = actions.get(id);

		if (entry != null)
			m_tabletActionBar.removeView(entry.view);

		boolean result = actions.remove(id) != null;

		// Rerunning selection rebuilds the left-of chain, since a remaining action may have been
		// anchored to the removed view.
		if (result)
			setSelectedNavigationItem(selectedNavigationItem);

		return result;
	}

	public void clearAllActions() {
		m_tabletActionBar.removeAllViews();
		actions.clear();
	}

	@Override
	public void hideActionbar() {
		// When the grouping top bar exists it is hidden as one view; otherwise the tab bar and
		// action bar are hidden separately.
		View GroupView = m_activity.findViewById(R.id.customTopBar);
		if (GroupView == null) {
			m_tabBar.setVisibility(View.GONE);
			m_tabletActionBar.setVisibility(View.GONE);
		}
		else {
			GroupView.setVisibility(View.GONE);
		}
	}

	@Override
	public void showActionbar() {
		View GroupView = m_activity.findViewById(R.id.customTopBar);
		if (GroupView != null) {
			GroupView.setVisibility(View.VISIBLE);
		}
		super.showActionbar();
	}

	public void hideActions() {
		m_tabletActionBar.setVisibility(View.GONE);
	}

	@Override
	public boolean isLinearActionbar() {
		return false;
	}

	@Override
	public boolean isRelativeActionbar() {
		return true;
	}

	@Override
	public void onClick(View view) {
		int tabPosition = getTabPosition(view);
		// Clicking the tab that is already current pops its top detail fragment, then reruns the
		// activity's configuration handling with the current configuration.
		if (isCurrentTab(tabPosition)) {
			this.removeTopDetailFragment(tabPosition);
			m_activity.onConfigurationChanged(m_activity.getResources().getConfiguration());
		}
		else if (tabPosition >= 0) {
			viewPager.setCurrentItem(tabPosition);
		}
		else if (m_adapter != null) {

			// Any other view is an action, routed to the current page's fragment.
			IActionbarFragment fragment = (IActionbarFragment) m_adapter.getItem(selectedNavigationItem);
			fragment.OnFragmentActionClick(view);

		}
	}

	/**
	 * Callbacks run only for an id below the tab count, and they run even when id equals the
	 * current tab: exit for the old tab, then enter for id. selectedNavigationItem is stored even
	 * for an out-of-range id.
	 */
	public void setSelectedNavigationItem(int id) {

		View lastAction = null;

		if (id < tabs.size()) {

			if (m_adapter != null) {
				if (selectedNavigationItem >= 0)
					try {
						IActionbarFragment fragment = (IActionbarFragment) m_adapter.getItem(selectedNavigationItem);
						fragment.OnFragmentVisibilityExit();
					}
					catch (Exception e) {
						UniPhoneLog.e(LOG_TAG, e.getMessage());
					}

				try {
					IActionbarFragment fragment = (IActionbarFragment) m_adapter.getItem(id);
					fragment.OnFragmentVisibilityEnter();
				}
				catch (Exception e) {
					UniPhoneLog.e(LOG_TAG, e.getMessage());
				}
			}
  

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

			int NumVisibleActions = 0;
 
			// Hide all the actions except for the ones belonging to this
			// navigation item
			for (Iterator<ActionEntry> i = actions.values().iterator(); i.hasNext();) {
				ActionEntry entry = i.next();
				View actionView = entry.view;

				if (shouldShowAction(id, entry)) {
					// Chains shown actions right to left. The first is aligned to the parent's
					// right. Each later one drops that rule (0) and sits left of the previous, so
					// views need ids.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) actionView.getLayoutParams();
					if (params != null) {
						if (lastAction == null) {
							params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
						}
						else {
							params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
							params.addRule(RelativeLayout.LEFT_OF, lastAction.getId());
						}
						actionView.setLayoutParams(params);
					}

					// lastAction is set even when the stored visibility is not VISIBLE, so the
					// next shown action anchors to this view.
					actionView.setVisibility(entry.visibility);

					if (entry.visibility == View.VISIBLE) {

						NumVisibleActions++;
					}

					lastAction = actionView;
				}
				else {

					actionView.setVisibility(View.GONE);

				}
			}
 

			// With no visible action the bar becomes INVISIBLE and keeps its space, where the
			// phone bar uses GONE.
			if (NumVisibleActions > 0)
				m_actionBar.setVisibility(View.VISIBLE);
			else
				m_actionBar.setVisibility(View.INVISIBLE);

			m_actionBar.invalidate();
			m_actionBar.requestLayout();

		}

		selectedNavigationItem = id;
	}

	/**
	 * tab is a pager position, compared with entry.tab, which addAction stored through
	 * getPositionForTab; an entry for another tab, or one failing both tests, stays hidden.
	 */
	private boolean shouldShowAction(int tab, ActionEntry entry) {

		boolean res = false;
		if (tab == entry.tab) {
			// Master actions show when the tab has no detail fragment or the fragment bit is set.
			// Detail actions need a detail fragment and the detail bit set. For example, the split
			// state with a detail shows both.
			if (!entry.detailAction && (isTabDetailFragmentEmpty(tab) || (m_splitState & SplitFragment.SPLITSTATE_FRAGMENT) == SplitFragment.SPLITSTATE_FRAGMENT))
				res = true;
			else if (entry.detailAction && !isTabDetailFragmentEmpty(tab) && ((m_splitState & SplitFragment.SPLITSTATE_DETAIL) == SplitFragment.SPLITSTATE_DETAIL))
				res = true;
		}
		return res;
	}

	/**
	 * tab is a tab id converted to a position, and the page there must be an ISplitFragment for
	 * the cast to work. The fragment becomes the detail, the current split state is reapplied, and
	 * the push lets a later click on that tab return to the previous detail. Actions are refreshed
	 * only when this tab is showing; other tabs are filtered when selected.
	 */
	protected void addDetailFragment(int tab, Fragment fragment) {
		if (m_adapter != null) {

			int pos = getPositionForTab(tab);

			ISplitFragment SplitView = (ISplitFragment) m_adapter.getItem(pos);
			SplitView.setDetailFragment(fragment);
			SplitView.setSplitState(m_splitState);
			customBackStack.get(pos).push(fragment);

			if (pos == selectedNavigationItem) {
				setSelectedNavigationItem(selectedNavigationItem);
			}
		}
	}

	public Fragment getVisibleDetailFragment() {
		if (m_adapter != null) {
			Fragment fragment = m_adapter.getItem(selectedNavigationItem);

			// Only a page whose class is exactly SplitFragment counts; subclasses and plain pages
			// give null.
			if (fragment.getClass() == SplitFragment.class) {
				return ((ISplitFragment) fragment).getDetailFragment();
			}

		}

		return null;
	}

	/**
	 * tab is a position here, as passed from onClick.
	 */
	protected void removeTopDetailFragment(int tab) {
		Stack<Fragment> stack = customBackStack.get(tab);

		if (!stack.isEmpty()) {
			if (m_adapter != null) {

				ISplitFragment SplitView = null;
				Fragment fragment = null;

				SplitView = (ISplitFragment) m_adapter.getItem(tab);
				// Popping reveals the previous detail when one remains. Otherwise the detail
				// becomes null and actions are refreshed, because shouldShowAction reads stack
				// emptiness. That refresh reads only the stacks, so it may run before the split
				// view is updated. A stack that stays non-empty changes nothing for the actions.
				stack.pop();
				if (!stack.isEmpty())
					fragment = stack.peek();
				else {
					if (tab == selectedNavigationItem) {
						setSelectedNavigationItem(selectedNavigationItem);
					}
				}
				SplitView.setDetailFragment(fragment);
			}
		}
	}

	/**
	 * Only the split view's state changes; m_splitState and the stack are untouched, so a later
	 * addDetailFragment reapplies the stored state.
	 */
	protected void hideDetailFragment(int tab) {

		ISplitFragment SplitView = null;

		SplitView = (ISplitFragment) m_adapter.getItem(tab);

		// only the master pane is shown
		SplitView.setSplitState(SplitFragment.SPLITSTATE_FRAGMENT);

	}

 

	protected boolean isCurrentDetailFragmentEmpty() {
		// Assumes a stack exists for the selected position, whereas isTabDetailFragmentEmpty
		// treats a missing stack as empty.
		return customBackStack.get(selectedNavigationItem).isEmpty();
	}

	protected boolean isTabDetailFragmentEmpty(int tab) {
		Stack<Fragment> stack = customBackStack.get(tab);
		return stack != null ? stack.isEmpty() : true;
	}

	@Override
	public void logFragmentBackStack() {

		Fragment fragment = null;

		for (int i = 0; i < this.tabs.size(); i++) {
			Stack<Fragment> stack = customBackStack.get(i);

			// Logs each stack bottom to top with its index, or EMPTY for a tab without details.
			if (!stack.isEmpty()) {
				for (int j = 0; j < stack.size(); j++) {
					fragment = stack.elementAt(j);
					UniPhoneLog.d(LOG_TAG, "Tab: " + i + " " + j + " Tag: " + fragment.getTag() + " IsHidden: " + fragment.isHidden() + " IsDetached: " + fragment.isDetached());
				}
			}
			else
				UniPhoneLog.d(LOG_TAG, "Tab: " + i + " EMPTY");
		}

	}

	@Override
	public void removeVisibleDetailFragmentByTab(int tab) {
		// Converts the tab id to a pager position before removal.
		int pos = getPositionForTab(tab);
		this.removeVisibleDetailFragmentByPosition(pos);

	}

	@Override
	public void removeVisibleDetailFragmentByPosition(int TabPosition) {
		if (m_adapter != null) {
			ISplitFragment SplitView = null;
			SplitView = (ISplitFragment) m_adapter.getItem(TabPosition);
			Stack<Fragment> stack = customBackStack.get(TabPosition);
			// Only the top entry is popped, while the split view's detail is set to null whatever
			// remains below it.
			if (!stack.isEmpty()) {
				stack.pop();
			}
			SplitView.setDetailFragment(null);
			SplitView.setSplitState(m_splitState);

			if (TabPosition == selectedNavigationItem) {
				setSelectedNavigationItem(selectedNavigationItem);
			}
		}
	}

	@Override
	public void replaceVisibleDetailFragment(int tab, int detail, Bundle bundle) {
		if (m_adapter != null) {
			ISplitFragment SplitView = null;
			int pos = getPositionForTab(tab);
			Fragment fragment = DetailFragmentFactory.getFragment(detail, this);

			if (bundle != null) {
				fragment.setArguments(bundle);
			}

 
			// Pop then push keeps the stack depth: [A, B] becomes [A, C], and an empty stack
			// becomes [C]. Actions are not refreshed here.
			Stack<Fragment> stack = customBackStack.get(pos);
			if (!stack.isEmpty())
				stack.pop();

 
			stack.push(fragment);

			SplitView = (ISplitFragment) m_adapter.getItem(pos);

			SplitView.setDetailFragment(fragment);
			SplitView.setSplitState(m_splitState);
		}

	}

	@Override
	public void setVisibleDetailFragment(int tab, int detail, Bundle bundle) {
		Fragment fragment = DetailFragmentFactory.getFragment(detail, this);

		if (bundle != null) {
			fragment.setArguments(bundle);
		}

		// Pushes onto the tab's stack, so clicking the current tab later returns to the previous
		// detail.
		addDetailFragment(tab, fragment);
	}

	@Override
	public void setSplitState(int state) {

		// Applies only on a change, to every page whose class is exactly SplitFragment, then
		// stores the state and re-filters actions, since shouldShowAction tests its bits.
		if (m_splitState != state) {
			ISplitFragment SplitView = null;

			for (int i = 0; i < m_adapter.getCount(); i++) {

				Fragment fragment = m_adapter.getItem(i);

				if (fragment.getClass() == SplitFragment.class) {
					SplitView = (ISplitFragment) fragment;
					SplitView.setSplitState(state);
				}

			}

			this.m_splitState = state;
			setSelectedNavigationItem(selectedNavigationItem);
		}
	}

	@Override
	public void setSplitState(int state, int tab) {
		// Affects one tab and locks its state on the split view, leaving m_splitState unchanged,
		// so shouldShowAction still tests the shared bits.
		int pos = getPositionForTab(tab);
		Fragment fragment = m_adapter.getItem(pos);
		ISplitFragment SplitView = null;

		if (fragment.getClass() == SplitFragment.class) {
			SplitView = (ISplitFragment) fragment;
			SplitView.setSplitState(state);
			SplitView.setLockSplitState(true);
		}
		setSelectedNavigationItem(selectedNavigationItem);

	}

	@Override
	public void setSplitWidth(int width) {
		ISplitFragment SplitView = null;

		// The width goes to each page whose class is exactly SplitFragment; m_adapter must already
		// be set.
		for (int i = 0; i < m_adapter.getCount(); i++) {

			Fragment fragment = m_adapter.getItem(i);

			if (fragment.getClass() == SplitFragment.class) {
				SplitView = (ISplitFragment) fragment;
				SplitView.setSplitWidth(width);
			}

		}

	}

	@Override
	public boolean isTabletMode() {
		return true;
	}

	@Override
	public void showActions() {
		// Shows the bar if any child is already visible; with none visible it is left as it is.
		for (int i = 0; i < m_tabletActionBar.getChildCount(); i++) {
			if (m_tabletActionBar.getChildAt(i).getVisibility() == View.VISIBLE) {
				m_tabletActionBar.setVisibility(View.VISIBLE);

			}
		}
	}

}
