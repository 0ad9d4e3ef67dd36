/*
 * Runs the provisioning flow against a local provisioning server object, started before each test
 * and stopped after it, whose base URL is stored in the preference named by
 * Provisioning.PREF_PROVISIONING_SERVER. Tests go through the wizard as a user would: launch the
 * main activity, take the WizardActivity it starts for a result, fill fields and press buttons,
 * and then hand the wizard's result back to the main activity. Provisioning answers arrive on
 * other threads, so waitFor polls the state of the service's provisioning object while running the
 * main looper. It stops once that state is reached and no thread is inside the provisioning
 * package. Other tests restart the process for background re-provisioning, drive retries and
 * failure limits with main-looper time, and put other customer modules' provisioning in place
 * through reflection.
 */
package com.ixsarix.uniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsarix.uniphone.customized.CustomerModule;
import com.ixsarix.uniphone.customized.Elisa_Module;
import com.ixsarix.uniphone.customized.ICustomerProvisioningAPI;
import com.ixsarix.uniphone.customized.Provisioning;
import com.ixsarix.uniphone.host.AppHost;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.stubs.ProvisioningServerStandIn;
import com.ixsarix.uniphone.wizard.provisioning.ProvisioningWizard;
import com.ixsarix.uniphone.wizard.provisioning.VersionToLowActivity;
import com.ixsarix.uniphone.wizard.provisioning.WizardActivity;
import com.ixsarix.uniphone.wizard.provisioning.eProvisioningState;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** J3: activate the account (provisioning wizard, SMS code, background re-provisioning, forced version). */
public class ProvisioningTest extends AppTestBase {

	/**
	 * Added to the server in startServer, so it is the number the server knows unless a test
	 * removes it.
	 */
	private static final String NUMBER = "46701234567";

	private ProvisioningServerStandIn m_Server;
	private UniPhoneMainTabActivity m_Main;
	/**
	 * The intent the main activity started the wizard with, kept so the wizard's result can be
	 * handed back to the main activity through receiveResult.
	 */
	private Intent m_WizardIntent;

	@Before
	public void startServer() throws Exception {
		m_Server = new ProvisioningServerStandIn().start();
		m_Server.addAccount(NUMBER);
		// commit rather than apply, so the URL is written before any app launch reads it.
		prefs().putString(Provisioning.PREF_PROVISIONING_SERVER, m_Server.getBaseUrl()).commit();
	}

	@After
	public void stopServer() {
		m_Server.stop();
	}

	@Test
	public void firstStartActivatesTheAccount() {
		WizardActivity wizard = activate();

		assertTrue(wizard.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
		assertFalse(Csettings.isSipSettingsEmpty());
		assertEquals(NUMBER, Csettings.getSipNumber());
		assertEquals(m_Server.getAccount(NUMBER).sipPassword, Csettings.getSipPassword());
		assertTrue(Cphone.isVoipPhoneReady());
		assertFalse(provisioning().isRunning());
		// RESULT_OK handed back to the main activity must leave it running.
		shadowOf(m_Main).receiveResult(m_WizardIntent, Activity.RESULT_OK, null);
		assertFalse(m_Main.isFinishing());
	}

	@Test
	public void invalidNumbersAreRefusedAndLeavingTheWizardEndsTheApp() {
		WizardActivity wizard = launchWizard();
		click(wizard, R.id.welcome_continue_button);
		String invalid = wizard.getString(R.string.wizard_invalid_phonenumber);

		// Four digits are too few and nineteen too many, while a dash makes the number invalid
		// with no count reason added; none of these reaches the server.
		enter(wizard, R.id.wizardPhonenumber, R.id.btn_ww_continiue, "4670");
		assertEquals(invalid + "\n" + wizard.getString(R.string.wizard_to_few_digits), error(wizard));
		enter(wizard, R.id.wizardPhonenumber, R.id.btn_ww_continiue, "4670123456789012345");
		assertEquals(invalid + "\n" + wizard.getString(R.string.wizard_to_many_digits), error(wizard));
		enter(wizard, R.id.wizardPhonenumber, R.id.btn_ww_continiue, "4670-12345");
		assertEquals(invalid, error(wizard));
		assertEquals(eProvisioningState.INPUTPHONENUMBER, provisioning().getCurrentState());
		assertTrue(m_Server.getRequests().isEmpty());

		// Back on the number page ends with RESULT_EXIT_APP, which makes the main activity finish
		// and stop UniPhoneService.
		wizard.onBackPressed();
		assertEquals(WizardActivity.RESULT_EXIT_APP, shadowOf(wizard).getResultCode());
		shadowOf(m_Main).receiveResult(m_WizardIntent, WizardActivity.RESULT_EXIT_APP, null);
		assertTrue(m_Main.isFinishing());
		assertEquals(UniPhoneService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void wrongCodesAreRefused() {
		WizardActivity wizard = launchWizard();
		click(wizard, R.id.welcome_continue_button);
		enter(wizard, R.id.wizardPhonenumber, R.id.btn_ww_continiue, NUMBER);
		waitFor(eProvisioningState.INPUTSMSCODE);

		// A five-digit code is refused in the wizard itself: the server still holds only the one
		// SMS-code request.
		enter(wizard, R.id.wizardSMSCodeText, R.id.SMS_continue_button, "12345");
		assertEquals(wizard.getString(R.string.wizard_invalid_sms_code), error(wizard));
		assertEquals(1, m_Server.getRequests().size());

		String code = m_Server.getIssuedSmsCode(NUMBER);
		// A six-digit code that always differs from the issued one (111111 if 000000 was issued,
		// else 000000); the server's refusal returns the wizard to INPUTSMSCODE with its own
		// message, and no SIP settings are stored.
		enter(wizard, R.id.wizardSMSCodeText, R.id.SMS_continue_button, code.equals("000000") ? "111111" : "000000");
		waitFor(eProvisioningState.INPUTSMSCODE);
		assertEquals(wizard.getString(R.string.wizard_provisionresponse_invalid_sms), error(wizard));
		assertTrue(Csettings.isSipSettingsEmpty());
	}

	@Test
	public void serverRefusalAndSilenceGiveTheirMessages() {
		WizardActivity wizard = launchWizard();
		click(wizard, R.id.welcome_continue_button);

		// 46709999999 is not an account on the server, so the server refuses it and the wizard
		// returns to the number page with a message naming the vendor.
		enter(wizard, R.id.wizardPhonenumber, R.id.btn_ww_continiue, "46709999999");
		waitFor(eProvisioningState.INPUTPHONENUMBER);
		assertEquals(wizard.getString(R.string.wizard_provisionresponse_foregin_number, BuildInfoUtils.getAppVendorName()),
				error(wizard));

		// With the server stopped the request gets no answer: the wizard stays in
		// WAITFORSMSREQUESTOK until 30 seconds of main-looper time have passed, then shows the
		// timeout and asks for the number again.
		m_Server.stop();
		enter(wizard, R.id.wizardPhonenumber, R.id.btn_ww_continiue, NUMBER);
		assertEquals(eProvisioningState.WAITFORSMSREQUESTOK, provisioning().getCurrentState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(eProvisioningState.INPUTPHONENUMBER, provisioning().getCurrentState());
		assertEquals(wizard.getString(R.string.wizard_request_timeout), error(wizard));
	}

	@Test
	public void theCodeIsCaughtFromTheSms() {
		WizardActivity wizard = launchWizard();
		click(wizard, R.id.welcome_continue_button);
		enter(wizard, R.id.wizardPhonenumber, R.id.btn_ww_continiue, NUMBER);
		waitFor(eProvisioningState.INPUTSMSCODE);
		String code = m_Server.getIssuedSmsCode(NUMBER);

		// An SMS from another sender is ignored, while the same code from ExampleSender completes
		// activation without the code being typed.
		receiveSms("SomeoneElse", code);
		assertEquals(eProvisioningState.INPUTSMSCODE, provisioning().getCurrentState());
		receiveSms("ExampleSender", code);
		waitFor(eProvisioningState.DONE);
		assertFalse(Csettings.isSipSettingsEmpty());
		assertEquals(m_Server.getAccount(NUMBER).sipPassword, Csettings.getSipPassword());
	}

	@Test
	public void laterStartsReprovisionInTheBackgroundAndARefusalRestartsTheWizard() {
		activate();
		// The password is changed on the server only, so reading it back after the restart proves
		// the background round fetched fresh settings.
		m_Server.getAccount(NUMBER).sipPassword = "changed-on-server";
		AppHost.endProcess();
		AppHost.newProcess();

		UniPhoneMainTabActivity main = AppHost.launch().get();
		// A later start with stored settings provisions without the wizard; the last two requests
		// are a challenge and then a register for the number.
		waitFor(eProvisioningState.DONE);
		AppHost.sync();
		List<String> requests = m_Server.getRequests();
		assertEquals("challenge/" + NUMBER, requests.get(requests.size() - 2));
		assertTrue(requests.get(requests.size() - 1).startsWith("register/" + NUMBER + "/"));
		assertEquals("changed-on-server", Csettings.getSipPassword());
		assertTrue(Cphone.isVoipPhoneReady());

		// a registration period later the server refuses the account
		m_Server.removeAccount(NUMBER);
		// Running the main looper for one registration period brings the next background round,
		// which the server now refuses.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Csettings.getProvisioningRegistrationPeriod()));
		waitFor(eProvisioningState.REACTIVATION_BLOCKED);
		assertTrue(Csettings.isSipSettingsEmpty());
		// The refusal clears the SIP settings, finishes the main activity and schedules an alarm
		// whose saved intent starts it again.
		assertTrue(main.isFinishing());
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();

		// the app the alarm starts asks for the number again and tells why
		WizardActivity wizard = startWizard(Robolectric.buildActivity(UniPhoneMainTabActivity.class, restart).setup().get());
		assertEquals(wizard.getString(R.string.wizard_provisioning_failed), error(wizard));
		assertEquals(eProvisioningState.INPUTPHONENUMBER, provisioning().getCurrentState());
	}

	@Test
	public void failedRegisterRenewalsEndInTheWizardAfterTheServersLimit() throws Exception {
		activate();
		AppHost.endProcess();
		AppHost.newProcess();
		m_Main = AppHost.launch().get();
		waitFor(eProvisioningState.DONE);
		Provisioning provisioning = (Provisioning) provisioning();
		// The limit the app uses must be the one the server sent with the account.
		int limit = Csettings.getProvisioningRegistrationDeactivateFailedAttempts();
		assertEquals(m_Server.getAccount(NUMBER).registrationDeactivateFailedAttempts, limit);
		// With a limit of 3, answers 1 and 2 keep the state at REACTIVATION_REQUESTED and the
		// third blocks it: the loop gives limit - 1 failures before the last answer.
		for (int i = 1; i < limit; i++) {
			renewalAnswer(provisioning, 11 /* HTTP error */);
			assertEquals(eProvisioningState.REACTIVATION_REQUESTED, provisioning.getCurrentState());
		}
		renewalAnswer(provisioning, 10 /* unknown error */);
		assertEquals(eProvisioningState.REACTIVATION_BLOCKED, provisioning.getCurrentState());
		assertTrue(m_Main.isFinishing());
	}

	@Test
	public void failedBackgroundRequestsAreRetried() throws Exception {
		activate();
		AppHost.endProcess();
		AppHost.newProcess();
		// Challenge answers are made unreadable (status 200) before the launch, so the first
		// background round fails.
		m_Server.failRequests("challenge/", 200);
		m_Main = AppHost.launch().get();
		retriedUntilDone();

		// The other builds' provisioning classes alike
		Field instance = Provisioning.class.getDeclaredField("s_instance");
		instance.setAccessible(true);
		for (CustomerModule module : new CustomerModule[] { new CustomerModule(m_Main), new Elisa_Module(m_Main) }) {
			instance.set(null, null);
			// Each module's provisioning is configured with the main activity, started into a
			// reactivation round with challenge answers unreadable again, and must recover the
			// same way.
			ICustomerProvisioningAPI other = module.GetProvisioningInterface();
			m_Server.failRequests("challenge/", 200);
			other.UpdateProvisioningConfiguration(m_Main, m_Main);
			other.StartReactivateProvisioningCycle();
			retriedUntilDone();
		}
	}

	/**
	 * A background round whose challenge answer can't be read is retried; its register requests,
	 * answered with a server error and then unreadably, are retried too, until one goes through.
	 */
	private void retriedUntilDone() {
		waitFor(eProvisioningState.REACTIVATION_REQUESTED);
		// Register answers get status 503 in the first pass and unreadable 200 answers in the
		// second; the last pass (status 0) passes a null prefix and must end in DONE. Each pass
		// runs the main looper for one retry period so the retry fires, and the last request seen
		// must be a register.
		for (int status : new int[] { 503, 200, 0 }) {
			m_Server.failRequests(status == 0 ? null : "register/", status);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Csettings.getProvisioningRegistrationRetryPeriod()));
			waitFor(status == 0 ? eProvisioningState.DONE : eProvisioningState.REACTIVATION_REQUESTED);
			List<String> requests = m_Server.getRequests();
			assertTrue(requests.get(requests.size() - 1).startsWith("register/" + NUMBER + "/"));
		}
	}

	@Test
	public void elisaActivationAppliesTheSettingsAgainWithAnUnchangedHashcode() throws Exception {
		m_Main = AppHost.launch().get();
		// The Elisa build's provisioning in place of this build's
		Field instance = Provisioning.class.getDeclaredField("s_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Provisioning elisa = (Provisioning) new Elisa_Module(m_Main).GetProvisioningInterface();
		// The configuration is given the main activity before any wizard action is sent.
		elisa.UpdateProvisioningConfiguration(m_Main, m_Main);
		elisaActivate(elisa);
		assertEquals(m_Server.getAccount(NUMBER).sipPassword, Csettings.getSipPassword());

		// After a registration error the user continues, which clears the account, and activates again
		Csettings.setSipProxy("");
		Csettings.setSipUser("");
		Csettings.setSipPassword("");
		elisa.wizardPerformAction(eProvisioningState.DONE, null, m_Main);
		// The second activation has to store the SIP settings again even though the server's
		// settings are unchanged.
		elisaActivate(elisa);
		assertFalse(Csettings.isSipSettingsEmpty());
		assertEquals(m_Server.getAccount(NUMBER).sipPassword, Csettings.getSipPassword());
	}

	private void elisaActivate(Provisioning elisa) {
		// Drives the wizard by actions instead of views: the number under PHONENUMBER, then the
		// issued code under SMSCODE, waiting each time for the state the server's answer leads to.
		elisa.wizardPerformAction(eProvisioningState.INPUTPHONENUMBER, Collections.singletonMap("PHONENUMBER", NUMBER), m_Main);
		waitFor(eProvisioningState.INPUTSMSCODE);
		elisa.wizardPerformAction(eProvisioningState.INPUTSMSCODE,
				Collections.singletonMap("SMSCODE", m_Server.getIssuedSmsCode(NUMBER)), m_Main);
		waitFor(eProvisioningState.DONE);
	}

	/** The server's answer to a background register renewal, handed to the provisioning. */
	private static void renewalAnswer(Provisioning provisioning, int result) throws Exception {
		// The private state field is set to WAITFORREGISTERCLIENTSETTINGSOK before callBack, so
		// the result is taken as the answer to a register request.
		Field state = Provisioning.class.getDeclaredField("m_iCurrentWizardState");
		state.setAccessible(true);
		state.set(provisioning, eProvisioningState.WAITFORREGISTERCLIENTSETTINGSOK);
		provisioning.callBack(result, null);
	}

	@Test
	public void aProvisionedVersionNewerThanTheAppClosesIt() {
		// Stored SIP user, password and proxy leave the settings non-empty; with the
		// forced-version flag and provisioned version 1.0.1, the launch must start
		// VersionToLowActivity for a result with request code 3.
		prefs().putString("settings_sip_sip_user_name", NUMBER).putString("settings_sip_sip_password", "pw")
				.putString("settings_sip_sip_proxy", "127.0.0.1").putBoolean("is_forced_app_version", true)
				.putString("provisioned_app_version", "1.0.1").commit();
		m_Main = AppHost.launch().get();
		ShadowActivity.IntentForResult started = shadowOf(m_Main).getNextStartedActivityForResult();
		assertEquals(VersionToLowActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(3, started.requestCode);

		Activity tooLow = Robolectric.buildActivity(VersionToLowActivity.class, started.intent).setup().get();
		// The update button starts an ACTION_VIEW intent, and the activity's result code, handed
		// back to the main activity, finishes it.
		click(tooLow, R.id.update_app);
		assertEquals(Intent.ACTION_VIEW, shadowOf(tooLow).getNextStartedActivity().getAction());
		shadowOf(m_Main).receiveResult(started.intent, shadowOf(tooLow).getResultCode(), null);
		assertTrue(m_Main.isFinishing());

		// dotted versions compare part by part, as numbers
		assertTrue(ProvisioningWizard.currentVersionGreater("1.10", "1.9"));
		// Equal versions make the call return true.
		assertTrue(ProvisioningWizard.currentVersionGreater("1.0", "1.0"));
		// A version that matches on its leading parts but has fewer parts counts as older.
		assertFalse(ProvisioningWizard.currentVersionGreater("1.0", "1.0.1"));
		assertFalse(ProvisioningWizard.currentVersionGreater("1.9", "1.10"));
	}

	/** Activates NUMBER through the wizard from the app's first start, to its last page. */
	private WizardActivity activate() {
		WizardActivity wizard = launchWizard();
		click(wizard, R.id.welcome_continue_button);
		enter(wizard, R.id.wizardPhonenumber, R.id.btn_ww_continiue, NUMBER);
		waitFor(eProvisioningState.INPUTSMSCODE);
		enter(wizard, R.id.wizardSMSCodeText, R.id.SMS_continue_button, m_Server.getIssuedSmsCode(NUMBER));
		waitFor(eProvisioningState.DONE);
		// The done page's button ends the wizard, which firstStartActivatesTheAccount checks as
		// RESULT_OK.
		click(wizard, R.id.done_continue_button);
		AppHost.sync();
		return wizard;
	}

	/** Starts the app (empty settings) and the wizard it asks for. */
	private WizardActivity launchWizard() {
		return startWizard(AppHost.launch().get());
	}

	/** Starts the wizard the main activity asks for. */
	private WizardActivity startWizard(UniPhoneMainTabActivity main) {
		// The looper runs first so the main activity has started the wizard; the next activity
		// started for a result must be WizardActivity with request code 2, and the wizard is built
		// from that exact intent.
		AppHost.idle();
		m_Main = main;
		ShadowActivity.IntentForResult started = shadowOf(m_Main).getNextStartedActivityForResult();
		assertEquals(WizardActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(2, started.requestCode);
		m_WizardIntent = started.intent;
		WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, started.intent).setup().get();
		// Runs the looper again so work the wizard posts while starting is done before the test
		// acts.
		AppHost.idle();
		return wizard;
	}

	private static void enter(Activity wizard, int field, int button, String text) {
		((EditText) wizard.findViewById(field)).setText(text);
		click(wizard, button);
	}

	private static void click(Activity activity, int button) {
		// performClick returns true only when a click listener ran, so a button without one fails
		// here.
		assertTrue(activity.findViewById(button).performClick());
		AppHost.idle();
	}

	private static String error(Activity wizard) {
		TextView error = wizard.findViewById(R.id.error_text);
		// A hidden error view reads as an empty string, so an assertion on a message also checks
		// that the message is shown.
		return error.getVisibility() == View.VISIBLE ? error.getText().toString() : "";
	}

	private static ICustomerProvisioningAPI provisioning() {
		// Read from the current service instance on every call, so it follows whichever service is
		// running now.
		return UniPhoneService.getInstance().getWizard();
	}

	/**
	 * Runs the main thread until the provisioning has reached the state and its request threads
	 * (which take the server's answers to it) have ended.
	 */
	private static void waitFor(eProvisioningState state) {
		// The limit is ten seconds of wall-clock time because the request threads run for real;
		// between sleeps of 20 ms the main looper runs, so answers posted to it get handled.
		long end = System.currentTimeMillis() + 10000;
		while (provisioning().getCurrentState() != state || requestRunning()) {
			assertTrue("still " + provisioning().getCurrentState() + ", waiting for " + state, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			AppHost.idle();
		}
		// One more run after the state is reached handles anything the last thread posted before
		// it ended.
		AppHost.idle();
	}

	private static boolean requestRunning() {
		// Any thread other than the caller that has a frame from a class in Provisioning's package
		// counts as a running request, whichever class that is.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith(Provisioning.class.getPackage().getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/** Delivers an SMS (a GSM SMS-DELIVER PDU from an alphanumeric sender) as the platform broadcasts it. */
	private static void receiveSms(String sender, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		byte[] address = septets(sender);
		byte[] text = septets(body);
		pdu.write(0); // no service centre address
		pdu.write(0x04); // SMS-DELIVER
		// The address length counts semi-octets, two per packed byte, so an 11-letter sender
		// packed into 10 bytes gives 20.
		pdu.write(address.length * 2);
		pdu.write(0xD0); // alphanumeric address
		pdu.write(address, 0, address.length);
		pdu.write(0); // protocol id
		pdu.write(0); // GSM 7-bit alphabet
		pdu.write(new byte[] { 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00 }, 0, 7);
		// The user-data length is the character count, such as 6 for a six-digit code, which is
		// packed into (6 * 7 + 7) / 8 = 6 bytes.
		pdu.write(body.length());
		pdu.write(text, 0, text.length);
		// The PDU array goes out under "pdus" in a plain, not ordered, broadcast, and the looper
		// runs so the receivers handle it.
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new byte[][] { pdu.toByteArray() });
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
		AppHost.idle();
	}

	/** Packs letters and digits (the same in the GSM default alphabet) into 7-bit septets. */
	private static byte[] septets(String s) {
		// Room for 7 bits per character, rounded up to whole bytes: 11 characters need (77 + 7) /
		// 8 = 10 bytes.
		byte[] out = new byte[(s.length() * 7 + 7) / 8];
		for (int i = 0, bit = 0; i < s.length(); i++) {
			// Bit b of character i lands at overall bit 7 * i + b, lowest bit first; "12" packs to
			// 0x31 then 0x19, with the top bit of the first byte taking the low bit of '2', which
			// is 0.
			for (int b = 0; b < 7; b++, bit++) {
				if ((s.charAt(i) >> b & 1) != 0) {
					out[bit / 8] |= 1 << (bit % 8);
				}
			}
		}
		return out;
	}

	private static SharedPreferences.Editor prefs() {
		// Each call opens a new editor, and callers commit it themselves.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}
}
