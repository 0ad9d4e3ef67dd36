/*
 * Shows one call log entry as a header (name, number, photo and call button) above a list of its
 * individual calls. The entry comes from the "CallLogItem" parcelable argument. onCreateView
 * inflates the layout and then calls initializeViews before setListAdapter, because the second
 * relies on the views and the activity reference that the first stores. An add-contact action is
 * added to the shared action bar in onCreate and hidden at once. populateView shows it only for a
 * number that is no contact, not voicemail and not the own SIP number, and onDestroy removes it
 * again.
 */
package com.ixsarix.uniphone.calllog;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.MainViewCommunicator;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniphoneFragmentActivity;
import com.ixsarix.uniphone.actionbar.IActionbar;
import com.ixsarix.uniphone.actionbar.IActionbarFragment;
import com.ixsarix.uniphone.actionbar.IActionbarItem;
import com.ixsarix.uniphone.customized.CustomerModule;
import com.ixsarix.uniphone.jni.Ccontacts;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.phone.contacts.ContactsLookup;
import com.ixsarix.uniphone.screen.VisibilityHandler;
import com.ixsarix.uniphone.wrappers.Contact;

import java.io.IOException;
import java.io.InputStream;

public class CallLogDetailFragment extends ListFragment implements IActionbarFragment{

	public static final String CALL_LOG_DETAIL_NUMBER = "phoneNumber";
	public static final String CALL_LOG_DETAIL_DATE = "date";
	public static final String CALL_LOG_DETAIL_CALLTYPE = "callType";
	public static final String CALL_LOG_DETAIL_NAME = "name";
	private ListView m_List;
	private TextView m_NameView;
	private TextView m_NumberView;
	private ImageView m_ImageView;
	private Button m_CallButton;
	private View m_myView;
	private String m_home;
	private String m_voiceMail;
	private String m_unknown;
	private MainViewCommunicator m_main;
	private CallLogItem m_CallLogItem;
	private CustomerModule m_custom;
	private int m_orientation;
	private boolean m_bIsContact;
	/**
	 * The action bar is passed in and owned outside this fragment. The fragment only adds and
	 * removes its own add-contact action on it.
	 */
	private IActionbar UPActionbar = null;
	private final int m_myTab = R.id.Tab_CallLog;
	/**
	 * This is non-null only while the action is registered. initializeActionBar and onDestroy both
	 * rely on that to add and remove the action exactly once.
	 */
	private IActionbarItem m_addContact = null;

	public CallLogDetailFragment(IActionbar Actionbar) {
		super();
		m_orientation = 0;
		UPActionbar = Actionbar;
		m_main = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		int currentOrientation = getActivity().getResources().getConfiguration().orientation;
		// The cached view is reused while the orientation is unchanged. After a rotation the
		// layout is inflated again, so the resources for the new orientation apply, and the header
		// and adapter are rebuilt.
		if(m_myView == null || m_orientation != currentOrientation)
		{
			m_myView = inflater.inflate(R.layout.call_log_detail_activity, container, false);
			initializeViews();
			setListAdapter();
			m_orientation = currentOrientation;
		}
		else
		{
			// A reused view may still be attached to its previous container, and Android throws
			// IllegalStateException when a view that already has a parent is added to another.
			if(m_myView.getParent() != null)
				((ViewGroup)m_myView.getParent()).removeView(m_myView);
		}
		return m_myView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Nulling the field lets a later initializeActionBar register the action again.
		UPActionbar.removeAction(m_addContact);
		m_addContact = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_custom = FeatureManager.getCustomizationModule(getActivity());
		initializeActionBar();
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
	
	private void initializeActionBar()
	{
		if(m_addContact == null)
		{
			m_addContact = m_custom.CreateActionBarButton(UPActionbar, R.id.Action_AddCallContact);
			UPActionbar.addAction(m_addContact, m_myTab, true);
			// The action stays hidden until populateView finds an unknown number.
			UPActionbar.setActionVisibility(m_addContact, View.GONE);
			UPActionbar.setSelectedNavigationItemByTab(m_myTab);
		}
	}

	private void initializeViews()
	{
		Resources res = m_myView.getResources();
		m_home = res.getString(R.string.dialer_home_name);
		m_voiceMail = res.getString(R.string.dialer_voicemail_name);
		m_unknown = res.getString(R.string.callog_unknown_contact);

		m_NameView = (TextView) m_myView.findViewById(R.id.call_log_detail_contact_name);
		m_NumberView = (TextView) m_myView.findViewById(R.id.call_log_detail_contact_number);
		m_ImageView = (ImageView) m_myView.findViewById(R.id.call_log_detail_contactImage);
		m_CallButton = (Button) m_myView.findViewById(R.id.call_log_details_call_button);

		// The hosting activity must implement MainViewCommunicator, or this cast throws
		// ClassCastException.
		m_main = ((MainViewCommunicator)getActivity());

		m_List = (ListView)m_myView.findViewById(android.R.id.list);
		m_List.setVerticalFadingEdgeEnabled(false);
	}

	@Override
    public void onStart()
    {
    	// Marks the details screen as in the foreground while the fragment is started; onStop
    	// clears the flag.
    	VisibilityHandler.setActivityIsInForeground(VisibilityHandler.INTERNAL_CALL_LOG_DETAILS_ACTIVITY, true);
        super.onStart();
    }

	@Override
    public void onStop() 
	{
		VisibilityHandler.setActivityIsInForeground(VisibilityHandler.INTERNAL_CALL_LOG_DETAILS_ACTIVITY, false);
        super.onStop();
    }
	
	/** Reads the call log item from the arguments, fills the header and sets the list adapter for its calls. **/
	private void setListAdapter()
	{
		m_CallLogItem = getArguments().getParcelable("CallLogItem");
		// A number of "-1" is treated as withheld. The withheld label is shown and the number is
		// hidden. m_bIsContact is set to true so that no add-contact path applies, and the click
		// listener below ignores calls for it.
		if(m_CallLogItem.getNumber().equals("-1"))
		{
			m_NameView.setText(getString(R.string.incoming_view_withheld_name));
			m_bIsContact = true;
			m_NumberView.setVisibility(View.INVISIBLE);
		}
		else
		{
			m_main.setCallButtonAppearance(m_CallButton, Gravity.NO_GRAVITY, m_CallLogItem.getNumber());
			// m_bIsContact has to be set before populateView, because it picks which header branch
			// is used.
			m_bIsContact = (ContactsLookup.getContactFromPartialNumber(m_CallLogItem.getNumber())!=null);
			populateView();
		}
		CallLogDetailsListAdapter adapter = new CallLogDetailsListAdapter(this.getActivity(), m_CallLogItem, m_custom);
		m_List.setAdapter(adapter);
		m_CallButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(!m_CallLogItem.getNumber().equals("-1"))
				{
					// The phone view is flagged as in the foreground before the call action runs.
					VisibilityHandler.setActivityIsInForeground(VisibilityHandler.PHONE_VIEW_ACTIVITY, true);
					m_main.PerformCallButtonAction(m_CallLogItem.getNumber(), v);
				}
			}
		});
	}

	private void populateView()
	{
		String number = m_CallLogItem.getNumber();
		Contact contact = Ccontacts.getContact(number);

		final MainViewCommunicator main = ((MainViewCommunicator)getActivity());
		main.setCallButtonAppearance(m_CallButton, Gravity.NO_GRAVITY, number);
		// The header is chosen in this order: known contact, voicemail number, own SIP number,
		// anything else. For an unknown number the formatted number takes the name slot, the
		// "unknown" text goes below it, and the add-contact action becomes visible.
		if(m_bIsContact)
		{
			m_NameView.setText(contact.getName());
			m_NumberView.setText(m_custom.FormatPhoneNumber(number));
		}
		else
		{
			if(number.equals(Csettings.getSipVoicemailNumber()))
			{
				m_NameView.setText(m_voiceMail);
				m_NumberView.setText(m_custom.FormatPhoneNumber(number));
			}
			else if(number.equals(Csettings.getSipNumber()))
			{
				m_NameView.setText(m_home);
				m_NumberView.setText(m_custom.FormatPhoneNumber(number));
			}
			else
			{
				m_NameView.setText(m_custom.FormatPhoneNumber(number));
				m_NumberView.setText(m_unknown);
				if(m_addContact != null)
				{
					UPActionbar.setActionVisibility(m_addContact, View.VISIBLE);
				}
			}
		}
		// A null stream leaves the image the layout already shows. A non-null stream is decoded
		// and then closed, and a failure to close is only printed.
		InputStream inputStream = contact.getContactImageInputStream(getActivity(), true);
		if(inputStream != null)
		{
			m_ImageView.setImageBitmap(BitmapFactory.decodeStream(inputStream));
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(number.equals("-1"))
			m_NumberView.setVisibility(View.INVISIBLE);
	}
	
	private void onAddContactClick()
	{
		String number = m_CallLogItem.getNumber();
		// An empty number does nothing. The contacts insert screen opens, with the number
		// prefilled, only when no contact matches the number.
		if(number.length()>0)
		{
			Contact contact = ContactsLookup.getContactFromPartialNumber(number);
			if(contact == null)
			{
				Intent intent = new Intent(Intent.ACTION_INSERT);
				intent.setData(ContactsContract.Contacts.CONTENT_URI);
				intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
				m_myView.getContext().startActivity(intent);
			}
		}
	}

	/**
	 * Caches the text views of one detail row. CallLogDetailsListAdapter stores it as the row's
	 * tag so that a recycled row skips findViewById.
	 */
	public static class ViewHolder
	{
		public TextView date;
		public TextView time;
		public TextView duration;
		public TextView type;
	}
	
	@Override
	public void OnFragmentVisibilityEnter()
	{
	}
	
	@Override
	public void OnFragmentVisibilityExit()
	{
	}

	@Override
	public void OnFragmentActionClick(View view)
	{
		// Only the add-contact action is handled here; clicks on any other action id are ignored.
		int id = view.getId();
		if(id == R.id.Action_AddCallContact)
		{
			onAddContactClick();
		}
	}
	
	@Override
	public void OnPhoneViewStateChanged(UniphoneFragmentActivity.ePhoneViewState new_state)
	{
		// The call button appearance is refreshed for the current number on every phone view state
		// change, whatever the new state is.
		m_main.setCallButtonAppearance(m_CallButton, Gravity.NO_GRAVITY, m_CallLogItem.getNumber());
	}
}
