/*
 * A toggle button inflated from a layout that holds an icon text view and a label text view.
 * Construction reads icon and label strings for the on and off states, an optional shared text
 * style and whether the button toggles, then shows the off values. setChecked sets icon, label and
 * color for the checked, unchecked or disabled look, and setEnabled re-runs it.
 */
package com.ixsarix.uniphone.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;

public class UniphoneFontIconToggleButton extends UniphoneToggleButton
{
	private static String LOG_TAG = "UniphoneFontIconButton";

	protected UniphoneTextView m_Icon;

	protected int m_ColorOn;
	protected int m_ColorOff;
	protected int m_ColorDis;
	protected int m_TextStyle;
	
	protected String m_IconOn = "";
	protected String m_IconOff = "";
	
	protected Context m_Context;
	
	public UniphoneFontIconToggleButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public UniphoneFontIconToggleButton(Context context, AttributeSet attrs, int ADefStyle)
	{
		super(context, attrs, ADefStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs)
	{
		if(!isInEditMode())
		{
			UniPhoneLog.d(LOG_TAG, "init "+ attrs.getAttributeCount());
		}
		m_Context = context;

		String Icon;
		String Text;

		TypedArray styleAttr = m_Context.obtainStyledAttributes(attrs, R.styleable.com_ixsarix_uniphone_UniphoneFontIconButton);

		try
		{
			// Missing attributes read as null, replacing the "" defaults.
			Icon = styleAttr.getString(R.styleable.com_ixsarix_uniphone_UniphoneFontIconButton_Icon);
			Text = styleAttr.getString(R.styleable.com_ixsarix_uniphone_UniphoneFontIconButton_Text);
			
			// When IconOff or TextOff is absent it is null, and the plain Icon or Text value is
			// shown instead below.
			m_IconOff = styleAttr.getString(R.styleable.com_ixsarix_uniphone_UniphoneFontIconButton_IconOff);
			m_TextOff = styleAttr.getString(R.styleable.com_ixsarix_uniphone_UniphoneFontIconButton_TextOff);
			
			m_IconOn = styleAttr.getString(R.styleable.com_ixsarix_uniphone_UniphoneFontIconButton_IconOn);
			m_TextOn= styleAttr.getString(R.styleable.com_ixsarix_uniphone_UniphoneFontIconButton_TextOn);
			
			m_TextStyle = styleAttr.getResourceId(R.styleable.com_ixsarix_uniphone_UniphoneFontIconButton_TextStyle, 0);
			// Defaults to false, in which case setChecked never leaves the button checked.
			m_IsToggleButton = styleAttr.getBoolean(R.styleable.com_ixsarix_uniphone_UniphoneFontIconButton_IsToggleButton, false);
		}
		finally
		{
			styleAttr.recycle();
		}

		LayoutInflater inflater = LayoutInflater.from(m_Context);
		// Inflating with this view as root adds the layout's children to it, so the findViewById
		// lookups below find them.
		inflater.inflate(R.layout.uniphone_fonticonbutton, this);

		Resources res = m_Context.getResources();
		m_ColorOn = res.getColor(R.color.Text_KeyPad_Focus);
		m_ColorOff = res.getColor(R.color.Text_Std);
		m_ColorDis = res.getColor(R.color.Text_Disabled);

		m_Button = findViewById(R.id.UniphoneFontIconButton);
		m_Icon = findViewById(R.id.ButtonIconTextView);
		if (m_IconOff != null)
		{
			m_Icon.setText(m_IconOff);
		}
		else
		{
			m_Icon.setText(Icon);
		}
		m_Text = findViewById(R.id.ButtonTextView);
		if (m_TextOff != null)
		{
			m_Text.setText(m_TextOff);
		}
		else
		{
			m_Text.setText(Text);
		}
		
		// getResourceId returns 0 when TextStyle is absent, so no style is applied then;
		// UniphoneTextView's override also swaps in the style's font.
		if (m_TextStyle > 0)
		{
			// set same style for values from the style resource
			m_Icon.setTextAppearance(m_Context, m_TextStyle);

			m_Text.setTextAppearance(m_Context, m_TextStyle);
		}
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		setChecked(m_Checked);
	}
	
	@Override
	public void setChecked(boolean state)
	{
		// A non-toggle button is stored as unchecked even for true, e.g. setChecked(true) with
		// m_IsToggleButton false stores false and shows the off look.
		m_Checked = state && m_IsToggleButton;
		if(isEnabled())
		{
			if (state && m_IsToggleButton == true)
			{
				if (m_IconOn != null)
				{
					m_Icon.setText(m_IconOn);
				}
				if (m_TextOn != null)
				{
					m_Text.setText(m_TextOn);
				}
				m_Icon.setTextColor(m_ColorOn);
				m_Text.setTextColor(m_ColorOn);
			}
			else
			{
				if (m_IconOff != null)
				{
					m_Icon.setText(m_IconOff);
				}
				if (m_TextOff != null)
				{
					m_Text.setText(m_TextOff);
				}
				m_Icon.setTextColor(m_ColorOff);
				m_Text.setTextColor(m_ColorOff);
			}
		}
		else
		{
			// While disabled, the icon and label text stay as they are and only turn to the
			// disabled color.
			m_Icon.setTextColor(m_ColorDis);
			m_Text.setTextColor(m_ColorDis);
		}
	}
	
	/**
	 * setChecked and setEnabled overwrite this with m_IconOn or m_IconOff whenever that value is
	 * non-null.
	 */
	public void setIcon(String Icon)
	{
		m_Icon.setText(Icon);
	}
}
