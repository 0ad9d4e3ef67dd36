/*
 * Robolectric tests of the configuration wizard and the what's-new page. Each test sets the wizard
 * flags with configureWizardBuild, launches the main activity through AppHost, then takes the
 * app's last started intent and builds the wizard from it, because Robolectric only records
 * activity starts. The account and test-call pages are filled in through views and buttons, and
 * the test call's outcome comes from engine commands followed by AppHost.sync. Tests that check
 * persistence end the process and start a new one, and must call configureWizardBuild again
 * afterwards, because the flags live in the process.
 */
package com.ixsarix.uniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsarix.uniphone.conf.wizard.AccountDoneFragment;
import com.ixsarix.uniphone.conf.wizard.ConfigurationWizardActivity;
import com.ixsarix.uniphone.conf.wizard.WizardHandler.WizardStep;
import com.ixsarix.uniphone.conf.wizard.WizardHandler.WizardTestState;
import com.ixsarix.uniphone.host.AppHost;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.menu_more.MenuMoreFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;


/**
 * J15: the configuration wizard and the what's-new page. This build's bools.xml runs the
 * provisioning wizard (configuration_wizard false), and Robolectric can't give R.bool another
 * value, so each test makes the process a configure-wizard build: FeatureManager reads the flags
 * once, then they are set as such a build's resources would give them.
 */
public class ConfigurationWizardTest extends AppTestBase {

	@Test
	public void wizardAtFirstStartTakesAccountAndTestCall() {
		// Runs before AppHost.launch so that the launch sees a configure-wizard build.
		configureWizardBuild();
		AppHost.launch();
		// Until the wizard is done, no OutgoingCallReceiver is registered for
		// ACTION_NEW_OUTGOING_CALL.
		assertFalse(interceptsOutgoingCalls());

		ConfigurationWizardActivity wizard = startedWizard();
		click(wizard, R.id.welcome_continue_button);
		// The account page writes the user and proxy into Csettings, which is checked right after.
		enterAccount(wizard, "4670000001", "pw", "127.0.0.1");
		assertEquals("4670000001", Csettings.getSipUser());
		assertEquals("127.0.0.1", Csettings.getSipProxy());

		startTestCall(wizard);
		// The test call shows up in the engine's STATUS with the dialed "*43".
		assertTrue(engine("STATUS").contains("*43"));
		// Answering and then hanging up makes a successful test call, after which the app starts
		// the wizard again on its done page.
		engine("ANSWER");
		engine("HANGUP");

		wizard = startedWizard();
		assertEquals(View.GONE, wizard.findViewById(R.id.make_test_call_button).getVisibility());
		assertEquals(text(R.string.test_call_successfull), text(wizard, R.id.done_text));
		click(wizard, R.id.done_continue_button);
		// Continuing from the done page completes the wizard, which registers the outgoing-call
		// receiver.
		assertEquals(WizardStep.WIZARD_COMPLETED_STEP, ConfigurationWizardActivity.getCurrentWizardStep());
		assertTrue(interceptsOutgoingCalls());

		// A new process must still read the completed step, so the step is stored outside process
		// memory.
		AppHost.endProcess();
		AppHost.newProcess();
		configureWizardBuild();
		assertEquals(WizardStep.WIZARD_COMPLETED_STEP, ConfigurationWizardActivity.getCurrentWizardStep());
	}

	@Test
	public void accountFromMoreReinitialisesEngineAndFailedTestCallShowsFailure() {
		configureWizardBuild();
		// An account is stored and what's new is marked as shown for this version, so launch
		// starts no wizard at all.
		Csettings.setSipUser("4670000001");
		Csettings.setSipPassword("pw");
		Csettings.setSipProxy("127.0.0.1");
		Csettings.setWhatsnewShownForVersioncode(BuildInfoUtils.getAppVersionCode());
		UniPhoneMainTabActivity main = AppHost.launch().get();
		assertNull(lastStarted());
		// Changes the engine's account to one that differs from the stored settings, so the VoIP
		// phone is no longer ready.
		engine("ACCOUNT 4670000002 pw2");
		assertFalse(Cphone.isVoipPhoneReady());

		main.UPActionbar.setSelectedNavigationItemByTab(R.id.Tab_More);
		AppHost.idle();
		// Opens the account page from the More tab's "account" preference.
		click(find(main, MenuMoreFragment.class), "account");
		ConfigurationWizardActivity wizard = startedWizard();
		enterAccount(wizard, "4670000002", "pw2", "127.0.0.1");
		// Entering the account the engine now expects makes the phone ready again.
		assertTrue(Cphone.isVoipPhoneReady());

		startTestCall(wizard);
		// Makes the test call fail, so the restarted done page shows the failure text and offers
		// the test-call button again.
		engine("FAIL 503");
		wizard = startedWizard();
		assertTrue(AccountDoneFragment.m_bTestCallFailed);
		assertEquals(text(R.string.test_call_failed), text(wizard, R.id.done_text));
		assertEquals(View.VISIBLE, wizard.findViewById(R.id.make_test_call_button).getVisibility());
	}

	@Test
	public void cancelOnWelcomePageEndsMainActivity() {
		configureWizardBuild();
		UniPhoneMainTabActivity main = AppHost.launch().get();
		// Peeking leaves the intent queued for startedWizard, and its request is needed to deliver
		// the result back to main.
		Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
		ConfigurationWizardActivity wizard = startedWizard();
		// Back on the welcome page cancels the wizard with RESULT_CANCELED.
		wizard.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(wizard).getResultCode());
		// The result is handed to main by hand, matched to its request, and main must then finish.
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, shadowOf(wizard).getResultIntent());
		assertTrue(main.isFinishing());
	}

	@Test
	public void whatsNewShownOncePerVersion() {
		configureWizardBuild();
		// An account is stored but what's new has not been shown, so launch asks for the wizard
		// with the "whatsnew" extra.
		Csettings.setSipUser("4670000001");
		Csettings.setSipPassword("pw");
		Csettings.setSipProxy("127.0.0.1");
		AppHost.launch();
		Intent intent = lastStarted();
		assertTrue(intent.getBooleanExtra("whatsnew", false));
		// Built directly because startedWizard rejects what's-new intents.
		ConfigurationWizardActivity wizard = Robolectric.buildActivity(ConfigurationWizardActivity.class, intent).setup().get();
		assertEquals(text(R.string.whatsnew_title), text(wizard, R.id.whatsnew_title));
		click(wizard, R.id.whatsnew_continue_button);
		assertTrue(wizard.isFinishing());
		// Continuing stores the current version code, so the next process, with the same version,
		// starts nothing.
		assertEquals(BuildInfoUtils.getAppVersionCode(), Csettings.getWhatsnewShownForVersioncode());

		AppHost.endProcess();
		AppHost.newProcess();
		configureWizardBuild();
		AppHost.launch();
		assertNull(lastStarted());
	}

	/** A configure-wizard build: configuration_wizard on, provisioning wizard off. */
	private static void configureWizardBuild() {
		// Sets the FeatureManager flags by field name.
		build("s_bUseConfigurationWizard", true);
		build("s_bUseProvisioningWizard", false);
	}

	/**
	 * @return The activity the app asked for last (null if none); the ones before it are dropped:
	 * under Robolectric the service connects before onResume, so the main activity asks twice.
	 */
	private static Intent lastStarted() {
		Intent last = null;
		// Drains the application's queue of started activities, keeping only the last one.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			last = i;
		}
		return last;
	}

	/** Creates the wizard the app asked for last, as the platform would start it. */
	private static ConfigurationWizardActivity startedWizard() {
		Intent intent = lastStarted();
		// Checks that the intent is for the wizard and not for the what's-new page.
		assertEquals(ConfigurationWizardActivity.class.getName(), intent.getComponent().getClassName());
		assertFalse(intent.getBooleanExtra("whatsnew", false));
		ConfigurationWizardActivity wizard = Robolectric.buildActivity(ConfigurationWizardActivity.class, intent).setup().get();
		// Idles after setup so that the first page's views exist before the test looks them up.
		AppHost.idle();
		return wizard;
	}

	private static void enterAccount(ConfigurationWizardActivity wizard, String user, String password, String proxy) {
		// The account fields are found by tag inside the current page's content view.
		View page = wizard.findViewById(R.id.contentView);
		((EditText) page.findViewWithTag("sip_user")).setText(user);
		((EditText) page.findViewWithTag("sip_password")).setText(password);
		((EditText) page.findViewWithTag("sip_proxy")).setText(proxy);
		click(wizard, R.id.account_continue_button);
		// Lets the engine take the new account before the test reads Cphone or Csettings.
		AppHost.sync();
	}

	private static void startTestCall(ConfigurationWizardActivity wizard) {
		View button = wizard.findViewById(R.id.make_test_call_button);
		// The button must be enabled. Clicking it finishes the wizard and leaves it in
		// PERFORMING_TESTCALL.
		assertTrue(button.isEnabled());
		button.performClick();
		AppHost.sync();
		assertTrue(wizard.isFinishing());
		assertEquals(WizardTestState.PERFORMING_TESTCALL, ConfigurationWizardActivity.getCurrentWizardTestState());
	}

	private static boolean interceptsOutgoingCalls() {
		Application app = RuntimeEnvironment.getApplication();
		// Looks for an OutgoingCallReceiver among all registered receivers whose filter has
		// ACTION_NEW_OUTGOING_CALL.
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			if (w.getBroadcastReceiver() instanceof OutgoingCallReceiver
					&& w.getIntentFilter().hasAction(Intent.ACTION_NEW_OUTGOING_CALL)) {
				return true;
			}
		}
		return false;
	}

	private static String engine(String command) {
		// The reply is taken before sync, so it describes the engine before the command's effects
		// reach the app.
		String reply = AppHost.engine(command);
		AppHost.sync();
		return reply;
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		AppHost.idle();
	}

	/** Taps the row of the preference with this key. */
	private static void click(MenuMoreFragment more, String key) {
		ListView list = more.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Compares by identity with the fragment's preference for this key, giving the row
			// position to click.
			if (list.getAdapter().getItem(i) == more.findPreference(key)) {
				// No row view is passed; the position and id are enough to fire the list's item
				// click.
				list.performItemClick(null, i, i);
				AppHost.idle();
				return;
			}
		}
		throw new AssertionError("no entry " + key);
	}

	private static <T> T find(UniPhoneMainTabActivity main, Class<T> type) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
