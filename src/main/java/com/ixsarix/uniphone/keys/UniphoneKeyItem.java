package com.ixsarix.uniphone.keys;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsarix.uniphone.R;

/**
 * A keypad key showing its label (keypad_numpad_item: root keyitem, label keyname). The key is
 * the value the key stands for; the text is what it shows (the key when no text was set).
 * Subclasses use other layouts and fill their extra views in bindView.
 */
public class UniphoneKeyItem implements IKeyItem
{
	protected Context m_Context;
	protected String m_sKey = "";
	protected String m_sText = null;
	protected String m_sContentDescription = null;

	/** Font sizes in pixels; 0 keeps the layout's size. */
	protected float m_fKeyFontSize = 0;
	protected float m_fSubkeyFontSize = 0;

	/** The view this key was last bound to. */
	protected View m_View = null;

	public UniphoneKeyItem(Context aContext)
	{
		m_Context = aContext;
	}

	public String getKey()
	{
		return m_sKey;
	}

	public void setKey(String saKey)
	{
		m_sKey = saKey;
	}

	public void setText(String saText)
	{
		m_sText = saText;
	}

	public void setContentDescription(String saDescription)
	{
		m_sContentDescription = saDescription;
	}

	public boolean hasSubKey()
	{
		return false;
	}

	public int getKeyType()
	{
		return eKeyType.FONTKEY.getKeyType();
	}

	protected int getLayoutId()
	{
		return R.layout.keypad_numpad_item;
	}

	public View getView(Context aContext, View aConvertView, ViewGroup aParent)
	{
		View view = aConvertView;
		if (view == null)
		{
			view = LayoutInflater.from(aContext).inflate(getLayoutId(), aParent, false);
		}
		m_View = view;

		TextView keyName = view.findViewById(R.id.keyname);
		if (keyName != null)
		{
			keyName.setText(m_sText != null ? m_sText : m_sKey);
		}
		if (m_sContentDescription != null)
		{
			view.setContentDescription(m_sContentDescription);
		}
		bindView(view);
		applyFontSizes(view);
		onBtnFocusChange(view, false);
		return view;
	}

	/**
	 * Fills the views a subclass's layout adds.
	 */
	protected void bindView(View aView)
	{
	}

	public void setKeyFontSize(float faKeyFontSize, float faSubkeyFontSize)
	{
		m_fKeyFontSize = faKeyFontSize;
		m_fSubkeyFontSize = faSubkeyFontSize;
		if (m_View != null)
		{
			applyFontSizes(m_View);
		}
	}

	protected void applyFontSizes(View aView)
	{
		setTextSize(aView, R.id.keyname, m_fKeyFontSize);
		setTextSize(aView, R.id.subkeys, m_fSubkeyFontSize);
	}

	protected static void setTextSize(View aView, int naId, float faSize)
	{
		View text = aView.findViewById(naId);
		if (faSize > 0 && text instanceof TextView)
		{
			((TextView) text).setTextSize(TypedValue.COMPLEX_UNIT_PX, faSize);
		}
	}

	/**
	 * A pressed key gets the pressed background and text colour, a released one the normal ones.
	 */
	public void onBtnFocusChange(View aView, boolean baHasFocus)
	{
		Resources res = aView.getResources();
		aView.setBackgroundColor(res.getColor(baHasFocus ? R.color.Keypad_Pressed : R.color.Keypad_Unpressed));
		int nTextColor = res.getColor(baHasFocus ? R.color.Text_KeyPad_Focus : R.color.Text_KeyPad_Unfocused);
		setTextColor(aView, R.id.keyname, nTextColor);
		setTextColor(aView, R.id.subkeys, nTextColor);
		setTextColor(aView, R.id.subkeyimage, nTextColor);
	}

	protected static void setTextColor(View aView, int naId, int naColor)
	{
		View text = aView.findViewById(naId);
		if (text instanceof TextView)
		{
			((TextView) text).setTextColor(naColor);
		}
	}
}
