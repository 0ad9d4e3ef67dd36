package com.ixsarix.uniphone.actionbar;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Represents a tab or action item of the action bar.
 */
public interface IActionbarItem {

	/** @return The view of the item */
	View getView();

	/** @return The id given to the item (R.id.Tab_* or R.id.Action_*) */
	int getId();

	/** @return The icon of the item, or null */
	Drawable getDrawable();

	/** @return The visibility of the item's view */
	int getVisibility();

	/** @return true if the item follows the colours of the action bar */
	boolean isTintable();

	void setEnabled(boolean enabled);

	void TintForeground(int color);

	void TintBackground(int color);

	void setOnClickListener(View.OnClickListener listener);

	void setOnTouchListener(View.OnTouchListener listener);

	void setVisibility(int visibility);
}
