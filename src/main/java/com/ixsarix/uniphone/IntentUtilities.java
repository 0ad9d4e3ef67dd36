package com.ixsarix.uniphone;

import android.content.Intent;

/**
 * Intents the app hands to other apps.
 */
public class IntentUtilities
{
	/**
	 * @return An intent that lets an e-mail app send a new message (type message/rfc822); the
	 *         caller adds the subject and text (Intent.EXTRA_SUBJECT, Intent.EXTRA_TEXT)
	 */
	public static Intent getSendEmailIntent()
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		return intent;
	}
}
