package com.ixsarix.uniphone.jni;

/**
 * Keeps the number of missed calls the user has not looked at yet (shown by the missed-call
 * notification). Leaving the call log tab clears it.
 */
public class CcallInfoManager {

	private static int s_nNrOfMissedCalls = 0;

	/**
	 * Counts one more missed call.
	 * @return The number of missed calls not yet seen
	 */
	public static synchronized int increaseNrOfMissedCalls() {
		return ++s_nNrOfMissedCalls;
	}

	/** @return The number of missed calls not yet seen */
	public static synchronized int getNrOfMissedCalls() {
		return s_nNrOfMissedCalls;
	}

	/** The user has seen the missed calls. */
	public static synchronized void clearNrOfMissedCalls() {
		s_nNrOfMissedCalls = 0;
	}
}
