package com.ixsarix.uniphone.jni;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.wrappers.Contact;

/**
 * Finds the contact of a phone number in the platform contact book.
 */
public class Ccontacts {

	private static final String LOG_TAG = "Ccontacts";

	/**
	 * Looks the number up as a whole (the platform's phone lookup, which ignores formatting).
	 *
	 * @return The contact with this number; for a number that is no contact, a contact with an
	 * empty name. Never null.
	 */
	public static Contact getContact(String number) {
		Contact contact = null;
		Context context = FeatureManager.getContext();
		if (context != null && number != null && number.length() > 0) {
			ContentResolver cr = context.getContentResolver();
			try {
				Cursor c = cr.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
						new String[] { PhoneLookup._ID, PhoneLookup.TYPE, PhoneLookup.LABEL }, null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						contact = Contact.loadContact(cr, c.getLong(0), Contact.getTypeLabel(c.getInt(1), c.getString(2)));
					}
					c.close();
				}
			} catch (SecurityException e) {
				UniPhoneLog.e(LOG_TAG, "No access to contacts: " + e.getMessage());
			}
		}
		return contact != null ? contact : new Contact("", "", null, null);
	}
}
