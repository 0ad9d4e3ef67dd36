/*
 * Shows a keypad key as a picture. getView in UniphoneKeyItem inflates the layout from
 * getLayoutId, sets the label, then calls bindView, which puts the stored resource into keyimage.
 */
package com.ixsarix.uniphone.keys;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.ixsarix.uniphone.R;

/**
 * A key drawn as an image (keypad_numpad_image: keyimage; keyname holds the key, hidden).
 */
public class UniphoneKeyItem_Image extends UniphoneKeyItem
{
	/**
	 * Stays 0 until setImageResource is called.
	 */
	private int m_nImageResource = 0;

	public UniphoneKeyItem_Image(Context aContext)
	{
		super(aContext);
	}

	/**
	 * Only stores the id. The picture changes the next time getView binds a view.
	 */
	public void setImageResource(int naResId)
	{
		m_nImageResource = naResId;
	}

	@Override
	public int getKeyType()
	{
		return eKeyType.IMAGEKEY.getKeyType();
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.keypad_numpad_image;
	}

	@Override
	protected void bindView(View aView)
	{
		ImageView image = aView.findViewById(R.id.keyimage);
		if (image != null)
		{
			image.setImageResource(m_nImageResource);
		}
	}
}
