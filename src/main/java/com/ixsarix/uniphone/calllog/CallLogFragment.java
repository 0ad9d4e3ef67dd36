/*
 * Shows the phone's call log as a list filtered by call type, with a detail pane, a delete-all
 * action and a missed-call reset on leaving the tab. onActivityCreated wires the action bar, the
 * filter buttons and the empty view. onResume opens the database through ResumeList and onPause
 * closes it. Each filter change or clear runs updateCurrentList, which queries call_log, folds the
 * rows into grouped CallLogItems via getCallLogList and installs a fresh CallLogAdapter. The
 * current filter, the open database and the selected item are shared fields that these paths read
 * and update.
 */
package com.ixsarix.uniphone.calllog;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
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

public class CallLogFragment extends ListFragment implements ICallLogFragment, View.OnClickListener {
	
	private static final String LOG_TAG = "CallLogFragment";

	public static String CALLLOG_RESPONSE_NUMBER = "phoneNumber";
	
	/**
	 * Either passed to the dual-pane constructor or, when still null, taken from the main tab
	 * activity in onActivityCreated.
	 */
	private IActionbar UPActionbar = null;
	private CallLogAdapter m_adapter;
	private View m_myView;
	private CustomerModule m_custom;
	private TextView m_emptyView;
	
	//Filters
	private static final int NUM_FILTERS = 5;
	/**
	 * These values index the Filter array and are matched against m_currentFilter to pick both the
	 * query and the empty-list text.
	 */
	private static final int FILTER_ALL_CALLS      = 0;
	private static final int FILTER_MISSED_CALLS   = 1;
	private static final int FILTER_TOP10_CALLS    = 2;
	private static final int FILTER_INCOMING_CALLS = 3;
	private static final int FILTER_OUTGOING_CALLS = 4;
	TextView Filter[] = new TextView[NUM_FILTERS];
	private int m_currentFilter;
	private int m_filterbgSelected, m_filterbgUnselected;
	private int m_textFocus, m_textUnfocus; 
	private int m_bgFocus, m_bgUnfocus;
	
	/**
	 * Orientation the cached m_myView was inflated for; 0 until the first inflate, so the first
	 * onCreateView always inflates.
	 */
	private int m_orientation = 0;
	
	/**
	 * Created once and then reused, so re-running onActivityCreated does not add a second delete
	 * button to the action bar.
	 */
	private IActionbarItem m_myTrashcan = null;

	//Cursor Data
	private SQLiteDatabase m_database;	
 	private CallLogDatabaseHelper dbHelper;
 	
 	//Touch reaction variables
 	private View m_selectedView = null;
 	/**
 	 * Remembered so that updateCurrentList can close the detail pane once a new filter no longer
 	 * lists this item.
 	 */
 	private CallLogItem m_Selected_CallLogItem = null;
 	
 	
 	private final int m_myTab = R.id.Tab_CallLog;
 	
 	ConfirmDialogFragment deleteDialog = null;
 		
	public CallLogFragment(){}
	
	/*
	 * When used on a dual-pane screen, the actionbar is passed in here
	 * instead of being taken from the activity.
	 */
	public CallLogFragment(IActionbar Actionbar)
	{
		UPActionbar = Actionbar;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Configuration config = getActivity().getResources().getConfiguration();
		int currentOrientation = config.orientation;
		
        // The inflated view is kept and reused while the orientation stays the same. It must be
        // detached from its old parent first, because a view can have only one parent. After a
        // rotation it is inflated again so that layout resources for the new orientation apply.
        if (m_myView != null && m_orientation == currentOrientation)
        {
        	if (m_myView.getParent() != null)
        	{
        		((ViewGroup) m_myView.getParent()).removeView(m_myView);
        	}
        }
        else
        {
        	m_myView = inflater.inflate(R.layout.fragment_calllog, container, false);
        	m_orientation = currentOrientation;
        }
        
        
		return m_myView;
	}
	
	@Override 
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (UPActionbar == null)
		{
			// This cast requires the host to be UniPhoneMainTabActivity whenever no action bar was
			// given to the constructor.
			UniPhoneMainTabActivity activity = (UniPhoneMainTabActivity) getActivity();
			UPActionbar = activity.UPActionbar;
		}
				
		
		m_custom = FeatureManager.getCustomizationModule(getActivity());
		initializeActionBar();
		initializeFilters();
		initializeList();
		
	}
	
	private void initializeActionBar()
	{
		if (m_myTrashcan == null)
		{
			m_myTrashcan = m_custom.CreateActionBarButton(UPActionbar, R.id.Action_Delete);
			UPActionbar.addAction(m_myTrashcan, m_myTab, false);
			UPActionbar.setActionVisibility(m_myTrashcan, View.VISIBLE);
		}
	}
	
	
	private void initializeFilters()
	{
		
		// The loop runs over array indexes, and the switch maps each index to its button, so the
		// constants, not the case order, decide the slot. Each button gets this fragment as its
		// click listener, and onClick finds the filter again by comparing identity against this
		// array.
		for (int i = 0; i<Filter.length;i++)
		{
			TextView filter = null;
			switch (i)
			{
			case FILTER_ALL_CALLS:
				filter = (TextView) m_myView.findViewById(R.id.btn_call_log_all_calls);
				break;
			case FILTER_INCOMING_CALLS:
				filter = (TextView) m_myView.findViewById(R.id.btn_call_log_incoming_calls);
				break;
			case FILTER_MISSED_CALLS:
				filter = (TextView) m_myView.findViewById(R.id.btn_call_log_missed_calls);
				break;
			case FILTER_OUTGOING_CALLS:
				filter = (TextView) m_myView.findViewById(R.id.btn_call_log_outgoing_calls);
				break;
			case FILTER_TOP10_CALLS:
				filter = (TextView) m_myView.findViewById(R.id.btn_call_log_top_calls);
				break;
			default:
				continue;
			}
			
			if (filter != null)
			{
				filter.setOnClickListener(this);	
			}
			
			Filter[i] = filter;
		}
		
		Resources res = getActivity().getResources();
		
		// A resource flag chooses drawable or colour backgrounds. Both are applied through
		// setBackgroundResource in setCurrentFilter.
		boolean useFilterBG = res.getBoolean(R.bool.UseFilterDrawables);
		
		if (useFilterBG)
		{
			m_filterbgSelected   = R.drawable.filter_bg_selected;
			m_filterbgUnselected = R.drawable.filter_bg_unselected;
		}
		else
		{
			m_filterbgSelected   = R.color.filter_bg_selected;
			m_filterbgUnselected = R.color.filter_bg_unselected;
		}
		
		m_textFocus   = res.getColor(R.color.Text_Filter_Focused);
		m_textUnfocus = res.getColor(R.color.Text_Filter_Unfocused);
		m_bgFocus     = res.getColor(R.color.ListItem_Selected_Background);
		m_bgUnfocus   = res.getColor(R.color.ListItem_Unselected_Background);

		//Set default filter to all calls
		setCurrentFilter(FILTER_ALL_CALLS);
	}
	
	private void initializeList()
	{
		//Look for emptyview
		m_emptyView = (TextView) m_myView.findViewById(R.id.emptyText);
	}

	private void ResumeList()
	{	
		
		// Runs on every resume because onPause closed the database. Reopening it and re-querying
		// picks up calls logged while the fragment was paused.
		getListView().setEmptyView(m_emptyView);
		
		dbHelper = CallLogDatabaseHelper.getInstance(getActivity());
 		
 		if (dbHelper != null)
 		{
 			m_database = dbHelper.getWritableDatabase();
 			if (m_database != null)
 			{
 				updateCurrentList();
 				m_adapter.notifyDataSetChanged();
 			}
 			else
 			{
 				UniPhoneLog.e(LOG_TAG, "Database is NULL");
 			}
 		}
 		else
 		{
 			UniPhoneLog.e(LOG_TAG, "DB helper is NULL");
 		}
 		
	}
	
	@Override
	public void updateCurrentList()
	{
		//Reopen the database if it has been closed
		if (m_database != null && !m_database.isOpen() && dbHelper != null)
		{
			m_database = dbHelper.getWritableDatabase();
		}
		
		
		// When this runs from initializeFilters before the first onResume, m_database and
		// m_adapter are still null, so nothing is queried or relabelled. ResumeList loads the list
		// later.
		if (m_database != null)
 		{
 			UniPhoneLog.d(LOG_TAG, "getCursor");
 			String QueryString = "";
 			switch (m_currentFilter)
 			{
 			case FILTER_ALL_CALLS:
 				// LIMIT applies to raw rows, so after getCallLogList groups same-day calls the
 				// list can hold fewer than 100 items.
 				QueryString = "select * from call_log ORDER BY date DESC LIMIT 100";
 				break;
 			case FILTER_INCOMING_CALLS:
 				QueryString = "select * from call_log WHERE calltype='0' ORDER BY date DESC LIMIT 100";
 				break;
 			case FILTER_MISSED_CALLS:
 				QueryString = "select * from call_log WHERE calltype='1' ORDER BY date DESC LIMIT 100";
 				break;
 			case FILTER_OUTGOING_CALLS:
 				QueryString = "select * from call_log WHERE calltype='2' ORDER BY date DESC LIMIT 100";
 				break;
 			case FILTER_TOP10_CALLS:
 				// Counts rows per number among rows with calltype '2' and keeps the ten numbers
 				// with the highest counts.
 				QueryString = "select *, COUNT(*) as \"calls\" FROM call_log WHERE calltype='2' GROUP BY number ORDER BY calls DESC LIMIT 10";
 				break;
 			default:
 				return;
 			}
 			
 			Cursor cursor = m_database.rawQuery(QueryString, null);
 			if(cursor == null) {
 				UniPhoneLog.e(LOG_TAG, "Cursor is NULL"); 
 			}
 			
 			// A new adapter is built on every refresh instead of updating the old one. The list is
 			// fully copied into CallLogItems, so the cursor can be closed straight away.
 			m_adapter = new CallLogAdapter(getActivity(), getCallLogList(cursor), FeatureManager.getCustomizationModule(getActivity()));
 			cursor.close();
 			setListAdapter(m_adapter);
 			
 			
 			
 			/*
 			 * If necessary, remove the detail fragment.
 			 * This will occur if the current selected item from the list is no longer present
 			 * after the filter has changed.
 			 */
 			if (m_Selected_CallLogItem != null)
 			{
 				// A negative position is taken to mean the selected item is missing from the new
 				// list, so its detail pane is removed.
 				int result = m_adapter.getPosition(m_Selected_CallLogItem);
 				if (result < 0)
 				{
 					UPActionbar.removeVisibleDetailFragmentByTab(m_myTab);
 				}
 			}
 			
 		}
		
		
		
		if (m_adapter != null)
		{
			// The empty-view text follows the active filter. The delete action is hidden while
			// there is nothing to clear and shown again once rows exist.
			if (m_adapter.isEmpty())
			{
				switch (m_currentFilter)
	 			{
	 			case FILTER_ALL_CALLS:
	 				m_emptyView.setText(R.string.calllog_allcalls_empty);
	 				break;
	 			case FILTER_INCOMING_CALLS:
	 				m_emptyView.setText(R.string.calllog_incoming_empty);
	 				break;
	 			case FILTER_MISSED_CALLS:
	 				m_emptyView.setText(R.string.calllog_missed_empty);
	 				break;
	 			case FILTER_OUTGOING_CALLS:
	 				m_emptyView.setText(R.string.calllog_outgoing_empty);
	 				break;
	 			case FILTER_TOP10_CALLS:
	 				m_emptyView.setText(R.string.calllog_top10_empty);
	 				break;
	 			default:
	 				break;
	 			}
				
				UPActionbar.setActionVisibility(m_myTrashcan, View.GONE);
			}
			else
			{
				UPActionbar.setActionVisibility(m_myTrashcan, View.VISIBLE);
			}
		}
		
	}
	
	private void setCurrentFilter(int FilterNum)
	{
		int f;
		// An index at or past the array length is ignored, leaving the highlight and the list
		// unchanged.
		if (FilterNum < Filter.length)
		{	
			for (f = 0; f < Filter.length; f++)
			{
				TextView F = Filter[f];
				if (F != null)
				{
					if (f == FilterNum)
					{
						F.setBackgroundResource(m_filterbgSelected);
						F.setTextColor(m_textFocus);
						
					}
					else
					{
						F.setBackgroundResource(m_filterbgUnselected);
						F.setTextColor(m_textUnfocus);
						
					}
				}
					
			}
			m_currentFilter = FilterNum;
			
			updateCurrentList();
			
		}
		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		ResumeList();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		m_adapter.notifyDataSetChanged();
		m_database.close();

	}
	
	/**
	 * Rows arrive newest first. A row whose number and type match an item already kept, on the
	 * same calendar day and year in the default time zone, is not listed. It is only added as a
	 * sub-call of that item. For example, a missed call from one number at 10:00 and another at
	 * 09:00 on the same day yield a single item with the 09:00 call attached. An incoming call at
	 * 10:00 followed by a missed call at 09:00 from that number yield two items, and each lists
	 * the other as a call.
	 */
	List<CallLogItem> getCallLogList(Cursor cursor) {
		List<CallLogItem> calllogItems = new ArrayList<CallLogItem>();
		
		if (cursor == null) {
			UniPhoneLog.e(LOG_TAG, "Error, Call log cursor is NULL");
			throw new NullPointerException("Call log cursor is NULL");
		}
		
		while (cursor.moveToNext()) {
			String phoneNumber =   cursor.getString(cursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER));
			int callType =         cursor.getInt(cursor.getColumnIndex("calltype"));
			long callDate =        cursor.getLong(cursor.getColumnIndex(android.provider.CallLog.Calls.DATE));
			long callDuration =    cursor.getLong(cursor.getColumnIndex(android.provider.CallLog.Calls.DURATION));
			
			CallLogItem newCallLogItem = new CallLogItem(phoneNumber, callDate, callDuration);
			newCallLogItem.setCallType(callType);
			
			boolean addCallLogItem = true;
			boolean addNewCallLogItem = true;
			
			if (phoneNumber == null) {
				UniPhoneLog.e(LOG_TAG, "PhoneNumber is NULL, error");
			}
			
			
			UniPhoneLog.d(LOG_TAG, "Processing number: " + phoneNumber);
			// Each kept item with the same number receives the new row as a sub-call, whichever
			// branch is taken.
			for (CallLogItem currLogItem : calllogItems) {
				
				
				
				/*
				 * Check if a list item for this number already exists in the list.
				 */
				if (phoneNumber.equals(currLogItem.getNumber()) ) {
					if (callType == currLogItem.getCallType()) {
						
						
						/*
						 * A call of the same type on the same day as an existing item
						 * does not get its own list item; it only becomes a sub-call.
						 */	

						Calendar currentCalendar = Calendar.getInstance();
						currentCalendar.setTimeInMillis(callDate);
						Calendar latestCalendar = Calendar.getInstance();
						latestCalendar.setTimeInMillis(currLogItem.getDate());
						
						if (currentCalendar.get(Calendar.DAY_OF_YEAR) == latestCalendar.get(Calendar.DAY_OF_YEAR) &&
								currentCalendar.get(Calendar.YEAR) == latestCalendar.get(Calendar.YEAR)) { 	
							
							addNewCallLogItem = false;
						}
					}
					
					// Only the first matching item is copied in, together with its own calls,
					// because addCallLogItem turns false after one copy.
					if (addNewCallLogItem && addCallLogItem) {
					
						//Add the latest call, then add the previous rows.
						newCallLogItem.addCall(currLogItem);
						for (CallLogItem e : currLogItem.getCalls()) {
							newCallLogItem.addCall(e);
						}
						addCallLogItem = false;
						
					}
					
					currLogItem.addCall(newCallLogItem);
					
				}	
				
			}
			
	
			if (addNewCallLogItem) {
				calllogItems.add(newCallLogItem);
			}
			
			
			

		}
		
		return calllogItems;
	}
	
	
	
	@Override
	public void onClick(View v) {
		// The loop does not stop at a match, but the buttons are distinct views, so at most one
		// index equals v.
		for (int f = 0; f < Filter.length; f++)
		{
			if (Filter[f] == v)
			{
				setCurrentFilter(f);
			}
		}
		
	}

	@Override
	public void onDeleteButtonClick() {
		
		// Held in a field so the positive-button listener can dismiss it.
		deleteDialog = new ConfirmDialogFragment();
		deleteDialog.setMessage(R.string.dialog_clear_message);
		deleteDialog.setButtonText(R.string.yes, ConfirmDialogFragment.BUTTON_POSITIVE);
		deleteDialog.setButtonText(R.string.no, ConfirmDialogFragment.BUTTON_NEGATIVE);
		deleteDialog.setOnClickListener(ConfirmDialogFragment.BUTTON_POSITIVE, onClearListClickListener());
		deleteDialog.show(getFragmentManager(), "DeleteCallLog");
		
	}
	
	private View.OnClickListener onClearListClickListener() {
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Reloading straight after clearing leaves the list empty, which also hides the
				// delete action and shows the empty text for the current filter.
				dbHelper.clearDatabase();
				updateCurrentList();
				UPActionbar.removeVisibleDetailFragmentByTab(m_myTab);
				deleteDialog.dismiss();
				
			}
		};
	}
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		
		String number = m_adapter.getItem(position).getNumber();
		
		// An item with an empty number ignores the tap.
		if (number.length() > 0)
		{
			// In the tab UI a tap dials the number directly, unless it is "-1". Otherwise the row
			// is highlighted and its item is shown in the detail pane.
			if (FeatureManager.isTabUi() && (!number.equals("-1")))
			{
				Contact c = Ccontacts.getContact(number);
				
				//Call the number
		    	Cphone.dialCallIfReady(getActivity(), number, c.getName(), c.getNameType(), false);
			}
			else
			{
				/*
				 * Set the selected light effect.
				 * Unselect old item.
				 */
				if (m_selectedView != null) 
				{
					// Only one row keeps the focus colour, so the previously tapped row is reset
					// before the new one is coloured.
					m_selectedView.setBackgroundColor(m_bgUnfocus);
					m_selectedView.invalidate();
				}
				
				v.setBackgroundColor(m_bgFocus);
				m_selectedView = v;
				
				m_adapter.SetSelectedItem(position);
				m_Selected_CallLogItem = m_adapter.getItem(position);
				
				Bundle args = new Bundle();
				// The item is passed as a Parcelable under the key the detail fragment reads
				// through DetailFragmentFactory.
				args.putParcelable("CallLogItem", m_Selected_CallLogItem);
				UPActionbar.replaceVisibleDetailFragment(m_myTab, DetailFragmentFactory.FRAGMENT_CALLLOG_DETAIL, args);
			}
		}
	}

	@Override
	public void OnPhoneViewStateChanged(UniphoneFragmentActivity.ePhoneViewState new_state) {}

	@Override
	public void OnFragmentVisibilityEnter() {}

	@Override
	public void OnFragmentVisibilityExit() {
		// Leaving the tab counts as having seen missed calls. The counter is cleared and the
		// notification is cancelled, which needs the running service as context.
		if (UniPhoneService.getInstance() != null)
		{
			CcallInfoManager.clearNrOfMissedCalls();
			NotificationUtilities.cancelNotification(UniPhoneService.getInstance(), UiUtilities.MISSED_CALLS_NOTIFICATION_ID);
		}

	}

	@Override
	public void OnFragmentActionClick(View view) {
		
		int id = view.getId();
		// Only the delete action is handled here. Any other action id is ignored.
		if (id == R.id.Action_Delete) onDeleteButtonClick();
		
	}
	
	
}
