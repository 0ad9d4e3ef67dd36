package com.ixsarix.uniphone.widgets;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.ixsarix.uniphone.ISelected;
import com.ixsarix.uniphone.R;

/**
 * A plain menu row (layout icon_preference_screen: title and summary) with a selected state for
 * the menu lists. The More menu marks the clicked row selected, and the Info screen's about row
 * shows whether the about block is open.
 */
public class IconPreferenceScreen extends Preference implements ISelected
{
	private boolean m_bSelected = false;

	public IconPreferenceScreen(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setLayoutResource(R.layout.icon_preference_screen);
	}

	@Override
	public void SetSelectState(boolean selected)
	{
		m_bSelected = selected;
		notifyChanged();
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		view.setActivated(m_bSelected);
	}
}
