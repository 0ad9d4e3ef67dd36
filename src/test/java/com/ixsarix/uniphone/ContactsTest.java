/*
 * Robolectric tests of the Contacts tab. Contacts are put in through AppHost.s_Contacts after
 * AppHost.installPlatformData, and openContacts then launches the app registered on the Contacts
 * tab and returns its ContactBookFragment. names reads the list through its adapter, and openRow
 * taps a row and builds the UniphoneDetailsActivity from the intent the tap started for a result.
 * The platform's insert, edit and SMS screens are checked only through the intents the app starts.
 */
package com.ixsarix.uniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsarix.uniphone.host.AppHost;
import com.ixsarix.uniphone.phone.contacts.ContactBookFragment;
import com.ixsarix.uniphone.phone.contacts.ContactDetailsFragment;
import com.ixsarix.uniphone.wrappers.PhoneNumber;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J10: the Contacts tab. */
public class ContactsTest extends AppTestBase {

	/**
	 * Kept so that a test can take the main activity through pause, stop, restart and resume.
	 */
	private ActivityController<UniPhoneMainTabActivity> m_Controller;
	private UniPhoneMainTabActivity m_Main;

	/** Starts the app registered with the stand-in's contacts, on the Contacts tab. */
	private ListFragment openContacts() {
		Context app = RuntimeEnvironment.getApplication();
		storeSipAccount();
		m_Controller = AppHost.launch();
		m_Main = m_Controller.get();
		// Switches to the Contacts tab and idles, so the contact book fragment exists before it is
		// searched.
		m_Main.UPActionbar.setSelectedNavigationItemByTab(R.id.Tab_Contacts);
		AppHost.idle();
		return contactBook(m_Main);
	}

	private static ListFragment contactBook(FragmentActivity activity) {
		// Returns the first ContactBookFragment in the activity's fragment manager, or fails the
		// test if there is none.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof ContactBookFragment) {
				return (ListFragment) f;
			}
		}
		throw new AssertionError("no contact book");
	}

	/** @return The names the list shows, top down */
	private static List<String> names(ListFragment book) {
		List<String> names = new ArrayList<String>();
		ListView list = book.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter with no view to reuse, so names reflects
			// the adapter's data, not what is laid out on screen.
			View row = list.getAdapter().getView(i, null, list);
			names.add(((TextView) row.findViewById(R.id.contact_name)).getText().toString());
		}
		return names;
	}

	/** @return How many of the app's observers follow the contact book */
	private static int contactObservers() {
		int count = 0;
		for (ContentObserver o : shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.getContentObservers(ContactsContract.Contacts.CONTENT_URI)) {
			// Counts only observers from the app's own package, so observers from the platform or
			// libraries don't change the count.
			if (o.getClass().getName().startsWith("com.ixsarix.")) {
				count++;
			}
		}
		return count;
	}

	/** Taps a row of a list and starts the detail screen it asks for. */
	private static UniphoneDetailsActivity openRow(Activity host, ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		AppHost.idle();
		// Expects the tap to have started an activity for a result; if it started none, this line
		// throws.
		Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(UniphoneDetailsActivity.class, intent).setup().get();
	}

	@Test
	public void searchFindsContactWhoseNumberIsCalledFromItsDetail() {
		AppHost.installPlatformData();
		// addContact returns the contact's id, used here for the photo and elsewhere for the edit
		// URI.
		long cecilia = AppHost.s_Contacts.addContact("Cecilia Berg", "0701234567", "+46812345");
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		// A 7 by 7 PNG photo; the details screen must show a bitmap 7 pixels wide.
		Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
		AppHost.s_Contacts.setPhoto(cecilia, photo.toByteArray());
		AppHost.s_Contacts.addContact("Anna Ek", "0709999999");
		AppHost.s_Contacts.addContact("Bertil Ny");
		ListFragment book = openContacts();
		// Bertil Ny has no number and is left out. Anna comes before Cecilia although Cecilia was
		// added first.
		assertEquals(Arrays.asList("Anna Ek", "Cecilia Berg"), names(book));

		// The phone layout searches in a screen of its own.
		m_Main.findViewById(R.id.Action_Search).performClick();
		Intent intent = shadowOf(m_Main).getNextStartedActivityForResult().intent;
		assertEquals(8, intent.getIntExtra("DetailView", 0));
		UniphoneDetailsActivity search = Robolectric.buildActivity(UniphoneDetailsActivity.class, intent).setup().get();
		ListFragment found = contactBook(search);
		((EditText) search.findViewById(R.id.Action_SearchField).findViewById(R.id.edit_textview)).setText("ceci");
		AppHost.idle();
		assertEquals(Arrays.asList("Cecilia Berg"), names(found));

		UniphoneDetailsActivity details = openRow(search, found.getListView(), 0);
		assertTrue(details.getFragment() instanceof ContactDetailsFragment);
		assertEquals("Cecilia Berg", ((TextView) details.findViewById(R.id.contact_detail_contact_name)).getText().toString());
		ImageView image = details.findViewById(R.id.contact_detail_contactImage);
		assertEquals(7, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		ListView numbers = details.findViewById(R.id.list);
		assertEquals(2, numbers.getAdapter().getCount());
		// The second number row holds the number added second.
		assertEquals("+46812345", ((PhoneNumber) numbers.getAdapter().getItem(1)).m_sNumber);

		// Tapping that number starts a call, which STATUS shows with the number between commas.
		numbers.performItemClick(numbers.getAdapter().getView(1, null, numbers), 1, 1);
		AppHost.sync();
		String status = AppHost.engine("STATUS");
		assertTrue(status, status.contains(",+46812345,"));
	}

	@Test
	public void landlineFilterKeepsContactsWithALandlineNumber() {
		AppHost.installPlatformData();
		AppHost.s_Contacts.addContact("Anna Ek", "+46812345");
		AppHost.s_Contacts.addContact("Cecilia Berg", "0701234567");
		AppHost.s_Contacts.addContact("David Holm", "0701111111", "08123456");
		ListFragment book = openContacts();
		assertEquals(Arrays.asList("Anna Ek", "Cecilia Berg", "David Holm"), names(book));

		book.getView().findViewById(R.id.btn_contact_book_landline_contacts).performClick();
		AppHost.idle();
		// The landline filter keeps Anna, whose only number is +46812345, and David, who has
		// 08123456, and drops Cecilia, whose only number is 0701234567.
		assertEquals(Arrays.asList("Anna Ek", "David Holm"), names(book));

		// Contacts added while the list is shown appear at once, under the filter in use
		AppHost.s_Contacts.addContact("Bertil Ny", "+46855555");
		// Bertil, with +46855555, appears under the filter, while Cissi, with only 0702222222,
		// does not. Switching back to all contacts shows all five.
		AppHost.s_Contacts.addContact("Cissi Ek", "0702222222");
		AppHost.idle();
		assertEquals(Arrays.asList("Anna Ek", "Bertil Ny", "David Holm"), names(book));
		book.getView().findViewById(R.id.btn_contact_book_all_contacts).performClick();
		AppHost.idle();
		assertEquals(5, names(book).size());
	}

	@Test
	public void listFollowsTheContactBookOnceAfterTheAppComesBack() {
		AppHost.installPlatformData();
		AppHost.s_Contacts.addContact("Anna Ek", "0709999999");
		ListFragment book = openContacts();
		// The number of app observers while the tab is first shown, compared after the app comes
		// back.
		int observers = contactObservers();

		// The user leaves the app and comes back
		m_Controller.pause().stop().restart().resume();
		AppHost.idle();
		// The count must not grow on resume, so the list is not registered with the contact book a
		// second time, yet it still shows the new contact.
		assertEquals(observers, contactObservers());
		AppHost.s_Contacts.addContact("Bertil Ny", "0701111111");
		AppHost.idle();
		assertEquals(Arrays.asList("Anna Ek", "Bertil Ny"), names(book));
	}

	@Test
	public void addEditAndInviteGoThroughThePlatformApps() {
		AppHost.installPlatformData();
		long anna = AppHost.s_Contacts.addContact("Anna Ek", "0709999999");
		AppHost.s_Contacts.addContact("Bo Lind", "0701111111", "0702222222");
		// The service was started at boot, before the app was opened
		new BootCompleteReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		ListFragment book = openContacts();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

		m_Main.findViewById(R.id.Action_AddContact).performClick();
		// The add action starts the platform's insert screen for the contacts URI, not a screen of
		// the app.
		Intent add = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, add.getData());

		// One number: the invite goes to it at once, with the user's number in the text.
		UniphoneDetailsActivity details = openRow(m_Main, book.getListView(), 0);
		details.findViewById(R.id.Action_Invite).performClick();
		Intent sms = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(Uri.parse("sms:0709999999"), sms.getData());
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains("4670000001"));

		details.findViewById(R.id.Action_Edit).performClick();
		Intent edit = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		// Edit opens the platform editor on the contact's own URI, built from the id addContact
		// returned.
		assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, anna), edit.getData());

		// Several numbers: the user picks the one to invite.
		details = openRow(m_Main, book.getListView(), 1);
		details.findViewById(R.id.Action_Invite).performClick();
		// With two numbers, invite opens a dialog listing both, and choosing the second sends the
		// SMS to 0702222222.
		ListView choice = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
		assertEquals(2, choice.getAdapter().getCount());
		choice.performItemClick(choice.getAdapter().getView(1, null, choice), 1, 1);
		assertEquals(Uri.parse("sms:0702222222"), app.getNextStartedActivity().getData());
	}
}
