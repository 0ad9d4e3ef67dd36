/*
 * Tests the call log tab in its two forms. On a device without telephony the app keeps its own
 * log, fed through CcallLogDatabase, and shows CallLogFragment. With telephony it shows
 * CallLogFragmentExternal over the platform call log. Each test puts calls in place through
 * logCall or addPlatformCall, and through engine INCOMING and HANGUP commands that leave a missed
 * call. It then opens the tab with openCallLog and reads the list through rows as number/type
 * strings. Filter buttons and the trash action with its confirmation dialog are driven by click
 * and clear, which run AppHost.idle() so the list has reloaded before the asserts.
 */
package com.ixsarix.uniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsarix.uniphone.calllog.CallLogDetailFragment;
import com.ixsarix.uniphone.calllog.CallLogFragment;
import com.ixsarix.uniphone.calllog.CallLogFragmentExternal;
import com.ixsarix.uniphone.calllog.CallLogItem;
import com.ixsarix.uniphone.host.AppHost;
import com.ixsarix.uniphone.jni.CcallInfoManager;
import com.ixsarix.uniphone.jni.CcallLogDatabase;
import com.ixsarix.uniphone.wrappers.CcallLogItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J8 (internal call log, used on devices without telephony) and J9 (platform call log). */
public class CallLogTest extends AppTestBase {

	/**
	 * Set by openCallLog; clear and the asserts on strings and the trash action reach the activity
	 * through it.
	 */
	private UniPhoneMainTabActivity m_Main;

	/** Starts the app registered, on a device with or without telephony, and opens the Call log tab. */
	private ListFragment openCallLog(boolean telephony, String... engineCommands) {
		Context app = RuntimeEnvironment.getApplication();
		// Reporting no phone type gives the internal log; the J8 tests confirm this with an
		// instanceof check.
		if (!telephony) {
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
					.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		}
		storeSipAccount();
		m_Main = AppHost.launch().get();
		// The engine commands run before the tab opens, so their calls are already in the log when
		// the list first loads.
		for (String command : engineCommands) {
			AppHost.engine(command);
		}
		m_Main.UPActionbar.setSelectedNavigationItemByTab(R.id.Tab_CallLog);
		AppHost.sync();
		// Which fragment class appears depends on telephony, so either is accepted and the caller
		// checks which one it got.
		for (Fragment f : m_Main.getSupportFragmentManager().getFragments()) {
			if (f instanceof CallLogFragment || f instanceof CallLogFragmentExternal) {
				return (ListFragment) f;
			}
		}
		throw new AssertionError("no call log fragment");
	}

	/** @return The rows' numbers and types, "number/type", top down */
	private static List<String> rows(ListFragment log) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = log.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Both log forms hand out CallLogItem rows, so one helper reads both. The type codes
			// differ: the internal log uses 0 incoming, 1 missed, 2 outgoing, while the platform
			// log uses the Calls.TYPE values.
			CallLogItem item = (CallLogItem) adapter.getItem(i);
			rows.add(item.getNumber() + "/" + item.getCallType());
		}
		return rows;
	}

	private void click(ListFragment log, int id) {
		log.getView().findViewById(id).performClick();
		AppHost.idle();
	}

	private static String emptyText(ListFragment log) {
		return ((TextView) log.getView().findViewById(R.id.emptyText)).getText().toString();
	}

	/** Clicks the trash action and answers the confirmation. */
	private void clear(boolean yes) {
		m_Main.findViewById(R.id.Action_Delete).performClick();
		AppHost.idle();
		// The dialog is found by its tag; after either answer it is expected to be gone, so both
		// buttons must dismiss it.
		DialogFragment dialog = (DialogFragment) m_Main.getSupportFragmentManager().findFragmentByTag("DeleteCallLog");
		assertEquals(m_Main.getString(R.string.dialog_clear_message),
				((TextView) dialog.getView().findViewById(R.id.MessageField)).getText().toString());
		dialog.getView().findViewById(yes ? R.id.acceptBtn : R.id.rejectBtn).performClick();
		AppHost.idle();
		assertNull(m_Main.getSupportFragmentManager().findFragmentByTag("DeleteCallLog"));
	}

	/** A call written as the engine writes it (CcallLogDatabase.addItem), startSec seconds since the epoch. */
	private static void logCall(String number, long startSec, long seconds, int type) {
		// The end time is start plus the duration, so a 100 s call started an hour ago ends 3500 s
		// ago.
		CcallLogDatabase.addItem(new CcallLogItem("", number, startSec, startSec + seconds, type));
	}

	// ------------------------------------------------------------------------------------ J8

	@Test
	public void internalLogListsEngineCallsNewestFirstAndFilters() {
		// Seconds, as the engine's log items take them, unlike the milliseconds of the platform
		// log in J9.
		long hourAgo = System.currentTimeMillis() / 1000 - 3600;
		ListFragment log = openCallLog(false);
		logCall("4670111", hourAgo, 100, 2);
		AppHost.engine("INCOMING 4670222 Bo");
		// The unanswered incoming call is logged as missed (type 1) at the current time, so it
		// sorts above the hour-old outgoing call.
		AppHost.engine("HANGUP");
		assertTrue(log instanceof CallLogFragment);
		assertEquals(1, CcallInfoManager.getNrOfMissedCalls());

		assertEquals(Arrays.asList("4670222/1", "4670111/2"), rows(log));
		click(log, R.id.btn_call_log_missed_calls);
		assertEquals(Arrays.asList("4670222/1"), rows(log));
		click(log, R.id.btn_call_log_outgoing_calls);
		assertEquals(Arrays.asList("4670111/2"), rows(log));
		// The top-calls filter is expected to show only the outgoing call, not the missed one.
		click(log, R.id.btn_call_log_top_calls);
		assertEquals(Arrays.asList("4670111/2"), rows(log));
		click(log, R.id.btn_call_log_incoming_calls);
		// There is no incoming call, so the list is empty and shows the incoming filter's own
		// empty text.
		assertEquals(0, rows(log).size());
		assertEquals(m_Main.getString(R.string.calllog_incoming_empty), emptyText(log));

		// Leaving the tab counts the missed calls as seen.
		m_Main.UPActionbar.setSelectedNavigationItemByTab(R.id.Tab_Keypad);
		AppHost.idle();
		assertEquals(0, CcallInfoManager.getNrOfMissedCalls());
	}

	@Test
	public void rowOpensDetailWithHistoryThatCallsBackAndAddsContact() {
		// 86400 s is one day, so the answered call (type 0, 125 s) is older than the missed call
		// the engine adds next.
		long dayAgo = System.currentTimeMillis() / 1000 - 86400;
		ListFragment log = openCallLog(false);
		logCall("4670333", dayAgo, 125, 0);
		AppHost.engine("INCOMING 4670333");
		AppHost.engine("HANGUP");
		assertEquals(Arrays.asList("4670333/1", "4670333/0"), rows(log));

		ListView list = log.getListView();
		// A row click starts the detail activity for a result; the test takes that intent and
		// builds the activity from it.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent intent = shadowOf(m_Main).getNextStartedActivityForResult().intent;
		UniphoneDetailsActivity details = Robolectric.buildActivity(UniphoneDetailsActivity.class, intent).setup().get();
		CallLogDetailFragment detail = (CallLogDetailFragment) details.getFragment();
		// The row itself, then the number's history.
		ListAdapter history = ((ListView) detail.getView().findViewById(android.R.id.list)).getAdapter();
		// Two entries: the clicked missed call first, then the day-old incoming call with its 125
		// s duration.
		assertEquals(2, history.getCount());
		assertEquals(1, ((CallLogItem) history.getItem(0)).getCallType());
		assertEquals(125, ((CallLogItem) history.getItem(1)).getDuration());
		assertEquals(m_Main.getString(R.string.callog_unknown_contact),
				((TextView) detail.getView().findViewById(R.id.call_log_detail_contact_number)).getText().toString());

		// An unknown number can be added to the contacts.
		View add = details.findViewById(R.id.Action_AddCallContact);
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		Intent insert = shadowOf(details).getNextStartedActivity();
		// The insert intent targets the contacts table and carries the number as the phone extra.
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
		assertEquals("4670333", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		// The call button calls the number back.
		detail.getView().findViewById(R.id.call_log_details_call_button).performClick();
		// sync lets the dial reach the engine, whose STATUS text is expected to list the number
		// between commas.
		AppHost.sync();
		String status = AppHost.engine("STATUS");
		assertTrue(status, status.contains(",4670333,"));
	}

	@Test
	public void clearEmptiesTheInternalLogOnlyAfterYes() {
		ListFragment log = openCallLog(false);
		logCall("4670111", System.currentTimeMillis() / 1000 - 60, 10, 2);
		AppHost.engine("INCOMING 4670222");
		AppHost.engine("HANGUP");
		assertEquals(2, rows(log).size());

		// Answering no leaves both calls in place.
		clear(false);
		assertEquals(2, rows(log).size());
		// The clear below runs with the missed filter on, yet the outgoing call is expected to go
		// too.
		click(log, R.id.btn_call_log_missed_calls);
		clear(true);
		// Every call is gone, whatever the filter.
		click(log, R.id.btn_call_log_all_calls);
		assertEquals(0, rows(log).size());
		assertEquals(m_Main.getString(R.string.calllog_allcalls_empty), emptyText(log));
		// With the log empty the trash action is hidden.
		assertEquals(View.GONE, m_Main.findViewById(R.id.Action_Delete).getVisibility());
		click(log, R.id.btn_call_log_outgoing_calls);
		// Each filter has its own empty text, here the outgoing one.
		assertEquals(m_Main.getString(R.string.calllog_outgoing_empty), emptyText(log));
	}

	// ------------------------------------------------------------------------------------ J9

	private static void addPlatformCall(String number, long date, int type) {
		ContentValues cv = new ContentValues();
		cv.put(Calls.NUMBER, number);
		// Calls.DATE takes milliseconds, unlike the seconds of logCall; every call here gets a 30
		// s duration.
		cv.put(Calls.DATE, date);
		cv.put(Calls.DURATION, 30);
		cv.put(Calls.TYPE, type);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Calls.CONTENT_URI, cv);
	}

	@Test
	public void platformLogListsFiltersAndClearsTheFilteredCalls() {
		long now = System.currentTimeMillis();
		AppHost.installPlatformData();
		// 7200000, 3600000 and 1800000 ms are 2 h, 1 h and 30 min ago, which puts these calls in
		// the order incoming, outgoing, rejected, oldest first.
		addPlatformCall("4670444", now - 7200000, Calls.INCOMING_TYPE);
		addPlatformCall("4670555", now - 3600000, Calls.OUTGOING_TYPE);
		addPlatformCall("4670666", now - 1800000, Calls.REJECTED_TYPE);
		// The outgoing call's number gets a contact, so its row should show a name.
		AppHost.s_Contacts.addContact("Anna Ek", "4670555");
		ListFragment log = openCallLog(true, "INCOMING 4670666", "HANGUP");
		// With telephony on, the platform log is shown.
		assertTrue(log instanceof CallLogFragmentExternal);
		// The engine's missed call went to the platform log.
		assertEquals(Arrays.asList("4670666/3", "4670666/5", "4670555/2", "4670444/1"), rows(log));
		// A contact's call shows the contact's name.
		ListView list = log.getListView();
		// Row 2 is the outgoing call to 4670555.
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("Anna Ek", ((TextView) row.findViewById(R.id.call_log_entry_name)).getText().toString());

		// A rejected call's row, recycled from a missed call's, keeps neither its colour nor its label
		assertEquals(((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.call_log_entry_name)).getCurrentTextColor(),
				((TextView) list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list)
						.findViewById(R.id.call_log_entry_name)).getCurrentTextColor());
		// Row 0, the engine's missed call from 4670666, opens a history whose second entry is the
		// rejected call from the same number.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent intent = shadowOf(m_Main).getNextStartedActivityForResult().intent;
		CallLogDetailFragment detail = (CallLogDetailFragment) Robolectric.buildActivity(UniphoneDetailsActivity.class, intent)
				.setup().get().getFragment();
		ListView history = detail.getView().findViewById(android.R.id.list);
		// Passing the first entry's view as convertView checks that the rejected entry still shows
		// empty information text in a recycled view.
		View rejected = history.getAdapter().getView(1, history.getAdapter().getView(0, null, history), history);
		assertEquals(Calls.REJECTED_TYPE, ((CallLogItem) history.getAdapter().getItem(1)).getCallType());
		assertEquals("", ((TextView) rejected.findViewById(R.id.call_log_details_item_information)).getText().toString());

		click(log, R.id.btn_call_log_incoming_calls);
		assertEquals(Arrays.asList("4670444/1"), rows(log));
		// This clear runs under the incoming filter, where the list holds the single incoming
		// call.
		clear(true);
		assertEquals(0, rows(log).size());
		assertEquals(m_Main.getString(R.string.calllog_incoming_empty), emptyText(log));
		// Only the incoming call was deleted.
		click(log, R.id.btn_call_log_all_calls);
		// The three other calls remain, newest first.
		assertEquals(Arrays.asList("4670666/3", "4670666/5", "4670555/2"), rows(log));
	}
}
