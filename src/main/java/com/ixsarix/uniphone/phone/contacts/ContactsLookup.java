package com.ixsarix.uniphone.phone.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.wrappers.Contact;

/**
 * Answers whether a number belongs to a contact, counting partial matches.
 */
public class ContactsLookup {

	private static final String LOG_TAG = "ContactsLookup";

	/**
	 * Uses the platform's phone filter, which also matches a contact number the given number is
	 * only the start of.
	 *
	 * @return The first matching contact, or null when none matches
	 */
	public static Contact getContactFromPartialNumber(String number) {
		Context context = FeatureManager.getContext();
		if (context == null || number == null || number.length() == 0) {
			return null;
		}
		Contact contact = null;
		ContentResolver cr = context.getContentResolver();
		try {
			Cursor c = cr.query(Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(number)),
					new String[] { Phone.CONTACT_ID, Phone.TYPE, Phone.LABEL }, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					contact = Contact.loadContact(cr, c.getLong(0), Contact.getTypeLabel(c.getInt(1), c.getString(2)));
				}
				c.close();
			}
		} catch (SecurityException e) {
			UniPhoneLog.e(LOG_TAG, "No access to contacts: " + e.getMessage());
		}
		return contact;
	}
}
