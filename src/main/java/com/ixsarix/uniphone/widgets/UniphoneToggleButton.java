/*
 * Abstract base for checkable buttons built as a relative layout: it keeps the checked and toggle
 * flags and the on and off labels, and subclasses must assign m_Button and m_Text before
 * setEnabled, setChecked or setText are used.
 */
package com.ixsarix.uniphone.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public abstract class UniphoneToggleButton extends RelativeLayout implements Checkable
{
	protected boolean m_IsToggleButton = false;
	protected boolean m_Checked = false;
	protected boolean m_Enabled = true;
	
	protected RelativeLayout m_Button;
	protected UniphoneTextView m_Text;
	protected String m_TextOn = "";
	protected String m_TextOff = "";
	
	public UniphoneToggleButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public UniphoneToggleButton(Context context, AttributeSet attrs, int ADefStyle)
	{
		super(context, attrs, ADefStyle);
	}

	@Override
	public boolean isChecked()
	{
		return this.m_Checked;
	}

	@Override
	public void setChecked(boolean state)
	{
		// Does nothing for non-toggle buttons or when the state is unchanged, so repeating a value
		// does not reset the label.
		if (m_IsToggleButton == true && m_Checked != state)
		{
			if (state)
			{
				m_Text.setText(m_TextOn);
			}
			else
			{
				m_Text.setText(m_TextOff);
			}
			this.m_Checked = state;
		}
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		m_Button.setEnabled(enabled);
	}

	@Override
	public void toggle()
	{
		this.setChecked(!m_Checked);
	}
	
	/**
	 * The next setChecked call that changes the state replaces this text with m_TextOn or
	 * m_TextOff.
	 */
	public void setText(String Text)
	{
		m_Text.setText(Text);
	}
}
