/*
 * Tests the app's start in a new process. A launcher start should bring up the service and the
 * main screen, with four tabs and the keypad selected. Removing a tab should take its pager page
 * with it, and the action bar should hide and show again. Stored SIP settings should make VoIP
 * ready at launch, and the boot receiver should start the service unless the stored VoIP switch is
 * off. Each test launches through AppHost and checks the returned activity, calling AppHost.idle()
 * after a UI action so posted work runs before the asserts.
 */
package com.ixsarix.uniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsarix.uniphone.UniphoneFragmentActivity.ePhoneViewState;
import com.ixsarix.uniphone.host.AppHost;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.menu_more.MenuMoreFragment;
import com.ixsarix.uniphone.phone.IdleView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** J1 (start the app) and J2 (start at boot). */
public class AppStartTest extends AppTestBase {

	@Test
	public void launcherStartsServiceAndShowsKeypad() {
		UniPhoneMainTabActivity main = AppHost.launch().get();

		assertNotNull(FeatureManager.getCustomizationModule(main));
		UniPhoneService service = UniPhoneService.getInstance();
		assertNotNull(service);
		assertTrue(UniPhoneService.isReady());
		// Nothing stored an account before this launch, so the SIP settings are expected to be
		// still empty.
		assertTrue(Csettings.isSipSettingsEmpty());

		ViewGroup tabs = main.findViewById(R.id.customTabBar);
		String[] labels = { "Contacts", "Keypad", "Call log", "More" };
		assertEquals(labels.length, tabs.getChildCount());
		for (int i = 0; i < labels.length; i++) {
			TextView label = tabs.getChildAt(i).findViewById(R.id.text_textview);
			assertEquals(labels[i], label.getText().toString());
		}
		// Position 1 is the Keypad tab, so the app opens on the keypad and not on the first tab.
		assertEquals(1, main.UPActionbar.getSelectedTab());
		assertEquals(R.id.Tab_Keypad, main.UPActionbar.getTabFromPosition(1));
		assertEquals(ePhoneViewState.IDLE, main.getPhoneViewState());
		// The idle view can sit at any depth under phoneViewContent, hence the recursive search.
		assertNotNull(findView(main.findViewById(R.id.phoneViewContent), IdleView.class));
		// Any error the main activity logged during start fails the test, with the logged message
		// as the failure text.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UniPhoneMainTabActivity")) {
			assertFalse(item.msg, item.type == Log.ERROR);
		}
	}

	@Test
	public void removedTabTakesItsPageAlong() {
		UniPhoneMainTabActivity main = AppHost.launch().get();
		ViewPager pager = main.findViewById(R.id.pager);
		MainTabFragmentAdapter pages = (MainTabFragmentAdapter) pager.getAdapter();
		// The Contacts page is taken before the removal so its view can be checked afterwards,
		// when it should have none.
		Fragment contacts = pages.getItem(0);

		assertTrue(main.UPActionbar.removeTab(R.id.Tab_Contacts));
		AppHost.idle();
		// With Contacts gone every tab shifts down one: Keypad moves from position 1 to 0, and the
		// selection and the pager follow it to 0.
		assertEquals(3, main.UPActionbar.getTabCount());
		assertEquals(R.id.Tab_Keypad, main.UPActionbar.getTabFromPosition(0));
		assertEquals(0, main.UPActionbar.getSelectedTab());
		assertEquals(0, pager.getCurrentItem());
		assertNull(contacts.getView());

		// More is now the third of three tabs, so its page is at pager position 2.
		main.findViewById(R.id.Tab_More).performClick();
		AppHost.idle();
		// The pager lays the page of position n out n widths from its left
		assertEquals(2, pager.getCurrentItem());
		assertTrue(pages.getItem(2) instanceof MenuMoreFragment);
		assertEquals(2 * pager.getWidth(), pages.getItem(2).getView().getLeft());
	}

	@Test
	public void hiddenBarsShowAgain() {
		UniPhoneMainTabActivity main = AppHost.launch().get();
		main.UPActionbar.setSelectedNavigationItemByTab(R.id.Tab_Contacts);
		AppHost.idle();
		assertTrue(main.UPActionbar.isActionbarShowing());
		main.UPActionbar.hideActionbar();
		assertFalse(main.UPActionbar.isActionbarShowing());
		main.UPActionbar.showActionbar();
		assertTrue(main.UPActionbar.isActionbarShowing());
		assertEquals(View.VISIBLE, main.findViewById(R.id.customTabBar).getVisibility());
	}

	@Test
	public void savedSettingsEnableVoipAtStart() {
		// The account is written before launch, so the launch finds it.
		storeSipAccount();
		AppHost.launch();
		assertTrue(com.ixsarix.uniphone.jni.Cphone.isVoipPhoneReady());
		assertTrue(Csettings.getVoipIsReady());
	}

	@Test
	public void bootStartsServiceOnlyWhenVoipIsEnabled() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// The receiver runs while no is_voip_enabled value is stored, and a service start is still
		// expected.
		new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// getNextStartedService takes the start off the queue, so the later null check sees only
		// what the second broadcast starts.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(UniPhoneService.class.getName(), started.getComponent().getClassName());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_voip_enabled", false).commit();
		new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedService());
	}

	/**
	 * Depth-first search that returns the first view of the type, the given view included, or null
	 * when none matches.
	 */
	private static View findView(View v, Class<?> type) {
		if (type.isInstance(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findView(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
