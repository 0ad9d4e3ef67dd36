/*
 * Robolectric tests that drive the main tab activity through outgoing calls and in-call controls.
 * launch stores a SIP account and can turn the device into one without telephony, then sets
 * m_Main, which every helper needs. type and dial press keys on the keypad grid, and click presses
 * buttons in the call view that current() takes from the phone fragment's view flipper. The call
 * engine is steered and read through AppHost.engine text commands such as ANSWER, HANGUP and
 * STATUS. Every action is followed by AppHost.sync so that the engine's reply has reached the
 * views before a test asserts.
 */
package com.ixsarix.uniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsarix.uniphone.UniphoneFragmentActivity.ePhoneViewState;
import com.ixsarix.uniphone.calllog.CallLogDatabaseHelper;
import com.ixsarix.uniphone.host.AppHost;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.phone.ActiveView;
import com.ixsarix.uniphone.phone.DialingView;
import com.ixsarix.uniphone.phone.IdleView;
import com.ixsarix.uniphone.phone.MultiView;
import com.ixsarix.uniphone.phone.OnHoldView;
import com.ixsarix.uniphone.phone.contacts.ContactBookFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.concurrent.TimeUnit;

/** J5 (place a call from the keypad) and J6 (in-call controls). */
public class CallTest extends AppTestBase {

	/**
	 * The first call's number; some tests also give it to the contact "Anna Berg".
	 */
	private static final String NUMBER = "0701234567";
	/**
	 * The number of the second leg in the add-call and connect tests, also given to the contact
	 * "Bob Dahl".
	 */
	private static final String SECOND = "0702222222";

	/**
	 * Set only by launch; type, dial, click and current() all read it, so every test calls launch
	 * before any of them.
	 */
	private UniPhoneMainTabActivity m_Main;

	@Test
	public void keypadCallIsDialedAnsweredEndedAndLogged() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Turns on keypad tones, so each typed digit plays one tone: ten digits in NUMBER give the
		// ten tones counted below.
		Settings.System.putInt(app.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1);
		launch(true, true);
		// The contact is added after launch, and the keypad and the call view still show her name
		// for NUMBER.
		AppHost.s_Contacts.addContact("Anna Berg", NUMBER);

		type(NUMBER);
		assertEquals(NUMBER.length(), ShadowToneGenerator.getPlayedTones().size());
		assertEquals(FeatureManager.getCustomizationModule(m_Main).FormatPhoneNumber(NUMBER), text(m_Main, R.id.CallNumberField));
		assertEquals("Anna Berg", text(m_Main, R.id.CallContactId));
		// The digits are already typed, so dial gets an empty string and only presses Call and
		// waits.
		dial("");
		assertTrue(current() instanceof DialingView);
		assertEquals(ePhoneViewState.CALL, m_Main.getPhoneViewState());
		assertEquals("Anna Berg", text(current(), R.id.textview_call_display_name));
		assertEquals(NUMBER, text(current(), R.id.textview_call_number));
		// STATUS must show the call going over VoIP to NUMBER, and the keypad field is emptied
		// once the call is placed.
		assertStatus("voip," + NUMBER);
		assertEquals("", text(m_Main, R.id.CallNumberField));

		AppHost.engine("ANSWER");
		assertTrue(current() instanceof ActiveView);
		assertEquals("Anna Berg", text(current(), R.id.textview_call_display_name));
		assertEquals("00:00", text(current(), R.id.textview_call_timer));
		// Moves the main looper's clock on by two seconds, so the timer must go from 00:00 to
		// 00:02.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("00:02", text(current(), R.id.textview_call_timer));

		// A real wait, so that the duration logged when the call ends is at least the one second
		// asserted below.
		Thread.sleep(1100);
		click(R.id.button_end_call);
		assertEquals(ePhoneViewState.IDLE, m_Main.getPhoneViewState());
		assertTrue(current() instanceof IdleView);
		assertStatus("calls=0");
		// launch(true, true) gave a device without telephony, so the call is logged in the app's
		// own call_log table, and exactly one row is expected.
		try (Cursor log = CallLogDatabaseHelper.getInstance(app).getReadableDatabase()
				.rawQuery("SELECT number, name, calltype, duration FROM call_log", null)) {
			assertEquals(1, log.getCount());
			log.moveToFirst();
			assertEquals(NUMBER, log.getString(0));
			assertEquals("Anna Berg", log.getString(1));
			// The same calltype value is the filter used in addCallSwapAndTransferWithTwoCalls to
			// count dialed calls.
			assertEquals(2, log.getInt(2));
			assertTrue(log.getInt(3) >= 1);
		}
	}

	@Test
	public void callFailsWithToneAndToastWhenVoipIsNotReady() {
		// No SIP account is stored, so the VoIP phone is not ready when Call is pressed.
		launch(false, false);
		type(NUMBER);
		// Call is pressed directly instead of through dial, then AppHost.sync lets the refusal
		// reach the toast and the tone generator.
		m_Main.findViewById(R.id.Keypad_Call).performClick();
		AppHost.sync();
		String appName = BuildInfoUtils.getAppName();
		assertEquals(m_Main.getString(R.string.phone_res_service_is_currently_not_available, appName), ShadowToast.getTextOfLatestToast());
		assertEquals(44, ShadowToneGenerator.getPlayedTones().get(0).type());
		// The phone view stays idle and the engine holds no call.
		assertEquals(ePhoneViewState.IDLE, m_Main.getPhoneViewState());
		assertStatus("calls=0");

		// during a cellular call the message says so
		shadowOf((TelephonyManager) m_Main.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		// Types the number again for a second attempt, now with a cellular call off-hook.
		type(NUMBER);
		m_Main.findViewById(R.id.Keypad_Call).performClick();
		AppHost.sync();
		// With the cellular call active, the toast switches to the during-a-call text.
		assertEquals(m_Main.getString(R.string.phone_res_service_is_not_available_during_call_call, appName), ShadowToast.getTextOfLatestToast());
		assertStatus("calls=0");
	}

	@Test
	public void emptyNumberRecallsLastDialedNumber() throws Exception {
		// Nothing has been dialed yet, so Call on an empty field recalls nothing.
		launch(true, true);
		m_Main.findViewById(R.id.Keypad_Call).performClick();
		assertEquals("", text(m_Main, R.id.CallNumberField));

		// The engine hangs up without an answer, which ends the call and returns the view to idle.
		dial(NUMBER);
		AppHost.engine("HANGUP");
		assertEquals(ePhoneViewState.IDLE, m_Main.getPhoneViewState());
		// Call on an empty field now fills in NUMBER as the last dialed number instead of placing
		// a call, and STATUS confirms that no call was started.
		m_Main.findViewById(R.id.Keypad_Call).performClick();
		AppHost.sync();
		assertEquals(NUMBER, text(m_Main, R.id.CallNumberField));
		assertStatus("calls=0");
	}

	@Test
	public void controlsOfAnActiveCallReachTheEngineAndTheView() throws Exception {
		// The second argument is false, so the device keeps its default telephony and the call log
		// is not checked here.
		launch(true, false);
		dial(NUMBER);
		AppHost.engine("ANSWER");

		click(R.id.button_mute_toggle);
		click(R.id.button_speaker_toggle);
		// Two toggles give both flags in STATUS. Toggling mute again below clears mute only, and
		// speaker stays at 1.
		assertStatus("mute=1 speaker=1");
		assertTrue(((Checkable) current().findViewById(R.id.button_mute_toggle)).isChecked());
		assertTrue(((Checkable) current().findViewById(R.id.button_speaker_toggle)).isChecked());
		click(R.id.button_mute_toggle);
		assertStatus("mute=0 speaker=1");
		assertFalse(((Checkable) current().findViewById(R.id.button_mute_toggle)).isChecked());

		// DTMF from the call's keypad and from a hard key
		click(R.id.button_dialpad_toggle);
		assertTrue(current().findViewById(R.id.Keypad_Grid).isShown());
		// The key is found in the call view's own keypad grid, not the main keypad, and the digit
		// is shown in the display-name field.
		key((GridView) current().findViewById(R.id.Keypad_Grid), "5").performClick();
		assertEquals("5", text(current(), R.id.textview_call_display_name));
		// A hard key goes through the activity's onKeyUp. STATUS then lists the tones sent after
		// the number, "5" and then "3".
		m_Main.onKeyUp(KeyEvent.KEYCODE_3, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3));
		assertStatus(NUMBER + ",53");
		// Closes the in-call keypad before the other controls are used.
		click(R.id.keypad_toggler);

		// volume keys set the call volume kept for VoIP
		int volume = Csettings.getVoipVolume();
		// onKeyDown must return true, meaning the activity consumed the volume key.
		assertTrue(m_Main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(volume + 1, Csettings.getVoipVolume());

		// Holding the call swaps the shown view to the on-hold view with the pause toggle checked.
		click(R.id.button_pause_toggle);
		assertTrue(current() instanceof OnHoldView);
		assertTrue(((Checkable) current().findViewById(R.id.button_pause_toggle)).isChecked());
		assertStatus("held,voip," + NUMBER);
		// during a cellular call the resume is refused, and the toggle is left for a retry
		TelephonyManager tm = (TelephonyManager) m_Main.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		// Resuming with a cellular call off-hook is refused with a toast, and the engine's call
		// stays held.
		click(R.id.button_pause_toggle);
		assertEquals(m_Main.getString(R.string.onhold_view_retrieving_voip_during_cs_call_not_supported, BuildInfoUtils.getAppName()), ShadowToast.getTextOfLatestToast());
		assertStatus("held,voip," + NUMBER);
		// The toggle stays enabled and checked, so the same click can be tried again.
		assertTrue(current().findViewById(R.id.button_pause_toggle).isEnabled());
		assertTrue(((Checkable) current().findViewById(R.id.button_pause_toggle)).isChecked());
		// With the cellular line idle again, the same click resumes the call and the view returns
		// to ActiveView.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		click(R.id.button_pause_toggle);
		assertTrue(current() instanceof ActiveView);
		assertStatus("active,voip," + NUMBER);

		// handover to the cellular network and back
		((ActiveView) current()).handoverToCell();
		AppHost.sync();
		assertStatus("active,cell," + NUMBER);
		assertEquals(m_Main.getString(R.string.active_view_call_state_cs_active), text(current(), R.id.textview_call_status));
		((ActiveView) current()).handoverToVoip();
		AppHost.sync();
		assertStatus("active,voip," + NUMBER);
	}

	@Test
	public void addCallSwapAndTransferWithTwoCalls() throws Exception {
		launch(true, true);
		dial(NUMBER);
		AppHost.engine("ANSWER");

		// Add-call puts the phone view in CALL_ADDCALL with its own header title, so the next dial
		// places a second call.
		click(R.id.button_addcall_toggle);
		assertEquals(ePhoneViewState.CALL_ADDCALL, m_Main.getPhoneViewState());
		assertEquals(m_Main.getString(R.string.callheader_addcall), text(m_Main.findViewById(R.id.callHeader), android.R.id.title));
		dial(SECOND);
		assertTrue(current() instanceof DialingView);
		AppHost.engine("ANSWER");
		// Once the second call is answered, the multi view shows NUMBER as held. Each call's
		// STATUS entry is checked by its own substring.
		assertTrue(current() instanceof MultiView);
		assertEquals(NUMBER, text(current(), R.id.textview_held));
		assertStatus("held,voip," + NUMBER + ", call=");
		assertStatus("active,voip," + SECOND);

		// Swap exchanges the roles: NUMBER becomes active and SECOND is shown as held.
		click(R.id.button_switch_toggle);
		assertStatus("active,voip," + NUMBER + ", call=");
		assertStatus("held,voip," + SECOND);
		assertEquals(SECOND, text(current(), R.id.textview_held));

		// Transfer ends both calls on this phone. Both are logged with the dialed calltype, giving
		// a count of 2.
		click(R.id.button_transfer_toggle);
		assertStatus("calls=0");
		assertEquals(ePhoneViewState.IDLE, m_Main.getPhoneViewState());
		try (Cursor log = CallLogDatabaseHelper.getInstance(m_Main).getReadableDatabase()
				.rawQuery("SELECT number FROM call_log WHERE calltype = 2", null)) {
			assertEquals(2, log.getCount());
		}
	}

	@Test
	public void connectTransfersTheCallToAnotherNumber() throws Exception {
		launch(true, false);
		dial(NUMBER);
		AppHost.engine("ANSWER");

		// Connect mode differs from add-call: the view stays in CALL_CONNECT after the second call
		// is answered, and STATUS reports transfer=1.
		click(R.id.button_connect_toggle);
		assertEquals(ePhoneViewState.CALL_CONNECT, m_Main.getPhoneViewState());
		assertEquals(m_Main.getString(R.string.callheader_connect), text(m_Main.findViewById(R.id.callHeader), android.R.id.title));
		dial(SECOND);
		// Dialing the second number holds the first call.
		assertStatus("held,voip," + NUMBER + ", call=");
		assertStatus("voip," + SECOND);
		AppHost.engine("ANSWER");
		assertEquals(ePhoneViewState.CALL_CONNECT, m_Main.getPhoneViewState());
		assertStatus("transfer=1");

		// calling the held number again connects the two
		dial(NUMBER);
		// After the connect, the engine holds no call and the view is idle.
		assertStatus("calls=0");
		assertEquals(ePhoneViewState.IDLE, m_Main.getPhoneViewState());
	}

	@Test
	public void connectFromContactDetailsTransfersToTheChosenNumber() throws Exception {
		AppHost.installPlatformData();
		AppHost.s_Contacts.addContact("Bob Dahl", SECOND);
		launch(true, false);
		dial(NUMBER);
		AppHost.engine("ANSWER");
		click(R.id.button_connect_toggle);

		// Contacts tab -> Bob -> his number, in the details activity
		m_Main.viewPager.setCurrentItem(0);
		// Lets the contacts page create its fragment and list before they are searched.
		AppHost.idle();
		ListView contacts = null;
		// The list is taken from the ContactBookFragment. If none were present, contacts would
		// stay null and the item click below would throw.
		for (Fragment f : m_Main.getSupportFragmentManager().getFragments()) {
			if (f instanceof ContactBookFragment) {
				contacts = ((ContactBookFragment) f).getListView();
			}
		}
		contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 0);
		// Builds the details activity from the intent the row click started, running it through
		// setup so that its list exists.
		UniphoneDetailsActivity details = Robolectric.buildActivity(UniphoneDetailsActivity.class, shadowOf(m_Main).getNextStartedActivity()).setup().get();
		ListView numbers = details.findViewById(R.id.list);
		// Tapping Bob's number while in connect mode dials it as the second leg, with the first
		// call held.
		numbers.performItemClick(numbers.getAdapter().getView(0, null, numbers), 0, 0);
		AppHost.sync();
		assertStatus("held,voip," + NUMBER + ", call=");
		assertStatus("voip," + SECOND);
	}

	/**
	 * Starts the app; registered with a SIP account, and using the internal call log (a device
	 * without telephony) when asked.
	 */
	private void launch(boolean registered, boolean internalCallLog) {
		Application app = RuntimeEnvironment.getApplication();
		// PHONE_TYPE_NONE makes the device one without telephony, which the javadoc ties to the
		// internal call log.
		if (internalCallLog) {
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		}
		if (registered) {
			// The account is stored before launch, so the app starts registered.
			storeSipAccount();
		}
		m_Main = AppHost.launch().get();
	}

	/**
	 * Presses one grid key per character. key throws for a character with no key, so only keypad
	 * characters may be passed.
	 */
	private void type(String number) {
		GridView grid = m_Main.findViewById(R.id.Keypad_Grid);
		for (char c : number.toCharArray()) {
			key(grid, String.valueOf(c)).performClick();
		}
	}

	/**
	 * Types the number and presses Call; returns once the engine has left pre-dial (its line
	 * question runs on a thread of its own).
	 */
	private void dial(String number) throws InterruptedException {
		type(number);
		m_Main.findViewById(R.id.Keypad_Call).performClick();
		// Polls STATUS at most 200 times, 10 ms apart (about two seconds), stopping as soon as
		// ",predial," is gone. If the engine is still in pre-dial after that, the method goes on
		// anyway.
		for (int i = 0; i < 200 && AppHost.engine("STATUS").contains(",predial,"); i++) {
			Thread.sleep(10);
		}
		AppHost.sync();
	}

	/** Clicks a button of the shown call view and lets the engine's answer arrive. */
	private void click(int id) {
		// The view is looked up at click time, so after a view switch the next click finds the
		// button in the new view.
		current().findViewById(id).performClick();
		AppHost.sync();
	}

	private View current() {
		return m_Main.phoneViewFragment.getViewFlipper().getCurrentView();
	}

	/** Checks the engine's report of itself (see STATUS in stubs/engine/engine.c). */
	private static void assertStatus(String part) {
		// The full STATUS reply is the failure message, and a substring match lets each test check
		// one part of it.
		String status = AppHost.engine("STATUS");
		assertTrue(status, status.contains(part));
	}

	private static String text(View parent, int id) {
		// Throws ClassCastException if the view with this id is not a TextView.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(UniPhoneMainTabActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Matches keys by the text in their R.id.keyname child, among the grid's attached children
	 * only.
	 */
	private static View key(GridView grid, String label) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			TextView name = grid.getChildAt(i).findViewById(R.id.keyname);
			if (name != null && label.equals(name.getText().toString())) {
				return grid.getChildAt(i);
			}
		}
		// Fails the test when no key has this label.
		throw new AssertionError("no key " + label);
	}
}
