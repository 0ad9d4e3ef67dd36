/*
 * Lists a call log entry's own summary at position 0, followed by each of its individual calls,
 * which the CallLogAdapter base class holds in its list. Positions from 1 upward are shifted down
 * by one before they reach the base class, so row 3 maps to base index 2. Each row shows date and
 * time, duration, and a call type label.
 */
package com.ixsarix.uniphone.calllog;

import android.content.Context;
import android.content.res.Resources;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.customized.CustomerModule;

public class CallLogDetailsListAdapter extends CallLogAdapter {
	
	private CallLogItem m_callLogItem;
	private String m_CallTypeIncoming;
	private String m_CallTypeOutgoing;
	private String m_CallTypeMissed;

	public CallLogDetailsListAdapter(Context context, CallLogItem call, CustomerModule custom) {
		super(context, call.getCalls(), custom);
		
		m_CallTypeIncoming = null;
		m_CallTypeOutgoing = null;
		m_CallTypeMissed = null;
		m_callLogItem = call;
		
		Resources res = context.getResources();
		m_CallTypeIncoming = res.getString(R.string.call_log_details_call_type_incoming);
		m_CallTypeOutgoing = res.getString(R.string.call_log_details_call_type_outgoing);
		m_CallTypeMissed = res.getString(R.string.call_log_details_call_type_missed);
	}
	
    @Override
    public int getCount()
    {
    	// Adds one row for the summary item in front of the base list.
    	return super.getCount() + 1;
    }
    
    // Position 0 is the summary item itself; the following positions are its individual calls.
    @Override
    public CallLogItem getItem(int position)
    {
    	return (position == 0) ? (m_callLogItem) : super.getItem(position - 1);
    }
    
    @Override
    public long getItemId(int position)
    {
    	// The summary row always gets id 0, and every later position uses the base id of the entry
    	// before it.
    	return (position > 0) ? super.getItemId(position - 1) : 0;
    }

    @Override
    public boolean isEnabled(int position) 
    {
    	return true;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View Row = convertView;
		CallLogDetailFragment.ViewHolder Holder;
		// New rows are inflated and their holder cached as the tag. Recycled rows read the holder
		// back from the tag.
		if (Row == null)
		{
			Row = View.inflate(m_context, R.layout.call_log_detail_list_item, null);			
			Holder = new CallLogDetailFragment.ViewHolder();
			Holder.date = (TextView)Row.findViewById(R.id.call_log_details_item_date);
			Holder.time = (TextView)Row.findViewById(R.id.call_log_details_item_time);
			Holder.duration = (TextView)Row.findViewById(R.id.call_log_details_item_duration);
			Holder.type = (TextView)Row.findViewById(R.id.call_log_details_item_information);
			Row.setTag(Holder);
		}
		else
		{
			Holder = (CallLogDetailFragment.ViewHolder) Row.getTag();
		}
		CallLogItem item = getItem(position);
		if(Holder.date != null)
		{
			// The date text comes from the base class's formatDateString, which is also given the
			// time view.
			Holder.date.setText(formatDateString(item, Holder.time, true));
		}
		if(Holder.duration != null)
		{
	        long seconds = item.getDuration();
			// Durations of an hour or more use hours:minutes:seconds, so 3725 s gives 3725/3600 =
			// 1 hour, (3725 % 3600)/60 = 2 minutes and 5 seconds, shown as "01:02:05". Shorter
			// calls use minutes:seconds, so 125 s shows "02:05". Zero or negative shows the
			// canceled text.
			if(seconds > 0)
			{
		        if ((seconds / 3600) > 0)
		        	Holder.duration.setText(String.format("%02d:%02d:%02d" ,seconds / 3600,(seconds % 3600) / 60, (seconds % 60)));
		        else
		        	Holder.duration.setText(String.format("%02d:%02d" ,seconds / 60, (seconds % 60)));
			}
			else
				Holder.duration.setText(R.string.call_canceled);
		}
		if(Holder.type != null)
		{
			if(FeatureManager.useInternalCallLog())
			{
				// internal call log types: 0 incoming, 1 missed, 2 outgoing
				switch(item.getCallType())
				{
					case 0:
						Holder.type.setText(m_CallTypeIncoming);
						break;
					case 2:
						Holder.type.setText(m_CallTypeOutgoing);
						break;
					case 1:
						Holder.type.setText(m_CallTypeMissed);
						break;					
					default:
						Holder.type.setText("");
						break;
				}
			}
			else
			{
				// Platform call log constants differ from the internal codes above. A type
				// matching no case clears the text, so a recycled row keeps no stale label.
				switch(item.getCallType())
				{
					case CallLog.Calls.INCOMING_TYPE:
						Holder.type.setText(m_CallTypeIncoming);
						break;
					case CallLog.Calls.OUTGOING_TYPE:
						Holder.type.setText(m_CallTypeOutgoing);
						break;
					case CallLog.Calls.MISSED_TYPE:
						Holder.type.setText(m_CallTypeMissed);
						break;
					default:
						Holder.type.setText("");
						break;
				}
			}
		}
		return Row;
	}
	
	
    @Override
    public void insert(CallLogItem item, int index)
    {
    	// Inserting at 0 replaces the summary. The old summary is pushed into the base list at its
    	// index 0, and the new item becomes the summary. Other indices are reduced by one to match
    	// getItem.
    	if(index == 0)
    	{
    		super.insert(m_callLogItem, index);
    		m_callLogItem = item;
    	}
    	else
    	{
    		super.insert(item, index - 1);
    	}
    }
}
