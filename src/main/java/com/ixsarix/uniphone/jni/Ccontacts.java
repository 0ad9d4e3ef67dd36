package com.ixsarix.uniphone.jni;

import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import com.ixsarix.uniphone.wrappers.Contact;

/**
 * Finds the contact of a phone number in the platform contact book.
 */
public class Ccontacts {

	/**
	 * Looks the number up as a whole (the platform's phone lookup, which ignores formatting).
	 *
	 * @return The contact with this number; for a number that is no contact, a contact with an
	 * empty name. Never null.
	 */
	public static Contact getContact(String number) {
		Contact contact = null;
		if (number != null && number.length() > 0) {
			contact = Contact.findContact(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
					new String[] { PhoneLookup._ID, PhoneLookup.TYPE, PhoneLookup.LABEL });
		}
		return contact != null ? contact : new Contact("", "", null, null);
	}
}
