/*
 * Static helpers for the phone UI: shared string constants and notification ids, range and
 * touch-bounds checks, a call duration clock string, alert dialogs built from a DialogContent, a
 * picker for a contact with several numbers, toasts from string resources, and loading a contact's
 * photo into an ImageView.
 */
package com.ixsarix.uniphone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixsarix.uniphone.phone.IdleView;
import com.ixsarix.uniphone.phone.PickUpContactPhoneView;
import com.ixsarix.uniphone.phone.contacts.ContactsLookup;
import com.ixsarix.uniphone.wrappers.Contact;

import java.io.InputStream;
import java.util.Locale;

public class UiUtilities 
{
	public static final String LINEFEED = "\n";
	public static final String EQUALS = "=";
	public static final String GREATER_THAN = ">";
	public static final String LESS_THAN = "<";
	public static final String QUESTION_MARK = "?";
	public static final String DASH = "-";
	public static final String MINUS = "-";
	public static final String UNDERSCORE = "_";
	public static final String LEFT_PARENTHESIS = "(";
	public static final String RIGHT_PARENTHESIS = ")";
	public static final String SLASH = "/";
	public static final String SPACE = " ";
	public static final String COLON = ":";
	
	public static final String NEWLINE = "\n";
	
	/**
	 * Each notification kind has its own id; posting with an id already in use replaces the
	 * earlier notification.
	 */
	public static final int SIP_MESSAGE_NOTIFICATION_ID = 1;
	public static final int INCOMING_INVITE_NOTIFICATION_ID = 2;
	public static final int CALL_STATUS_NOTIFICATION_ID = 3;
	public static final int MISSED_CALLS_NOTIFICATION_ID = 4;
	public static final int CALL_ACTIVE_NOTIFICATION_ID = 5;
	public static final int REGISTRATION_ERROR_NOTIFICATION_ID = 6;

	public static final int SECOND_IN_MILLSECONDS = 1000;

	private static final String CLOCK_FORMAT = "%s:%s:%s";
	private static final String CLOCK_FORMAT_NO_HOURS = "%s:%s";
	private static final int NO_HOURS = 0;
	/**
	 * Formatted with NUMBER_OF_CLOCK_DIGITS it becomes "%02d", so 5 is printed as "05".
	 */
	private static final String CLOCK_ENTITY_FORMAT = "%%0%dd";
	private static final int NUMBER_OF_CLOCK_DIGITS = 2;

	private static final int SECONDS_IN_AN_HOUR = 60*60;
	private static final int SECONDS_IN_A_MINUTE = 60;

	private static final String LOG_TAG = "UiUtilities";
	
	/**
	 * Inclusive at both ends when the bounds are in order; when reversed the range is (greater,
	 * lower], so (5, 10, 0) is true but (0, 10, 0) is false.
	 */
	public static boolean isBetweenValues(float aValue, float aLowerValue, float aGreaterValue)
	{
		boolean lBetweenVlaues = false;
		
		if (aLowerValue <= aGreaterValue)
		{
			if (aValue >= aLowerValue && aValue <= aGreaterValue)
			{
				lBetweenVlaues = true;
			}
		}
		else
		{
			if (aValue <= aLowerValue && aValue > aGreaterValue)
			{
				lBetweenVlaues = true;
			}
		}
		
		return lBetweenVlaues;
	}
	
	/**
	 * Compares the event's own x and y against the view's size, so they are taken as coordinates
	 * relative to the view; points on the right or bottom edge count as inside.
	 */
	public static boolean isMotionEventWithinView(MotionEvent aMotionEvent, View aView)
	{
			
		float leftX = aMotionEvent.getX();
		float topY = aMotionEvent.getY();
		float rightX = aView.getWidth();
		float bottomY = aView.getHeight();
		
		//If any of the coordinates are beyond the View, return false.
		return !(leftX < 0 || leftX > rightX || topY < 0 || topY > bottomY);
	} 
	
	
	/**
	 * laStartTime must come from SystemClock.uptimeMillis, and naOffsetCallDuration adds whole
	 * seconds. Start 10,000 ms, now 75,500 ms, offset 0 gives 65 s and "01:05"; 3,725 s gives
	 * "01:02:05".
	 */
	public static String getCallDuration(long laStartTime, int naOffsetCallDuration)
	{
		long currentTime = SystemClock.uptimeMillis();
		long duration = currentTime - laStartTime + naOffsetCallDuration * SECOND_IN_MILLSECONDS;
		
	    long lDurationInSeconds = (duration / SECOND_IN_MILLSECONDS);
	    
	    String clockEntityFormat = String.format(Locale.getDefault(), CLOCK_ENTITY_FORMAT, NUMBER_OF_CLOCK_DIGITS);
	    
	    String seconds = String.format(clockEntityFormat, (lDurationInSeconds % SECONDS_IN_A_MINUTE));
	    String minutes = String.format(clockEntityFormat, (lDurationInSeconds % SECONDS_IN_AN_HOUR) / SECONDS_IN_A_MINUTE);
	    long longValueHours = lDurationInSeconds / SECONDS_IN_AN_HOUR;
	    String formattedClock;
	    
	    if (longValueHours == NO_HOURS)
	    {
	    	formattedClock = String.format(CLOCK_FORMAT_NO_HOURS, minutes, seconds);
	    }
	    else
	    {
	    	String hours = String.format(clockEntityFormat, longValueHours);
	    	formattedClock = String.format(CLOCK_FORMAT, hours, minutes, seconds);
	    }
	  
	    return formattedClock;
	}

	/**
	 * Returns false and shows nothing when there is no context; an icon id of -1 means no icon,
	 * and each button gets its label from resources and its listener from the content.
	 */
	public static boolean popUpDialog(DialogContent aDialogContent)
	{
		boolean bResult = false;
		
		if(aDialogContent.getContext() != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(aDialogContent.getContext());
			
			if(aDialogContent.getIconId() != -1)
			{
				builder.setIcon(aDialogContent.getIconId());
			}

			if(aDialogContent.getTitle() != null)
			{
				builder.setTitle(aDialogContent.getTitle());	
			}
						
			if(aDialogContent.getMessage() != null)
			{
				builder.setMessage(aDialogContent.getMessage());
			}
			
			if(aDialogContent.isNegativeButton())
			{
				builder.setNegativeButton(R.string.dialog_negative_button, aDialogContent.getNegativeButtonListener());		
			}
			
			if(aDialogContent.isNeutralButton())
			{
				builder.setNeutralButton(R.string.dialog_neutral_button, aDialogContent.getNeutralButtonListener());
			}
			
			if(aDialogContent.isPositiveButton())
			{
				builder.setPositiveButton(R.string.dialog_positive_button, aDialogContent.getPositiveButtonListener());
			}
			
			AlertDialog dialog = builder.create();
			dialog.show();
			
			bResult = true;
		}
		
		return bResult;
	}
	
	
	/**
	 * Only an IdleView gets a title; for other views the title is null.
	 */
	public static void popUpMultiNumberSelectionDialog(Contact aContact, Context aContext, PickUpContactPhoneView aView)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(aContext);

		String title = null;
		if(aView instanceof IdleView)
		{
			title = aContext.getResources().getString(R.string.multiple_number_select_dialog_title_call_number);
		}
		
		builder.setTitle(title);
		
		String[] numbers = aContact.getNumbers().toArray(new String[aContact.getNumbers().size()]);
		// Items are listed in the contact's number order, so the clicked index maps straight back
		// into the same array.
		builder.setItems(numbers, createDialogOnClickListener(aView, numbers));

		final AlertDialog dialog = builder.create();
		
		dialog.show();
	}
	
	private static DialogInterface.OnClickListener createDialogOnClickListener(final PickUpContactPhoneView aView, final String[] saNumbers)
	{
		return new DialogInterface.OnClickListener()
		{
		    @Override
		    public void onClick(DialogInterface dialog, int which) 
		    {
		    	aView.handleSelectedNumber(saNumbers[which]);
		    }
		};
	}
	
	/**
	 * A null context is ignored and no toast is shown.
	 */
	public static void popUpStringFromResources(Context aContext, int naResStringId)
	{
		if(aContext != null)
		{
			Toast.makeText(aContext, naResStringId, Toast.LENGTH_LONG).show();
		}	
	}
	
	/**
	 * Finds the contact by a partial number and decodes its photo stream; the stream is closed
	 * after decoding and a close error is only logged.
	 */
	public static void setContactImage(Context aContext, ImageView aImageView, String saContactNumber)
	{
		boolean bFoundImage = false;
		Contact c = ContactsLookup.getContactFromPartialNumber(saContactNumber);

		if(c != null)
		{	
			InputStream inputStream = c.getContactImageInputStream(aContext, true);
			if (inputStream != null)
			{
				aImageView.setImageBitmap(BitmapFactory.decodeStream(inputStream));
				bFoundImage = true;
				
					try 
					{
						inputStream.close();
					} 
					catch (Exception e) 
					{
						UniPhoneLog.e(LOG_TAG, e.toString());
					}
			}
		}
		
		// Falls back to the default picture when no contact is found or it has no photo stream.
		if(!bFoundImage)
		{
			if(FeatureManager.isNosCustomized())
			{
				aImageView.setImageResource(R.drawable.default_contact_picture);
			}
			else
			{
				aImageView.setImageResource(R.drawable.default_contact_picture);
			}
		}
	}
}
