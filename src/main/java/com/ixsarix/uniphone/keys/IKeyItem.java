/*
 * Contract for one keypad key: its key string, sub-key presence, its view, type code, font sizes
 * and focus reaction.
 */
package com.ixsarix.uniphone.keys;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface IKeyItem
{
	String getKey();
	public void setKey(String key);

	boolean hasSubKey();

	View getView(Context context, View convertView, ViewGroup parent);

	int getKeyType();
	
	public void setKeyFontSize(float keyFontSize, float subkeyFontSize);

	public void onBtnFocusChange(View v, boolean hasFocus);
}
