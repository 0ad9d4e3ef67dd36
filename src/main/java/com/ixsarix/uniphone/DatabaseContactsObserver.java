package com.ixsarix.uniphone;

import android.content.ContentResolver;
import android.provider.ContactsContract;

/**
 * Tells its listeners when the platform contacts change.
 */
public class DatabaseContactsObserver extends DatabaseObserver
{
	public DatabaseContactsObserver(ContentResolver aContentResolver)
	{
		super(aContentResolver, ContactsContract.Contacts.CONTENT_URI);
	}
}
