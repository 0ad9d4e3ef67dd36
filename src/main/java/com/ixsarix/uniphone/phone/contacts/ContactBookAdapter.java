package com.ixsarix.uniphone.phone.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.SectionIndexer;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.widgets.ContactLogSingleNumberViewHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;

public class ContactBookAdapter extends CursorAdapter implements SectionIndexer
{
	private static final String LOG_TAG = "ContactBookAdapter";
	private Context m_Context;
	private int m_bgFocus;
	private int m_bgUnfocus;
    private Drawable m_ContactInfoDrawable = null;
    private final Uri m_CursorUri = Contacts.CONTENT_URI;
    private final String[] m_CursorProjection = new String[]{Contacts.LOOKUP_KEY, Contacts._ID, Contacts.PHOTO_ID, Contacts.DISPLAY_NAME};
    private static final String HAS_NUMBER_TRUE = "1";
    /**
     * IN_VISIBLE_GROUP uses a literal, while HAS_PHONE_NUMBER is bound. Every query with this
     * selection must pass exactly one argument, HAS_NUMBER_TRUE.
     */
    private final String m_CursorSelection = Contacts.IN_VISIBLE_GROUP + " = '" + HAS_NUMBER_TRUE + "'" + " AND " + Contacts.HAS_PHONE_NUMBER + " = ?";
    private final String m_CursorSort = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

	private ContentObserver m_ContactChangeObserver = new ChangeObserver();
	private LinkedHashMap<Character, Integer> SectionList; 
	private int SelectedEntry;
	/** The search text of the latest query, so a change in the contact book is queried with it again. */
	private CharSequence m_SearchText = "";
	public ContactBookAdapter(Context aContext) 
	{
		// autoRequery is off and the cursor starts as null. The constructor installs the real
		// cursor below.
		super(aContext, null, false);
		SectionList = new LinkedHashMap<Character, Integer>();
		SelectedEntry = -1;
		m_Context = aContext;
		m_selectedView = null;
		Resources res = m_Context.getResources();

	    m_ContactInfoDrawable = res.getDrawable(R.drawable.default_contact_picture);
	    m_bgFocus = res.getColor(R.color.ListItem_Selected_Background);
	    m_bgUnfocus = res.getColor(R.color.ListItem_Unselected_Background);

		ContentResolver contentResolver = m_Context.getContentResolver();
	    Cursor cursor = getDefaultCursor();
	    
	    // The observer also fires for changes under descendant URIs of the contacts table.
	    contentResolver.registerContentObserver(Contacts.CONTENT_URI, true, m_ContactChangeObserver);
	    changeCursor(cursor);
	    setFilterQueryProvider(createDefaultFilterQueryProvider());
		
	}
	
	/*
	 * Function is used to reload the default cursor from contact book static
	 */
	public void changeCursor()
	{
	    Cursor cursor = getDefaultCursor();
		SectionList.clear();
	    super.changeCursor(cursor);
	}

	@Override
	public void changeCursor(Cursor cursor)
	{
		// The sections were built from the old cursor
		SectionList.clear();
		super.changeCursor(cursor);
	}

	/*
	 * Function is used to stop following the contact book once the list is done with this adapter
	 */
	public void unregisterContentObserver()
	{
		m_Context.getContentResolver().unregisterContentObserver(m_ContactChangeObserver);
	}
	
	/**
     * Create the default FilterQueryProvider, which searches the contact book by the constraint
     * or falls back to the default cursor when the constraint is empty.
     * @return the query provider.
     */
    protected FilterQueryProvider createDefaultFilterQueryProvider() {
        //Can be overridden for a custom use/
        return new FilterQueryProvider() {
            //Note that the implementation of the interface is directly inside the method,
            // ie the subclass is directly defined in the method call!
            public Cursor runQuery(CharSequence constraint) {
                Cursor cur;
                UniPhoneLog.i(LOG_TAG,"runQuery" + constraint);
                ContentResolver contentResolver = m_Context.getContentResolver();
                // An empty constraint falls back to the unfiltered default query.
                if (constraint.length() > 0) {
                    Uri lookupUri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, constraint.toString());
                    cur = contentResolver.query(lookupUri, m_CursorProjection, m_CursorSelection, new String[]{HAS_NUMBER_TRUE}, m_CursorSort);
                } else {
                	cur = getDefaultCursor();
                }
                return cur;
            }
        };
    }

    
    @Override
	public View getView(int naPosition, View aOldView, ViewGroup aParent)
	{
		// re-use an old view, or inflate a new one
    	Cursor cursor = getCursor();
    	// getView builds rows itself, so newView and bindView are never used by this adapter.
    	cursor.moveToPosition(naPosition);
		
		View view;
		ContactLogSingleNumberViewHolder holder;
		if (aOldView == null) 
		{
			// inflate new layout and setup its ViewHolder
			view = LayoutInflater.from(m_Context).inflate(R.layout.contact_book_item, aParent, false);
			holder = new ContactLogSingleNumberViewHolder();

	        holder.m_ContactName = view.findViewById(R.id.contact_name);
	        holder.m_ContactImage = view.findViewById(R.id.contact_image);
	        holder.m_ContactNumber = view.findViewById(R.id.contact_number);
			
			view.setTag(holder);
		} else
		{
			// view already defined, retrieve view holder
			view = aOldView;
			holder = (ContactLogSingleNumberViewHolder) view.getTag();
		}
		// A photo ID of 0 means no photo, and so does a cursor without a PHOTO_ID column. In both
		// cases the default picture is shown.
		Long contactPhotoId = new Long(0L);
		try 
		{
			int column = cursor.getColumnIndexOrThrow(Contacts.PHOTO_ID);
			contactPhotoId = cursor.getLong(column);
		} catch (IllegalArgumentException e) 
		{
			contactPhotoId = 0L;
		}
		String contactLookupKey = cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));
		String contactName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));

		Bitmap contactImage = null;
        if (contactPhotoId != 0)
        {
        	// The photo is loaded on every getView call with a separate query and decode. Nothing
        	// is cached.
        	contactImage = getContactImageBitmap(contactLookupKey);
        }
		
		// change background if item is selected
        if (naPosition == SelectedEntry)
		{
			view.setBackgroundColor(m_bgFocus);
		}
		else
		{
			view.setBackgroundColor(m_bgUnfocus);
		}

		if (contactImage != null)
		{
			holder.m_ContactImage.setImageBitmap(contactImage);
		}
		else
		{
			holder.m_ContactImage.setImageDrawable(m_ContactInfoDrawable);
		}
		// A focusable child inside a list row would take focus and item clicks away from the row.
		holder.m_ContactImage.setFocusable(false);
		holder.m_ContactName.setText(contactName);
		
		return view;
	}

	public void bindView(View aView, Context aContext, Cursor aCursor) 
	{
		// leave it empty, views are built in getView
	}

	public View newView(Context context, Cursor cursor, ViewGroup parent) 
	{
		// leave it empty !
		return null;
	}

	public Bitmap getContactImageBitmap( String aContactLookupKey)
	{
		Bitmap retValue = null;
		Uri thisContactUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, aContactLookupKey);		
		String[] idsProjection = new String[] { Contacts._ID };
		ContentResolver contentResolver = m_Context.getContentResolver();
		// The lookup key is resolved to the current _ID first. The photo URI is then built from
		// that ID and the contacts URI field.
		Cursor idCursor = contentResolver.query(thisContactUri, idsProjection, null, null, m_CursorSort);
        if (idCursor.getCount()>0)
        {
          idCursor.moveToFirst();
          // build the contact uri from the found contact id
          Uri ContactImageUri = ContentUris.withAppendedId(m_CursorUri, idCursor.getLong(idCursor.getColumnIndex(Contacts._ID)));

         	InputStream photoInputStream = Contacts.openContactPhotoInputStream(UniPhoneService.getInstance().getApplicationContext().getContentResolver(), ContactImageUri);
        	// if there is no image , return null
        	if (photoInputStream != null)
        	{
        		retValue = BitmapFactory.decodeStream(photoInputStream);
        		try 
        		{
					photoInputStream.close();
				} catch (IOException e) 
				{
					UniPhoneLog.e("ContactBookListItem", "Error decoding contactimage from stream");
					e.printStackTrace();
				}
        	}
        }
        idCursor.close();
				
		return retValue;
	}

	public String getContactLookupKey(int naPosition)
	{
		Cursor cursor = getCursor();
    	cursor.moveToPosition(naPosition);
		return cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));
	}


	private View m_selectedView;
	public void setSelectedEntry(int nPosition, View view)
	{
		// The old row is reset directly because it may not be rebound before the next redraw.
		if (m_selectedView != null)
		{
			m_selectedView.setBackgroundColor(m_bgUnfocus);
			m_selectedView.setSelected(false);
		}
		if (view != null)
		{
			view.setBackgroundColor(m_bgFocus);
			m_selectedView = view;
			m_selectedView.setSelected(true);
		}
		else
		{
			m_selectedView = null;
		}
		SelectedEntry = nPosition;
		
	}

	public void setDefaultFilter(String[] smDefaultfilter, String saSearchQuery)
	{

        ContentResolver contentResolver;
        // Both the initial query and the filter provider below use the phone data URI, not the
        // contacts URI.
        Uri phoneCursorUri;
        final String selectionFinal;
        final String[] selectionArgsFinal;
        final String[] cursorProjection; 

        
	    // adjust the filter to the type of kind of query and adjust the cursor
        if (smDefaultfilter != null && smDefaultfilter.length > 0)
        {
        	String[] selectionArgs = new String[smDefaultfilter.length];
			StringBuilder sb = new StringBuilder();// more efficient than repeatedly concatenating strings
			for (int i = 0; i < smDefaultfilter.length; i++) {
			    // Each filter becomes a prefix match, so "49" matches any number that starts with
			    // 49.
			    selectionArgs[i] = smDefaultfilter[i] + "%";
			    sb.append(CommonDataKinds.Phone.NUMBER).append(" LIKE ? OR ");
			}
			// The three deletions strip only "OR " and leave one trailing space, which the SQL
			// parser ignores. With two filters the result is "number LIKE ? OR number LIKE ? ".
			sb.deleteCharAt(sb.length()-1);// remove trailing space
			sb.deleteCharAt(sb.length()-1);// remove trailing R
			sb.deleteCharAt(sb.length()-1);// remove trailing O
			phoneCursorUri = CommonDataKinds.Phone.CONTENT_URI;
			cursorProjection = new String[] {
                Contacts.LOOKUP_KEY,
                Contacts._ID,
                Contacts.PHOTO_ID,
                Contacts.DISPLAY_NAME,
                CommonDataKinds.Phone.NUMBER};

			// we have a default filter so update all cursors and query filters, start with the default cursor

				contentResolver = m_Context.getContentResolver();
				selectionArgsFinal = selectionArgs;
				selectionFinal = sb.toString();
				Cursor cursor = contentResolver.query(phoneCursorUri, cursorProjection, selectionFinal, selectionArgsFinal, m_CursorSort);
			    changeCursor(cursor);
			    setFilterQueryProvider( new FilterQueryProvider() {
		            //Note that the implementation of the interface is directly inside the method,
		            // ie the subclass is directly defined in the method call!
		            public Cursor runQuery(CharSequence constraint) 
		            {
		                Cursor cur;
		                if (constraint.length() > 0) {

		                    Uri lookupUri = Uri.withAppendedPath(CommonDataKinds.Phone.CONTENT_FILTER_URI, constraint.toString());
		                    cur = contentResolver.query(lookupUri, cursorProjection, selectionFinal, selectionArgsFinal, m_CursorSort);

		                } else {
		                	cur = contentResolver.query(phoneCursorUri, cursorProjection, selectionFinal, selectionArgsFinal, m_CursorSort);
		                }
		                return cur;
		            }
		        });	    
		    
			    if (!TextUtils.isEmpty(saSearchQuery))
			    {
			    	getFilter().filter(saSearchQuery);
			    }
			    
        }
        else
        {
        	changeCursor(getDefaultCursor());
        	setFilterQueryProvider(createDefaultFilterQueryProvider());
			// saSearchQuery must be non-null on this branch.
			if (saSearchQuery.length() >0)
			{
				getFilter().filter(saSearchQuery);
			}        	
        }
        
	}

    private Cursor getDefaultCursor() {
        ContentResolver contentResolver = m_Context.getContentResolver();
        return contentResolver.query(m_CursorUri, m_CursorProjection, m_CursorSelection, new String[]{HAS_NUMBER_TRUE}, m_CursorSort);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint)
    {
        m_SearchText = constraint;
        return super.runQueryOnBackgroundThread(constraint);
    }

    @Override
    public Object[] getSections()
    {
    	if (SectionList.isEmpty())
    	{
    		char charNew = 0;
    		Cursor cursor = getCursor();
    		cursor.moveToFirst();
    		while (!cursor.isAfterLast())
    		{
	    		String contactName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
    			
    			// charNew starts at 0, so the first row always opens a section. Characters compare
    			// case-sensitively. If a character shows up again after a different one, it keeps
    			// the position of its first row. For example, "Anna", "Ben", "Bob" gives A=0 and B=1.
    			if (charNew != contactName.charAt(0))
    			{
        			charNew = contactName.charAt(0);
        			if (!SectionList.containsKey(charNew))
        				SectionList.put(charNew, cursor.getPosition());
    			}
    			cursor.move(1);
    		}
    	}
    	// The sections keep the order of the list. getPositionForSection relies on keySet and values
    	// iterating in that same order, so section i here pairs with position i there.
    	return SectionList.keySet().toArray();
    }

    @Override
    public int getPositionForSection(int sectionIndex)
    {
    	return SectionList.values().toArray(new Integer[0])[sectionIndex];
    }

    @Override
    public int getSectionForPosition(int position)
    {
    	Character c;
    	Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		String contactName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
		c = contactName.charAt(0);
		// The index of its section, built from the current cursor if the cursor changed
		return Arrays.asList(getSections()).indexOf(c);

    }
    private class ChangeObserver extends ContentObserver 
    {
        public ChangeObserver() 
        {
            // The Handler binds to the constructing thread's Looper. The adapter must be created
            // on a thread with a Looper, normally the UI thread, and onChange runs there.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) 
        {
            // refresh the list when the contact book changes
        	super.onChange(selfChange);
        	// Queried again through the current filter, with the current search text
        	getFilter().filter(m_SearchText);
        }
    }
}
