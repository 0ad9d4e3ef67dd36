package com.ixsarix.uniphone.phone.contacts;

import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.ixsarix.uniphone.wrappers.Contact;

/**
 * Answers whether a number belongs to a contact, counting partial matches.
 */
public class ContactsLookup {

	/**
	 * Uses the platform's phone filter, which also matches a contact number the given number is
	 * only the start of.
	 *
	 * @return The first matching contact, or null when none matches
	 */
	public static Contact getContactFromPartialNumber(String number) {
		if (number == null || number.length() == 0) {
			return null;
		}
		return Contact.findContact(Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(number)),
				new String[] { Phone.CONTACT_ID, Phone.TYPE, Phone.LABEL });
	}
}
