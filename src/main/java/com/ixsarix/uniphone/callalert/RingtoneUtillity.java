package com.ixsarix.uniphone.callalert;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import com.ixsarix.uniphone.jni.Csettings;

/**
 * Helpers for the app's ringtones. The app's own ringtones are raw resources named by their file
 * name without extension (custom_ringtones: "ring1.ogg,Name" is res/raw/ring1.*); they are
 * played through android.resource URIs such as android.resource://PACKAGE/raw/ring1. The stored
 * choice (Csettings.getCurrentRingtone) is such a file name, such a URI, or "" for the platform
 * ringtone.
 */
public class RingtoneUtillity
{
	private static final String RAW_TYPE = "raw";

	/**
	 * @param aUri A URI string, e.g. android.resource://PACKAGE/raw/ring1
	 * @return Its last path segment ("ring1"), or the whole text when it has no '/'
	 */
	public static String getFilenameFromUri(String aUri)
	{
		return aUri.substring(aUri.lastIndexOf('/') + 1);
	}

	/**
	 * @param aFilename A file name, e.g. "ring1.ogg"
	 * @return The name without its extension ("ring1"); a name without one is returned unchanged
	 */
	public static String stripFilenameExtension(String aFilename)
	{
		int dot = aFilename.lastIndexOf('.');
		if (dot > 0)
		{
			return aFilename.substring(0, dot);
		}
		return aFilename;
	}

	/**
	 * @param aContext Any context of the app
	 * @param aFilename The file name of one of the app's ringtones, e.g. "ring1.ogg"
	 * @return The playable URI string of that ringtone, or "" when the app has no such ringtone
	 */
	public static String createRingtoneUri(Context aContext, String aFilename)
	{
		String name = stripFilenameExtension(aFilename);
		if (name.length() == 0 || aContext.getResources().getIdentifier(name, RAW_TYPE, aContext.getPackageName()) == 0)
		{
			return "";
		}
		return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + aContext.getPackageName() + "/" + RAW_TYPE + "/" + name;
	}

	/**
	 * @param aContext Any context of the app
	 * @return The URI of the ringtone stored in Csettings: the app's own ringtone when it exists,
	 *         else the platform's default ringtone
	 */
	public static Uri getCurrentRingtoneUri(Context aContext)
	{
		String ringtone = Csettings.getCurrentRingtone();
		if (ringtone.startsWith(ContentResolver.SCHEME_ANDROID_RESOURCE))
		{
			ringtone = getFilenameFromUri(ringtone);
		}
		String uri = createRingtoneUri(aContext, ringtone);
		if (uri.length() == 0)
		{
			return Settings.System.DEFAULT_RINGTONE_URI;
		}
		return Uri.parse(uri);
	}
}
