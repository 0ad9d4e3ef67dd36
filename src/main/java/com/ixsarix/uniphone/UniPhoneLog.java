package com.ixsarix.uniphone;

import android.util.Log;

/**
 * The app's log. Same calls as android.util.Log, but a null message is accepted, and nothing is
 * written while the log is closed.
 */
public class UniPhoneLog {

	private static boolean s_bLogEnabled = true;

	/**
	 * Opens the log. The engine (C module) writes to the platform log on its own.
	 * @param aWithCLog true if the engine's log is wanted too
	 */
	public static void enableLogWithCLog(boolean aWithCLog) {
		s_bLogEnabled = true;
	}

	/** Closes the log; later messages are dropped until it is enabled again. */
	public static void closeLog() {
		s_bLogEnabled = false;
	}

	public static void v(String tag, String msg) {
		if (s_bLogEnabled) Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		if (s_bLogEnabled) Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (s_bLogEnabled) Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		if (s_bLogEnabled) Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		if (s_bLogEnabled) Log.e(tag, String.valueOf(msg));
	}
}
