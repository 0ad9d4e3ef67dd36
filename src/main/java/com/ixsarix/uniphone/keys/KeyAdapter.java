/*
 * Builds a list of key items from parallel resource arrays and serves them to an Android adapter
 * view as key views. The constructor runs initKeypad once, which picks an image, sub-image, font
 * sub-image, sub-key or plain text item for each index. Font sizes are computed from the ratios
 * when setFixedKeySize runs, so setFontSizeRatio must come first to take effect. getView tags each
 * view with its item, so onFocusChange can pass focus events back to that item.
 */
package com.ixsarix.uniphone.keys;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixsarix.uniphone.R;

import java.util.ArrayList;

public class KeyAdapter extends BaseAdapter implements View.OnFocusChangeListener
{
	private Context m_context;
	private int m_keyWidth;
	private int m_keyHeight;
	private float m_keyFontSize;
	private float m_subkeyFontSize;
	/**
	 * Stays false until setFixedKeySize runs; while false, getView leaves size and font as the
	 * item view sets them.
	 */
	private boolean m_hasfixedSize;


	
	/**
	 * Holds one item per index of the Keys array, in resource order, so list index equals adapter
	 * position.
	 */
	private ArrayList<IKeyItem> m_keyList;
	
	/**
	 * These start as null and reach only views created after they are set, because getView
	 * attaches listeners to new views only.
	 */
	private View.OnClickListener m_onItemClick = null;
	private View.OnTouchListener m_onItemTouch = null;
	
	public KeyAdapter(Context context, boolean showSubkeys)
	{
		this.m_hasfixedSize = false;
		m_context = context;
		m_keyList = new ArrayList<IKeyItem>();
		initKeypad(context, showSubkeys);
	}

	/**
	 * Keys, subKeys, KeyImages, subKeyImages and ContentDescriptions are read as parallel arrays
	 * indexed by i. Nothing is added unless Keys and subKeys have equal length.
	 */
	protected void initKeypad(Context context, boolean showSubkeys)
	{
		int image;
		int subimage;
		Resources resources = context.getResources();
		String[] Keys = resources.getStringArray(R.array.Keys);
		TypedArray Images = resources.obtainTypedArray(R.array.KeyImages);
		String[] subKeys = resources.getStringArray(R.array.subKeys);
		TypedArray subImages = resources.obtainTypedArray(R.array.subKeyImages);
		String[] cDesc = resources.getStringArray(R.array.ContentDescriptions);


		if(Keys != null && subKeys != null)
		{
			if(Keys.length == subKeys.length)
			{
				IKeyItem Keyitem;
				String fontSubImage = null;
				for(int i = 0; i < Keys.length; i++)
				{
					try
					{
						// getResourceId gives 0 when the entry is not a resource reference, and 0
						// leads to a non-image key below.
						image = Images.getResourceId(i, 0);
					}
					catch(Resources.NotFoundException e)
					{
						image = 0;
					}
					try
					{
						subimage = subImages.getResourceId(i, 0);
						// A sub image entry without a resource id is read as a string and used
						// below as the font sub image text.
						if(subimage == 0)
							fontSubImage = subImages.getString(i);
					}
					catch(Resources.NotFoundException e)
					{
						subimage = 0;
					}
					
					// An image key ignores showSubkeys and all sub key entries.
					if(image > 0)
					{
						UniphoneKeyItem_Image KeyImage = new UniphoneKeyItem_Image(context);
						KeyImage.setImageResource(image);
						KeyImage.setContentDescription(cDesc[i]);
						KeyImage.setKey(Keys[i]);
						Keyitem = KeyImage;
					}
					// Precedence: image, then image sub key, string sub key, text sub key, else
					// plain text.
					else if(showSubkeys)
					{
						if(subimage > 0)
						{
							UniphoneKeyItem_SubImage KeySubImage = new UniphoneKeyItem_SubImage(context);
							KeySubImage.setKey(Keys[i]);
							KeySubImage.setSubKey(subKeys[i]);
							KeySubImage.SetSubImageResource(subimage);
							KeySubImage.setContentDescription(cDesc[i]);
							Keyitem = KeySubImage;
						}
						else
						{
							if(fontSubImage != null && fontSubImage.length() > 0)
							{
								UniphoneKeyItem_FontSubImageKey KeySubImage = new UniphoneKeyItem_FontSubImageKey(context);
								KeySubImage.setKey(Keys[i]);
								KeySubImage.setSubKey(fontSubImage);
								Keyitem = KeySubImage;
							}
							else
							{
								// An empty sub key string gives a plain text key even when sub
								// keys are shown.
								if(subKeys[i].length() == 0)
								{
									UniphoneKeyItem KeyText = new UniphoneKeyItem(context);
									KeyText.setText(Keys[i]);
									KeyText.setKey(Keys[i]);
									Keyitem = KeyText;
								}
								else
								{
									UniphoneKeyItem_SubKey KeySubKey = new UniphoneKeyItem_SubKey(context);
									KeySubKey.setKey(Keys[i]);
									KeySubKey.setSubKey(subKeys[i]);
									Keyitem = KeySubKey;
								}
							}
						}
					}
					else
					{
						// With showSubkeys false, every key without an image is plain text.
						UniphoneKeyItem KeyText = new UniphoneKeyItem(context);
						KeyText.setText(Keys[i]);
						KeyText.setKey(Keys[i]);
						Keyitem = KeyText;
					}
					m_keyList.add(Keyitem);
				}
			}
		}
		// Recycling returns the typed arrays to the resources, so they must not be read after
		// this.
		subImages.recycle();
		Images.recycle();
	}
	
	/**
	 * By default the key font is 0.6 and the sub key font 0.2 of the fixed key height.
	 */
	private float m_keyFontRatio = 0.6f;
	private float m_subkeyFontRatio = 0.2f;

	public void setFixedKeySize(int Width, int Height)
	{
		m_hasfixedSize = true;
		m_keyWidth = Width;
		m_keyHeight = Height;
		// Example: Height 100 with the default ratios gives a key font of 60 and a sub key font of
		// 20. Later ratio changes leave these values alone until this method runs again.
		m_keyFontSize = Height * m_keyFontRatio;
		m_subkeyFontSize = Height * m_subkeyFontRatio;
	}
	
	public void setFontSizeRatio(float key, float subkey)
	{
		m_keyFontRatio = key;
		m_subkeyFontRatio = subkey;
	}

	@Override
	public int getCount()
	{
		return m_keyList.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		return m_keyList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Position 0 and out-of-range positions both give id 0.
		if(position > 0 && position < m_keyList.size())
			return position;
		return 0;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Each item supplies its own view type, so recycled views go only to items of the same
		// type. The values must lie below getViewTypeCount.
		return m_keyList.get(position).getKeyType();
	}

	@Override
	public int getViewTypeCount()
	{
		return eKeyType.getNumKeyTypes();
	}

	@Override
	public View getView(int position, View keyView, ViewGroup viewGroup)
	{
		IKeyItem keydata = m_keyList.get(position);
		// Listeners and the sound setting are attached only when a view is first created. A
		// recycled view keeps them, and the item only refreshes its content.
		if(keyView == null)
		{
			keyView = keydata.getView(m_context, keyView, viewGroup);
   		 	keyView.setOnClickListener(m_onItemClick);
   		 	keyView.setSoundEffectsEnabled(false);
   		 	keyView.setOnFocusChangeListener(this);
   		 	keyView.setOnTouchListener(m_onItemTouch);
		}
		else
			keyView = keydata.getView(m_context, keyView, viewGroup);
		// The tag is reset on each bind, so onFocusChange reaches the item now shown rather than
		// the one that created the view.
		keyView.setTag(keydata);
		if(m_hasfixedSize)
		{
			// This relies on the item view already having layout params. The fixed size and font
			// sizes are applied again on every bind.
			ViewGroup.LayoutParams params = keyView.getLayoutParams();
			params.height = m_keyHeight;
			params.width = m_keyWidth;
   		 	keyView.setLayoutParams (params);
   		 	keydata.setKeyFontSize(m_keyFontSize, m_subkeyFontSize);
		}
		return keyView;
	}

	public void setItemOnClickListener(View.OnClickListener listener)
	{
		m_onItemClick = listener;
	}

	public void setItemOnTouchListener(View.OnTouchListener listener)
	{
		m_onItemTouch = listener;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Reads the item from the tag set in getView and lets it react to the focus change.
		IKeyItem keydata = (IKeyItem) v.getTag();
		keydata.onBtnFocusChange(v, hasFocus);
	}
}
