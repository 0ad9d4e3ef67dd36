/*
 * Maps one integer fragment ID to three things: the detail Fragment to show, its drawable icon,
 * and its font-character string icon. Callers pass the same ID to each lookup, so the FRAGMENT_*
 * values 0 to 9 are the shared keys. The FRAGMENT_ICON_TYPE_* values are a separate set that
 * overlaps them numerically (0 and 1). HELP and TERMS share a fragment, while TERMS shares the
 * info icons. Unknown IDs get an EmptyFragment and icon resource 0.
 */
package com.ixsarix.uniphone;

import android.support.v4.app.Fragment;

import com.ixsarix.uniphone.actionbar.IActionbar;
import com.ixsarix.uniphone.calllog.CallLogDetailFragment;
import com.ixsarix.uniphone.menu_more.MenuMoreInfoFragment;
import com.ixsarix.uniphone.menu_more.MenuMoreRingtoneFragment;
import com.ixsarix.uniphone.menu_more.MenuMoreSettingsFragment;
import com.ixsarix.uniphone.menu_more.MenuMoreShareFragment;
import com.ixsarix.uniphone.phone.contacts.ContactBookFragment;
import com.ixsarix.uniphone.phone.contacts.ContactDetailsFragment;

public abstract class DetailFragmentFactory
{
	/**
	 * The icon is an image;
	 */
	public static final int FRAGMENT_ICON_TYPE_IMAGE = 0;
	
	/**
	 * The icon is a character.
	 */
	public static final int FRAGMENT_ICON_TYPE_FONTCHARACTER = 1;
	
	/**
	 * Do not show a fragment
	 */
	public static final int FRAGMENT_EMPTY = 0;

	/**
	 * The calllog detail fragment
	 */
	public static final int FRAGMENT_CALLLOG_DETAIL = 1;

	/**
	 * The contact detail fragment.
	 */
	public static final int FRAGMENT_CONTACT_DETAIL = 2;

	/**
	 * Show the menu settings fragment.
	 */
	public static final int FRAGMENT_MENUMORE_SETTINGS = 3;

	/**
	 * Show the share fragment.
	 */
	public static final int FRAGMENT_MENUMORE_SHARE = 4;

	/**
	 * Show the info fragment.
	 */
	public static final int FRAGMENT_MENUMORE_INFO = 5;

	/**
	 * Show the help fragment.
	 */
	public static final int FRAGMENT_MENUMORE_HELP = 6;

	/**
	 * Show the ringtone fragment.
	 */
	public static final int FRAGMENT_MENUMORE_RINGTONE = 7;

	/**
	 * Show the contacts search fragment.
	 */
	public static final int FRAGMENT_CONTACTS_SEARCH = 8;
	
	/**
	 * Show the terms & condition fragment.
	 */
	public static final int FRAGMENT_MENUMORE_TERMS = 9;

	/**
	 * Together with the abstract modifier, this keeps the class to its static methods with no
	 * instances.
	 */
	private DetailFragmentFactory()
	{
		/*
		 * Hide the constructor; don't care not'in here :)
		 */
	}

	/**
	 * Only the call log detail, contact detail, info, help/terms and contact search fragments
	 * receive the action bar argument. The settings, ringtone and share fragments are built
	 * without it. The argument is passed on unchecked.
	 */
	public static Fragment getFragment(int aFragmentID, IActionbar aActionbarFragmentActivity)
	{
		Fragment fragment = null;

		switch (aFragmentID)
		{
			case FRAGMENT_CALLLOG_DETAIL:
			{
				fragment = new CallLogDetailFragment(aActionbarFragmentActivity);
				break;
			}
			case FRAGMENT_CONTACT_DETAIL:
			{
				fragment = new ContactDetailsFragment(aActionbarFragmentActivity);
				break;
			}
			case FRAGMENT_MENUMORE_SETTINGS:
			{
				fragment = new MenuMoreSettingsFragment();
				break;
			}
			case FRAGMENT_MENUMORE_RINGTONE:
			{
				fragment = new MenuMoreRingtoneFragment();
				break;
			}
			case FRAGMENT_MENUMORE_SHARE:
			{
				fragment = new MenuMoreShareFragment();
				break;
			}
			case FRAGMENT_MENUMORE_INFO:
			{
				fragment = new MenuMoreInfoFragment(aActionbarFragmentActivity);
				break;
			}
			// Both IDs build a HelpFragment with identical arguments, so the constructor alone
			// does not tell them apart.
			case FRAGMENT_MENUMORE_HELP:
			case FRAGMENT_MENUMORE_TERMS:
			{
				fragment = new HelpFragment(aActionbarFragmentActivity);
				break;
			}
			case FRAGMENT_CONTACTS_SEARCH:
			{
				fragment = new ContactBookFragment(aActionbarFragmentActivity);
				break;
			}
			// The default shares a block with FRAGMENT_EMPTY, so an unlisted ID such as 42 or -1
			// yields an EmptyFragment, and the method never returns null.
			default:
			case FRAGMENT_EMPTY:
			{
				fragment = new EmptyFragment();
				break;
			}
		}

		return fragment;
	}

	/*
	 * Get the resource of the fragment's action bar
	 */
	public static int getFragmentIcon(int aFragmentID)
	{
		// Stays 0 for FRAGMENT_EMPTY and any unlisted ID; 0 is not a valid Android resource id.
		int iconResource = 0;

		switch (aFragmentID)
		{
			case FRAGMENT_CALLLOG_DETAIL:
			{
				iconResource = R.drawable.ic_calllog;
				break;
			}
			case FRAGMENT_CONTACT_DETAIL:
			{
				iconResource = R.drawable.ic_contacts;
				break;
			}
			case FRAGMENT_MENUMORE_SETTINGS:
			{
				iconResource = R.drawable.ic_call_settings;
				break;
			}
			case FRAGMENT_MENUMORE_RINGTONE:
			{
				iconResource = R.drawable.ic_ringtone;
				break;
			}
			case FRAGMENT_MENUMORE_SHARE:
			{
				iconResource = R.drawable.ic_share;
				break;
			}
			// INFO and TERMS share ic_info, while HELP gets ic_help even though getFragment gives
			// HELP and TERMS the same fragment.
			case FRAGMENT_MENUMORE_INFO:
			case FRAGMENT_MENUMORE_TERMS:
			{
				iconResource = R.drawable.ic_info;
				break;
			}
			case FRAGMENT_MENUMORE_HELP:
			{
				iconResource = R.drawable.ic_help;
				break;
			}
			case FRAGMENT_CONTACTS_SEARCH:
			{
				iconResource = R.drawable.ic_search;
				break;
			}
		}

		return iconResource;
	}

	/*
	 * Get the resource of the fragment's font action bar
	 */
	public static int getFragmentFontIcon(int aFragmentID)
	{
		// Returns a string resource id holding the icon glyph. Each ID from 1 to 9 has a case, and
		// 0 is returned otherwise.
		int iconResource = 0;

		switch (aFragmentID)
		{
			case FRAGMENT_CALLLOG_DETAIL:
			{
				iconResource = R.string.tabmenu_font_call_log;
				break;
			}
			case FRAGMENT_CONTACT_DETAIL:
			{
				iconResource = R.string.tabmenu_font_contact;
				break;
			}
			case FRAGMENT_MENUMORE_SETTINGS:
			{
				iconResource = R.string.menu_icon_settings;
				break;
			}
			case FRAGMENT_MENUMORE_SHARE:
			{
				iconResource = R.string.menu_icon_share;
				break;
			}
			case FRAGMENT_MENUMORE_INFO:
			case FRAGMENT_MENUMORE_TERMS:
			{
				iconResource = R.string.menu_icon_info;
				break;
			}
			case FRAGMENT_CONTACTS_SEARCH:
			{
				iconResource = R.string.action_font_search;
				break;
			}
			case FRAGMENT_MENUMORE_HELP:
			{
				iconResource = R.string.menu_icon_help;
				break;
			}
			case FRAGMENT_MENUMORE_RINGTONE:
			{
				iconResource = R.string.menu_icon_ringtone;
				break;
			}
		}

		return iconResource;
	}
}
