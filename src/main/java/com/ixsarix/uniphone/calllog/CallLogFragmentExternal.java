/*
 * Shows the device call log as a list fragment with four filter buttons (all, incoming, outgoing,
 * missed), a delete action in the shared action bar and a detail pane. onActivityCreated sets up
 * the action bar, the empty-text view and the filters, and selecting the default filter runs the
 * first query. Every filter change queries the system call log again through the content resolver
 * and rebuilds the adapter in updateCurrentList. getCallLogList folds the cursor rows into one
 * list item per number, call type and day, attaching related calls to each item's sub-list. The
 * current filter value drives the query, the empty text and the delete, so clearing removes only
 * the calls of the shown type.
 */
package com.ixsarix.uniphone.calllog;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsarix.uniphone.ConfirmDialogFragment;
import com.ixsarix.uniphone.DetailFragmentFactory;
import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.NotificationUtilities;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UiUtilities;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneMainTabActivity;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.UniphoneFragmentActivity;
import com.ixsarix.uniphone.actionbar.IActionbar;
import com.ixsarix.uniphone.actionbar.IActionbarItem;
import com.ixsarix.uniphone.customized.CustomerModule;
import com.ixsarix.uniphone.jni.CcallInfoManager;
import com.ixsarix.uniphone.jni.Ccontacts;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.wrappers.Contact;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CallLogFragmentExternal extends ListFragment implements ICallLogFragment, View.OnClickListener {

	private static final String LOG_TAG = "CallLogFragmentExternal";
	public static String CALLLOG_RESPONSE_NUMBER = "phoneNumber";

	/**
	 * The inflated view is kept across onCreateView calls so the same hierarchy is reused while
	 * the orientation still equals m_orientation.
	 */
	private View m_myView = null; 
	private CallLogAdapter m_adapter;
	private IActionbar UPActionbar = null;
	private int m_orientation = 0; 
	
	private CustomerModule m_custom;
	
	private IActionbarItem m_myTrashcan = null;
	// To be able to keep Background of a selected item
	private View m_selectedView = null;
	private CallLogItem m_Selected_CallLogItem = null;
	private final int m_myTab = R.id.Tab_CallLog;
	
	private TextView m_emptyView;
	
	/**
	 * Kept in a field so the clear-list listener can dismiss the dialog it was shown from.
	 */
	ConfirmDialogFragment deleteDialog = null;
	
	/**
	 * Filter values double as indexes into Filter and, except for FILTER_ALL_CALLS, as
	 * CallLog.Calls type values (incoming 1, outgoing 2, missed 3), so NUM_FILTERS must exceed the
	 * highest type used.
	 */
	private final static int FILTER_ALL_CALLS  = 0;
	private final static int NUM_FILTERS = 4;
	
	private int m_bgFocus;
	private int m_bgUnfocus;
	private int m_textFocus;
	private int m_textUnfocus;
	
	private int m_currentFilter = FILTER_ALL_CALLS;
	/**
	 * These hold resource ids of either drawables or colors, depending on
	 * R.bool.UseFilterDrawables; setBackgroundResource accepts both kinds.
	 */
	private int m_filterbgSelected;
	private int m_filterbgUnselected;
	
	TextView [] Filter = new TextView[NUM_FILTERS];
	
	
	/**
	 * Leaves UPActionbar null; onActivityCreated then takes it from the hosting
	 * UniPhoneMainTabActivity.
	 */
	public CallLogFragmentExternal(){
		
	}
	
	public CallLogFragmentExternal(IActionbar Actionbar){
		UPActionbar = Actionbar;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final int currentOrientation = getActivity().getResources().getConfiguration().orientation;
		if(m_myView != null && m_orientation == currentOrientation) {
			// A view can have only one parent, so the cached view is detached from its old
			// container before it is returned again.
			if(m_myView.getParent() != null)
				((ViewGroup)m_myView.getParent()).removeView(m_myView);
		} else { // inflate new view on first use or after an orientation change.
			m_myView = inflater.inflate(R.layout.fragment_calllog_external, container, false);
			m_orientation = currentOrientation;
		}
		return m_myView;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(UPActionbar == null) {
			// The cast requires the host to be a UniPhoneMainTabActivity whenever no action bar
			// was passed to the constructor.
			UniPhoneMainTabActivity activity = (UniPhoneMainTabActivity) getActivity();
			UPActionbar = activity.UPActionbar;
		}
		
		// Must be set before initializeActionBar, which builds the delete button through this
		// module.
		m_custom = FeatureManager.getCustomizationModule(getActivity());
		
		// The empty view is looked up before the filters, because selecting the default filter
		// already queries the call log and may set the empty text.
		initializeActionBar();
		initializeList();
		initializeFilters();
	}
	
	
	private void initializeActionBar() {
		if (m_myTrashcan == null) {
			m_myTrashcan = m_custom.CreateActionBarButton(UPActionbar, R.id.Action_Delete);
			// Add the delete button only once; it is hidden while the list is empty.
			UPActionbar.addAction(m_myTrashcan, m_myTab, false);
			UPActionbar.setActionVisibility(m_myTrashcan, View.VISIBLE);			
		}
		
	}
	
	private void initializeFilters() {
		// The loop index is the filter value, so each button's tag and Filter slot match the
		// CallLog.Calls type it selects.
		for (int i = 0; i < Filter.length; i++) {
			TextView temp = null;
			switch (i) {
			case FILTER_ALL_CALLS: temp = (TextView)m_myView.findViewById(R.id.btn_call_log_all_calls); break;
			case CallLog.Calls.INCOMING_TYPE: temp = (TextView)m_myView.findViewById(R.id.btn_call_log_incoming_calls); break;
			case CallLog.Calls.OUTGOING_TYPE: temp = (TextView)m_myView.findViewById(R.id.btn_call_log_outgoing_calls); break;
			case CallLog.Calls.MISSED_TYPE: temp = (TextView)m_myView.findViewById(R.id.btn_call_log_missed_calls); break;			
			}
			
			
			if (temp != null) {
				temp.setOnClickListener(this);
				temp.setTag(Integer.valueOf(i));
				Filter[i] = temp;
			}
			
		}
		
		// Checking if the current UI is using Drawables or Colors
		Resources res = getActivity().getResources();
		if (res.getBoolean(R.bool.UseFilterDrawables)) {
			m_filterbgSelected = R.drawable.filter_bg_selected;
			m_filterbgUnselected = R.drawable.filter_bg_unselected;
		} else {
			m_filterbgSelected = R.color.filter_bg_selected;
			m_filterbgUnselected = R.color.filter_bg_unselected;
		}
		m_textFocus = res.getColor(R.color.Text_Filter_Focused);
		m_textUnfocus = res.getColor(R.color.Text_Filter_Unfocused);
		m_bgFocus = res.getColor(R.color.ListItem_Selected_Background);
		m_bgUnfocus = res.getColor(R.color.ListItem_Unselected_Background);
		// Selecting the default filter also runs the first call-log query, so the colors and
		// backgrounds above must be loaded before this call.
		setCurrentFilter(FILTER_ALL_CALLS);
		
	}
	
	private void initializeList() {
		m_emptyView = (TextView) m_myView.findViewById(R.id.emptyText);
	}
	
	
	private void ResumeList() {
		getListView().setEmptyView(m_emptyView);		
	}
	
	@Override
	public void updateCurrentList() {
		String selection = null;
		
		// For example, the missed filter yields the selection "type=3"; the all-calls filter keeps
		// a null selection, which returns every row.
		if(m_currentFilter != FILTER_ALL_CALLS) {
			selection = CallLog.Calls.TYPE + "=" + m_currentFilter;
		}
		
		Cursor cur = this.getActivity().getContentResolver().query(
				CallLog.Calls.CONTENT_URI, null, selection, null, null);
		// A null cursor is only logged here; getCallLogList then throws a NullPointerException, so
		// close and the adapter update are not reached.
		if(cur == null)
			UniPhoneLog.e(LOG_TAG, "Cursor is NULL");
		
		m_adapter = new CallLogAdapter(this.getActivity(), getCallLogList(cur), FeatureManager.getCustomizationModule(getActivity()));
		cur.close();
		setListAdapter(m_adapter);
		// Check if the curently shown Detail view still is valid, if not then
		// clean up
		if (m_Selected_CallLogItem != null) {
			int result = m_adapter.getPosition(m_Selected_CallLogItem);
			if (result < 0) {
				// The object isnt in our list, this means the detailfragment is obsolete
				UPActionbar.removeVisibleDetailFragmentByTab(m_myTab);
			}
		}
		
		if(m_adapter != null) {
			if(m_adapter.isEmpty()) {
				switch (m_currentFilter) {
				
				case CallLog.Calls.INCOMING_TYPE:
					m_emptyView.setText(R.string.calllog_incoming_empty);
					break;
				case CallLog.Calls.OUTGOING_TYPE:
					m_emptyView.setText(R.string.calllog_outgoing_empty);
					break;
				case CallLog.Calls.MISSED_TYPE:
					m_emptyView.setText(R.string.calllog_missed_empty);
					break;
				
				default:
					m_emptyView.setText(R.string.calllog_allcalls_empty);
					break;
				}
				UPActionbar.setActionVisibility(m_myTrashcan, View.GONE);
			} else {
				UPActionbar.setActionVisibility(m_myTrashcan, View.VISIBLE);
			}
		}
	}
	
	private void setCurrentFilter(int index) {
		// Indexes at or above Filter.length are ignored, leaving the current filter and the list
		// unchanged.
		if(index < Filter.length) {
			for (int i = 0; i < Filter.length; i++) {

				TextView temp = Filter[i];
				if (i == index) {
					temp.setBackgroundResource(m_filterbgSelected);
					temp.setTextColor(m_textFocus);
				} else {
					temp.setBackgroundResource(m_filterbgUnselected);
					temp.setTextColor(m_textUnfocus);
				}
			}
			// Stored before the query because updateCurrentList reads m_currentFilter for both its
			// selection and its empty text.
			m_currentFilter = index;
			updateCurrentList();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		ResumeList();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// m_adapter is first created when initializeFilters selects the default filter during
		// onActivityCreated.
		m_adapter.notifyDataSetChanged();
	}

	/**
	 * Reads the rows in cursor order and groups them: a row whose number, type and calendar day
	 * match an item already in the list only joins that item's sub-list. Example: two incoming
	 * calls from one number on the same day give one item with the second call in its sub-list; on
	 * different days both become items, and the later row takes the earlier item and its calls
	 * into its own sub-list.
	 */
	List<CallLogItem> getCallLogList(Cursor cursor){
		List<CallLogItem> list = new ArrayList<CallLogItem>();
		String number;
        int callType;
        long callDate;
        long callDuration;
        
        if(cursor == null){
        	UniPhoneLog.e(LOG_TAG, "Error, Call log cursor is NULL");
        	throw new NullPointerException("Call log cursor is NULL");
        }
        
        while (cursor.moveToNext()) {           		// add entry to call log list
			boolean addNewEntry = true;
			boolean addOldEntries = true;
			number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
        	callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
        	callDate = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
        	callDuration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
        	CallLogItem entry = new CallLogItem(number, callDate, callDuration);
        	entry.setCallType(callType);
        	
        	if(number == null)
        		UniPhoneLog.e(LOG_TAG, "PhoneNumber is NULL, error");
        	
        	UniPhoneLog.d(LOG_TAG, "Processing number: " + number);
        	
       		for(CallLogItem item : list){
       			if(number.equals(item.getNumber())){       // new call has same number as existing. Add dup within sub-list of entry.
       				if(callType == item.getCallType()){
       	                Calendar temp = Calendar.getInstance();
       	                temp.setTimeInMillis(callDate);
       	                Calendar old = Calendar.getInstance();
       	                old.setTimeInMillis(item.getDate());
       	                // Both day of year and year are compared, so the same date in different
       	                // years counts as a different day.
       	                if(temp.get(Calendar.DAY_OF_YEAR) == old.get(Calendar.DAY_OF_YEAR) &&
       	                   temp.get(Calendar.YEAR) == old.get(Calendar.YEAR) ){
       	       				addNewEntry = false;    		// call not first on that day with same number and direction - don't add to list
       	       			}
       				}
       				// addOldEntries limits this copying to the first item with a matching number
       				// for the current row.
       				if(addNewEntry && addOldEntries){	// if call at new date, move entries that are at same date to sub-list (combines calls that are seperate in Android call log
       												// into one call log entry)
       					List<CallLogItem> calls = item.getCalls();
       					entry.addCall(item);
       					for (CallLogItem call : calls) {
       						entry.addCall(call);
       					}
       					addOldEntries = false;
       				}
       				// Every earlier item with the same number gets the new row in its sub-list,
       				// whether or not the row becomes a list item itself.
       				item.addCall(entry);
       			}
       		}
       		if(addNewEntry)
       			list.add(entry);
         }
		return list;
	}
	

	//---------------------------------------------------------------
	// Button Click Listener
	@Override
	public void onClick(View v) {
		// Buttons are matched by identity, so only the registered filter buttons change the
		// filter.
		for (int i = 0; i < Filter.length; i++) {
			if(Filter[i] == v) {
				setCurrentFilter(i);
			}
		}
		
	}
		
	@Override
	public void onDeleteButtonClick() {
		// A new dialog is built on each click and replaces the field, so the listener dismisses
		// the latest one.
		deleteDialog = new ConfirmDialogFragment();
		deleteDialog.setMessage(R.string.dialog_clear_message);
		deleteDialog.setButtonText(R.string.yes, ConfirmDialogFragment.BUTTON_POSITIVE);
		deleteDialog.setButtonText(R.string.no, ConfirmDialogFragment.BUTTON_NEGATIVE);
		// Only the "yes" button gets a listener, so "no" just closes the dialog.
		deleteDialog.setOnClickListener(ConfirmDialogFragment.BUTTON_POSITIVE, onClearListClickListener());
		deleteDialog.show(getFragmentManager(), "DeleteCallLog");
	}
	
	private View.OnClickListener onClearListClickListener() {
		return new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String selection = null;
				
				if(m_currentFilter != FILTER_ALL_CALLS) {
					selection = CallLog.Calls.TYPE + "=" + m_currentFilter;
				}
				
				// Uses the same selection as the query, so under the missed filter only type=3
				// rows are deleted; the list is then refreshed and the stale detail view dropped
				// before the dialog closes.
				getActivity().getContentResolver().delete(CallLog.Calls.CONTENT_URI, selection, null);
				CallLogFragmentExternal.this.updateCurrentList();
				UPActionbar.removeVisibleDetailFragmentByTab(m_myTab);
				deleteDialog.dismiss();
			}
		};
	}
	
	 /**
     * When a call log entry is clicked it is either dialed or shown in the detail view
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
		
    	String number = m_adapter.getItem(position).getNumber();
    	// An empty number makes the click do nothing.
    	if (number.length() > 0) {
			// In the tab UI a click on a valid number starts a call.
    		if (FeatureManager.isTabUi() && !number.equals("-1")) {
				Contact contact = Ccontacts.getContact(number);
				Cphone.dialCallIfReady(getActivity(), number, contact.getName(), contact.getNameType(), false);
				
			} else {
				// Otherwise highlight the entry and replace the visible Detailfragment
				if(m_selectedView != null) {
					// The previously highlighted row is reset before the clicked row is
					// highlighted and remembered.
					m_selectedView.setBackgroundColor(m_bgUnfocus);
					m_selectedView.invalidate();
				}
				
				v.setBackgroundColor(m_bgFocus);
				m_selectedView = v;
				m_adapter.SetSelectedItem(position);
				m_Selected_CallLogItem = m_adapter.getItem(position);
				Bundle args = new Bundle();
				// The detail fragment receives the item under the key "CallLogItem", which
				// requires CallLogItem to be Parcelable.
				args.putParcelable("CallLogItem", m_Selected_CallLogItem);
				UPActionbar.replaceVisibleDetailFragment(m_myTab, DetailFragmentFactory.FRAGMENT_CALLLOG_DETAIL, args);
			}
		}
    }
    
    //====================================================================================
	// Interface implementations
    @Override
	public void OnPhoneViewStateChanged(UniphoneFragmentActivity.ePhoneViewState new_state) {
		
	}

	@Override
	public void OnFragmentVisibilityEnter() {
		
	}

	@Override
	public void OnFragmentVisibilityExit() {
		// Leaving the tab clears the missed-call counter and its notification, but only while the
		// service instance exists.
		if(UniPhoneService.getInstance() != null){
			CcallInfoManager.clearNrOfMissedCalls();
			NotificationUtilities.cancelNotification(UniPhoneService.getInstance(), UiUtilities.MISSED_CALLS_NOTIFICATION_ID);
		}		
	}

	@Override
	public void OnFragmentActionClick(View view) {
		final int actionId = view.getId();

		// Only the delete action is handled; other action ids are ignored.
		if (actionId == R.id.Action_Delete) {
			onDeleteButtonClick();

		}
		
	}


}
