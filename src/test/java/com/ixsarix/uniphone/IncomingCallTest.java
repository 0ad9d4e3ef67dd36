/*
 * Drives incoming calls through AppHost.engine text commands (INCOMING with a number and an
 * optional name, HANGUP, STATUS) and checks what the main activity shows and does: the view the
 * phone fragment's flipper shows, whether a media player is playing, whether the vibrator runs,
 * the rows in the platform call log and the missed-call notification. The @Before method stores an
 * account and launches the main activity once per test. Every test then works on m_Main and on the
 * players collected since that launch. STATUS text is matched by substrings such as
 * ",active,voip,4670123," and "calls=0".
 */
package com.ixsarix.uniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.CallLog.Calls;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixsarix.uniphone.UniphoneFragmentActivity.ePhoneViewState;
import com.ixsarix.uniphone.host.AppHost;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.phone.ActiveView;
import com.ixsarix.uniphone.phone.IncomingMultiView;
import com.ixsarix.uniphone.phone.IncomingView;
import com.ixsarix.uniphone.phone.MultiView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** J7: receive a call. */
public class IncomingCallTest extends AppTestBase {

	private Application m_App;
	private ActivityController<UniPhoneMainTabActivity> m_Controller;
	private UniPhoneMainTabActivity m_Main;
	/** Every media player made since the launch (a Ringtone plays through one). */
	private final List<MediaPlayer> m_Players = new ArrayList<MediaPlayer>();

	/** Starts the app registered, with the ring volume up and the app's ringtone "Classic" chosen. */
	@Before
	public void launchRegistered() {
		m_App = RuntimeEnvironment.getApplication();
		storeSipAccount();
		audio().setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// The shadow media player needs media info for a data source before a player with that
		// source can be prepared, so the ringtone URI is registered with a length of 3000 ms
		// before the launch.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m_App, ringtone()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// The listener adds every created player to m_Players, which is never cleared within a
		// test, so ringer() scans every player made so far.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> m_Players.add(player));
		m_Controller = AppHost.launch();
		m_Main = m_Controller.get();
		Csettings.setCurrentRingtone("ring_classic.wav");
	}

	@Test
	public void incomingCallRingsIsAnsweredAndEndedThenAMissedCallIsLoggedAndNotified() {
		// The first call is answered and ended by the user, so it is logged as INCOMING and raises
		// no missed-call notification; the second is hung up by the engine while it rings, so it
		// is logged MISSED and notified.
		AppHost.engine("INCOMING 4670123 Anna");
		assertEquals(ePhoneViewState.CALL, m_Main.getPhoneViewState());
		IncomingView incoming = (IncomingView) current();
		assertEquals("Anna", text(incoming, R.id.textview_call_display_name));
		assertEquals("4670123", text(incoming, R.id.textview_call_number));
		// The playing player's data source must be exactly the raw ring_classic resource that
		// ringtone() builds.
		assertEquals(DataSource.toDataSource(m_App, ringtone()), shadowOf(ringer()).getDataSource());
		assertTrue(vibrator().isVibrating());

		// Sliding to 100 answers, and by the time sync returns both the ringer and the vibration
		// must have stopped.
		slide(incoming, 100);
		assertTrue(current() instanceof ActiveView);
		assertNull(ringer());
		assertFalse(vibrator().isVibrating());
		assertTrue(AppHost.engine("STATUS").contains(",active,voip,4670123,"));

		current().findViewById(R.id.button_end_call).performClick();
		AppHost.sync();
		assertEquals(ePhoneViewState.IDLE, m_Main.getPhoneViewState());
		// logRows lists the newest row first, so here there is just the one answered call.
		assertEquals("4670123/" + Calls.INCOMING_TYPE, logRows());
		assertNull(missedCallNotification());

		AppHost.engine("INCOMING 4670456 Bo");
		assertNotNull(ringer());
		AppHost.engine("HANGUP");
		assertEquals(ePhoneViewState.IDLE, m_Main.getPhoneViewState());
		assertNull(ringer());
		// Newest first: the missed call from 4670456 comes before the answered one from 4670123.
		assertEquals("4670456/" + Calls.MISSED_TYPE + " 4670123/" + Calls.INCOMING_TYPE, logRows());
		assertNotNull(missedCallNotification());
	}

	@Test
	public void missedCallsAreCountedUntilTheCallLogTabIsLeft() {
		// Each missed call raises the count on the same notification id: 1, then 2.
		AppHost.engine("INCOMING 4670456");
		AppHost.engine("HANGUP");
		assertEquals(1, missedCallNotification().number);
		AppHost.engine("INCOMING 4670789");
		AppHost.engine("HANGUP");
		assertEquals(2, missedCallNotification().number);

		// Being on the call log tab does not clear the notification; leaving it for the keypad
		// does, and the next missed call counts from 1 again.
		m_Main.UPActionbar.setSelectedNavigationItemByTab(R.id.Tab_CallLog);
		AppHost.idle();
		assertNotNull(missedCallNotification());
		m_Main.UPActionbar.setSelectedNavigationItemByTab(R.id.Tab_Keypad);
		AppHost.idle();
		assertNull(missedCallNotification());

		AppHost.engine("INCOMING 4670456");
		AppHost.engine("HANGUP");
		assertEquals(1, missedCallNotification().number);
	}

	@Test
	public void rejectEndsTheCallWithoutMissedCall() {
		AppHost.engine("INCOMING 4670123 Anna");
		// Progress 0 rejects, which leaves no call in the engine and, unlike the engine's HANGUP
		// on a ringing call, posts no missed-call notification.
		slide((IncomingView) current(), 0);
		assertEquals(ePhoneViewState.IDLE, m_Main.getPhoneViewState());
		assertNull(ringer());
		assertTrue(AppHost.engine("STATUS").contains("calls=0"));
		assertNull(missedCallNotification());
	}

	@Test
	public void callWhileACallIsActiveShowsIncomingMultiViewThatHoldsAndAnswers() {
		AppHost.engine("INCOMING 4670123 Anna");
		slide((IncomingView) current(), 100);
		// A second INCOMING while the first call is active shows IncomingMultiView, whose status
		// line names the active caller, and a player starts ringing again.
		AppHost.engine("INCOMING 4670456 Bo");
		IncomingMultiView waiting = (IncomingMultiView) current();
		assertEquals("Bo", text(waiting, R.id.textview_call_display_name));
		assertTrue(text(waiting, R.id.textview_active_status).contains("Anna"));
		assertNotNull(ringer());

		// Hold-and-answer must leave the first call held and the second active, shown in
		// MultiView.
		waiting.findViewById(R.id.hold_answer_button).performClick();
		AppHost.sync();
		assertTrue(current() instanceof MultiView);
		assertNull(ringer());
		String status = AppHost.engine("STATUS");
		assertTrue(status, status.contains(",held,voip,4670123,") && status.contains(",active,voip,4670456,"));
	}

	@Test
	public void ignoringAWaitingCallKeepsTheActiveCallAndLogsItMissed() {
		AppHost.engine("INCOMING 4670123 Anna");
		slide((IncomingView) current(), 100);
		AppHost.engine("INCOMING 4670456 Bo");
		current().findViewById(R.id.ignore_button).performClick();
		AppHost.sync();
		assertTrue(current() instanceof ActiveView);
		assertNull(ringer());
		String status = AppHost.engine("STATUS");
		// The trailing space in "calls=1 " stops the check from passing on a longer count such as
		// calls=10.
		assertTrue(status, status.contains("calls=1 ") && status.contains(",active,voip,4670123,"));
		assertEquals("4670456/" + Calls.MISSED_TYPE + " 4670123/" + Calls.INCOMING_TYPE, logRows());
	}

	@Test
	public void headsetButtonAnswersWhileRingingAndEndsTheCall() {
		AppHost.engine("INCOMING 4670123 Anna");
		// The first press answers the ringing call; the second, with the call active, ends it.
		pressHeadsetButton();
		assertTrue(current() instanceof ActiveView);
		assertNull(ringer());

		pressHeadsetButton();
		assertEquals(ePhoneViewState.IDLE, m_Main.getPhoneViewState());
		assertTrue(AppHost.engine("STATUS").contains("calls=0"));
	}

	@Test
	public void volumeDownSilencesTheRingingOnly() {
		AppHost.engine("INCOMING 4670123 Anna");
		// Only a key-down event is dispatched: ringing and vibration stop, but the call stays in
		// incoming state and keeps its IncomingView.
		m_Main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		AppHost.idle();
		assertNull(ringer());
		assertFalse(vibrator().isVibrating());
		assertTrue(current() instanceof IncomingView);
		assertTrue(AppHost.engine("STATUS").contains(",incoming,voip,4670123,"));
	}

	@Test
	public void vibrateModeVibratesWithoutRingtone() {
		// In vibrate ringer mode no player starts, yet the vibrator runs.
		audio().setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		AppHost.engine("INCOMING 4670123 Anna");
		assertNull(ringer());
		assertTrue(vibrator().isVibrating());
	}

	@Test
	public void callInBackgroundBringsTheAppToTheFront() {
		m_Controller.pause().stop();
		// Cleared so that the next started activity read below is the one the incoming call
		// starts.
		shadowOf(m_App).clearNextStartedActivities();
		AppHost.engine("INCOMING 4670123 Anna");
		Intent front = shadowOf(m_App).getNextStartedActivity();
		assertEquals(UniPhoneMainTabActivity.class.getName(), front.getComponent().getClassName());
		// The bring-to-front bit must be among the intent's flags; other flags may be set as well.
		assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0);
	}

	private Uri ringtone() {
		return Uri.parse("android.resource://" + m_App.getPackageName() + "/raw/ring_classic");
	}

	/** @return The media player that plays now, null if none */
	private MediaPlayer ringer() {
		// Returns the first player, in creation order, whose shadow state is STARTED; a prepared,
		// paused or stopped player does not count.
		for (MediaPlayer player : m_Players) {
			if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
				return player;
			}
		}
		return null;
	}

	private AudioManager audio() {
		return (AudioManager) m_App.getSystemService(Context.AUDIO_SERVICE);
	}

	private org.robolectric.shadows.ShadowVibrator vibrator() {
		return shadowOf((Vibrator) m_App.getSystemService(Context.VIBRATOR_SERVICE));
	}

	private View current() {
		// The view the phone fragment's flipper shows now, which the tests cast to IncomingView,
		// ActiveView or the multi-call views.
		return m_Main.phoneViewFragment.getViewFlipper().getCurrentView();
	}

	private static String text(View view, int id) {
		// Throws ClassCastException if the id names a view that is not a TextView.
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Slides the answer/reject slider to the given end (100 answers, 0 rejects). */
	private static void slide(IncomingView view, int progress) {
		((SeekBar) view.findViewById(R.id.answer_reject_slider)).setProgress(progress);
		AppHost.sync();
	}

	/** A click of the headset button: the platform's ordered media-button broadcast, press and release. */
	private void pressHeadsetButton() {
		// Press and release go out as two ordered broadcasts with no permission, and the main
		// looper runs after each, so the press is handled before the release is sent.
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
					.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK));
			m_App.sendOrderedBroadcast(intent, null);
			AppHost.idle();
		}
		AppHost.sync();
	}

	private Notification missedCallNotification() {
		// The result is null when no notification with the app's missed-call id is posted, which
		// is how the tests check that it was cancelled or never raised.
		NotificationManager manager = (NotificationManager) m_App.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(UiUtilities.MISSED_CALLS_NOTIFICATION_ID);
	}

	/** @return The platform call log as "number/type", last written first, space separated */
	private String logRows() {
		StringBuilder rows = new StringBuilder();
		// Sorting by _ID descending puts the newest row first.
		try (Cursor c = m_App.getContentResolver().query(Calls.CONTENT_URI, null, null, null, Calls._ID + " DESC")) {
			while (c.moveToNext()) {
				// Rows are joined with single spaces, so a missed call and then an incoming one
				// read "4670456/3 4670123/1", using the platform's type constants.
				rows.append(rows.length() > 0 ? " " : "").append(c.getString(c.getColumnIndex(Calls.NUMBER)))
						.append('/').append(c.getInt(c.getColumnIndex(Calls.TYPE)));
			}
		}
		return rows.toString();
	}
}
