/*
 * A text view that applies a font from the app's assets, named by a style attribute or, failing
 * that, by the customization's default, both when constructed with attributes and whenever a text
 * appearance is set.
 */
package com.ixsarix.uniphone.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;

public class UniphoneTextView extends TextView
{
	private String m_fontName = null;
	
	private static String LOG_TAG = "UniphoneTextView";
	
	/**
	 * Views created this way skip init, so they keep the default typeface until setTextAppearance
	 * is called.
	 */
	public UniphoneTextView(Context context)
	{
		super(context);
	}

	public UniphoneTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public UniphoneTextView(Context context, AttributeSet attrs, int ADefStyle)
	{
		super(context, attrs, ADefStyle);
		init(context, attrs);
	}
	
	@Override
	public void setTextAppearance(Context context, int resid)
	{
		// The superclass applies the style's standard attributes first; then the font of the same
		// style replaces the typeface, falling back to the customization default.
		super.setTextAppearance(context, resid);
		
		// Reads fontName from the style resource itself, not from XML attributes; each call
		// replaces m_fontName.
		TypedArray styleAttr = context.obtainStyledAttributes(resid, R.styleable.com_ixsarix_uniphone_UniphoneTextView);

		try
		{
			m_fontName = styleAttr.getString(R.styleable.com_ixsarix_uniphone_UniphoneTextView_fontName);
		}
		finally
		{
			styleAttr.recycle();
		}
		
		if (m_fontName == null || m_fontName.length() == 0)
		{
			// Layout previews skip the customization lookup, so without a style font they keep the
			// current typeface.
			if (!isInEditMode())
				m_fontName = FeatureManager.getCustomizationModule(context).getDefaultFontAssetName();
		}
		if (m_fontName != null && m_fontName.length() > 0)
		{
			// A font named b.ttf is loaded from fonts/b.ttf; a missing or unreadable asset throws,
			// is ignored, and leaves the previous typeface.
			try
			{
				Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/"+ m_fontName);
				setTypeface(tf);
			}
			catch (Exception e1)
			{
				// ignore errors
			}
		}		
	}
	
	private void init(Context context, AttributeSet attrs)
	{
		if(!isInEditMode())
		{
			UniPhoneLog.d(LOG_TAG, "init "+ attrs.getAttributeCount());
		}
		
		TypedArray styleAttr = context.obtainStyledAttributes(attrs, R.styleable.com_ixsarix_uniphone_UniphoneTextView);
		try
		{
			m_fontName = styleAttr.getString(R.styleable.com_ixsarix_uniphone_UniphoneTextView_fontName);		
		}
		finally
		{
			styleAttr.recycle();
		}
		
		// Same fallback as in setTextAppearance, here fed by the view's XML attributes.
		if (m_fontName == null || m_fontName.length() == 0)
		{
			if (!isInEditMode())
			{
				m_fontName = FeatureManager.getCustomizationModule(context).getDefaultFontAssetName();
			}
		}
		if (m_fontName != null && m_fontName.length() > 0)
		{
			try
			{
				Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/"+ m_fontName);
				setTypeface(tf);
			}
			catch (Exception e1)
			{
				// ignore errors
			}
		}
	}
}
