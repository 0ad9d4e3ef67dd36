package com.ixsarix.uniphone.actionbar;

import android.support.v4.app.Fragment;

/**
 * Represents a tablet page that shows a master fragment and a detail fragment.
 */
public interface ISplitFragment extends IActionbarFragment {

	void setLockSplitState(boolean lock);

	void setSplitState(int state);

	void setFragment(Fragment fragment);

	void setDetailFragment(Fragment fragment);

	Fragment getFragment();

	Fragment getDetailFragment();

	void setSplitWidth(int width);
}
