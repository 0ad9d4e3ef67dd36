/*
 * Adapts a list of PhoneNumber entries to rows showing the type label, the number as formatted by
 * the customer module, and a call button. getView reuses recycled rows through a
 * ContactDetailsFragment.ViewHolder stored as the row tag. It hands the call button and the raw
 * number to the context, which must be a MainViewCommunicator whenever the row has that button.
 */
package com.ixsarix.uniphone.phone.contacts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.ixsarix.uniphone.MainViewCommunicator;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.customized.CustomerModule;
import com.ixsarix.uniphone.wrappers.PhoneNumber;

import java.util.ArrayList;

public class ContactDetailsAdapter extends BaseAdapter 
{
	protected Context					m_Context;
	/**
	 * The constructor replaces this list with the caller's list, which may be null; getCount then
	 * reports 0 rows.
	 */
	protected ArrayList<PhoneNumber>	m_PhoneNumbers  =  new ArrayList<PhoneNumber>();
    protected CustomerModule			m_custom;
	
	public ContactDetailsAdapter(Context context, 
								 ArrayList<PhoneNumber> phone_numbers,
								 CustomerModule		    cm)
	{
		m_Context 		= context;
		m_PhoneNumbers = phone_numbers;
		m_custom 		= cm;
	}
	
	public int getCount() 
	{
		int nSize = 0;
		if (m_PhoneNumbers != null)
			nSize = m_PhoneNumbers.size();
		
		return nSize;
	}

	public Object getItem(int position) 
	{
		return (m_PhoneNumbers.get(position));
	}

	public long getItemId(int position) 
	{
		// Every row reports the same id, -1, so ids cannot tell entries apart.
		return(-1L);
	}

	@SuppressLint("RtlHardcoded")
	public View getView(int position, View convertView, ViewGroup parent) 
	{	
		View contentView;
		ContactDetailsFragment.ViewHolder viewHolder;
		
		contentView = convertView;
				
		// Rows are inflated once and their TextViews cached in the tag, so recycled rows skip the
		// findViewById lookups.
		if (contentView == null)
		{
			// Inflate the row view
			contentView = View.inflate(m_Context, R.layout.contact_details_list_item,null);
			
			viewHolder = new ContactDetailsFragment.ViewHolder();
			
			viewHolder.numberLabel	= contentView.findViewById(R.id.contact_details_list_item_number_label);
			viewHolder.number 		= contentView.findViewById(R.id.contact_details_list_item_number);			
		
			contentView.setTag(viewHolder);
		} 
		else 
		{
			viewHolder = (ContactDetailsFragment.ViewHolder)contentView.getTag();
		}
		
		PhoneNumber pn = m_PhoneNumbers.get(position);
		
	    viewHolder.numberLabel.setText(pn.m_sTypeLabel);
	    // The label shows the stored text as it is, while the number goes through
	    // FormatPhoneNumber; the call button receives the raw number.
	    viewHolder.number.setText(m_custom.FormatPhoneNumber(pn.m_sNumber));
		
		// Looked up on every call because the holder does not cache it; if the layout has no such
		// button, no call setup happens.
		Button Btnview = contentView.findViewById(R.id.contacts_details_call_button);
		
		if (Btnview != null  )
		{
			MainViewCommunicator main = (MainViewCommunicator)m_Context;
			main.setCallButtonAppearance(Btnview, pn.m_sNumber);
		}
		
		return(contentView);
		
	}
}
