package com.ixsarix.uniphone;

import android.content.ContentResolver;
import android.provider.CallLog;

/**
 * Tells its listeners when the platform call log changes.
 */
public class DatabaseCallLogObserver extends DatabaseObserver
{
	public DatabaseCallLogObserver(ContentResolver aContentResolver)
	{
		super(aContentResolver, CallLog.Calls.CONTENT_URI);
	}
}
