package com.ixsarix.uniphone.actionbar;

import android.text.TextWatcher;
import android.view.View;

/**
 * Represents a component for entering text in the action bar.
 */
public interface IActionbarTextItem extends IActionbarItem {

    ///----------------------------------------------
    // Operations
    ///----------------------------------------------
	
	/**
     * Add a change listener
     * @param watcher The TextWatcher object
     */
    void addTextChangedListener(TextWatcher watcher);

    /**
     * Removes a change listener
     * @param watcher The TextWatcher object
     */
    void removeTextChangedListener(TextWatcher watcher);

    /**
     * Return the text view
     * @return The TextView
     */
    View getTextView();

    /**
     * Get the string value from the EditText
     */
    String getText();

    /**
     * Determine whether the expanded layout is visible
     * @return boolean (true if it is visible)
     */
	boolean isLayoutExpanded();

    /**
     * Set the text
     * @param text String text to be set
     */
    void setText(CharSequence text);

    /**
     * Set whether the expanded layout is visible or hidden
     * @param expand True if the layout is visible
     */
    void setLayoutExpanded(boolean expand);
}
