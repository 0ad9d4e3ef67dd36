package com.ixsarix.uniphone.actionbar;

import android.view.View;

/**
 * An action added to the action bar, with its divider and the tab it belongs to.
 */
public class ActionEntry {
	public int tab;
	public View view;
	public View div;
	public boolean detailAction;
	public int visibility = View.VISIBLE;
	public int divVisibility = View.VISIBLE;

	ActionEntry(int tab, View view, View div, boolean detailAction) {
		this.tab = tab;
		this.view = view;
		this.div = div;
		this.detailAction = detailAction;
	}
}
