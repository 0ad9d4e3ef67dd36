/*
 * Drives VoIP activation from the More tab's preference list and checks three views of the result:
 * the engine's STATUS reply over its control socket, the Csettings and Cphone state, and the icon
 * and text of the header status widget. Rows are found by preference key through position,
 * checkBox and click. Each click is followed by AppHost.sync, so engine reports reach the main
 * thread before anything is asserted. Tests that need a second process call endProcess and then
 * newProcess; these reset the app's static fields, so only stored settings carry over.
 */
package com.ixsarix.uniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.ixsarix.uniphone.host.AppHost;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.menu_more.MenuMoreFragment;
import com.ixsarix.uniphone.widgets.StatusWidget;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** J4: VoIP on/off from the More tab, its status, and the settings that keep it. */
public class VoipActivationTest extends AppTestBase {

	@Test
	public void activateInMoreTurnsVoipOffAndOn() {
		storeSipAccount();
		UniPhoneMainTabActivity main = launch();
		assertTrue(Cphone.isVoipPhoneReady());
		assertStatus(main, R.drawable.state_on, "Mobile data");

		ListView more = openMore(main);
		click(more, "activate");
		// Only the reply's prefix is compared, so fields after enabled are ignored when VoIP is
		// off.
		assertTrue(AppHost.engine("STATUS").startsWith("OK registered=0 enabled=0"));
		assertFalse(Csettings.getVoipIsReady());
		assertFalse(checkBox(more, "activate").isChecked());
		// With VoIP off, the widget shows the off icon and no connection text.
		assertStatus(main, R.drawable.state_off, "");

		click(more, "activate");
		assertTrue(AppHost.engine("STATUS").startsWith("OK registered=1 enabled=1 login=1"));
		assertTrue(checkBox(more, "activate").isChecked());
		assertStatus(main, R.drawable.state_on, "Mobile data");
	}

	@Test
	public void emptySipSettingsShowTheToastAndNothingRegisters() {
		// A build without a wizard that would supply the account; the user had VoIP off
		build("s_bUseProvisioningWizard", false);
		prefs().putBoolean("is_voip_enabled", false).commit();
		ListView more = openMore(launch());
		// Clearing earlier toasts makes the latest toast the one this click produces.
		ShadowToast.reset();

		click(more, "activate");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.settings_sip_settings_are_empty),
				ShadowToast.getTextOfLatestToast());
		assertTrue(AppHost.engine("STATUS").startsWith("OK registered=0 enabled=0"));
		assertFalse(checkBox(more, "activate").isChecked());
	}

	@Test
	public void statusShowsTheConnectionVoipUses() {
		storeSipAccount();
		// The network is set before launch, so the status reads it at start.
		setNetwork(ConnectivityManager.TYPE_WIFI);
		assertStatus(launch(), R.drawable.state_on, "Wi-Fi");

		AppHost.endProcess();
		AppHost.newProcess();
		// With -1, the next process finds no active connection at all.
		setNetwork(-1);
		UniPhoneMainTabActivity main = launch();
		// An account is stored, yet with no connection the phone is not ready and the status is
		// off.
		assertFalse(Cphone.isVoipPhoneReady());
		assertStatus(main, R.drawable.state_off, "");
	}

	@Test
	public void voipOffIsKeptInANewProcess() {
		storeSipAccount();
		click(openMore(launch()), "activate");
		AppHost.endProcess();
		AppHost.newProcess();

		UniPhoneMainTabActivity main = launch();
		assertFalse(Csettings.isVoipEnabled());
		// The SIP user still comes back after the static reset, so it is read from storage, as is
		// the off state.
		assertEquals("4670000001", Csettings.getSipUser());
		assertTrue(AppHost.engine("STATUS").startsWith("OK registered=0 enabled=0"));
		assertStatus(main, R.drawable.state_off, "");
		ListView more = openMore(main);
		assertFalse(checkBox(more, "activate").isChecked());

		click(more, "activate");
		assertTrue(Cphone.isVoipPhoneReady());
	}

	@Test
	public void incomingCallsEntrySwitchesTheLogin() {
		// Calling without registration: VoIP stays enabled, the entry registers or not
		build("s_bIsCallingWithoutRegistrationEnabled", true);
		storeSipAccount();
		UniPhoneMainTabActivity main = launch();
		ListView more = openMore(main);
		assertTrue(checkBox(more, "incoming_calls").isChecked());

		click(more, "incoming_calls");
		// Turning the entry off keeps VoIP enabled but drops the login, so nothing is registered
		// and the widget shows off.
		assertTrue(AppHost.engine("STATUS").startsWith("OK registered=0 enabled=1 login=0"));
		assertFalse(Csettings.isVoipLoginEnabled());
		assertFalse(checkBox(more, "incoming_calls").isChecked());
		assertStatus(main, R.drawable.state_off, "");

		click(more, "incoming_calls");
		assertTrue(AppHost.engine("STATUS").startsWith("OK registered=1 enabled=1 login=1"));
		assertStatus(main, R.drawable.state_on, "Mobile data");
	}

	private static UniPhoneMainTabActivity launch() {
		UniPhoneMainTabActivity main = AppHost.launch().get();
		// The status widget polls until the service is up
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return main;
	}

	/** The platform's active connection: a ConnectivityManager.TYPE_..., -1 none. */
	private static void setNetwork(int naType) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type gives a null active network; any other type gives a connected, available
		// NetworkInfo with subtype 0.
		shadowOf(cm).setActiveNetworkInfo(naType < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				naType, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static void assertStatus(UniPhoneMainTabActivity aMain, int naDrawable, String saText) {
		StatusWidget widget = aMain.findViewById(R.id.header_status_widget);
		assertEquals(saText, widget.getText().toString());
		// Index 0 is the left compound drawable; the shadow reports which resource id it was
		// loaded from.
		assertEquals(naDrawable, shadowOf(widget.getCompoundDrawables()[0]).getCreatedFromResId());
	}

	/** Selects the More tab; returns the list of its entries. */
	private static ListView openMore(UniPhoneMainTabActivity aMain) {
		// The tab is selected through the action bar rather than by a click, then sync lets the
		// page attach.
		aMain.UPActionbar.setSelectedNavigationItemByTab(R.id.Tab_More);
		AppHost.sync();
		for (Fragment f : aMain.getSupportFragmentManager().getFragments()) {
			if (f instanceof MenuMoreFragment) {
				// Searching the fragment manager finds the menu page wherever the pager put it.
				return f.getView().findViewById(android.R.id.list);
			}
		}
		throw new AssertionError("no More tab");
	}

	private static int position(ListView aList, String saKey) {
		for (int i = 0; i < aList.getCount(); i++) {
			// Calling equals on the given key also handles rows whose preference has a null key.
			if (saKey.equals(((Preference) aList.getItemAtPosition(i)).getKey())) {
				return i;
			}
		}
		throw new AssertionError("no entry " + saKey);
	}

	private static CheckBoxPreference checkBox(ListView aList, String saKey) {
		return (CheckBoxPreference) aList.getItemAtPosition(position(aList, saKey));
	}

	private static void click(ListView aList, String saKey) {
		int i = position(aList, saKey);
		// A row view is built for position i and passed in as the clicked view, with the position
		// doubling as the row id.
		aList.performItemClick(aList.getAdapter().getView(i, null, aList), i, i);
		AppHost.sync();
	}

	/**
	 * Gives an editor only; callers must call commit for the value to be stored before launch.
	 */
	private static android.content.SharedPreferences.Editor prefs() {
		Application app = RuntimeEnvironment.getApplication();
		return PreferenceManager.getDefaultSharedPreferences(app).edit();
	}
}
