/*
 * Writes the app's call records into either an internal SQLite table or the platform call log,
 * chosen per call by FeatureManager.useInternalCallLog, and later patches the duration of a record
 * or deletes a recent one. addItem inserts a record at call start. In the platform log,
 * updateEndTimeNativeCallLog later finds that record again by number and start time to set its
 * duration, so both sides must agree on the withheld-number substitute and on scaling the start
 * time by 1000 for the date. removeLatestItem works on the platform log only, scanning a bounded
 * number of the newest rows for a matching number and type.
 */
package com.ixsarix.uniphone.jni;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CallLog;
import android.text.format.Time;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.calllog.CallLogDatabaseHelper;
import com.ixsarix.uniphone.calllog.CallLogDatabaseMethods;
import com.ixsarix.uniphone.wrappers.CcallLogItem;

public class CcallLogDatabase
{

    /**
     * Row counts compared against the result of the delete in removeLatestItem.
     */
    private static final int NO_ROWS                = 0;
    private static final int ONE_ROW                = 1;
    
    /**
     * Values for the platform log's new flag; only missed calls are stored as new.
     */
    private static final int IS_NOT_NEW_CALL        = 0;
    private static final int IS_NEW_CALL            = 1;
    
	private static final String LOG_TAG				= "CcallLogDatabase";
	
    /**
     * Stored in place of an empty number; updateEndTime applies the same substitute so the later
     * lookup by number still finds the row.
     */
    private static final String WITHHELD_NUMBER_STRING = "-1";

	/**
	 * The service's test-call number is skipped entirely. Exceptions from the platform provider
	 * are logged and dropped, while the internal path has no such catch, so its failures reach the
	 * caller.
	 */
	public static void addItem(CcallLogItem aCallLogItem)
	{
	    UniPhoneLog.d(LOG_TAG,"Adding name: " + aCallLogItem.getName()+ " with Number: "+aCallLogItem.getNumber());
	    
	    final UniPhoneService service = UniPhoneService.getInstance();

	    //
	    // Check if the item is a test call of the dual mode service and in such case don't add
	    // the call to the call log.
	    //
	    if (!service.getApplicationContext().getString(R.string.voip_test_call_number).equals(aCallLogItem.getNumber())) {
	        if (FeatureManager.useInternalCallLog()) {
	            addItemToInternalCallLog(aCallLogItem);
	        } else {
	            try {
	                addItemToNativeCallLog(aCallLogItem);
	                // Suppress any exception thrown by the call log provider
	            } catch (Exception e) {
	                UniPhoneLog.e(LOG_TAG, e.getMessage());
	            }
	        }
	    }
        UniPhoneLog.d(LOG_TAG,"Ending adding of call log entry");
    }
	
	/**
	 * Builds one row for the call_log table and inserts it through the shared helper's writable
	 * database. The start time is scaled by 1000 for the date column, while duration is the plain
	 * difference; for example, start 100 and end 160 give date 100000 and duration 60.
	 */
	private static void addItemToInternalCallLog(CcallLogItem aCallLogItem){
	    
	    String Number;
	    
	    //Make sure no null is sent to the database
	    if(aCallLogItem.getNumber().length()>0)
	    {
	    	Number = aCallLogItem.getNumber();
	    }
	    else
	    {
	    	Number = WITHHELD_NUMBER_STRING;
	    }
	    String Name = aCallLogItem.getName();
	    
	    long   Date 	= aCallLogItem.getStartTime()*1000L;
	    long   Duration = aCallLogItem.getEndTime()-aCallLogItem.getStartTime();    

	    ContentValues cv = new ContentValues();
	    cv.put("number", Number);
	    cv.put("name", Name);
	    cv.put("date", Date);
	    cv.put("duration", Duration);

	    //Could be incoming, outgoing or missed
	    switch(aCallLogItem.getType()){
	    case 0: 
	    	cv.put("calltype", 0);
	    	break;
	    case 1: 
	    	cv.put("calltype", 1);
	    	break;
	    case 2: 
	    	cv.put("calltype", 2);
	    	break;
	    default: UniPhoneLog.e(LOG_TAG,"Help, incorrect call log state");
	    }


	    
	    //Make sure that it works, and if not log an error    
        SQLiteDatabase db = CallLogDatabaseHelper.getInstance(UniPhoneService.getInstance()).getWritableDatabase();
        // insert returns -1 on failure, which is only logged; the database is closed either way.
        if(db.insert("call_log", null, cv)==-1){
    		UniPhoneLog.d(LOG_TAG,"Failed add entry to internal Call log database");
    	}

    	//Close database
        db.close();
	    
		
	}

	/**
	 * Builds the same row content as the internal path, keyed by the platform CallLog.Calls
	 * columns, and inserts it through the content resolver. It also sets the new flag so that only
	 * missed calls count as unseen.
	 */
	private static void addItemToNativeCallLog(CcallLogItem aCallLogItem) {
		ContentResolver cr = UniPhoneService.getInstance().getContentResolver();
		
        final String callLogNumberField    = CallLog.Calls.NUMBER;
        final String callLogNameField      = CallLog.Calls.CACHED_NAME;
        final String callLogDateField      = CallLog.Calls.DATE;
        final String callLogDurationField  = CallLog.Calls.DURATION;
        final String callLogTypeField      = CallLog.Calls.TYPE;		
        final String callLogNewField	   = CallLog.Calls.NEW;
	    
        String Number;
     
        //Make sure no null is sent to the database
        if(aCallLogItem.getNumber().length()>0){
            Number = aCallLogItem.getNumber();
        }else{
            Number = WITHHELD_NUMBER_STRING;
        }
        String Name           = aCallLogItem.getName();
        
	    long   Date           = aCallLogItem.getStartTime()*1000L;
	    long   Duration       = aCallLogItem.getEndTime()-aCallLogItem.getStartTime();    
        
	    ContentValues cv = new ContentValues();
	    cv.put(callLogNumberField, Number);
	    cv.put(callLogNameField, Name);
	    cv.put(callLogDateField, Date);
	    cv.put(callLogDurationField, Duration);

	    // Item types 0, 1 and 2 map to incoming, missed and outgoing calls
	    switch(aCallLogItem.getType()){
	    case 0:
            cv.put(callLogTypeField,CallLog.Calls.INCOMING_TYPE);
            cv.put(callLogNewField,IS_NOT_NEW_CALL);
	        break;
	    case 1: 
	        cv.put(callLogTypeField,CallLog.Calls.MISSED_TYPE);
	        cv.put(callLogNewField,IS_NEW_CALL);
	        break;
	    case 2:
	        cv.put(callLogTypeField,CallLog.Calls.OUTGOING_TYPE);
	        cv.put(callLogNewField,IS_NOT_NEW_CALL);
	        break;
	    default: 
	        UniPhoneLog.e(LOG_TAG,"Help, incorrect call log state");
	    }
	
		cr.insert(CallLog.Calls.CONTENT_URI,cv);

	}

	public static void getItems() {
		UniPhoneLog.e(LOG_TAG, "getItems NOT IMPLEMENTED");

	}

	public static void removeAllItems() {
		UniPhoneLog.e(LOG_TAG, "removeAllItems NOT IMPLEMENTED");
	}

	public static void removeInterceptedItem(String saNumber) {
		UniPhoneLog.e(LOG_TAG, "removeInterceptedItem NOT IMPLEMENTED");
	}

	public static void removeItem(CcallLogItem aCallLogItem, boolean baSameDay) {
		UniPhoneLog.e(LOG_TAG, "removeItem NOT IMPLEMENTED");
	}

	/**
	 * Deletes the newest platform-log row, among the last naNrOfItemsToCheck, whose number and
	 * type match, and returns true only when exactly one row was removed. Rows are read in the
	 * provider's default order, newest first, and the scan stops at the first successful delete. A
	 * delete that removes zero rows or several rows leaves the result false, and the scan goes on
	 * to older rows.
	 */
	public static boolean removeLatestItem(int naCallLogItemType, String saNumber, int naNrOfItemsToCheck) 
	{
	    boolean bResult 	= false;
		UniPhoneLog.d(LOG_TAG, "removeLatestItem");

	    ContentResolver cr = UniPhoneService.getInstance().getContentResolver();
	    
	    // LIMIT is appended to the sort order text to cap how many recent rows are read; for
	    // example, 5 reads the five newest.
	    final String sortOrderWithLimit =  CallLog.Calls.DEFAULT_SORT_ORDER + " LIMIT " + naNrOfItemsToCheck; 
	    String[] projection = { CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE };
	    String sId        = null;
	    String sNumber    = null;
	    int    nType;
	    long   lDate      = 0;
	    int    callLogType;
	    
	    // Item types 0, 1 and 2 map to incoming, missed and outgoing calls
	    switch(naCallLogItemType){
	    case 0:
	        callLogType  = CallLog.Calls.INCOMING_TYPE;
	        break;
	    case 1:
	        callLogType  = CallLog.Calls.MISSED_TYPE;
	        break;
	    case 2:
	        callLogType  = CallLog.Calls.OUTGOING_TYPE;
	        break;
	    default:
	        callLogType  = CallLog.Calls.INCOMING_TYPE;
	    }
        
        Cursor c = cr.query
            ( 
                CallLog.Calls.CONTENT_URI, 
                projection, 
                null,  // selection 
                null,  // selectionArgs
                sortOrderWithLimit
            );
		
		// A null cursor is reported as an empty log; a cursor with no rows simply yields false.
		if( c != null ) 
		{
			if( c.getCount() > 0 ) 
			{
			    while( c.moveToNext() == true && bResult==false )
			    {
					sId         = c.getString( c.getColumnIndex( CallLog.Calls._ID ) );
					sNumber     = c.getString( c.getColumnIndex( CallLog.Calls.NUMBER ) );
					nType       = c.getInt(    c.getColumnIndex( CallLog.Calls.TYPE ) );
					lDate       = c.getLong(   c.getColumnIndex( CallLog.Calls.DATE ) );
					
					//
					// Check so the data matches
					//
					if( sNumber.equals( saNumber ) && (nType == callLogType) )
					{
					    // The start time is formatted only for the log messages.
					    Time t      = new Time();
					    t.set( lDate );
						String ts   = t.toString();

					    // Deleting by _ID targets exactly the row just read.
					    int nNumberOfRowsDeleted = cr.delete
							( 
								CallLog.Calls.CONTENT_URI,
								CallLog.Calls._ID + "= ?", 
								new String[] { sId }
							);
						
						if( nNumberOfRowsDeleted == NO_ROWS )
						{
							UniPhoneLog.e( LOG_TAG, "removeLatestItem, Failed to removed entry: " + saNumber + " with timestamp: " + ts);
						}
						else if( nNumberOfRowsDeleted == ONE_ROW )
						{
							bResult = true;
							UniPhoneLog.d( LOG_TAG, "removeLatestItem, Removed entry: " + saNumber + " with timestamp: " + ts);
						}
						else
						{
							UniPhoneLog.e( LOG_TAG, "removeLatestItem, Removed more than one entry, call log just got corrupt");
						}
					}
				}
			}
			c.close();
		}
		else 
		{
			UniPhoneLog.e( LOG_TAG, "removeLatestItem, call log is empty");
		}
		
	    return( bResult );
	}

	public static void removeOldestItem() {
		UniPhoneLog.e(LOG_TAG, "RemoveOldestItem is NOT IMPLEMENTED");
	}

	public static void replaceLatestNumber(String saNumber,
			CcallLogItem aCallLogItemPtr,
			int naNrOfItemsToCheck) 
	{
		UniPhoneLog.e(LOG_TAG, "replaceLastNumber is NOT IMPLEMENTED");	
	}


	/**
	 * Mutates the passed item so that an empty number becomes the withheld substitute, matching
	 * what addItem stored, before routing to the same kind of log that addItem chose.
	 */
	public static void updateEndTime(long laCallLogTime, CcallLogItem aCallLogItemPtr)
	{
    	UniPhoneLog.d(LOG_TAG, "updateEndTime");
		if(aCallLogItemPtr.getNumber().length()==0){
			aCallLogItemPtr.setNumber(WITHHELD_NUMBER_STRING);
		}

		if (!FeatureManager.useInternalCallLog()) {
		    updateEndTimeNativeCallLog(laCallLogTime, aCallLogItemPtr);
		} else {
    		CallLogDatabaseMethods.updateEndTime(laCallLogTime, aCallLogItemPtr);
		}
		
	}
	
    /**
     * Finds the row written by addItemToNativeCallLog, by number and by a date equal to the start
     * time times 1000, and sets its duration to laCallLogTime minus the start time. Rows come
     * newest first, and only the first date match is updated; with no match nothing changes. For
     * example, start 1000 and end 1045 match date 1000000 and store duration 45.
     */
    public static void updateEndTimeNativeCallLog(final long laCallLogTime, final CcallLogItem aCallLogItemPtr) {
        
        UniPhoneLog.d(LOG_TAG,"Updating end time for name: " + aCallLogItemPtr.getName() + " with Number: "+ aCallLogItemPtr.getNumber());

        final long duration = laCallLogTime - aCallLogItemPtr.getStartTime();

        final ContentResolver cr = UniPhoneService.getInstance().getContentResolver();

        String[] projection = null;
        String selection = CallLog.Calls.NUMBER + " = ?";
        String[] selectionArgs = new String[] { aCallLogItemPtr.getNumber() };
        String sortOrder = CallLog.Calls.DATE + " DESC";

        Cursor c = cr.query(CallLog.Calls.CONTENT_URI, projection, selection, selectionArgs, sortOrder);

        boolean continueSearch = true;

        // The loop also ends when the cursor is null or has no more rows.
        while (c != null && c.moveToNext() == true && continueSearch) {
            final long date = c.getLong(c.getColumnIndex(CallLog.Calls.DATE));
            if (date == aCallLogItemPtr.getStartTime() * 1000L) {
                // This is the item which we were looking for and which we will update.
                continueSearch = false;
                final String id = c.getString(c.getColumnIndex(CallLog.Calls._ID));

                // Update the item with the correct end time
                ContentValues values = new ContentValues();
                values.put(CallLog.Calls.DURATION, duration);
                cr.update(CallLog.Calls.CONTENT_URI, values, CallLog.Calls._ID + "=" + id, null);
            }
        }

        // The cursor is closed whether or not a row was updated.
        if (c != null && !c.isClosed()) {
            c.close();
        }

    }
	
	public static void updateItemType(int naCallLogItemType, CcallLogItem aCallLogItemPtr) {
		UniPhoneLog.e(LOG_TAG, "updateItemType NOT IMPLEMENTED");
	}

}
