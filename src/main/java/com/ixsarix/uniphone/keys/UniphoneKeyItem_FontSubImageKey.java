package com.ixsarix.uniphone.keys;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixsarix.uniphone.R;

/**
 * A key with an icon-font glyph below its digit (keypad_numpad_fontsubimage: keyname and the
 * glyph text subkeyimage), for example the voicemail sign on "1". The sub key is the glyph.
 */
public class UniphoneKeyItem_FontSubImageKey extends UniphoneKeyItem_SubKey
{
	public UniphoneKeyItem_FontSubImageKey(Context aContext)
	{
		super(aContext);
	}

	@Override
	public int getKeyType()
	{
		return eKeyType.FONTKEY_WITH_FONTSUBIMAGE.getKeyType();
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.keypad_numpad_fontsubimage;
	}

	@Override
	protected void bindView(View aView)
	{
		TextView glyph = aView.findViewById(R.id.subkeyimage);
		if (glyph != null)
		{
			glyph.setText(m_sSubKey);
		}
	}

	@Override
	protected void applyFontSizes(View aView)
	{
		super.applyFontSizes(aView);
		setTextSize(aView, R.id.subkeyimage, m_fSubkeyFontSize);
	}
}
