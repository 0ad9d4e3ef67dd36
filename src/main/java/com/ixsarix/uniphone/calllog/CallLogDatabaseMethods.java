package com.ixsarix.uniphone.calllog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.wrappers.CcallLogItem;

/**
 * Reads and updates rows of the internal call log (see CallLogDatabaseHelper).
 */
public class CallLogDatabaseMethods {

	private static final String LOG_TAG = "CallLogDatabaseMethods";

	/** calltype of an outgoing call */
	private static final int CALLTYPE_OUTGOING = 2;

	private static SQLiteDatabase getDatabase() {
		Context context = FeatureManager.getContext();
		if (context == null) {
			UniPhoneLog.e(LOG_TAG, "No context, call log not available");
			return null;
		}
		return CallLogDatabaseHelper.getInstance(context).getWritableDatabase();
	}

	/**
	 * Sets the duration of the call the item was logged as: the row with the item's number and
	 * its start time as date gets duration = end - start.
	 *
	 * @param laEndTime The end of the call, epoch seconds
	 * @param aCallLogItem The call, as given to CcallLogDatabase.addItem
	 */
	public static void updateEndTime(long laEndTime, CcallLogItem aCallLogItem) {
		SQLiteDatabase db = getDatabase();
		if (db == null) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("duration", laEndTime - aCallLogItem.getStartTime());
		int rows = db.update(CallLogDatabaseHelper.TABLE_CALL_LOG, cv, "number = ? AND date = ?",
				new String[] { aCallLogItem.getNumber(), String.valueOf(aCallLogItem.getStartTime() * 1000L) });
		if (rows == 0) {
			UniPhoneLog.w(LOG_TAG, "updateEndTime: no call log entry for " + aCallLogItem.getNumber());
		}
	}

	/**
	 * @return The number of the latest outgoing call, or null when the log has none
	 */
	public static String getLastDialedNumber() {
		SQLiteDatabase db = getDatabase();
		if (db == null) {
			return null;
		}
		String number = null;
		Cursor cursor = db.query(CallLogDatabaseHelper.TABLE_CALL_LOG, new String[] { "number" }, "calltype = ?",
				new String[] { String.valueOf(CALLTYPE_OUTGOING) }, null, null, "date DESC", "1");
		if (cursor.moveToFirst()) {
			number = cursor.getString(0);
		}
		cursor.close();
		return number;
	}
}
