/*
 * Tests the customer modules and the home-country call check on a launched main activity under
 * Robolectric, with a shadow geocoder that puts every network location in whatever country a test
 * names. Each module is built by reflection on the one running activity and asked for its tabs,
 * action buttons, icon type and interfaces; clearBar resets the bar and its pager pages between
 * modules. Home-country tests set the last known network location and the shadow's static country
 * together through networkLocation, then read the handler's verdict and the status kept by
 * Csettings. Calls are placed by clicking keypad keys, and a refused call is seen as the latest
 * alert dialog.
 */
package com.ixsarix.uniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsarix.uniphone.actionbar.Actionbar;
import com.ixsarix.uniphone.actionbar.ActionbarFontIconButton;
import com.ixsarix.uniphone.actionbar.ActionbarImageButton;
import com.ixsarix.uniphone.actionbar.IActionbarItem;
import com.ixsarix.uniphone.customized.CustomerModule;
import com.ixsarix.uniphone.customized.Elisa_Module;
import com.ixsarix.uniphone.customized.ICustomerLoggingAPI;
import com.ixsarix.uniphone.customized.NOS.NOS_Log;
import com.ixsarix.uniphone.customized.NOS_Module;
import com.ixsarix.uniphone.customized.NOS_Softphone_Module;
import com.ixsarix.uniphone.customized.NOS_Telephone_Module;
import com.ixsarix.uniphone.customized.Nokia_Module;
import com.ixsarix.uniphone.customized.Sellalor_Module;
import com.ixsarix.uniphone.customized.Tele2Plus46_Module;
import com.ixsarix.uniphone.customized.Tele2_Module;
import com.ixsarix.uniphone.customized.ZZ_Module;
import com.ixsarix.uniphone.host.AppHost;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.locationmanagement.HomeCountryHandler;
import com.ixsarix.uniphone.menu_more.MenuMoreFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** J18 (customer variants) and J19 (home country). */
@Config(shadows = CustomerModulesTest.ShadowCountryGeocoder.class)
public class CustomerModulesTest extends AppTestBase {

	/** The modules FeatureManager builds for R.integer.customization 0-9 */
	private static final Class<?>[] MODULES = { CustomerModule.class, NOS_Telephone_Module.class, Tele2Plus46_Module.class,
			Tele2_Module.class, ZZ_Module.class, NOS_Softphone_Module.class, Elisa_Module.class, Sellalor_Module.class, Nokia_Module.class };
	/**
	 * Every module is asked for a button with each of these ids, and each button must come back
	 * with the same id and the button class of that module's group.
	 */
	private static final int[] ACTIONS = { R.id.Action_Delete, R.id.Action_AddContact, R.id.Action_AddCallContact, R.id.Action_Invite,
			R.id.Action_Edit, R.id.Action_Search };

	/**
	 * Taken when the test instance is created; it serves preferences and the location system
	 * service.
	 */
	private final Application m_App = RuntimeEnvironment.getApplication();

	@Test
	public void everyModuleBuildsItsBarsOnTheMainActivity() throws Exception {
		// One launched activity serves every module: each is constructed on it and rebuilds the
		// same bar in turn.
		UniPhoneMainTabActivity main = AppHost.launch().get();
		Actionbar bar = main.UPActionbar;
		ViewGroup tabs = main.findViewById(R.id.customTabBar);
		for (Class<?> type : MODULES) {
			// Every listed type needs a public constructor taking a Context, or newInstance throws
			// and the test fails.
			CustomerModule module = (CustomerModule) type.getConstructor(Context.class).newInstance(main);
			boolean nos = module instanceof NOS_Module;
			// Without this the previous module's tabs and pages would remain, and the count of 4
			// would not hold from the second module on.
			clearBar(main);
			module.CreateActionbarTabs(bar, false);
			// Lets work posted while the tabs are built run before the children are counted.
			AppHost.idle();
			assertEquals(type.getSimpleName(), 4, tabs.getChildCount());
			// Modules where nos is true start the bar with the keypad tab, all others with
			// contacts.
			assertEquals(type.getSimpleName(), nos ? R.id.Tab_Keypad : R.id.Tab_Contacts, bar.getTabFromPosition(0));
			// Icon tabs are recognised by an ImageView under R.id.icon in the first tab; the
			// expected value is a single instanceof check, so exactly that one module type must
			// build them.
			boolean iconTabs = tabs.getChildAt(0).findViewById(R.id.icon) instanceof ImageView;
			assertEquals(type.getSimpleName(), module instanceof Elisa_Module, iconTabs);

			for (int id : ACTIONS) {
				IActionbarItem action = module.CreateActionBarButton(bar, id);
				assertEquals(id, action.getId());
				// The nos group must return image buttons, every other module font-icon buttons,
				// for each id in ACTIONS.
				assertTrue(type.getSimpleName(), nos ? action instanceof ActionbarImageButton : action instanceof ActionbarFontIconButton);
			}
			// The icon type for fragment 1 must be 0 for the nos group and the icon-tab module,
			// and 1 for the rest.
			assertEquals(type.getSimpleName(), nos || module instanceof Elisa_Module ? 0 : 1, module.GetFragmentIconType(1));
			// A null provisioning interface is expected for the nos group and only for it.
			assertEquals(type.getSimpleName(), nos, module.GetProvisioningInterface() == null);

			// Native mode keeps only More, restored at the first place of the empty bar
			clearBar(main);
			// The empty Bundle carries no saved tab state, and true is the native mode the comment
			// above refers to.
			module.RestoreActionbarTabs(new Bundle(), bar, true);
			assertEquals(1, tabs.getChildCount());
			assertEquals(R.id.Tab_More, bar.getTabFromPosition(0));
		}
	}

	@Test
	public void nosGroupsAndValidatesNumbers() {
		AppHost.launch();
		NOS_Module nos = new NOS_Softphone_Module(m_App);
		// Digits are grouped in threes after the country code: +351912345678 becomes +351 912 345
		// 678, and the nine national digits become 912 345 678.
		assertEquals("+351 912 345 678", nos.FormatPhoneNumber("+351912345678"));
		assertEquals("912 345 678", nos.FormatPhoneNumber("912345678"));
		// Validation returns 0 for a valid number and a string resource id otherwise: eight digits
		// give the length error, a trailing letter the validation error.
		assertEquals(0, nos.ValidatePhoneNumber("912345678"));
		assertEquals(R.string.error_telephone_number_length, nos.ValidatePhoneNumber("91234567"));
		assertEquals(R.string.error_telephone_number_validation, nos.ValidatePhoneNumber("91234567a"));

		// A module outside the nos group leaves the number ungrouped and accepts ten digits with a
		// leading 0.
		CustomerModule base = new Sellalor_Module(m_App);
		assertEquals("+351912345678", base.FormatPhoneNumber("+351912345678"));
		assertEquals(0, base.ValidatePhoneNumber("0701234567"));
	}

	@Test
	public void invitesTellTheNumberOrTheHomeCountry() {
		// The account is stored before launch so the app starts with it.
		storeSipAccount();
		UniPhoneMainTabActivity main = AppHost.launch().get();
		new NOS_Telephone_Module(main).sendInviteSMS("0701234567");
		// The invite goes out as an sms: intent started from the activity, so it is read from the
		// activity's started-activity queue.
		Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals("sms:0701234567", sms.getDataString());
		// This module fills the invite template with a number, not with a country.
		assertEquals(String.format(main.getString(R.string.invite_contact_sms_body), "4670000001"), sms.getStringExtra("sms_body"));

		new Tele2Plus46_Module(main).sendInviteSMS("0701234567");
		String body = shadowOf(main).getNextStartedActivity().getStringExtra("sms_body");
		// This module's body names the home country, Sweden here, and ends with the default
		// service URL on a line of its own.
		assertTrue(body, body.contains("Sweden") && body.endsWith("\n" + main.getString(R.string.default_service_url)));
	}

	@Test
	public void nosLogSendsProfileEntriesInBatches() throws Exception {
		storeSipAccount();
		UniPhoneMainTabActivity main = AppHost.launch().get();
		NOS_Module nos = new NOS_Telephone_Module(main);
		ICustomerLoggingAPI log = nos.GetLoggingInterface();
		// The same logger must come back on every call, so entries made through any reference land
		// in one batch.
		assertSame(log, nos.GetLoggingInterface());
		log.MakeProfileLogEntry("UniphoneService:Login");
		// With false a batch holding one entry is not written yet; true then forces it into the
		// log file.
		log.SendLogEntries(false);
		File file = new File(main.getFilesDir(), NOS_Log.LOG_FILE_NAME);
		assertFalse("a batch of one waits", file.exists());
		log.SendLogEntries(true);
		// The entry text sits between semicolons and is followed by a number field.
		String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(text, text.contains(";UniphoneService:Login;4670000001;"));
	}

	@Test
	public void homeCountryRefusesCallsWhereNotAllowed() throws Exception {
		// This build has use_in_home_country false: the flag as a home-country build has it
		build("s_bUseInHomeCountry", true);
		storeSipAccount();
		// With the network provider off before launch, the handler starts with no network location
		// at all.
		shadowOf((LocationManager) m_App.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		UniPhoneMainTabActivity main = AppHost.launch().get();
		HomeCountryHandler handler = UniPhoneService.getInstance().getHomeCountryHandler();
		assertFalse(handler.gotNetwork());
		assertFalse(handler.isNetworkProviderEnabled());

		main.UPActionbar.setSelectedNavigationItemByTab(R.id.Tab_More);
		AppHost.idle();
		MenuMoreFragment more = null;
		// Keeps the last MenuMoreFragment found; if none is present, more stays null and the next
		// line throws.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			more = (f instanceof MenuMoreFragment) ? (MenuMoreFragment) f : more;
		}
		android.preference.Preference use = more.findPreference("settings_sip_advanced_use_in_home_country");
		// The preference title names the home country.
		assertEquals("Use in Sweden", use.getTitle().toString());
		assertFalse("off while network location is off", use.isEnabled());

		main.UPActionbar.setSelectedNavigationItemByTab(R.id.Tab_Keypad);
		AppHost.idle();
		// The refusal texts are formatted with the app name and the country: index 0 is shown here
		// with no location known, index 2 inside the home country.
		String[] texts = main.getResources().getStringArray(R.array.home_country_call_fail);
		dial(main, "0701234567");
		assertEquals(String.format(texts[0], BuildInfoUtils.getAppName(), "Sweden"), latestDialog());
		// The refused call never reaches the engine: it still reports no calls and the view stays
		// idle.
		assertTrue(AppHost.engine("STATUS").contains(" calls=0"));
		assertEquals(UniphoneFragmentActivity.ePhoneViewState.IDLE, main.getPhoneViewState());

		// In the home country without "use in home country" only the test call goes through
		networkLocation(59.3, 18.0, "SE");
		dial(main, "0701234567");
		assertEquals(String.format(texts[2], BuildInfoUtils.getAppName(), "Sweden"), latestDialog());
		// Clearing the dialog record lets the null check below prove that the test call raised no
		// dialog.
		ShadowAlertDialog.reset();
		// The test-call number is dialled straight through Cphone rather than the keypad; it goes
		// through even inside the home country.
		Cphone.dialCallIfReady(main, main.getString(R.string.voip_test_call_number), "", "", false);
		AppHost.sync();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(AppHost.engine("STATUS").contains(" calls=1"));
	}

	private static String latestDialog() {
		// Message text of the alert dialog shown last.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void homeCountryHandlerTellsWhereCallsAreAllowed() {
		AppHost.launch();
		HomeCountryHandler handler = new HomeCountryHandler(m_App);
		// A fresh handler with no location set forbids calls and reports the location as unknown.
		assertFalse(handler.getAllowedToCall());
		assertEquals(HomeCountryHandler.STATUS_LOCATION_UNKNOWN, Csettings.getHomeCountryStatus());

		// DE is abroad while Sweden is home, so calls are allowed; gotNetwork is called after each
		// change of location or home country before results are read.
		networkLocation(52.5, 13.4, "DE");
		assertTrue(handler.gotNetwork());
		assertTrue(handler.getAllowedToCall());
		assertEquals(HomeCountryHandler.STATUS_ABROAD, Csettings.getHomeCountryStatus());

		networkLocation(59.3, 18.0, "SE");
		assertFalse(handler.getAllowedToCall());
		assertEquals(HomeCountryHandler.STATUS_IN_HOME_COUNTRY, Csettings.getHomeCountryStatus());
		// The user's use-in-home-country preference allows calls even at home.
		PreferenceManager.getDefaultSharedPreferences(m_App).edit().putBoolean("settings_sip_advanced_use_in_home_country", true).commit();
		assertTrue(handler.getAllowedToCall());

		// With Norway as home Sweden is abroad; a selection that is no country falls back to the first
		PreferenceManager.getDefaultSharedPreferences(m_App).edit().putString("settings_sip_advanced_home_country", "1").commit();
		// gotNetwork evaluates again with home selection 1, under which SE counts as abroad.
		assertTrue(handler.gotNetwork());
		assertEquals(HomeCountryHandler.STATUS_ABROAD, Csettings.getHomeCountryStatus());
		PreferenceManager.getDefaultSharedPreferences(m_App).edit().putString("settings_sip_advanced_home_country", "12").commit();
		// Selection 12 names no country, so the selection reads back as 0.
		assertEquals(0, Csettings.getHomeCountrySelection());
	}

	/** Empties the tab bar and drops its pages, so that a module builds the bar afresh. */
	private static void clearBar(UniPhoneMainTabActivity main) {
		// Empties the tabs; the pager's pages must go as well, or the old fragments would stay
		// under the same tags.
		main.UPActionbar.clearActionBar();
		FragmentManager fm = main.getSupportFragmentManager();
		FragmentTransaction pages = fm.beginTransaction();
		// Pages are found by the tag the support pager adapter gives them, android:switcher:<pager
		// id>:<position>, for the four positions a bar holds.
		for (int i = 0; i < 4; i++) {
			Fragment page = fm.findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
			if (page != null) {
				pages.remove(page);
			}
		}
		// Runs the removal at once, so the next module starts on an empty set of pages, and
		// without an exception if state was already saved.
		pages.commitNowAllowingStateLoss();
	}

	/**
	 * Sets both halves the handler sees: the coordinates as the last known network location, and
	 * saCountry as the geocoder's answer; the shadow never reads the coordinates.
	 */
	private void networkLocation(double latitude, double longitude, String saCountry) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		shadowOf((LocationManager) m_App.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		ShadowCountryGeocoder.s_Country = saCountry;
	}

	private static void dial(UniPhoneMainTabActivity main, String number) {
		// Each character clicks every keypad cell whose keyname text equals it; characters with no
		// key are skipped. The call key is pressed last and AppHost.sync waits for the outcome.
		GridView keys = main.findViewById(R.id.Keypad_Grid);
		for (char c : number.toCharArray()) {
			for (int i = 0; i < keys.getChildCount(); i++) {
				TextView name = keys.getChildAt(i).findViewById(R.id.keyname);
				if (name != null && name.getText().toString().equals(String.valueOf(c))) {
					keys.getChildAt(i).performClick();
				}
			}
		}
		main.findViewById(R.id.Keypad_Call).performClick();
		AppHost.sync();
	}

	/** The platform's geocoder: the network location lies in the country the test names. */
	@Implements(Geocoder.class)
	public static class ShadowCountryGeocoder {
		/**
		 * Static, so every Geocoder instance answers with the country the test set; null makes the
		 * geocoder find no address.
		 */
		static String s_Country = null;

		@Implementation
		protected static boolean isPresent() {
			// Reporting a geocoder as present lets code that checks isPresent go on to geocode.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			List<Address> addresses = new ArrayList<Address>();
			if (s_Country != null) {
				Address address = new Address(Locale.ENGLISH);
				address.setCountryCode(s_Country);
				addresses.add(address);
			}
			return addresses;
		}
	}
}
