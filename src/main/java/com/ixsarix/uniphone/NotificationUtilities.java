/*
 * Shows and cancels the app's status-bar notifications through the NotificationManager of the
 * given context. showMissedCallNotification builds a pending intent that opens
 * UniPhoneMainTabActivity with the call-log extra, creates the missed-calls channel on Android 8.0
 * and later, and posts under UiUtilities.MISSED_CALLS_NOTIFICATION_ID, so each call replaces the
 * previous missed-call notification.
 */
package com.ixsarix.uniphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * The app's status-bar notifications. Ids are UiUtilities.*_NOTIFICATION_ID.
 */
public class NotificationUtilities
{
	private static final String LOG_TAG = "NotificationUtilities";
	private static final String MISSED_CALLS_CHANNEL_ID = "missed_calls";
	/**
	 * The extra UniPhoneMainTabActivity.onNewIntent reads to show the call log tab.
	 */
	private static final String EXTRA_LAUNCH_CALL_LOG = "LaunchCallLog";

	public static void cancelAllNotifications(Context aContext)
	{
		getManager(aContext).cancelAll();
	}

	public static void cancelNotification(Context aContext, int naId)
	{
		getManager(aContext).cancel(naId);
	}

	/**
	 * Shows (or updates) the missed-call notification; touching it opens the call log tab.
	 * @param naCount the number of calls missed since the user last looked at the call log
	 */
	@SuppressWarnings("deprecation")
	public static void showMissedCallNotification(Context aContext, int naCount)
	{
		UniPhoneLog.d(LOG_TAG, "Missed calls: " + naCount);

		Intent intent = new Intent(aContext, UniPhoneMainTabActivity.class);
		intent.putExtra(EXTRA_LAUNCH_CALL_LOG, 1);
		// NEW_TASK lets the activity start from a non-activity context such as the service;
		// SINGLE_TOP hands the intent to an instance already on top through onNewIntent.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_UPDATE_CURRENT refreshes the extras of the pending intent kept under this request
		// code; FLAG_IMMUTABLE exists from Android 6.0 and is required when targeting Android 12
		// or later.
		int nFlags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			nFlags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent contentIntent = PendingIntent.getActivity(aContext,
						UiUtilities.MISSED_CALLS_NOTIFICATION_ID, intent, nFlags);

		NotificationManager manager = getManager(aContext);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Creating a channel that already exists keeps the user's settings and only updates
			// its name.
			manager.createNotificationChannel(new NotificationChannel(MISSED_CALLS_CHANNEL_ID,
							aContext.getString(R.string.missed_calls), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(aContext, MISSED_CALLS_CHANNEL_ID);
		}
		else
		{
			builder = new Notification.Builder(aContext);
		}

		// With 1 missed call the title is missed_call, with 3 it is missed_calls; the count also
		// fills the text and the badge number, and auto-cancel removes the notification once
		// touched.
		builder.setSmallIcon(android.R.drawable.stat_notify_missed_call)
						.setContentTitle(aContext.getString(naCount > 1 ? R.string.missed_calls : R.string.missed_call))
						.setContentText(aContext.getString(R.string.num_of_missed_calls, naCount))
						.setNumber(naCount)
						.setContentIntent(contentIntent)
						.setAutoCancel(true);

		manager.notify(UiUtilities.MISSED_CALLS_NOTIFICATION_ID, builder.build());
	}

	private static NotificationManager getManager(Context aContext)
	{
		return (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
