/*
 * Each test launches with a stored account and then makes the engine ask: dialling with the
 * one-call line query on, placing a cellular call as an ordered broadcast, or sending the RPN
 * command. started polls the application's started-activity queue until the engine's thread has
 * asked for the expected activity, then builds it. The test answers by clicking, and awaitEngine
 * spins until STATUS drops the pending marker, so the engine's reply is in before anything is
 * asserted. Whether interception is active is read from whether a receiver for the outgoing-call
 * action is registered.
 */
package com.ixsarix.uniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ixsarix.uniphone.UniphoneFragmentActivity.ePhoneViewState;
import com.ixsarix.uniphone.activation.RpnActivationActivity;
import com.ixsarix.uniphone.host.AppHost;
import com.ixsarix.uniphone.phone.QueryDialingLineActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The questions the engine asks the app while it runs: J12 (the line for a call), J13 (a cellular
 * call intercepted) and J14 (RPN activation). The engine asks on a thread of its own and waits
 * there, while the test answers on the main thread.
 */
public class EngineQuestionsTest extends AppTestBase {

	/**
	 * A ten-digit number that is neither emergency nor test call.
	 */
	private static final String NUMBER = "0701234567";

	private UniPhoneMainTabActivity m_Main;

	@Test
	public void chosenVoipLineIsDialledByTheEngine() {
		launch();
		// The query applies to the next call only, so it has to be switched on again before each
		// call that should be asked about.
		UniPhoneService.getInstance().enableQueryDialingLineForThisCall(true);
		dialOnKeypad(NUMBER);
		ActivityController<QueryDialingLineActivity> question = question();
		// The question's message shows the dialled number.
		assertTrue(text(question.get(), R.id.MessageField).contains(NUMBER));

		// Accept keeps the call on VoIP: the engine dials the number and the activity enters the
		// call view.
		answer(question, R.id.acceptBtn);
		assertTrue(AppHost.engine("STATUS").contains(",voip," + NUMBER));
		assertEquals(ePhoneViewState.CALL, m_Main.getPhoneViewState());
	}

	@Test
	public void cellularOrCancelledLineDropsTheVoipCall() {
		launch();
		UniPhoneService.getInstance().enableQueryDialingLineForThisCall(true);
		dialOnKeypad(NUMBER);
		// Reject drops the VoIP call and starts a cellular ACTION_CALL intent with a tel: URI of
		// the number.
		answer(question(), R.id.rejectBtn);
		assertTrue(AppHost.engine("STATUS").endsWith("calls=0"));
		assertEquals("tel:" + NUMBER, nextStarted(Intent.ACTION_CALL).getDataString());

		UniPhoneService.getInstance().enableQueryDialingLineForThisCall(true);
		dialOnKeypad(NUMBER);
		// Button 0 leaves the question unanswered: no call of either kind, and the view returns to
		// idle.
		answer(question(), 0);
		assertTrue(AppHost.engine("STATUS").endsWith("calls=0"));
		assertNull(nextStarted(Intent.ACTION_CALL));
		assertEquals(ePhoneViewState.IDLE, m_Main.getPhoneViewState());

		// The question was for one call only
		dialOnKeypad(NUMBER);
		assertTrue(AppHost.engine("STATUS").contains(",voip," + NUMBER));
	}

	@Test
	public void interceptedCellularCallIsDialledOverVoip() {
		// The preference is set before launch.
		prefs().putBoolean("is_intercept_enabled", true).commit();
		launch();
		// Null means the intercept cancelled the cellular call, and the engine dialled the number
		// over VoIP.
		assertNull(placeCellularCall(NUMBER));
		assertTrue(AppHost.engine("STATUS").contains(",voip," + NUMBER));
	}

	@Test
	public void interceptLetsThroughWhatItMustNotTake() {
		launch();
		// With intercept off the number passes unchanged.
		assertEquals(NUMBER, placeCellularCall(NUMBER));

		prefs().putBoolean("is_intercept_enabled", true).commit();
		// The emergency number 112 passes even with intercept on.
		assertEquals("112", placeCellularCall("112"));
		// makeCall starts a cellular call for the number, and the intercept lets that call through
		// instead of dialling it over VoIP.
		UniPhoneService.getInstance().makeCall(NUMBER);
		assertEquals("tel:" + NUMBER, nextStarted(Intent.ACTION_CALL).getDataString());
		assertEquals(NUMBER, placeCellularCall(NUMBER));
		assertTrue(AppHost.engine("STATUS").endsWith("calls=0"));

		// Once only
		assertNull(placeCellularCall(NUMBER));
	}

	@Test
	public void queryOnInterceptAsksBeforeTheCall() {
		prefs().putBoolean("is_intercept_enabled", true).putBoolean("settings_misc_routing_query_dialling", true).commit();
		launch();
		// With the query preference on, the intercepted call is cancelled and the question appears
		// first.
		assertNull(placeCellularCall(NUMBER));
		ActivityController<QueryDialingLineActivity> question = question();
		// The reject button shows the intercept wording.
		assertEquals(m_Main.getString(R.string.query_on_intercept_no), text(question.get(), R.id.rejectBtn));

		// No: the cellular call is placed again, and this time let through
		answer(question, R.id.rejectBtn);
		assertEquals("tel:" + NUMBER, nextStarted(Intent.ACTION_CALL).getDataString());
		assertEquals(NUMBER, placeCellularCall(NUMBER));
		assertTrue(AppHost.engine("STATUS").endsWith("calls=0"));
	}

	@Test
	public void rightRpnCodeSucceeds() {
		launch();
		// RPN 4321 makes the engine ask for the code 4321; no intercept receiver is registered
		// before the activation succeeds.
		AppHost.engine("RPN 4321");
		ActivityController<RpnActivationActivity> rpn = rpnActivity();
		assertFalse(interceptListening());

		enterCode(rpn, "4321");
		// The right code succeeds, the activity finishes and the intercept receiver is registered.
		assertTrue(AppHost.engine("STATUS").contains(" rpn=succeeded "));
		assertTrue(rpn.get().isFinishing());
		assertTrue(interceptListening());
	}

	@Test
	public void wrongOrMissingRpnCodeFails() {
		launch();
		AppHost.engine("RPN 4321");
		ActivityController<RpnActivationActivity> rpn = rpnActivity();
		// A wrong code fails, keeps the activity open with the failure text, leaves the stored
		// validation code empty and registers no receiver.
		enterCode(rpn, "1111");
		assertTrue(AppHost.engine("STATUS").contains(" rpn=failed "));
		assertFalse(rpn.get().isFinishing());
		assertEquals(m_Main.getString(R.string.rpn_validation_failed), text(rpn.get(), R.id.rpn_validate_text));
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(m_Main).getString("validation_code_preference_key", null));
		assertFalse(interceptListening());

		// Left without a code: the engine gets an empty one
		AppHost.engine("RPN 4321");
		rpn = rpnActivity();
		// finish followed by pause is how leaving the activity is played here.
		rpn.get().finish();
		rpn.pause();
		awaitEngine(" rpn=pending ");
		assertTrue(AppHost.engine("STATUS").contains(" rpn=failed "));
	}

	private void launch() {
		storeSipAccount();
		m_Main = AppHost.launch().get();
	}

	private static SharedPreferences.Editor prefs() {
		// Editor on the default preferences; callers must commit.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	private void dialOnKeypad(String saNumber) {
		GridView grid = m_Main.findViewById(R.id.Keypad_Grid);
		for (char c : saNumber.toCharArray()) {
			for (int i = 0; i < grid.getChildCount(); i++) {
				TextView name = grid.getChildAt(i).findViewById(R.id.keyname);
				if (name != null && name.getText().toString().equals(String.valueOf(c))) {
					grid.getChildAt(i).performClick();
				}
			}
		}
		m_Main.findViewById(R.id.Keypad_Call).performClick();
		// Sync after the call key lets the engine's question get started.
		AppHost.sync();
	}

	/**
	 * The platform dialer places a cellular call: the ordered outgoing-call broadcast.
	 * @return The number the platform then dials, null if the call was cancelled
	 */
	private static String placeCellularCall(String saNumber) {
		// Holds none if the final receiver never runs; otherwise it takes the result data left by
		// earlier receivers, which starts as saNumber and is null when the call was cancelled.
		final String[] result = { "none" };
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(
				new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, saNumber), null,
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context aContext, Intent aIntent) {
						result[0] = getResultData();
					}
				}, null, Activity.RESULT_OK, saNumber, null);
		AppHost.sync();
		return result[0];
	}

	private static boolean interceptListening() {
		// True while some receiver for the outgoing-call action is registered on the application.
		return shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
	}

	/** The activity the engine's waiting thread asked the app to start. */
	private static <T extends Activity> ActivityController<T> started(Class<T> aClass) {
		Application app = RuntimeEnvironment.getApplication();
		// Polls for up to five seconds, idling the main looper between checks so the request gets
		// posted; started activities of other classes are taken off the queue and lost.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent == null) {
				AppHost.idle();
				Thread.yield();
			} else if (intent.getComponent() != null && intent.getComponent().getClassName().equals(aClass.getName())) {
				// setup takes the activity through create, start and resume, so its views exist.
				return Robolectric.buildActivity(aClass, intent).setup();
			}
		}
		throw new AssertionError(aClass.getSimpleName() + " not started");
	}

	private static ActivityController<QueryDialingLineActivity> question() {
		return started(QueryDialingLineActivity.class);
	}

	private static ActivityController<RpnActivationActivity> rpnActivity() {
		return started(RpnActivationActivity.class);
	}

	/** Presses a button of the question (0: none, the user leaves), then it closes. */
	private static void answer(ActivityController<QueryDialingLineActivity> aQuestion, int naButton) {
		// 0 clicks nothing.
		if (naButton != 0) {
			aQuestion.get().findViewById(naButton).performClick();
		}
		// Pause, stop and destroy close the question as leaving it would; then the test waits
		// until the engine has left pre-dial.
		aQuestion.pause().stop().destroy();
		awaitEngine(",predial,");
	}

	/** Waits until the engine's waiting thread has taken the answer (its STATUS loses the text). */
	private static void awaitEngine(String saPending) {
		// Spins for at most five seconds and returns silently on timeout; the assertions that
		// follow show whether the answer arrived.
		long end = System.currentTimeMillis() + 5000;
		while (AppHost.engine("STATUS").contains(saPending) && System.currentTimeMillis() < end) {
			Thread.yield();
		}
	}

	private static void enterCode(ActivityController<RpnActivationActivity> aActivity, String saCode) {
		((EditText) aActivity.get().findViewById(R.id.rpn_validate_text_edit)).setText(saCode);
		aActivity.get().findViewById(R.id.rpn_validate_button).performClick();
		// Waits until the engine has taken the code before the caller checks the outcome.
		awaitEngine(" rpn=pending ");
	}

	/** The next activity started with this action, null if none is left. */
	private static Intent nextStarted(String saAction) {
		Intent intent;
		// Drains the queue: started activities with other actions ahead of the match are
		// discarded.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (saAction.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	private static String text(Activity aActivity, int naId) {
		// The view must be a TextView, or the cast throws.
		return ((TextView) aActivity.findViewById(naId)).getText().toString();
	}
}
