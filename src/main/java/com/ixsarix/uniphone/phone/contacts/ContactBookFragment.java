/*
 * Shows the device contact book as a filterable list inside a tab, adds action bar buttons or a
 * search field for it, and opens a detail fragment for a tapped contact. The lifecycle drives
 * setup: onCreateView inflates or reuses the root view, onActivityCreated builds the action bar
 * items, onStart sets up the filter buttons and a fresh ContactBookAdapter, and onStop detaches
 * that adapter's observer. Search text from the action bar and the selected filter button both end
 * up in setDefaultFilter or getFilter().filter on the shared adapter.
 */
package com.ixsarix.uniphone.phone.contacts;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneMainTabActivity;
import com.ixsarix.uniphone.UniphoneFragmentActivity;
import com.ixsarix.uniphone.actionbar.IActionbar;
import com.ixsarix.uniphone.actionbar.IActionbarFragment;
import com.ixsarix.uniphone.actionbar.IActionbarItem;
import com.ixsarix.uniphone.actionbar.IActionbarTextItem;
import com.ixsarix.uniphone.customized.CustomerModule;

public class ContactBookFragment
	extends ListFragment
	implements IActionbarFragment,
			   View.OnClickListener 
{	
	private static final String		LOG_TAG			= "ContactBookActivity";
	
	/**
	 * Indices into Filter; setCurrentFilter and onClick use a button's position in that array as
	 * its filter id.
	 */
	private static final int		FILTER_ALL 		= 0;
	private static final int		FILTER_LANDLINE = 1;
	private static final int		NUM_FILTERS		= 2;
	
	/**
	 * Slot indices into m_myActions that initializeActionBar switches on; their order matters,
	 * since ids at or below ACTION_INVITE are added with the third addAction argument set to true.
	 */
	private static final int ACTION_EDIT	 	= 0;
	private static final int ACTION_INVITE	 	= 1;
	private static final int ACTION_ADDCONTACT  = 2;
	private static final int ACTION_SEARCH 		= 3;
	 
	private IActionbar			UPActionbar					= null;
	
	private	View				m_myView;
	/**
	 * The orientation m_myView was inflated for; onCreateView compares it with the current
	 * orientation to decide whether the view can be reused.
	 */
	private int					m_orientation				= 0; 
	
	private ListView				m_ContactBookList;
	private TextView				m_emptyView;
	private ContactBookAdapter		m_ContactBookAdapter 		= null;
	
	// Actionbar items
	private CustomerModule		m_custom;
	private	IActionbarItem[]	m_myActions;
	private IActionbarTextItem	m_SearchField;

	// Landline contacts filters
	TextView[]				Filter = new TextView[NUM_FILTERS];
	
	/**
	 * initializeFilters copies one of these two arrays into sm_Filter, depending on
	 * FeatureManager.isNosCustomized; only the landline filter passes it to setDefaultFilter.
	 */
	private static final String[]	sm_DefaultFilter = { "08", "008", "+468" };
	private static final String[]	sm_ZonFilter = { "2", "3", "+3512", "+3513", "003512", "003513" };
	
	private int    			m_textFocus;
	private int    			m_textUnfocus;
	private int    			m_filterline;
	private int				m_currentFilter;
	
	private String[]	sm_Filter;
	private final int m_myTab = R.id.Tab_Contacts;

	public ContactBookFragment()
	{		
	}
	
	public ContactBookFragment(IActionbar action_bar)
	{
		super();
		UPActionbar = action_bar;
	}
	
	/**
	 * Shared by whichever search field exists; onSearchClick adds and removes it as the tablet
	 * search field expands and collapses.
	 */
	private final TextWatcher m_TextWatcher = new TextWatcher() 
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			// When user changed the Text
			UniPhoneLog.i(LOG_TAG, "onTextChanged");
			// The adapter is created in onStart, so text that changes before then filters nothing.
			if (m_ContactBookAdapter != null)
				m_ContactBookAdapter.getFilter().filter(s);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) 
		{
			// Strip any newline characters from the search text
			int length = s.length();
			// Walks from the end toward the start so that a removal never shifts characters not
			// yet checked; for example, "ab\n" has length 3, the character at index 2 is removed,
			// and "ab" remains.
			while (length > 0)
			{
				String curr_char = s.subSequence(length-1, length).toString();
				if (curr_char.equals("\n"))
					s.replace(length-1, length, "");
				length--;
			}
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		UniPhoneLog.d(LOG_TAG, "onActivityCreated");
		
		// Must be set before initializeActionBar, which builds every button through m_custom.
		m_custom = FeatureManager.getCustomizationModule(getActivity());
		
		initializeActionBar();
		
		// Keeps the soft keyboard hidden when the screen opens, even though a search field may
		// exist.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		if (FeatureManager.useContactBookFilters())
			updateCurrentList();
		else 
		{
			// On first creation the adapter is still null here because initializeList runs in
			// onStart, so this branch acts only when this instance built an adapter earlier.
			if (m_ContactBookAdapter != null)
			{
				if (m_SearchField != null)
				{
					CharSequence SearchText = m_SearchField.getText();
					
					m_ContactBookAdapter.setDefaultFilter(null, SearchText.toString());
				}
				else
				{
					m_ContactBookAdapter.setDefaultFilter(null, "");
				}
			}
		}
		
	}

	private void initializeActionBar()
	{
		// There are five slots, but the switch handles only indices 0 to 3, so slot 4 stays null.
		m_myActions	= new IActionbarItem[5];

		// The no-argument constructor leaves the action bar null; in that case the host activity
		// must be UniPhoneMainTabActivity or the cast throws.
		if (null == UPActionbar)
		{
			UniPhoneMainTabActivity activity = (UniPhoneMainTabActivity)getActivity();
			UPActionbar = activity.UPActionbar; 
		}
		
		// In tablet mode, or when hosted by the main tab activity, create the action buttons;
		// otherwise show a search field in the actionbar
		if ((UPActionbar.isTabletMode()) || 
			(getActivity().getClass() == UniPhoneMainTabActivity.class))
		{	
			{
				int start;
				
				// Tablet mode creates buttons starting from ACTION_EDIT; the phone-mode main tab
				// starts at ACTION_ADDCONTACT, so only add-contact and search are created (i = 2
				// and 3, while 4 yields nothing).
				if (UPActionbar.isTabletMode())
					start = 0;
				else
					start = ACTION_ADDCONTACT;
					
				for (int i = start; i < m_myActions.length; i++)
				{
					IActionbarItem action = null;
					
					switch(i)
					{
					case ACTION_EDIT:									
						action = m_custom.CreateActionBarButton(UPActionbar, R.id.Action_Edit);
						break;
					case ACTION_INVITE:
						// When invite is disabled or the phone type is PHONE_TYPE_NONE, continue
						// skips the slot entirely and leaves m_myActions[1] null.
						TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
						if (FeatureManager.isInviteFriendsEnabled() && (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) 
							action = m_custom.CreateActionBarButton(UPActionbar, R.id.Action_Invite);
						else
							continue;//don't display the invite button if phone type is none 
						break;
					case ACTION_ADDCONTACT:
						action = m_custom.CreateActionBarButton(UPActionbar, R.id.Action_AddContact);
						break;
					case ACTION_SEARCH:
						action = m_custom.CreateActionBarButton(UPActionbar, R.id.Action_Search);
						break;
					}
					
					if (action != null)
					{
						// Search does not get the focus and visibility calls that the other
						// buttons receive.
						if (i != ACTION_SEARCH)
						{
							if (i <= ACTION_INVITE) 
							{
								// Invite and edit buttons should reside on the action bar.
								UPActionbar.addAction(action,m_myTab,true);
							}
							else
								UPActionbar.addAction(action,m_myTab,false);
							
							UPActionbar.setIsFocused(action,false);
							UPActionbar.setActionVisibility(action, View.VISIBLE);
						}
						else
						{
							UPActionbar.addAction(action,m_myTab,false);
							
							// The search button is treated as a text field only in tablet mode;
							// onSearchClick relies on m_SearchField being set in that mode.
							if (UPActionbar.isTabletMode())
							{
								m_SearchField = (IActionbarTextItem) action;
								m_SearchField.addTextChangedListener(m_TextWatcher);
							}
						}
						
						m_myActions[i] = action;					
					}
				}
			}
		}
		else
		{
			m_SearchField = (IActionbarTextItem)m_custom.CreateActionBarButton(UPActionbar, R.id.Action_SearchField);
			UPActionbar.addAction(m_SearchField,m_myTab,true);
			UPActionbar.setIsFocused(m_SearchField,false);
			UPActionbar.setActionVisibility(m_SearchField, View.VISIBLE);
			m_SearchField.addTextChangedListener(m_TextWatcher);
			
			// Show the search field and hide the filters
			m_SearchField.setVisibility(View.VISIBLE);
			// m_myView is already set here because onCreateView runs before onActivityCreated.
			View Filters_view = (m_myView.findViewById(R.id.contact_book_filters));
			if (Filters_view!=null)
				Filters_view.setVisibility(View.GONE);
		}
	}
	
	private void initializeFilters()
	{
		// Reset filters
	    if (FeatureManager.useContactBookFilters())
	    {	
			Filter[FILTER_ALL]		= m_myView.findViewById(R.id.btn_contact_book_all_contacts);
			Filter[FILTER_ALL].setOnClickListener(this);
			Filter[FILTER_LANDLINE]	= m_myView.findViewById(R.id.btn_contact_book_landline_contacts);
			Filter[FILTER_LANDLINE].setOnClickListener(this);
	    }
	    else
	    {
			// Only FILTER_ALL is looked up here, so Filter[FILTER_LANDLINE] stays null and
			// setCurrentFilter stops at it.
			Filter[FILTER_ALL]		= m_myView.findViewById(R.id.btn_contact_book_all_contacts);
			
			(m_myView.findViewById(R.id.contact_book_filters)).setVisibility(View.GONE);
	    }
		
		Resources res = getActivity().getResources();
		// The background is kept as a resource id because setCurrentFilter passes it to
		// setBackgroundResource; the colours are resolved to values now.
		m_filterline	= R.drawable.filter_bg_selected;
		m_textFocus		= res.getColor(R.color.Text_Filter_Focused);
		m_textUnfocus	= res.getColor(R.color.Text_Filter_Unfocused);
				
		if (FeatureManager.isNosCustomized())
			sm_Filter = sm_ZonFilter;
		else
			sm_Filter = sm_DefaultFilter;

		// Default to All contacts, no filtering
		setCurrentFilter(FILTER_ALL);		
	}
	
	private void initializeList()
	{
		m_emptyView = m_myView.findViewById(R.id.emptyText);
		m_ContactBookList = getListView();
		
		// Set the Adapter 
		m_ContactBookAdapter = new ContactBookAdapter(getActivity());
		m_ContactBookList.setAdapter(m_ContactBookAdapter);
		
		// Filters the new adapter by the current search text so the list matches what the field
		// shows.
		if (null != m_SearchField)
			m_ContactBookAdapter.getFilter().filter(m_SearchField.getText());
		else
			m_ContactBookAdapter.getFilter().filter("");

		m_ContactBookList.setEmptyView(m_emptyView);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		int currentOrientation = getActivity().getResources().getConfiguration().orientation;
		// Inflating again after a rotation picks up the layout for the new orientation.
		if (m_myView != null && m_orientation == currentOrientation)
		{
			// Reuse the stored view while the orientation is unchanged,
			// detaching it first from a parent it still has.
			ViewGroup parent = (ViewGroup) m_myView.getParent();
			if (parent != null)
				parent.removeView(m_myView);
		} 
		else 
		{
			// attachToRoot is false because the fragment manager adds the returned view to the
			// container itself.
			m_myView = inflater.inflate(R.layout.fragment_contacts, container, false);
			m_orientation = currentOrientation;
		}
		return m_myView;
	}
	
	@Override
	public void onListItemClick (ListView l, View v, int position, long id)
	{
		m_ContactBookAdapter.setSelectedEntry(position, v);
				
		Bundle bundle = new Bundle();
		// The detail fragment receives the tapped row's contact lookup key under
		// "contactLookUpKey".
		bundle.putString("contactLookUpKey",  m_ContactBookAdapter.getContactLookupKey(position));
		UPActionbar.replaceVisibleDetailFragment(m_myTab,2,bundle);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Notify changes
		m_ContactBookAdapter.changeCursor();
		m_ContactBookAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Filters are set up before the list; see initializeFilters for how this order affects the
		// first filter update.
		initializeFilters();
		initializeList();		
	}
	
	@Override
	public void onStop()
	{	
		super.onStop();
		// onStart builds a new adapter, which follows the contact book again
		m_ContactBookAdapter.unregisterContentObserver();
	}

	private void setCurrentFilter(int filter_id)
	{
		// Check that this is filter ID is supported
		if (filter_id >= Filter.length)
			return;
		
		for (int i = 0; i < Filter.length; i++)
		{
			TextView filter_obj = Filter[i];
			if (filter_obj == null)
				return;
			
			if (i == filter_id)
			{
				filter_obj.setBackgroundResource(m_filterline);
				filter_obj.setTextColor(m_textFocus);
			}
			else
			{
				// Resource 0 removes the background.
				filter_obj.setBackgroundResource(0);
				filter_obj.setTextColor(m_textUnfocus);
			}
		}
		
		m_currentFilter = filter_id;
		updateCurrentList();
	}
	
	private void updateCurrentList()
	{
		if (m_ContactBookAdapter != null)
		{
			// Without a search field (the phone-mode tab) the search text is empty.
			{
				CharSequence SearchText = (m_SearchField != null) ? m_SearchField.getText() : "";
				// FILTER_ALL passes null, so only the search text restricts the list; the landline
				// filter also passes sm_Filter.
				if (m_currentFilter == FILTER_ALL)
	            	m_ContactBookAdapter.setDefaultFilter(null, SearchText.toString());
	            else
	            	m_ContactBookAdapter.setDefaultFilter(sm_Filter, SearchText.toString());
				// Redraws the visible rows so they reflect the new filter at once.
				getListView().invalidateViews();
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		// Matches the clicked view by identity against the filter buttons; its index becomes the
		// filter id.
		for (int i = 0 ; i < Filter.length; i++)
		{
			if (Filter[i] == view)
			{
				setCurrentFilter(i);
			}
		}
	}
	
	private void onAddContactClick()
	{
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setData(ContactsContract.Contacts.CONTENT_URI);
		// NEW_TASK lets the insert screen start from the view's context even when that context is
		// not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		m_myView.getContext().startActivity(intent);
		
	}
		
	private void onSearchClick()
	{
		// In phone mode, search opens a separate detail fragment instead of the inline field.
		if (!UPActionbar.isTabletMode())
		{
			Bundle bundle = new Bundle();
		
			UPActionbar.setVisibleDetailFragment(m_myTab,8, bundle);
		}
		else
		{

			// Collapsing clears the text while the watcher is still attached, so the adapter is
			// refiltered with an empty string before the watcher is removed.
			if (m_SearchField.isLayoutExpanded())
			{
				m_SearchField.setLayoutExpanded(false);
				m_SearchField.setText("");					
				m_SearchField.removeTextChangedListener(m_TextWatcher);
				
			}
			else
			{
				m_SearchField.setLayoutExpanded(true);
				m_SearchField.addTextChangedListener(m_TextWatcher);
				
			}
		}
	}
	
	@Override
	public void OnPhoneViewStateChanged(UniphoneFragmentActivity.ePhoneViewState new_state) 
	{
	}
	
	@Override
	public void OnFragmentVisibilityEnter() 
	{
		if (m_myView != null)
		{
			View Filters_view = (m_myView.findViewById(R.id.contact_book_filters));
			if (Filters_view!=null )
			{
				if (FeatureManager.useContactBookFilters() )
				Filters_view.setVisibility(View.VISIBLE);
			}
			
			// In tablet mode, returning to the tab with search text still present puts focus back
			// on the text view.
			if ((UPActionbar!=null) && UPActionbar.isTabletMode() )
			{
				if (0 != m_SearchField.getText().length())
				{
					View view = m_SearchField.getTextView();
					view.requestFocusFromTouch();
				}
			}
		}
	}
	
	@Override
	public void OnFragmentVisibilityExit() 
	{
		if (null != UPActionbar)
		{
			// An empty tablet search field collapses when the tab is left; a field holding text
			// stays expanded.
			if (UPActionbar.isTabletMode() &&
					0 == m_SearchField.getText().length())
			{
				m_SearchField.setLayoutExpanded(false);
			}
			
			//Hide the keyboard - only if actionbar exists
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				      Context.INPUT_METHOD_SERVICE);
				// Uses the root view's window token to hide any keyboard opened from the search
				// field.
				imm.hideSoftInputFromWindow(m_myView.getWindowToken(), 0);
		}
	}
	
	@Override
	public void OnFragmentActionClick(View view) 
	{
		int id = view.getId();
		
		// Edit and invite ids fall through with no handling here.
		if (id == R.id.Action_AddContact) 
			onAddContactClick();
		else if (id == R.id.Action_Search) 
			onSearchClick();
	}		
}
