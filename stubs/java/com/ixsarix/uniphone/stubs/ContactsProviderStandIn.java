package com.ixsarix.uniphone.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * STAND-IN for the platform contacts provider (ContactsContract, authority "com.android.contacts"),
 * which Robolectric does not have. Not part of the app.
 *
 * It holds the contacts, phone numbers and photos a test or run adds (addContact, addPhoneNumber,
 * setPhoto) in an in-memory SQLite database and answers the queries the app makes, with the
 * platform's column names:
 * - contacts, contacts/#, contacts/lookup/KEY[/#]: _id, lookup, display_name, photo_id,
 *   in_visible_group, has_phone_number
 * - contacts/filter/TEXT: the same, for contacts whose name has a word starting with TEXT or that
 *   have a number starting with TEXT (normalised)
 * - contacts/#/photo: data15, the photo (contacts/#/display_photo: none, as for a thumbnail only)
 * - data/phones and data/phones/filter/TEXT: one row per number: _id, contact_id, lookup,
 *   display_name, photo_id, data1 (number), data2 (type), data3 (label), data4 (normalised)
 * - phone_lookup/NUMBER: the contacts with a number equal to NUMBER (normalised): _id, lookup,
 *   display_name, photo_id, number, type, label, normalized_number
 * Selections and arguments are applied as given; "COLLATE LOCALIZED" sorts as NOCASE.
 * Register it with register().
 */
public class ContactsProviderStandIn extends ContentProvider {

	private static final int CONTACTS = 1;
	private static final int CONTACTS_ID = 2;
	private static final int CONTACTS_FILTER = 3;
	private static final int CONTACTS_LOOKUP = 4;
	private static final int CONTACTS_LOOKUP_ID = 5;
	private static final int CONTACTS_PHOTO = 6;
	private static final int CONTACTS_DISPLAY_PHOTO = 7;
	private static final int PHONES = 8;
	private static final int PHONES_FILTER = 9;
	private static final int PHONE_LOOKUP = 10;

	private static final String CONTACTS_VIEW = "contacts_view";
	private static final String PHONE_VIEW = "phone_view";
	private static final String PHONE_LOOKUP_VIEW = "phone_lookup_view";

	private final UriMatcher m_Matcher = new UriMatcher(UriMatcher.NO_MATCH);
	private SQLiteDatabase m_Db;

	/** Creates the stand-in and registers it for ContactsContract.AUTHORITY. */
	public static ContactsProviderStandIn register() {
		return Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		String authority = ContactsContract.AUTHORITY;
		m_Matcher.addURI(authority, "contacts", CONTACTS);
		m_Matcher.addURI(authority, "contacts/#", CONTACTS_ID);
		m_Matcher.addURI(authority, "contacts/filter/*", CONTACTS_FILTER);
		m_Matcher.addURI(authority, "contacts/lookup/*", CONTACTS_LOOKUP);
		m_Matcher.addURI(authority, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
		m_Matcher.addURI(authority, "contacts/#/photo", CONTACTS_PHOTO);
		m_Matcher.addURI(authority, "contacts/#/display_photo", CONTACTS_DISPLAY_PHOTO);
		m_Matcher.addURI(authority, "data/phones", PHONES);
		m_Matcher.addURI(authority, "data/phones/filter/*", PHONES_FILTER);
		m_Matcher.addURI(authority, "phone_lookup/*", PHONE_LOOKUP);

		m_Db = SQLiteDatabase.create(null);
		m_Db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT,"
				+ " photo_id INTEGER, in_visible_group INTEGER DEFAULT 1, has_phone_number INTEGER DEFAULT 0)");
		m_Db.execSQL("CREATE TABLE photos (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, data15 BLOB)");
		m_Db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " data1 TEXT, data2 INTEGER, data3 TEXT, data4 TEXT)");
		m_Db.execSQL("CREATE VIEW " + CONTACTS_VIEW + " AS SELECT _id, lookup, display_name, photo_id,"
				+ " in_visible_group, has_phone_number FROM contacts");
		m_Db.execSQL("CREATE VIEW " + PHONE_VIEW + " AS SELECT p._id AS _id, p.contact_id AS contact_id,"
				+ " c.lookup AS lookup, c.display_name AS display_name, c.photo_id AS photo_id,"
				+ " c.in_visible_group AS in_visible_group, c.has_phone_number AS has_phone_number,"
				+ " p.data1 AS data1, p.data2 AS data2, p.data3 AS data3, p.data4 AS data4,"
				+ " '" + Phone.CONTENT_ITEM_TYPE + "' AS mimetype"
				+ " FROM phones p JOIN contacts c ON c._id = p.contact_id");
		m_Db.execSQL("CREATE VIEW " + PHONE_LOOKUP_VIEW + " AS SELECT c._id AS _id, c.lookup AS lookup,"
				+ " c.display_name AS display_name, c.photo_id AS photo_id, p._id AS data_id,"
				+ " p.data1 AS number, p.data2 AS type, p.data3 AS label, p.data4 AS normalized_number"
				+ " FROM phones p JOIN contacts c ON c._id = p.contact_id");
		return true;
	}

	// ---------------------------------------------------------------- rows put in by a test or run

	/**
	 * Adds a visible contact with mobile numbers.
	 * @return The contact's _id
	 */
	public long addContact(String displayName, String... numbers) {
		ContentValues cv = new ContentValues();
		cv.put("display_name", displayName);
		long id = m_Db.insert("contacts", null, cv);
		cv.clear();
		cv.put("lookup", "0r" + id);
		m_Db.update("contacts", cv, "_id = ?", new String[] { String.valueOf(id) });
		for (String number : numbers) {
			addPhoneNumber(id, number, Phone.TYPE_MOBILE, null);
		}
		notifyChanged();
		return id;
	}

	/**
	 * Adds a number to a contact.
	 * @param type A Phone.TYPE_* value; label is used with Phone.TYPE_CUSTOM
	 * @return The _id of the number's data row
	 */
	public long addPhoneNumber(long contactId, String number, int type, String label) {
		ContentValues cv = new ContentValues();
		cv.put("contact_id", contactId);
		cv.put("data1", number);
		cv.put("data2", type);
		cv.put("data3", label);
		cv.put("data4", PhoneNumberUtils.normalizeNumber(number));
		long id = m_Db.insert("phones", null, cv);
		cv.clear();
		cv.put("has_phone_number", 1);
		m_Db.update("contacts", cv, "_id = ?", new String[] { String.valueOf(contactId) });
		notifyChanged();
		return id;
	}

	/** Gives a contact a photo (the encoded image, e.g. a PNG). */
	public void setPhoto(long contactId, byte[] photo) {
		ContentValues cv = new ContentValues();
		cv.put("contact_id", contactId);
		cv.put("data15", photo);
		long photoId = m_Db.insert("photos", null, cv);
		cv.clear();
		cv.put("photo_id", photoId);
		m_Db.update("contacts", cv, "_id = ?", new String[] { String.valueOf(contactId) });
		notifyChanged();
	}

	/** @return The lookup key of a contact */
	public String getLookupKey(long contactId) {
		Cursor c = m_Db.query("contacts", new String[] { "lookup" }, "_id = ?", new String[] { String.valueOf(contactId) },
				null, null, null);
		String key = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return key;
	}

	private void notifyChanged() {
		getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
	}

	// ---------------------------------------------------------------- ContentProvider

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table;
		String where = null;
		String[] whereArgs = null;
		switch (m_Matcher.match(uri)) {
		case CONTACTS:
			table = CONTACTS_VIEW;
			break;
		case CONTACTS_ID:
			table = CONTACTS_VIEW;
			where = "_id = ?";
			whereArgs = new String[] { uri.getLastPathSegment() };
			break;
		case CONTACTS_LOOKUP:
		case CONTACTS_LOOKUP_ID:
			table = CONTACTS_VIEW;
			where = "lookup = ?";
			whereArgs = new String[] { uri.getPathSegments().get(2) };
			break;
		case CONTACTS_FILTER:
			table = CONTACTS_VIEW;
			whereArgs = matchingIds(uri.getLastPathSegment(), false);
			where = idsIn(whereArgs);
			break;
		case CONTACTS_PHOTO:
			table = "photos";
			where = "contact_id = ?";
			whereArgs = new String[] { uri.getPathSegments().get(1) };
			break;
		case PHONES:
			table = PHONE_VIEW;
			break;
		case PHONES_FILTER:
			table = PHONE_VIEW;
			whereArgs = matchingIds(uri.getLastPathSegment(), true);
			where = idsIn(whereArgs);
			break;
		case PHONE_LOOKUP:
			table = PHONE_LOOKUP_VIEW;
			where = "normalized_number = ?";
			whereArgs = new String[] { PhoneNumberUtils.normalizeNumber(uri.getLastPathSegment()) };
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String sel = selection;
		String[] args = selectionArgs;
		if (where != null) {
			sel = (selection == null || selection.length() == 0) ? where : "(" + selection + ") AND " + where;
			args = concat(selectionArgs, whereArgs);
		}
		String sort = sortOrder == null ? null : sortOrder.replaceAll("(?i)COLLATE\\s+LOCALIZED", "COLLATE NOCASE");
		Cursor cursor = m_Db.query(table, projection, sel, args, null, null, sort);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/**
	 * @param phones true for the _ids of the matching numbers, false for those of the contacts
	 * @return The _ids of the rows a filter text matches, by name word or by number start
	 */
	private String[] matchingIds(String filter, boolean phones) {
		String text = filter.trim().toLowerCase(Locale.ROOT);
		String number = text.matches(".*\\d.*") ? PhoneNumberUtils.normalizeNumber(text) : "";
		ArrayList<String> ids = new ArrayList<String>();
		Cursor c = m_Db.query(PHONE_VIEW, new String[] { "_id", "contact_id", "display_name", "data4" }, null, null,
				null, null, null);
		while (c.moveToNext()) {
			boolean match = nameMatches(c.getString(2), text)
					|| (number.length() > 0 && c.getString(3) != null && c.getString(3).startsWith(number));
			String id = c.getString(phones ? 0 : 1);
			if (match && !ids.contains(id)) {
				ids.add(id);
			}
		}
		c.close();
		if (!phones) {
			// Contacts without numbers can still match by name.
			c = m_Db.query("contacts", new String[] { "_id", "display_name" }, "has_phone_number = 0", null, null, null, null);
			while (c.moveToNext()) {
				if (nameMatches(c.getString(1), text)) {
					ids.add(c.getString(0));
				}
			}
			c.close();
		}
		return ids.toArray(new String[ids.size()]);
	}

	private static boolean nameMatches(String name, String text) {
		if (name == null || text.length() == 0) {
			return false;
		}
		String n = name.toLowerCase(Locale.ROOT);
		if (n.startsWith(text)) {
			return true;
		}
		for (String word : n.split("\\s+")) {
			if (word.startsWith(text)) {
				return true;
			}
		}
		return false;
	}

	private static String idsIn(String[] ids) {
		StringBuilder sb = new StringBuilder("_id IN (");
		for (int i = 0; i < ids.length; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.append(")").toString();
	}

	private static String[] concat(String[] a, String[] b) {
		if (a == null || a.length == 0) {
			return b;
		}
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/** Only thumbnails are held, so there is no display photo (the platform answers the same way). */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		throw new FileNotFoundException("No display photo for " + uri);
	}

	@Override
	public String getType(Uri uri) {
		switch (m_Matcher.match(uri)) {
		case CONTACTS:
		case CONTACTS_FILTER:
			return Contacts.CONTENT_TYPE;
		case CONTACTS_ID:
		case CONTACTS_LOOKUP:
		case CONTACTS_LOOKUP_ID:
			return Contacts.CONTENT_ITEM_TYPE;
		case PHONES:
		case PHONES_FILTER:
			return Phone.CONTENT_TYPE;
		default:
			return null;
		}
	}

	/** Contacts are added with addContact; the app itself only reads them. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Read-only stand-in: " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Read-only stand-in: " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Read-only stand-in: " + uri);
	}
}
