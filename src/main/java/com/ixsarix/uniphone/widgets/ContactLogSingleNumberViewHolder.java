package com.ixsarix.uniphone.widgets;

import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The views of one contact row, kept in the row's tag so a recycled row needs no lookups.
 */
public class ContactLogSingleNumberViewHolder {
	public TextView m_ContactName;
	public ImageButton m_ContactImage;
	public TextView m_ContactNumber;
}
