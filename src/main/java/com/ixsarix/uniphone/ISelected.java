package com.ixsarix.uniphone;

/**
 * A list entry (for example a preference row) that can be shown as the selected one.
 */
public interface ISelected {

	/**
	 * Shows or clears the entry's selected state.
	 * @param selected true to show the entry as selected
	 */
	void SetSelectState(boolean selected);
}
