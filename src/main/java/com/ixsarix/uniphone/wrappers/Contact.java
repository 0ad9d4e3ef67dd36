package com.ixsarix.uniphone.wrappers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.UniPhoneLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A contact of the platform contact book: its name, lookup key and phone numbers. A contact with
 * an empty name and no lookup key stands for a number that is no contact.
 */
public class Contact {

	private static final String LOG_TAG = "Contact";

	private final String m_sName;
	private final String m_sNameType;
	private final String m_sLookupKey;
	private final ArrayList<PhoneNumber> m_PhoneNumbers;

	/**
	 * @param name The display name ("" when unknown)
	 * @param nameType The type label of the number the contact was found by ("" when none)
	 * @param lookupKey The contact's lookup key, null when it is no contact
	 * @param numbers The contact's numbers
	 */
	public Contact(String name, String nameType, String lookupKey, ArrayList<PhoneNumber> numbers) {
		m_sName = name != null ? name : "";
		m_sNameType = nameType != null ? nameType : "";
		m_sLookupKey = lookupKey;
		m_PhoneNumbers = numbers != null ? numbers : new ArrayList<PhoneNumber>();
	}

	public String getName() {
		return m_sName;
	}

	/** @return The type label ("Mobile", ...) of the number the contact was found by */
	public String getNameType() {
		return m_sNameType;
	}

	public String getLookupKey() {
		return m_sLookupKey;
	}

	public ArrayList<PhoneNumber> getPhoneNumbers() {
		return m_PhoneNumbers;
	}

	/** @return The numbers alone, in the order of getPhoneNumbers */
	public Collection<String> getNumbers() {
		ArrayList<String> numbers = new ArrayList<String>();
		for (PhoneNumber pn : m_PhoneNumbers) {
			numbers.add(pn.m_sNumber);
		}
		return numbers;
	}

	/**
	 * @param preferHighres true to take the large photo when the contact has one
	 * @return The contact's photo, null when it has none; the caller closes it
	 */
	public InputStream getContactImageInputStream(Context context, boolean preferHighres) {
		if (m_sLookupKey == null) {
			return null;
		}
		ContentResolver cr = context.getContentResolver();
		Uri contactUri = Contacts.lookupContact(cr, Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, m_sLookupKey));
		if (contactUri == null) {
			return null;
		}
		return Contacts.openContactPhotoInputStream(cr, contactUri, preferHighres);
	}

	/**
	 * Loads the contact a picker intent points at.
	 *
	 * @param intent Its data is a contact URI (Contacts.CONTENT_LOOKUP_URI/key or Contacts.CONTENT_URI/id)
	 * @return The contact, or null when it cannot be loaded
	 */
	public static Contact getContactFromDatabase(Context context, Intent intent) {
		Uri uri = intent.getData();
		if (uri == null) {
			return null;
		}
		try {
			Cursor c = context.getContentResolver().query(uri, new String[] { Contacts._ID }, null, null, null);
			if (c == null) {
				return null;
			}
			long contactId = -1;
			if (c.moveToFirst()) {
				contactId = c.getLong(0);
			}
			c.close();
			return contactId < 0 ? null : loadContact(context.getContentResolver(), contactId, "");
		} catch (RuntimeException e) {
			UniPhoneLog.e(LOG_TAG, "getContactFromDatabase: " + e);
			return null;
		}
	}

	/**
	 * The contact of a number, found through a platform number lookup.
	 *
	 * @param lookupUri A filter URI ending in the number (PhoneLookup or Phone filter)
	 * @param columns The lookup's contact id, number type and number label columns
	 * @return The first contact found, or null when none (or no access)
	 */
	public static Contact findContact(Uri lookupUri, String[] columns) {
		Context context = FeatureManager.getContext();
		if (context == null) {
			return null;
		}
		Contact contact = null;
		ContentResolver cr = context.getContentResolver();
		try {
			Cursor c = cr.query(lookupUri, columns, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					contact = loadContact(cr, c.getLong(0), getTypeLabel(c.getInt(1), c.getString(2)));
				}
				c.close();
			}
		} catch (SecurityException e) {
			UniPhoneLog.e(LOG_TAG, "No access to contacts: " + e.getMessage());
		}
		return contact;
	}

	/**
	 * Loads a contact with its numbers.
	 *
	 * @param nameType The type label to keep as name type
	 * @return The contact, or null when no contact has this id
	 */
	private static Contact loadContact(ContentResolver cr, long contactId, String nameType) {
		Cursor c = cr.query(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId),
				new String[] { Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME }, null, null, null);
		if (c == null) {
			return null;
		}
		String lookupKey = null;
		String name = null;
		boolean found = c.moveToFirst();
		if (found) {
			lookupKey = c.getString(0);
			name = c.getString(1);
		}
		c.close();
		if (!found) {
			return null;
		}

		ArrayList<PhoneNumber> numbers = new ArrayList<PhoneNumber>();
		Cursor p = cr.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER, Phone.TYPE, Phone.LABEL },
				Phone.CONTACT_ID + " = ?", new String[] { String.valueOf(contactId) }, null);
		if (p != null) {
			while (p.moveToNext()) {
				numbers.add(new PhoneNumber(p.getString(0), getTypeLabel(p.getInt(1), p.getString(2))));
			}
			p.close();
		}
		return new Contact(name, nameType, lookupKey, numbers);
	}

	/** @return The label of a Phone.TYPE value, the custom label for TYPE_CUSTOM */
	private static String getTypeLabel(int type, String label) {
		return Phone.getTypeLabel(Resources.getSystem(), type, label).toString();
	}
}
