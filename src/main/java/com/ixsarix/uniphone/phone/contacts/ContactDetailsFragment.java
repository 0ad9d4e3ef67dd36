/*
 * Shows one contact's name, photo and phone numbers, and turns a tap on a number into a call
 * through the host activity. onCreate fetches the customization module. onCreateView inflates or
 * reuses the view and reads the contact lookup key from the fragment arguments. onActivityCreated
 * adds the Invite and Edit buttons to the action bar. onResume reloads the contact and binds the
 * number list. Action bar clicks come back through OnFragmentActionClick. The host activity must
 * implement MainViewCommunicator, and the arguments must carry the lookup key.
 */
package com.ixsarix.uniphone.phone.contacts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsarix.uniphone.DialogContent;
import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.MainViewCommunicator;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UiUtilities;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniphoneFragmentActivity;
import com.ixsarix.uniphone.actionbar.IActionbar;
import com.ixsarix.uniphone.actionbar.IActionbarFragment;
import com.ixsarix.uniphone.actionbar.IActionbarItem;
import com.ixsarix.uniphone.customized.CustomerModule;
import com.ixsarix.uniphone.screen.VisibilityHandler;
import com.ixsarix.uniphone.wrappers.Contact;
import com.ixsarix.uniphone.wrappers.PhoneNumber;

import java.io.IOException;
import java.io.InputStream;

public class ContactDetailsFragment extends Fragment implements IActionbarFragment{
	private static String LOG_TAG = "ContactDetailsFragment";
	/**
	 * Orientation the cached view was inflated for; compared in onCreateView to decide whether the
	 * view can be reused.
	 */
	private int m_orientation = Configuration.ORIENTATION_UNDEFINED;

	private View m_myView;
	private TextView m_NameView;
	private ImageView m_ImageView;
	private ListView m_Numberlist;
	private Contact m_Contact;
	private ContactDetailsAdapter m_adapter;
	private CustomerModule m_custom;
	/**
	 * Lookup key of the contact to show, read from the arguments on each inflation and turned into
	 * a lookup URI in onResume.
	 */
	private String m_contactLookupKey;
	
	private final int m_myTab = R.id.Tab_Contacts;
	/**
	 * Action bar that receives the Invite and Edit buttons; it is supplied by whoever creates the
	 * fragment.
	 */
	private IActionbar UPActionbar;
	
	public ContactDetailsFragment(IActionbar actionbar){
		UPActionbar = actionbar;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int currentOrientation = this.getActivity().getResources().getConfiguration().orientation;
		// The cached view is reused only if the orientation has not changed. It must first be
		// detached from an old parent it still has, because Android refuses to add a view that
		// already has one. After a rotation the view is re-inflated so the layout for the new
		// orientation is used.
		if(m_myView != null && m_orientation == currentOrientation){
			if(m_myView.getParent() != null){
				((ViewGroup)m_myView.getParent()).removeView(m_myView);
			}
		}else{
			m_myView = inflater.inflate(R.layout.fragment_contact_details, container, false);
			// The creator must put the key under exactly "contactLookUpKey"; onResume builds the
			// contact URI from it.
			m_contactLookupKey = getArguments().getString("contactLookUpKey");
			UniPhoneLog.i(LOG_TAG, m_contactLookupKey);

			initializeViews();
			m_orientation = currentOrientation;
		}
		return m_myView;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // m_custom must be set here, before onActivityCreated and onResume, because both create UI
        // through it.
        m_custom = FeatureManager.getCustomizationModule(getActivity());
	}
	

	private void initializeViews() {
		m_NameView = m_myView.findViewById(R.id.contact_detail_contact_name);
		m_ImageView = m_myView.findViewById(R.id.contact_detail_contactImage);
		m_Numberlist = m_myView.findViewById(R.id.list);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initializeActionbar();
	}
	
	/**
	 * Invite is added only when the feature is enabled and the device has a phone radio; Edit is
	 * always requested. Each button is made visible and unfocused only if addAction accepts it.
	 */
	private void initializeActionbar(){
		TelephonyManager telephonyManager = (TelephonyManager) this.getActivity().getSystemService(Context.TELEPHONY_SERVICE);		
		if (FeatureManager.isInviteFriendsEnabled() && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE){			
			IActionbarItem action = m_custom.CreateActionBarButton(UPActionbar, R.id.Action_Invite);
			if (UPActionbar.addAction(action, m_myTab, true)){
				UPActionbar.setIsFocused(action, false);
				UPActionbar.setActionVisibility(action,View.VISIBLE);
			}			
		}
	
		IActionbarItem action = m_custom.CreateActionBarButton(UPActionbar,R.id.Action_Edit);
		if(UPActionbar.addAction(action, m_myTab, true)){
			UPActionbar.setIsFocused(action, false);
			UPActionbar.setActionVisibility(action,View.VISIBLE);
		}
		// Marks the Contacts tab as the selected navigation item while the details are shown.
		UPActionbar.setSelectedNavigationItemByTab(m_myTab);
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		// The PICK intent only carries the lookup URI into Contact.getContactFromDatabase.
		Intent contactIntent = new Intent(Intent.ACTION_PICK);
		contactIntent.setData(Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, m_contactLookupKey));
		// The contact is reloaded on every resume, so changes made in the external editor appear
		// on return.
		m_Contact = Contact.getContactFromDatabase(getActivity(), contactIntent);
		if(m_Contact != null) {
			populateView();
			
			// The adapter is created only here, and only when the contact was found; later list
			// refreshes depend on it.
			m_adapter = new ContactDetailsAdapter(getActivity(), m_Contact.getPhoneNumbers(), m_custom);
			m_Numberlist.setAdapter(m_adapter);
			m_Numberlist.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The clicked position indexes the adapter's PhoneNumber list, and its number
					// goes to the host's call action together with the tapped row view.
					PhoneNumber phoneNumber = (PhoneNumber) m_adapter.getItem(position);
					MainViewCommunicator main = (MainViewCommunicator)getActivity();
					main.PerformCallButtonAction(phoneNumber.m_sNumber, view);					
				}			
			});
		} else {
			UniPhoneLog.w("ContactDetailsActivity","Error loading contact!");
			// If the contact cannot be loaded, for example because it was deleted, the whole
			// hosting activity is closed.
			getActivity().finish();
		}
	}

	@Override
	public void onStart() {
		// Flags the contact details screen as in the foreground; onStop clears the same flag.
		VisibilityHandler.setActivityIsInForeground(VisibilityHandler.INTERNAL_CONTACT_DETAILS_ACTIVITY, true);
		super.onStart();
	}

	@Override
	public void onStop() {
		VisibilityHandler.setActivityIsInForeground(VisibilityHandler.INTERNAL_CONTACT_DETAILS_ACTIVITY, false);
		super.onStop();
	}

	private void populateView() {
		m_NameView.setText(m_Contact.getName());

		// When there is no photo stream, the image view keeps whatever image the layout gives it.
		// The stream is closed after decoding.
		InputStream stream = m_Contact.getContactImageInputStream(getActivity(), true);
		if (stream != null) {
			m_ImageView.setImageBitmap(BitmapFactory.decodeStream(stream));
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void onEditClick(){
		Intent editContactIntent = new Intent(Intent.ACTION_EDIT);
		Uri lookupUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, m_Contact.getLookupKey());
		// lookupContact resolves the stored lookup key to the contact's current URI, which the
		// editor needs.
		Uri contactUri = ContactsContract.Contacts.lookupContact(getActivity().getContentResolver(), lookupUri);
		editContactIntent.setData(contactUri);
		editContactIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The editor runs in its own task and is dropped from history once left; 4711 is the
		// request code passed with it.
		editContactIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivityForResult(editContactIntent, 4711);
	}

	/**
	 * One number sends the invite SMS at once. Several numbers open a picker dialog. None only
	 * logs a warning. A device without a phone radio gets an explanatory dialog instead.
	 */
	private void onInviteClick() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getActivity().getSystemService(Context.TELEPHONY_SERVICE);		
		if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			if(m_Contact.getPhoneNumbers().size() == 1){
				m_custom.sendInviteSMS(m_Contact.getPhoneNumbers().get(0).m_sNumber);
			}
			else if(m_Contact.getPhoneNumbers().size() > 1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.contact_details_select_number));
				ListView modeList = new ListView(getActivity());
				// Copies the numbers in list order, so a row's position in the picker matches the
				// contact's number list.
				String[] stringArray = new String[m_Contact.getPhoneNumbers().size()];
				int i = 0;
				for(PhoneNumber pn : m_Contact.getPhoneNumbers()){
					stringArray[i] = pn.m_sNumber;
					i++;
				}
				ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, stringArray);
				modeList.setAdapter(modeAdapter);
				builder.setView(modeList);
				final Dialog dialog = builder.create();
				modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Invites the number shown in the tapped row's text1 view, then closes the
						// picker.
						m_custom.sendInviteSMS(((TextView)view.findViewById(android.R.id.text1)).getText().toString());
						dialog.dismiss();
					}
				});
				dialog.show();
			}
			else{
				UniPhoneLog.w(LOG_TAG, "No number on contact to invite!");
			}
		}
		else{
			DialogContent dialogContent = new DialogContent(getActivity());
			dialogContent.setMessage(getString(R.string.invite_contact_device_cant_send_sms));
			dialogContent.setNeutralButton(true);
			UiUtilities.popUpDialog(dialogContent);
		}
	}

    public static class ViewHolder { 
        public TextView number; 
        public TextView numberLabel; 
    }


	@Override
	public void OnPhoneViewStateChanged(UniphoneFragmentActivity.ePhoneViewState new_state) {
		// Redraws the number rows when the phone view state changes, so items rendered by the
		// adapter can reflect it.
		m_adapter.notifyDataSetChanged();
	}


	@Override
	public void OnFragmentVisibilityEnter() {
	}


	@Override
	public void OnFragmentVisibilityExit() {		
	}


	@Override
	public void OnFragmentActionClick(View view) {
		// Dispatches by the clicked view's id; ids other than Invite and Edit are ignored.
		int actionId = view.getId();
 		if(actionId == R.id.Action_Invite){
 			onInviteClick();
 		}else if(actionId == R.id.Action_Edit){
 			onEditClick();
 		}
	}
}
