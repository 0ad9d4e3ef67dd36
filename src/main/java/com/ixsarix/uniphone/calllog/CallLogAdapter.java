/*
 * Binds call log entries to list rows. Each row shows a contact name or formatted number, a
 * relative date, an optional time, a call-type icon and a highlight for the selected position.
 * Relative dates rely on three midnight boundaries (today, yesterday, seven days back) that
 * updateTime computes and formatDateString compares each call against. Because
 * notifyDataSetChanged recomputes the boundaries, a refresh after midnight moves calls into the
 * right bucket. A feature flag decides whether call types are decoded with the app's own numbering
 * or with the platform CallLog constants.
 */
package com.ixsarix.uniphone.calllog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.provider.CallLog;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.customized.CustomerModule;
import com.ixsarix.uniphone.jni.Ccontacts;
import com.ixsarix.uniphone.wrappers.Contact;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

// An ArrayAdapter showing call log entries with type icon, name and date

public class CallLogAdapter extends ArrayAdapter<CallLogItem> {
	
	protected Context m_context = null;
	private CustomerModule m_custom;
	private Drawable m_CallTypeIncomingDrawable = null;
	private Drawable m_CallTypeOutgoingDrawable = null;
	private Drawable m_CallTypeMissedDrawable = null;
	
	/**
	 * Midnight boundaries set by updateTime; a call counts as today, yesterday or this week when
	 * it is strictly after the matching boundary.
	 */
	private Calendar TodayTime = null;
	private Calendar YesterdayTime = null;
	private Calendar ThisWeekTime = null;
	
	/**
	 * Default text colour read from a freshly inflated row, used to undo the missed-call red on
	 * recycled rows.
	 */
	private int m_NameEntryDefaultColor = 0;
	
	/**
	 * Position drawn with the focus background; -1 matches no row.
	 */
	private int m_selected_entry = -1;
	
	private int m_bgFocus;
	private int m_bgUnfocus;
	
	
	public CallLogAdapter(Context context, List<CallLogItem> list, CustomerModule custom) {
		super(context, R.layout.call_log_row_layout, list);
		m_context = context;
		m_custom = custom;
		Resources res = m_context.getResources();
		m_CallTypeIncomingDrawable = res.getDrawable(R.drawable.ic_call_incoming);
		m_CallTypeOutgoingDrawable = res.getDrawable(R.drawable.ic_call_outgoing);
		m_CallTypeMissedDrawable = res.getDrawable(R.drawable.ic_call_missed);
		
		m_bgFocus = res.getColor(R.color.ListItem_Selected_Background);
		m_bgUnfocus = res.getColor(R.color.ListItem_Unselected_Background);
		
		updateTime();
		
		// Load a view and read its default text color
		View view = View.inflate(m_context, R.layout.call_log_row_layout, null);
		TextView nameView = (TextView)view.findViewById(R.id.call_log_entry_name);
		m_NameEntryDefaultColor = nameView.getTextColors().getDefaultColor();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is. Its texts, colours, icon, background and time visibility
		// are all set again below, so nothing from its previous item remains.
		if (null == convertView) {
			convertView = View.inflate(m_context, R.layout.call_log_row_layout, null);
		}
		
		TextView nameView = (TextView)convertView.findViewById(R.id.call_log_entry_name);
		TextView dateView = (TextView)convertView.findViewById(R.id.call_log_entry_date);
		TextView timeView = (TextView)convertView.findViewById(R.id.call_log_entry_time);
		
		// The customer module formats the number before the contact lookup, so the lookup and the
		// fallback text both use the formatted form.
		String number = m_custom.FormatPhoneNumber(getItem(position).getNumber());
		Contact contact = Ccontacts.getContact(number);
		
		String name;
		if (contact != null) {
			name = contact.getName();
		}
		else {
			name = number;
		}

		// Falls back from the contact name to the number when the name is empty; stays null if
		// both are empty.
		String nameStringToDisplay = null;
		if (name.length() > 0) {
			nameStringToDisplay = name;
		}
		else {
			if (number.length() > 0) {
				nameStringToDisplay = number;
			}
		}	
	
		boolean showtime = m_custom.IsShowingTimeInCallLog();

		CallLogItem item = getItem(position);
		String dateStringToDisplay = formatDateString(item, timeView, showtime);
		
		// Repeated calls of the same type show a count. For example, 3 gives "Yesterday (3)" on
		// the date line under one customization and "Name (3)" on the name line otherwise.
		int numberOfCalls = item.getNumberOfCallsWithMyType();
		if (numberOfCalls > 1) {
			if (FeatureManager.isPildykPhoneCustomized()) {
				dateStringToDisplay = dateStringToDisplay + " (" + Integer.toString(numberOfCalls) + ")";
			}
			else {
				nameStringToDisplay = nameStringToDisplay + " (" + Integer.toString(numberOfCalls) + ")";
			}
		}
		
		nameView.setText(nameStringToDisplay);
		dateView.setText(dateStringToDisplay);
		
		// Date and time colours are reset to the default on every bind.
		dateView.setTextColor(m_NameEntryDefaultColor);
		timeView.setTextColor(m_NameEntryDefaultColor);
		
		ImageView icon = (ImageView)convertView.findViewById(R.id.call_log_entry_icon);
		
		int callType = item.getCallType();

		// The internal log numbers call types differently from the platform CallLog constants,
		// hence two switches; a missed call gets a red name in both.
		if (FeatureManager.useInternalCallLog()) {
			// Internal call log types: 0 incoming, 1 missed, 2 outgoing
			switch (callType) {
			case 0:
				icon.setImageDrawable(m_CallTypeIncomingDrawable);
				nameView.setTextColor(m_NameEntryDefaultColor);
				break;
				
			case 1:
				icon.setImageDrawable(m_CallTypeMissedDrawable);
				nameView.setTextColor(Color.parseColor("#f20000"));
				break;
				
			case 2:
				icon.setImageDrawable(m_CallTypeOutgoingDrawable);
				nameView.setTextColor(m_NameEntryDefaultColor);
				break;
				
			default:
				// Unknown types get an invisible image and the default colour so a recycled row
				// does not show a stale icon or colour.
				icon.setImageResource(R.drawable.invisible_background);
				nameView.setTextColor(m_NameEntryDefaultColor);
				break;
			}			
		}
		else {
			switch (callType) {
			case CallLog.Calls.INCOMING_TYPE:
				icon.setImageDrawable(m_CallTypeIncomingDrawable);
				nameView.setTextColor(m_NameEntryDefaultColor);
				break;
				
			case CallLog.Calls.OUTGOING_TYPE:
				icon.setImageDrawable(m_CallTypeOutgoingDrawable);
				nameView.setTextColor(m_NameEntryDefaultColor);
				break;
				
			case CallLog.Calls.MISSED_TYPE:
				icon.setImageDrawable(m_CallTypeMissedDrawable);
				nameView.setTextColor(Color.parseColor("#f20000"));
				break;

			default:
				icon.setImageResource(R.drawable.invisible_background);
				nameView.setTextColor(m_NameEntryDefaultColor);
				break;
			}
		}
		
		// SetSelectedItem only stores the position, so the highlight appears when rows are next
		// bound.
		if (m_selected_entry == position) {
			convertView.setBackgroundColor(m_bgFocus);
		}
		else {
			convertView.setBackgroundColor(m_bgUnfocus);
		}
		
		return convertView;
	}
	
	public void SetSelectedItem(int position) {
		m_selected_entry = position;
	}
	

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		updateTime();
	}
	
	public void updateTime() {
		Calendar ReferenceTime = Calendar.getInstance();
		// Boundaries are recomputed only when none exist yet or the day of year has changed since
		// the last computation.
		if (TodayTime == null || ReferenceTime.get(Calendar.DAY_OF_YEAR) != TodayTime.get(Calendar.DAY_OF_YEAR)) {
			// Each roll subtracts the field's current value within that field only and leaves the
			// date untouched, so the result is midnight today; for example, 14:30:15.250 becomes
			// 00:00:00.000.
			ReferenceTime.roll(Calendar.HOUR_OF_DAY, -ReferenceTime.get(Calendar.HOUR_OF_DAY));
			ReferenceTime.roll(Calendar.MINUTE, -ReferenceTime.get(Calendar.MINUTE));
			ReferenceTime.roll(Calendar.SECOND, -ReferenceTime.get(Calendar.SECOND));
			ReferenceTime.roll(Calendar.MILLISECOND, -ReferenceTime.get(Calendar.MILLISECOND));
			TodayTime = (Calendar)ReferenceTime.clone();
			
			// Example: on a Wednesday, yesterday is Tuesday 00:00 and the week boundary is the
			// previous Wednesday 00:00, one day plus six days back.
			ReferenceTime.add(Calendar.DAY_OF_YEAR, -1);
			YesterdayTime = (Calendar)ReferenceTime.clone();
			
			ReferenceTime.add(Calendar.DAY_OF_YEAR, -6);
			ThisWeekTime = ReferenceTime;
			
			notifyDataSetChanged();
		}
	}
	
	protected String formatDateString(CallLogItem item, TextView timeView, boolean alwaysTime) {
		String dateString;
		boolean ShowTime = alwaysTime;
		
		long epocTime = item.getDate();
		Calendar callItemTime = Calendar.getInstance();
		callItemTime.setTimeInMillis(epocTime);
		
		// Comparisons are strict, so a call exactly at a boundary falls in the older bucket. Calls
		// from today always show their time, and their date label may be empty.
		if (TodayTime.compareTo(callItemTime) < 0) {
			ShowTime = true;
			if (m_custom.IsShowingTodayInCallLog()) {
				dateString = m_context.getResources().getString(R.string.calllog_today);
			}
			else {
				dateString = "";
			}
		}
		else if (YesterdayTime.compareTo(callItemTime) < 0) {
			dateString = m_context.getResources().getString(R.string.calllog_yesterday);
		}
		else if (ThisWeekTime.compareTo(callItemTime) < 0) {					
			// Weekday name in the default locale, with its first letter upper-cased.
			SimpleDateFormat formatter = new SimpleDateFormat("EEEE", Locale.getDefault());
			dateString = formatter.format(callItemTime.getTime());
			// Capitalize first letter if longer then 1 chars.
			if (dateString.length() <= 1) {
				dateString = dateString.toUpperCase(Locale.getDefault());
			}
			else {
				dateString = dateString.substring(0, 1).toUpperCase(Locale.getDefault()) + dateString.substring(1);
			}
		}
		else {
			// Calls before the seven-day boundary show a full numeric date.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			dateString = formatter.format(callItemTime.getTime());	
		}
		
		// Update the time textviews
		if (ShowTime) {
			String timeString;
			// Get the time format (12 or 24 hour)
			if(DateFormat.is24HourFormat(m_context)) {
				SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
				timeString = formatter.format(callItemTime.getTime());
			}
			else {
				SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a", Locale.getDefault());
				timeString = formatter.format(callItemTime.getTime());
			}
			timeView.setText(timeString);
			timeView.setVisibility(View.VISIBLE);
		}
		else {
			timeView.setVisibility(View.GONE);
		}
		
		
		return dateString;
	}
}
