/*
 * Exercises the More tab of the main activity on a phone layout, where the menu is a preference
 * list addressed by key. Tapping an entry either starts UniphoneDetailsActivity for a result,
 * which the test then builds from the started intent with Robolectric to reach the fragment it
 * hosts, or acts directly, as debug and exit do. The helpers openMore, openDetail, click and keys
 * do this navigation. openDetail also works for nested menus, because it reads the started intent
 * from whichever activity hosts the menu. The tests check that settings taps land in Csettings,
 * ringtone preview and storage, the share intents, the info pages, and how a call or a native-mode
 * change alters the menu.
 */
package com.ixsarix.uniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsarix.uniphone.UniphoneFragmentActivity.ePhoneViewState;
import com.ixsarix.uniphone.host.AppHost;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.menu_more.MenuMoreDebugActivity;
import com.ixsarix.uniphone.menu_more.MenuMoreFragment;
import com.ixsarix.uniphone.menu_more.MenuMoreInfoFragment;
import com.ixsarix.uniphone.menu_more.MenuMoreRingtoneFragment;
import com.ixsarix.uniphone.menu_more.MenuMoreSettingsFragment;
import com.ixsarix.uniphone.menu_more.MenuMoreShareFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** J11: the More menu (phone layout: each entry's detail opens in UniphoneDetailsActivity). */
public class MenuMoreTest extends AppTestBase {

	/** The entries this build keeps: bools.xml (provisioning wizard, no native-mode setting). */
	private static final String BUILD_ENTRIES = "activate,settings_sip_advanced_allow_3g_sip,settings_menu,ringtone,share,help,info,debug,exit";

	@Test
	public void moreTabOpensEachEntry() {
		UniPhoneMainTabActivity main = AppHost.launch().get();
		MenuMoreFragment more = openMore(main);
		// The whole list, in order, must equal BUILD_ENTRIES, so an added, removed or reordered
		// entry fails here.
		assertEquals(BUILD_ENTRIES, keys(more));

		assertTrue(openDetail(main, more, "settings_menu") instanceof MenuMoreSettingsFragment);
		assertTrue(openDetail(main, more, "ringtone") instanceof MenuMoreRingtoneFragment);
		assertTrue(openDetail(main, more, "share") instanceof MenuMoreShareFragment);
		assertTrue(openDetail(main, more, "info") instanceof MenuMoreInfoFragment);
		// Help is checked by the page code in its arguments rather than by fragment class.
		assertEquals(HelpFragment.InternalWebPage.HELP, page(openDetail(main, more, "help")));

		// Debug is not a details entry: it starts its activity with plain startActivity, so the
		// intent comes from getNextStartedActivity, and setting up the activity from that intent
		// must not throw.
		click(more, "debug");
		Intent debug = shadowOf(main).getNextStartedActivity();
		assertEquals(MenuMoreDebugActivity.class.getName(), debug.getComponent().getClassName());
		Robolectric.buildActivity(MenuMoreDebugActivity.class, debug).setup();
	}

	@Test
	public void appSettingsAreStoredWhereCsettingsReadsThem() {
		UniPhoneMainTabActivity main = AppHost.launch().get();
		Fragment settings = openDetail(main, openMore(main), "settings_menu");
		// This sub-menu's keys, in order.
		assertEquals("is_intercept_enabled,settings_sip_advanced_block_caller_id,settings_sip_advanced_allow_3g_sip", keys(settings));

		// Switching intercept on warns; switching it off does not.
		click(settings, "is_intercept_enabled");
		// Csettings reflects the tap at once; the warning dialog is found by the fragment tag
		// "AlertDialog", and its message and accept button by id.
		assertTrue(Csettings.isInterceptEnabled());
		AlertDialogFragment warning = (AlertDialogFragment) settings.getFragmentManager().findFragmentByTag("AlertDialog");
		assertEquals(main.getString(R.string.menu_more_subsettings_intercept_warning),
				((TextView) warning.getView().findViewById(R.id.MessageField)).getText().toString());
		// The dialog is accepted and the looper run before the second tap, so the later null check
		// really shows that switching off raised no new dialog.
		warning.getView().findViewById(R.id.acceptBtn).performClick();
		AppHost.idle();
		click(settings, "is_intercept_enabled");
		assertFalse(Csettings.isInterceptEnabled());
		assertNull(settings.getFragmentManager().findFragmentByTag("AlertDialog"));

		click(settings, "settings_sip_advanced_block_caller_id");
		assertTrue(Csettings.isCallerIdDeliveryBlocked());
		click(settings, "settings_sip_advanced_allow_3g_sip");
		// One tap on the 3G entry leaves isPppEnabled false.
		assertFalse(Csettings.isPppEnabled());
	}

	@Test
	public void ringtoneChoiceIsPreviewedAndStored() {
		UniPhoneMainTabActivity main = AppHost.launch().get();
		MenuMoreFragment more = openMore(main);
		Fragment ringtones = openDetail(main, more, "ringtone");
		ListView list = (ListView) ringtones.getView().findViewById(android.R.id.list);
		// The app's own tones, then the platform's, which is the stored default.
		assertEquals("Classic", list.getItemAtPosition(0));
		assertEquals("Beep", list.getItemAtPosition(1));
		assertEquals(main.getString(R.string.menu_more_subringtone_platform), list.getItemAtPosition(2));
		// The platform entry at position 2 is the checked one while nothing else has been chosen.
		assertEquals(2, list.getCheckedItemPosition());

		Uri beep = Uri.parse("android.resource://" + main.getPackageName() + "/raw/ring_beep");
		// Media info for the beep resource lets the preview player prepare; the ring volume and
		// the create listener are set before the tap, so the player the preview makes is recorded.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, beep), new ShadowMediaPlayer.MediaInfo(1000, 0));
		((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		list.performItemClick(null, 1, 1);

		assertEquals("ring_beep.wav", Csettings.getCurrentRingtone());
		// Exactly one player: the tap both stores the file name and starts a single preview of the
		// same resource.
		assertEquals(1, players.size());
		assertEquals(DataSource.toDataSource(main, beep), shadowOf(players.get(0)).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());

		// Opening the detail again shows the stored choice checked at position 1.
		ListView again = (ListView) openDetail(main, more, "ringtone").getView().findViewById(android.R.id.list);
		assertEquals(1, again.getCheckedItemPosition());

		// The platform's tone, which this device lacks: stored, with nothing to preview
		again.performItemClick(null, 2, 2);
		assertEquals("", Csettings.getCurrentRingtone());
	}

	@Test
	public void shareStartsInviteIntents() {
		storeSipAccount();
		UniPhoneMainTabActivity main = AppHost.launch().get();
		Fragment share = openDetail(main, openMore(main), "share");
		Activity details = share.getActivity();

		// The email entry goes through a chooser, whose EXTRA_INTENT holds the email with the app
		// name in its subject and 4670000001 in its text.
		click(share, "email");
		Intent chooser = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(main.getString(R.string.invite_friends_email_subject, BuildInfoUtils.getAppName()), email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("4670000001"));

		// The SMS entry starts ACTION_VIEW directly, with the body formatted from
		// invite_contact_sms_body and the same number.
		click(share, "sms");
		Intent sms = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals(String.format(main.getString(R.string.invite_contact_sms_body), "4670000001"), sms.getStringExtra("sms_body"));

		// The two social entries open fixed mobile web addresses.
		click(share, "facebook");
		assertEquals("http://m.facebook.com", shadowOf(details).getNextStartedActivity().getDataString());
		click(share, "twitter");
		assertEquals("http://mobile.twitter.com", shadowOf(details).getNextStartedActivity().getDataString());
	}

	@Test
	public void infoShowsVersionAboutAndPages() {
		UniPhoneMainTabActivity main = AppHost.launch().get();
		Fragment info = openDetail(main, openMore(main), "info");
		TextView version = (TextView) info.getView().findViewById(R.id.about_version);
		// The version line is about_dialog_text formatted with the app name, version and build
		// date.
		assertEquals(String.format(main.getString(R.string.about_dialog_text), BuildInfoUtils.getAppName(), BuildInfoUtils.getAppVersion(),
				BuildInfoUtils.getAppBuildDate()), version.getText().toString());
		assertTrue(version.getText().toString().contains(BuildInfoUtils.getAppVersion()));

		View about = info.getView().findViewById(R.id.about);
		// The about block starts hidden, and each tap toggles it.
		assertEquals(View.GONE, about.getVisibility());
		click(info, "about");
		assertEquals(View.VISIBLE, about.getVisibility());
		click(info, "about");
		assertEquals(View.GONE, about.getVisibility());

		// keys[i] is paired with pages[i], so this relies on InternalWebPage declaring its values
		// in the order help, faq, feedback, terms; help and faq share the same offline content
		// string.
		String[] keys = { "help", "faq", "feedback", "terms" };
		HelpFragment.InternalWebPage[] pages = HelpFragment.InternalWebPage.values();
		int[] content = { R.string.offline_help_content, R.string.offline_help_content, R.string.offline_feedback_content,
				R.string.offline_terms_content };
		for (int i = 0; i < keys.length; i++) {
			// The info fragment's own activity is the host here, so the detail it starts is read
			// from there.
			Fragment help = openDetail(info.getActivity(), info, keys[i]);
			assertEquals(pages[i], page(help));
			// The page's HTML is taken from the last loadDataWithBaseURL call seen by the shadow
			// WebView.
			String html = shadowOf((WebView) help.getView().findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
			assertTrue(html.contains(main.getString(content[i])));
		}
	}

	@Test
	public void nativeModeChangeRestartsTheApp() {
		storeSipAccount();
		UniPhoneMainTabActivity main = AppHost.launch().get();
		openMore(main);
		// The phone must be ready before the change, so that its stop can be seen afterwards.
		assertTrue(Cphone.isVoipPhoneReady());
		// commit writes synchronously, and the looper run after it lets the app act on the changed
		// preference.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("native_mode", true).commit();
		AppHost.idle();

		assertTrue(main.isFinishing());
		assertFalse(Cphone.isVoipPhoneReady());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
		// The relaunch intent is read from the PendingIntent of the next scheduled alarm.
		Intent relaunch = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(UniPhoneMainTabActivity.class.getName(), relaunch.getComponent().getClassName());
	}

	@Test
	public void exitStopsServiceAndClosesApp() {
		storeSipAccount();
		UniPhoneMainTabActivity main = AppHost.launch().get();
		UniPhoneService service = UniPhoneService.getInstance();
		assertTrue(Cphone.isVoipPhoneReady());
		click(openMore(main), "exit");
		// The phone stops at once on the tap, but the activity only finishes after the main looper
		// has run for 500 ms.
		assertFalse(Cphone.isVoipPhoneReady());
		assertFalse(main.isFinishing());
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

		// By then the service has been stopped and its CloseGUI flag set.
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(UniPhoneService.class.getName(), stopped.getComponent().getClassName());
		assertTrue(service.CloseGUI);
		assertTrue(main.isFinishing());
	}

	@Test
	public void callCutsTheMenuDownUntilIdle() {
		storeSipAccount();
		UniPhoneMainTabActivity main = AppHost.launch().get();
		MenuMoreFragment more = openMore(main);
		AppHost.engine("INCOMING 4670123 Anna");
		assertEquals(ePhoneViewState.CALL, main.getPhoneViewState());
		// During a call the list drops activate, settings_menu and exit.
		assertEquals("settings_sip_advanced_allow_3g_sip,ringtone,share,help,info,debug", keys(more));

		AppHost.engine("HANGUP");
		assertEquals(ePhoneViewState.IDLE, main.getPhoneViewState());
		// The full list comes back only after the looper has run with the call idle.
		AppHost.idle();
		assertEquals(BUILD_ENTRIES, keys(more));
	}

	@Test
	public void homeCountryMenuOutlivesCallsPausesAndALanguageChange() {
		// This build has use_in_home_country false: the flag as a home-country build has it
		build("s_bUseInHomeCountry", true);
		storeSipAccount();
		ActivityController<UniPhoneMainTabActivity> controller = AppHost.launch();
		openMore(controller.get());
		// A call ends while the menu is shown, then the app goes to the background
		AppHost.engine("INCOMING 4670123 Anna");
		AppHost.engine("HANGUP");
		controller.pause();
		// Back while a call rings, and to the background again
		AppHost.engine("INCOMING 4670123 Anna");
		controller.resume().pause();
		AppHost.engine("HANGUP");
		controller.resume();

		// The language changes: the activity is re-created before it has the service again
		RuntimeEnvironment.setQualifiers("+fr");
		controller.configurationChange();
		AppHost.idle();
		// After the re-creation, the More tab is opened again on the new activity and must still
		// list the home-country entry.
		assertTrue(keys(openMore(controller.get())).contains("settings_sip_advanced_use_in_home_country"));
	}

	private static MenuMoreFragment openMore(UniPhoneMainTabActivity main) {
		// Selects the More tab and runs the looper so the tab's fragment is attached, then returns
		// the first MenuMoreFragment among the support fragments.
		main.UPActionbar.setSelectedNavigationItemByTab(R.id.Tab_More);
		AppHost.idle();
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof MenuMoreFragment) {
				return (MenuMoreFragment) f;
			}
		}
		throw new AssertionError("no More tab");
	}

	/** Taps the entry and shows the detail it asks for, as the platform starts it. */
	private static Fragment openDetail(Activity host, Fragment menu, String key) {
		click(menu, key);
		// Only the next activity started for a result is taken, so a tap that starts nothing for a
		// result fails here.
		Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(UniphoneDetailsActivity.class.getName(), intent.getComponent().getClassName());
		// setup takes the details activity through create, start and resume, after which
		// getFragment returns the fragment it shows.
		return Robolectric.buildActivity(UniphoneDetailsActivity.class, intent).setup().get().getFragment();
	}

	private static HelpFragment.InternalWebPage page(Fragment help) {
		// The page travels as an int code under "internalwebpage" and is turned back into the enum
		// with fromCode.
		return HelpFragment.InternalWebPage.fromCode(help.getArguments().getInt("internalwebpage"));
	}

	/** Taps the row of the preference with this key in the fragment's list. */
	private static void click(Fragment fragment, String key) {
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is cast to Preference, so this works only on preference lists; the ringtone
			// list holds strings and is tapped with performItemClick directly.
			if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
				list.performItemClick(null, i, i);
				AppHost.idle();
				return;
			}
		}
		// The failure message lists the keys that are present.
		throw new AssertionError("no entry " + key + " in " + keys(fragment));
	}

	private static String keys(Fragment fragment) {
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		StringBuilder keys = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// Keys are joined with commas in list order, with no trailing comma.
			keys.append(i == 0 ? "" : ",").append(((Preference) list.getItemAtPosition(i)).getKey());
		}
		return keys.toString();
	}
}
