/*
 * Adds a settable sub key string to the key contract.
 */
package com.ixsarix.uniphone.keys;

public interface ISubKeyItem extends IKeyItem
{
	String getSubKey();
	public void setSubKey(String subkey);

	void setKeyFontSize(float keyFontSize, float subkeyFontSize);
}
