/*
 * Adds callbacks for deleting entries and refreshing the list to the action-bar fragment contract.
 */
package com.ixsarix.uniphone.calllog;

import com.ixsarix.uniphone.actionbar.IActionbarFragment;

public interface ICallLogFragment extends IActionbarFragment{

	public void onDeleteButtonClick();
	
	public void updateCurrentList();
	

}
