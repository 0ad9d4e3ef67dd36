/*
 * Keeps the digit and sub key of UniphoneKeyItem_SubKey but shows an image instead of sub key
 * text. bindView replaces the parent's without calling it, so subkeyimage gets the stored resource
 * and no subkeys text is set, while hasSubKey still follows m_sSubKey.
 */
package com.ixsarix.uniphone.keys;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.ixsarix.uniphone.R;

/**
 * A key with an image below its digit (keypad_numpad_subimage: keyname and subkeyimage).
 */
public class UniphoneKeyItem_SubImage extends UniphoneKeyItem_SubKey
{
	private int m_nSubImageResource = 0;

	public UniphoneKeyItem_SubImage(Context aContext)
	{
		super(aContext);
	}

	/**
	 * Stores the id only. The image appears on the next getView.
	 */
	public void SetSubImageResource(int naResId)
	{
		m_nSubImageResource = naResId;
	}

	@Override
	public int getKeyType()
	{
		return eKeyType.FONTKEY_WITH_SUBIMAGE.getKeyType();
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.keypad_numpad_subimage;
	}

	@Override
	protected void bindView(View aView)
	{
		ImageView image = aView.findViewById(R.id.subkeyimage);
		if (image != null)
		{
			image.setImageResource(m_nSubImageResource);
		}
	}
}
