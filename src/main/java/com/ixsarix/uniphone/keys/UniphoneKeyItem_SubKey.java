package com.ixsarix.uniphone.keys;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixsarix.uniphone.R;

/**
 * A key with a second line below its digit (keypad_numpad_subitem: keyname and subkeys), for
 * example "2" over "ABC" or "0" over "+". Holding the key enters a character of the second line
 * that is not a letter (KeypadFragment).
 */
public class UniphoneKeyItem_SubKey extends UniphoneKeyItem implements ISubKeyItem
{
	protected String m_sSubKey = "";

	public UniphoneKeyItem_SubKey(Context aContext)
	{
		super(aContext);
	}

	public String getSubKey()
	{
		return m_sSubKey;
	}

	public void setSubKey(String saSubKey)
	{
		m_sSubKey = saSubKey;
	}

	@Override
	public boolean hasSubKey()
	{
		return m_sSubKey != null && m_sSubKey.length() > 0;
	}

	@Override
	public int getKeyType()
	{
		return eKeyType.FONTKEY_WITH_SUBKEY.getKeyType();
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.keypad_numpad_subitem;
	}

	@Override
	protected void bindView(View aView)
	{
		TextView subKeys = aView.findViewById(R.id.subkeys);
		if (subKeys != null)
		{
			subKeys.setText(m_sSubKey);
		}
	}
}
