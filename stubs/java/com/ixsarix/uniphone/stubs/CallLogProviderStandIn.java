package com.ixsarix.uniphone.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;

import org.robolectric.Robolectric;

/**
 * STAND-IN for the platform call log provider (CallLog.Calls, authority "call_log"), which
 * Robolectric does not have. Not part of the app.
 *
 * It holds the calls a test or run inserts (through the ContentResolver, as the app does) in an
 * in-memory SQLite table with the columns _id, number, name, date (ms), duration (s), type, new,
 * and serves query / insert / update / delete on calls and calls/#, selections and arguments as
 * given. Like the platform since Android 11, a query sorts by "date DESC" unless told otherwise,
 * takes a limit only as the query parameter Calls.LIMIT_PARAM_KEY and refuses a LIMIT written
 * into the sort order ("Invalid token LIMIT").
 * Register it with register().
 */
public class CallLogProviderStandIn extends ContentProvider {

	private static final int CALLS = 1;
	private static final int CALL_ID = 2;
	private static final String TABLE = "calls";

	private final UriMatcher m_Matcher = new UriMatcher(UriMatcher.NO_MATCH);
	private SQLiteDatabase m_Db;

	/** Creates the stand-in and registers it for CallLog.AUTHORITY. */
	public static CallLogProviderStandIn register() {
		return Robolectric.setupContentProvider(CallLogProviderStandIn.class, CallLog.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		m_Matcher.addURI(CallLog.AUTHORITY, "calls", CALLS);
		m_Matcher.addURI(CallLog.AUTHORITY, "calls/#", CALL_ID);
		m_Db = SQLiteDatabase.create(null);
		m_Db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT,"
				+ " date INTEGER, duration INTEGER, type INTEGER, new INTEGER)");
		return true;
	}

	/** @return The selection with the _id of a calls/# URI added */
	private String where(Uri uri, String selection, String[][] args) {
		switch (m_Matcher.match(uri)) {
		case CALLS:
			return selection;
		case CALL_ID:
			String[] given = args[0];
			String[] all = new String[(given == null ? 0 : given.length) + 1];
			if (given != null) {
				System.arraycopy(given, 0, all, 0, given.length);
			}
			all[all.length - 1] = uri.getLastPathSegment();
			args[0] = all;
			return (selection == null || selection.length() == 0) ? "_id = ?" : "(" + selection + ") AND _id = ?";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (sortOrder != null && sortOrder.matches("(?is).*\\bLIMIT\\b.*")) {
			throw new IllegalArgumentException("Invalid token LIMIT");
		}
		String[][] args = { selectionArgs };
		String sel = where(uri, selection, args);
		String sort = sortOrder != null ? sortOrder : Calls.DEFAULT_SORT_ORDER;
		Cursor cursor = m_Db.query(TABLE, projection, sel, args[0], null, null, sort,
				uri.getQueryParameter(Calls.LIMIT_PARAM_KEY));
		cursor.setNotificationUri(getContext().getContentResolver(), Calls.CONTENT_URI);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (m_Matcher.match(uri) != CALLS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long id = m_Db.insert(TABLE, null, values);
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
		return ContentUris.withAppendedId(Calls.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[][] args = { selectionArgs };
		int rows = m_Db.update(TABLE, values, where(uri, selection, args), args[0]);
		if (rows > 0) {
			getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
		}
		return rows;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[][] args = { selectionArgs };
		int rows = m_Db.delete(TABLE, where(uri, selection, args), args[0]);
		if (rows > 0) {
			getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
		}
		return rows;
	}

	@Override
	public String getType(Uri uri) {
		return m_Matcher.match(uri) == CALL_ID ? Calls.CONTENT_ITEM_TYPE : Calls.CONTENT_TYPE;
	}
}
