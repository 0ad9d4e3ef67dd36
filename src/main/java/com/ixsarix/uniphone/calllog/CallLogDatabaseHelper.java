package com.ixsarix.uniphone.calllog;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixsarix.uniphone.UniPhoneLog;

/**
 * Opens the app's own call log database. Its only table, call_log, holds one row per call:
 * number ("-1" when withheld), name, date (start, epoch ms), duration (s) and calltype
 * (0 incoming, 1 missed, 2 outgoing).
 */
public class CallLogDatabaseHelper extends SQLiteOpenHelper {

	private static final String LOG_TAG = "CallLogDatabaseHelper";
	private static final String DATABASE_NAME = "calllog.db";
	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_CALL_LOG = "call_log";

	private static CallLogDatabaseHelper s_Instance = null;

	private final Context m_Context;

	private CallLogDatabaseHelper(Context appContext) {
		super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
		m_Context = appContext;
	}

	/**
	 * @return The helper of the application the context belongs to (one per application context)
	 */
	public static synchronized CallLogDatabaseHelper getInstance(Context context) {
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (s_Instance == null || s_Instance.m_Context != appContext) {
			s_Instance = new CallLogDatabaseHelper(appContext);
		}
		return s_Instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_CALL_LOG + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "number TEXT, "
				+ "name TEXT, "
				+ "date INTEGER, "
				+ "duration INTEGER, "
				+ "calltype INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists.
	}

	/** Deletes every call of the log. */
	public void clearDatabase() {
		int rows = getWritableDatabase().delete(TABLE_CALL_LOG, null, null);
		UniPhoneLog.d(LOG_TAG, "Cleared call log, " + rows + " rows");
	}
}
