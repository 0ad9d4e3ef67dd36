package com.ixsarix.uniphone.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.ViewFlipper;

/**
 * A ViewFlipper whose views are kept and shown by a view id (PhoneViewFragment's view constants)
 * instead of by child index. Each id holds at most one view.
 */
public class PhoneViewFlipper extends ViewFlipper
{
	private final SparseArray<View> m_Views = new SparseArray<View>();

	public PhoneViewFlipper(Context context)
	{
		super(context);
	}

	public PhoneViewFlipper(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * True once a view has been added under this id.
	 */
	public boolean isViewCreated(int naViewId)
	{
		return m_Views.get(naViewId) != null;
	}

	/**
	 * Adds the view as a child and keeps it under the id. A null view adds nothing.
	 */
	public void addView(int naViewId, View aView)
	{
		if (aView != null)
		{
			addView(aView);
			m_Views.put(naViewId, aView);
		}
	}

	/**
	 * The view kept under the id, or null when none was added (also for -1).
	 */
	public View getViewAt(int naViewId)
	{
		return m_Views.get(naViewId);
	}

	/**
	 * Shows the view kept under the id; an unknown id leaves the shown view as it is.
	 */
	public void setDisplayedView(int naViewId)
	{
		View view = m_Views.get(naViewId);
		if (view != null)
		{
			int nIndex = indexOfChild(view);
			if (nIndex >= 0 && nIndex != getDisplayedChild())
			{
				setDisplayedChild(nIndex);
			}
		}
	}
}
