package com.ixsarix.uniphone.keys;

/**
 * The kinds of keypad key; each kind has its own item layout, and the code is the adapter's
 * view type (0 .. getNumKeyTypes()-1).
 */
public enum eKeyType
{
	/** A digit only (UniphoneKeyItem). */
	FONTKEY(0),
	/** A digit with its letters or a second character below (UniphoneKeyItem_SubKey). */
	FONTKEY_WITH_SUBKEY(1),
	/** A key drawn as an image (UniphoneKeyItem_Image). */
	IMAGEKEY(2),
	/** A digit with an image below (UniphoneKeyItem_SubImage). */
	FONTKEY_WITH_SUBIMAGE(3),
	/** A digit with an icon-font glyph below (UniphoneKeyItem_FontSubImageKey). */
	FONTKEY_WITH_FONTSUBIMAGE(4);

	private final int m_nKeyType;

	eKeyType(int naKeyType)
	{
		m_nKeyType = naKeyType;
	}

	public int getKeyType()
	{
		return m_nKeyType;
	}

	public static int getNumKeyTypes()
	{
		return values().length;
	}
}
