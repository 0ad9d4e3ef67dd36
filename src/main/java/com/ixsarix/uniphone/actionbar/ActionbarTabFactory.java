/*
 * Maps a tab id to a new ActionTabEntry that holds a fresh fragment for that tab together with the
 * tab id, an icon-font glyph string and text strings. Four ids are handled and any other id gives
 * null, so callers must check the result. Only the call log tab depends on the context, which
 * FeatureManager uses to choose between two fragments.
 */
package com.ixsarix.uniphone.actionbar;

import android.content.ContextWrapper;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.calllog.CallLogFragment;
import com.ixsarix.uniphone.calllog.CallLogFragmentExternal;
import com.ixsarix.uniphone.keys.KeypadFragment;
import com.ixsarix.uniphone.menu_more.MenuMoreFragment;
import com.ixsarix.uniphone.phone.contacts.ContactBookFragment;

/**
 * Static class that creates tab entries based on a given tab id
 *
 */
 public class ActionbarTabFactory {
	
	public static ActionTabEntry GetTabFragmentEntry(ContextWrapper context, int Tab){
		
		ActionTabEntry Entry = null;
		
		// TODO: hardcoded items
		if (Tab == R.id.Tab_Contacts) {

			// For each tab the last two arguments are the same string resource.
			Entry = new ActionTabEntry(
					new ContactBookFragment(),
					Tab,
					R.string.tabmenu_font_contact,
					R.string.tab_contacts,
					R.string.tab_contacts
			);

		} else if (Tab == R.id.Tab_Keypad) {

			Entry = new ActionTabEntry(
					new KeypadFragment(),
					Tab,
					R.string.tabmenu_font_keypad,
					R.string.tab_phone,
					R.string.tab_phone
			);

		} else if (Tab == R.id.Tab_CallLog) {

			// The internal call log fragment is used when the feature check passes, otherwise the
			// external one; both use the same strings.
			if(FeatureManager.useInternalCallLog(context)) {
				Entry = new ActionTabEntry(
						new CallLogFragment(),
						Tab,
						R.string.tabmenu_font_call_log,
						R.string.tab_calllog,
						R.string.tab_calllog
				);
			} else {
				Entry = new ActionTabEntry(
						new CallLogFragmentExternal(),
						Tab,
						R.string.tabmenu_font_call_log,
						R.string.tab_calllog,
						R.string.tab_calllog
				);
			}

		} else if (Tab == R.id.Tab_More) {

			Entry = new ActionTabEntry(
					new MenuMoreFragment(),
					Tab,
					R.string.tabmenu_font_more,
					R.string.tab_more,
					R.string.tab_more
			);
		}
		
		// Null when Tab matched none of the known ids.
		return Entry;
	}
}
