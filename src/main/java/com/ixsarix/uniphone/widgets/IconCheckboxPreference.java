package com.ixsarix.uniphone.widgets;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixsarix.uniphone.ISelected;
import com.ixsarix.uniphone.R;

/**
 * A check box preference row (layout icon_preference_checkbox) with an extra status line under
 * the summary, and a selected state for the menu lists.
 */
public class IconCheckboxPreference extends CheckBoxPreference implements ISelected
{
	private String m_StatusText = null;
	private boolean m_bSelected = false;

	public IconCheckboxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setLayoutResource(R.layout.icon_preference_checkbox);
	}

	/**
	 * Sets the status line; null hides it.
	 * @param statusText The text to show
	 */
	public void setStatusText(String statusText)
	{
		m_StatusText = statusText;
		notifyChanged();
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

		TextView statusView = view.findViewById(R.id.summery);
		if (statusView != null)
		{
			if (m_StatusText != null && m_StatusText.length() > 0)
			{
				statusView.setText(m_StatusText);
				statusView.setVisibility(View.VISIBLE);
			}
			else
			{
				statusView.setVisibility(View.GONE);
			}
		}
		view.setActivated(m_bSelected);
	}
}
