package com.ixsarix.uniphone.calllog;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One row of the call log list: the latest call to or from a number, together with the other
 * calls of that number (its sub-calls) that the list folds into it.
 *
 * The call type is the one of the log it comes from: 0 incoming, 1 missed, 2 outgoing for the
 * internal log, CallLog.Calls.TYPE for the platform log.
 */
public class CallLogItem implements Parcelable {

	private String m_sNumber;
	private long m_lDate;
	private long m_lDuration;
	private int m_nCallType = -1;
	private ArrayList<CallLogItem> m_Calls = new ArrayList<CallLogItem>();

	/**
	 * @param number The number, "-1" for a withheld number
	 * @param date The start of the call, epoch milliseconds
	 * @param duration The length of the call in seconds
	 */
	public CallLogItem(String number, long date, long duration) {
		m_sNumber = number;
		m_lDate = date;
		m_lDuration = duration;
	}

	public String getNumber() {
		return m_sNumber;
	}

	public long getDate() {
		return m_lDate;
	}

	public long getDuration() {
		return m_lDuration;
	}

	public int getCallType() {
		return m_nCallType;
	}

	public void setCallType(int callType) {
		m_nCallType = callType;
	}

	/** Adds a call of the same number to this item. */
	public void addCall(CallLogItem call) {
		m_Calls.add(call);
	}

	/** @return The live list of the other calls of this number (adapters use it as backing list). */
	public List<CallLogItem> getCalls() {
		return m_Calls;
	}

	/**
	 * @return The number of calls this row stands for: the item itself and its sub-calls of the
	 * same type on the same day.
	 */
	public int getNumberOfCallsWithMyType() {
		int count = 1;
		Calendar myDay = Calendar.getInstance();
		myDay.setTimeInMillis(m_lDate);
		Calendar day = Calendar.getInstance();
		for (CallLogItem call : m_Calls) {
			if (call == this || call.m_nCallType != m_nCallType) {
				continue;
			}
			day.setTimeInMillis(call.m_lDate);
			if (day.get(Calendar.YEAR) == myDay.get(Calendar.YEAR) &&
					day.get(Calendar.DAY_OF_YEAR) == myDay.get(Calendar.DAY_OF_YEAR)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Two items are equal when they describe the same call (number, date, duration, type), so a
	 * list rebuilt from the database still finds the selected item.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof CallLogItem)) {
			return false;
		}
		CallLogItem other = (CallLogItem) o;
		return m_lDate == other.m_lDate && m_lDuration == other.m_lDuration && m_nCallType == other.m_nCallType
				&& (m_sNumber == null ? other.m_sNumber == null : m_sNumber.equals(other.m_sNumber));
	}

	@Override
	public int hashCode() {
		return (m_sNumber == null ? 0 : m_sNumber.hashCode()) * 31 + (int) (m_lDate ^ (m_lDate >>> 32));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The sub-calls refer to each other in cycles, so only one level is written: the sub-calls
	 * come back without sub-calls of their own.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		writeCall(dest);
		dest.writeInt(m_Calls.size());
		for (CallLogItem call : m_Calls) {
			call.writeCall(dest);
		}
	}

	private void writeCall(Parcel dest) {
		dest.writeString(m_sNumber);
		dest.writeLong(m_lDate);
		dest.writeLong(m_lDuration);
		dest.writeInt(m_nCallType);
	}

	private static CallLogItem readCall(Parcel in) {
		CallLogItem item = new CallLogItem(in.readString(), in.readLong(), in.readLong());
		item.m_nCallType = in.readInt();
		return item;
	}

	public static final Parcelable.Creator<CallLogItem> CREATOR = new Parcelable.Creator<CallLogItem>() {
		@Override
		public CallLogItem createFromParcel(Parcel in) {
			CallLogItem item = readCall(in);
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				item.m_Calls.add(readCall(in));
			}
			return item;
		}

		@Override
		public CallLogItem[] newArray(int size) {
			return new CallLogItem[size];
		}
	};
}
