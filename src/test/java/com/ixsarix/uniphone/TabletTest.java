/*
 * Runs the app in a wide landscape tablet configuration and checks that rows in Contacts, Call log
 * and More open detail fragments in a pane beside their list, and that Back, a rotation or a tap
 * on the shown tab change that pane as expected. Each test seeds platform data through AppHost,
 * launches the main activity, and drives it with clicks and key events. It calls AppHost.idle
 * after each step so that work posted to the main thread has run before the assertions. openTab
 * clicks a tab, checks that the pager moved to that tab's position and returns the page from the
 * pager's adapter; launchWithCalls seeds missed calls before launch.
 */
package com.ixsarix.uniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsarix.uniphone.actionbar.ActionTabEntry;
import com.ixsarix.uniphone.actionbar.ActionbarFontIconButton;
import com.ixsarix.uniphone.actionbar.ActionbarTabFactory;
import com.ixsarix.uniphone.actionbar.TabletActionbar;
import com.ixsarix.uniphone.calllog.CallLogDetailFragment;
import com.ixsarix.uniphone.host.AppHost;
import com.ixsarix.uniphone.keys.KeypadFragment;
import com.ixsarix.uniphone.menu_more.MenuMoreFragment;
import com.ixsarix.uniphone.menu_more.MenuMoreInfoFragment;
import com.ixsarix.uniphone.phone.contacts.ContactDetailsFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** J17: the tablet layout (values-sw600dp), master and detail panes of Contacts, Call log and More. */
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class TabletTest extends AppTestBase {

	@Test
	public void contactOpensInDetailPaneBesideListAndBackClosesIt() {
		// The providers are installed before launch so the added contact is in the list; launch
		// installs new ones only while s_CallLog is still null.
		AppHost.installPlatformData();
		AppHost.s_Contacts.addContact("Anna Berg", "+46701234567");
		ActivityController<UniPhoneMainTabActivity> controller = AppHost.launch();
		UniPhoneMainTabActivity main = controller.get();
		// The sw800dp landscape qualifiers on the class are what make the activity build the
		// tablet action bar.
		assertTrue(main.UPActionbar instanceof TabletActionbar);

		SplitFragment contacts = (SplitFragment) openTab(main, R.id.Tab_Contacts);
		View master = main.findViewById(R.id.ContactContainer);
		View detail = main.findViewById(R.id.ContactDetailContainer);
		assertEquals(View.VISIBLE, master.getVisibility());
		// Until a row is picked, only the master pane takes space.
		assertEquals(View.GONE, detail.getVisibility());

		ListView list = master.findViewById(android.R.id.list);
		// The single contact is row 0, so its child view and position 0 are passed as a real tap
		// would pass them.
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppHost.idle();
		Fragment shown = contacts.getDetailFragment();
		assertTrue(shown instanceof ContactDetailsFragment);
		// The detail fragment's root view must sit directly in the detail container, not in some
		// other pane.
		assertSame(detail, shown.getView().getParent());
		assertEquals("Anna Berg", ((TextView) detail.findViewById(R.id.contact_detail_contact_name)).getText().toString());
		assertEquals(View.VISIBLE, master.getVisibility());
		assertEquals(View.VISIBLE, detail.getVisibility());
		// The configured width of 1280 is split evenly between the two panes, 640 each.
		assertEquals(640, master.getWidth());
		assertEquals(640, detail.getWidth());
		assertTrue(detail.getHeight() > 0);

		// The leading "+" adds these qualifiers to the current ones, turning the screen to
		// portrait at 800 wide.
		RuntimeEnvironment.setQualifiers("+w800dp-h1280dp-port");
		controller.configurationChange();
		AppHost.idle();
		// In portrait, only the open detail stays visible and the list is hidden.
		assertEquals(View.GONE, master.getVisibility());
		assertEquals(View.VISIBLE, detail.getVisibility());

		// Back is sent as a down event and then an up event, the pair a hardware key produces.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppHost.idle();
		assertEquals(null, contacts.getDetailFragment());
		assertEquals(View.VISIBLE, master.getVisibility());
		assertEquals(View.GONE, detail.getVisibility());
		// Back with a detail open pops that detail and must not finish the activity.
		assertTrue(!main.isFinishing());
	}

	@Test
	public void callLogRowAndMoreInfoOpenInTheirDetailPanes() {
		AppHost.installPlatformData();
		ContentValues call = new ContentValues();
		// Each row needs a number, date and type; the missed type is used for all seeded calls.
		call.put(CallLog.Calls.NUMBER, "4670555123");
		call.put(CallLog.Calls.DATE, System.currentTimeMillis());
		call.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
		AppHost.s_CallLog.insert(CallLog.Calls.CONTENT_URI, call);
		UniPhoneMainTabActivity main = AppHost.launch().get();

		SplitFragment callLog = (SplitFragment) openTab(main, R.id.Tab_CallLog);
		ListView list = main.findViewById(R.id.CallLogContainer).findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppHost.idle();
		assertTrue(callLog.getDetailFragment() instanceof CallLogDetailFragment);
		assertEquals(View.VISIBLE, main.findViewById(R.id.CallLogDetailContainer).getVisibility());

		SplitFragment more = (SplitFragment) openTab(main, R.id.Tab_More);
		// getFragment gives the master fragment of the More split, here the preference menu.
		MenuMoreFragment menu = (MenuMoreFragment) more.getFragment();
		list = menu.getListView();
		// The "info" row is found by identity against its Preference and clicked by position with
		// no view; no other row is clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == menu.findPreference("info")) {
				list.performItemClick(null, i, i);
			}
		}
		AppHost.idle();
		Fragment info = more.getDetailFragment();
		assertTrue(info instanceof MenuMoreInfoFragment);
		assertSame(main.findViewById(R.id.MenuMoreDetailContainer), info.getView().getParent());
		assertEquals(View.VISIBLE, main.findViewById(R.id.MenuMoreContainer).getVisibility());
	}

	@Test
	public void secondCallLogDetailClosesByBack() {
		// Two calls give two rows, so a second detail can be opened while the first one is shown.
		UniPhoneMainTabActivity main = launchWithCalls("4670555123", "4670555999");
		SplitFragment callLog = (SplitFragment) openTab(main, R.id.Tab_CallLog);
		ListView list = main.findViewById(R.id.CallLogContainer).findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppHost.idle();
		// Opening a second row while a detail is open must still leave a single Back to close it,
		// as the assertions after this require.
		list.performItemClick(list.getChildAt(1), 1, 1);
		AppHost.idle();
		assertTrue(callLog.getDetailFragment() instanceof CallLogDetailFragment);

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppHost.idle();
		assertEquals(null, callLog.getDetailFragment());
		assertEquals(View.GONE, main.findViewById(R.id.CallLogDetailContainer).getVisibility());
	}

	@Test
	public void tabPutBackKeepsPagesAndDetailsInPlace() {
		UniPhoneMainTabActivity main = launchWithCalls("4670555123");
		// Removing the Keypad tab shifts the later pages down before the Call log detail is
		// opened.
		assertTrue(main.UPActionbar.removeTab(R.id.Tab_Keypad));
		SplitFragment callLog = (SplitFragment) openTab(main, R.id.Tab_CallLog);
		ListView list = main.findViewById(R.id.CallLogContainer).findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppHost.idle();
		assertTrue(callLog.getDetailFragment() instanceof CallLogDetailFragment);

		ActionTabEntry keypad = ActionbarTabFactory.GetTabFragmentEntry(main, R.id.Tab_Keypad);
		// Keypad goes back in at position 1, in front of pages that already exist, including the
		// Call log page with its open detail.
		assertTrue(main.UPActionbar.addTab(new ActionbarFontIconButton(main.UPActionbar, true, keypad), keypad.fTabPage, 1));
		AppHost.idle();
		assertTrue(openTab(main, R.id.Tab_Keypad) instanceof KeypadFragment);
		// Re-adding a tab must keep the same Call log page instance, not build a new one.
		assertSame(callLog, openTab(main, R.id.Tab_CallLog));
		// A tap on the shown tab closes its top detail
		openTab(main, R.id.Tab_CallLog);
		assertEquals(null, callLog.getDetailFragment());
	}

	@Test
	public void hiddenTopBarShowsAgain() {
		UniPhoneMainTabActivity main = AppHost.launch().get();
		// Hiding and then showing only toggles the visibility of the customTopBar view.
		main.UPActionbar.hideActionbar();
		assertEquals(View.GONE, main.findViewById(R.id.customTopBar).getVisibility());
		main.UPActionbar.showActionbar();
		assertEquals(View.VISIBLE, main.findViewById(R.id.customTopBar).getVisibility());
	}

	/** Starts the app with a missed call from each number in the platform call log. */
	private static UniPhoneMainTabActivity launchWithCalls(String... numbers) {
		AppHost.installPlatformData();
		for (String number : numbers) {
			ContentValues call = new ContentValues();
			call.put(CallLog.Calls.NUMBER, number);
			call.put(CallLog.Calls.DATE, System.currentTimeMillis());
			call.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
			AppHost.s_CallLog.insert(CallLog.Calls.CONTENT_URI, call);
		}
		return AppHost.launch().get();
	}

	/** Taps the tab and returns its page. */
	private static Fragment openTab(UniPhoneMainTabActivity main, int tab) {
		main.findViewById(tab).performClick();
		AppHost.idle();
		ViewPager pager = main.findViewById(R.id.pager);
		// Fails if the tab's click did not move the pager to the position the action bar reports
		// for that tab.
		assertEquals(main.UPActionbar.getPositionForTab(tab), pager.getCurrentItem());
		return ((MainTabFragmentAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
	}
}
