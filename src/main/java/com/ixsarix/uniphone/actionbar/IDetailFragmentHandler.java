/*
 * Declares how a detail fragment shown beside the main content is set, replaced, looked up and
 * removed, addressed by fragment position or by tab, along with setters for the split state and
 * split width and a call that logs the fragment back stack.
 */
package com.ixsarix.uniphone.actionbar;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Handles a detail fragment which is displayed next to the fragment content.
 */
public interface IDetailFragmentHandler {		
	
	Fragment getVisibleDetailFragment();
	
	void logFragmentBackStack();
	
	void removeVisibleDetailFragmentByPosition(int nFragmentPosition);
	
	void removeVisibleDetailFragmentByTab(int nTab);
	
	void replaceVisibleDetailFragment(int nTab, int nId, Bundle args);
	
	void setSplitState(int nNewSplitState);
	
	void setSplitState(int nNewSplitState, int nTab);
	
	void setSplitWidth(int nNewSplitWidth);
	
	void setVisibleDetailFragment(int nFragmentPosition, int nTab, Bundle args);
}
