/*
 * Base activity for the phone screens; static fields hold the call state, so every subclass
 * instance sees what any of them stores. setCallID records the active and held calls, each as an
 * id and its info, and m_PhoneViewState records the screen mode. The isActiveCall and isHeldCall
 * checks compare against those records. The call-button helpers use them to set a button's enabled
 * state and look, and PerformCallButtonAction turns a press into a dial, a join or a transfer
 * through Cphone.
 */
package com.ixsarix.uniphone;

import android.annotation.SuppressLint;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixsarix.uniphone.jni.Ccontacts;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;
import com.ixsarix.uniphone.wrappers.Contact;

public abstract class UniphoneFragmentActivity extends FragmentActivity implements
		MainViewCommunicator {

	/**
	 * Each mode carries an integer code from 0 to 3.
	 */
	public enum ePhoneViewState
	{
		IDLE(0), CALL(1), CALL_CONNECT(2), CALL_ADDCALL(3);
		private int viewState;

		ePhoneViewState(int code) {
			viewState = code;
		}

		public int getViewState() {
			return viewState;
		}
		
		/**
		 * An unknown code falls back to IDLE; for example, 7 gives IDLE.
		 */
		public static ePhoneViewState getPhoneViewStateCode(int aCode)
		{
			ePhoneViewState ret = IDLE;
			switch(aCode)
			{
			case 0: ret = IDLE; break;
			case 1: ret = CALL; break;
			case 2: ret = CALL_CONNECT; break;
			case 3: ret = CALL_ADDCALL; break;
			}
			return ret;
		}
	}
	
	/**
	 * These static fields are null when no active or held call is recorded.
	 */
	protected static CcallId  m_CallIdCurrent = null;
	protected static CcallInfo m_CallInfoCurrent = null;
	protected static CcallId m_CallIdOnHold = null;
	protected static CcallInfo m_CallInfoOnHold = null;

	
	/**
	 * Starts in IDLE for every subclass until a state is set.
	 */
	protected static ePhoneViewState m_PhoneViewState = ePhoneViewState.IDLE;
	
	@Override
	public ePhoneViewState getPhoneViewState() {
		return m_PhoneViewState;
	}
	
	@Override
	public boolean isActiveCall(CcallId aCallId)
	{
		boolean ret = false;
		if(m_CallIdCurrent != null)
		{
			// Returns false when no active call id is stored.
			ret = m_CallIdCurrent.equals(aCallId);
		}
		return ret;
	}

	@Override
	public boolean isActiveCall(String sNumber)
	{
		boolean ret = false;
		if(m_CallInfoCurrent != null)
		{
			// Matches by the stored info's number; returns false when no active call info is
			// stored.
			ret = m_CallInfoCurrent.getNumber().equals(sNumber);
		}
		return ret;
	}

	@Override
	public boolean isHeldCall(CcallId aCallId) {

		boolean ret = false;
		if(m_CallIdOnHold != null)
		{
			ret = m_CallIdOnHold.equals(aCallId);
		}
		return ret;	
		
	}

	@Override
	public boolean isHeldCall(String sNumber)
	{
		boolean ret = false;
		if(m_CallInfoOnHold != null)
		{
			ret = m_CallInfoOnHold.getNumber().equals(sNumber);
		}
		return ret;	
	}
	
	/**
	 * All four fields are replaced together, so a null argument clears that slot.
	 */
	@Override
	public void setCallID(CcallId aCallIdActive,CcallInfo  aCallInfoActive, CcallId aCallIdOnHold,CcallInfo  aCallInfoOnHold)
	{
		m_CallIdCurrent = aCallIdActive;
		m_CallInfoCurrent = aCallInfoActive;
		m_CallIdOnHold = aCallIdOnHold;
		m_CallInfoOnHold = aCallInfoOnHold;
	}
	
	@Override
	public void setCallButtonEnabledState(Button callBtn, String Number) {
		
		// A null or empty number always disables the button.
		if( (Number==null) || Number.isEmpty() )
		{
			callBtn.setEnabled(false);
		}
		else
		{
			// With no active call, any non-empty number can be called.
			if(m_CallInfoCurrent != null)
			{
				if(isActiveCall(Number))
				{
					callBtn.setEnabled(false);
				}
				else 
				{
					// In CALL_CONNECT the background shows transfer for the held number and
					// connect for any other; other states keep the current background.
					if(m_PhoneViewState == ePhoneViewState.CALL_CONNECT)
					{
						if(isHeldCall(Number))
						{	
							callBtn.setBackgroundResource(R.drawable.keypad_transferbtn_bg_selector);
						}
						else
						{
							callBtn.setBackgroundResource(R.drawable.keypad_connectbtn_bg_selector);	
						}
						callBtn.setEnabled(true);
					}
					else	
						callBtn.setEnabled(true);
				}
			}
			else
			{
				callBtn.setEnabled(true);
			}
		}
	}
	
	@Override
	public void setCallButtonAppearance(Button callBtn)
	{
		// CALL has no case, so the background is left as it is.
		switch(m_PhoneViewState)
		{
		case IDLE:
			callBtn.setBackgroundResource(R.drawable.keypad_callbtn_bg_selector);
			break;
		case CALL_CONNECT:
			callBtn.setBackgroundResource(R.drawable.keypad_connectbtn_bg_selector);
			break;
		case CALL_ADDCALL:
			callBtn.setBackgroundResource(R.drawable.keypad_addcallbtn_bg_selector);
			break;
		}
	}
	
	@Override
	public void setCallButtonAppearance(TextView callBtn, String Number) {
		
		int nIcon = 0;
		boolean Enabled = true;
		
		// Disabled for a null or empty number, or for the number of the call already active.
		if( (Number == null) || Number.isEmpty() || ((m_CallInfoCurrent != null) && Number.equals(m_CallInfoCurrent.getNumber())) )
			Enabled = false;			
		
		switch(m_PhoneViewState)
		{
			case IDLE:
				nIcon = R.string.phone_menu_call_icon;
			break;
			case CALL:
				// CALL returns early, so neither the text nor the enabled state is touched.
				return;
			case CALL_CONNECT:
							
				if(isHeldCall(Number))
				{
					nIcon = R.string.phone_menu_transfer_icon;
				}
				else
				{
					nIcon = R.string.phone_menu_connect_icon;					
				}
			break;
			case CALL_ADDCALL:
				nIcon = R.string.phone_menu_addcall_icon;
			break;
		}
		
		// nIcon is a string resource id, so the icon is set as the button's text.
		callBtn.setText(nIcon);			
		callBtn.setEnabled(Enabled);		
	}
	

	@Override
	@SuppressLint("RtlHardcoded")
	public void setCallButtonAppearance(TextView callBtn, int gravity, String Number) {
		
		// Resource ids are positive, so -1 marks that no selector was chosen.
		int Selector = -1;
		boolean Enabled = true;
		
		if( (Number == null) || Number.isEmpty() || ((m_CallInfoCurrent != null) && Number.equals(m_CallInfoCurrent.getNumber())) )
			Enabled = false;			
		
		switch(m_PhoneViewState)
		{
			case IDLE:
				Selector = R.drawable.keypad_callbtn_bg_selector;
			break;
			case CALL:
				return;
			case CALL_CONNECT:
				if(isHeldCall(Number))
				{
					Selector = R.drawable.keypad_transferbtn_bg_selector;					
				}
				else
				{
					Selector = R.drawable.keypad_connectbtn_bg_selector;					
				}
			break;
			case CALL_ADDCALL:
				Selector = R.drawable.keypad_addcallbtn_bg_selector;				
			break;
		}

		if(Selector > 0)
		{
			// Gravity picks which side gets the drawable, and NO_GRAVITY uses it as the
			// background. A combined or other value sets nothing, but the view still becomes
			// visible.
			switch(gravity)
			{
				case Gravity.LEFT:
					callBtn.setCompoundDrawablesWithIntrinsicBounds(Selector,0,0,0);
					break;
				case Gravity.TOP:
					callBtn.setCompoundDrawablesWithIntrinsicBounds(0,Selector,0,0);
					break;
				case Gravity.RIGHT:
					callBtn.setCompoundDrawablesWithIntrinsicBounds(0,0,Selector,0);
					break;
				case Gravity.BOTTOM:
					callBtn.setCompoundDrawablesWithIntrinsicBounds(0,0,0,Selector);
					break;
				case Gravity.NO_GRAVITY:
					callBtn.setBackgroundResource(Selector);
					break;
			}
			callBtn.setVisibility(View.VISIBLE);
		}
		else
		{
			 callBtn.setVisibility(View.INVISIBLE);
		}
		
		callBtn.setEnabled(Enabled);		
	}

	/**
	 * Idle dials once ready. Connecting with the held number joins the current and held calls, and
	 * any other number transfers the current call to it. Add-call dials at once. CALL does
	 * nothing.
	 */
	@Override
	public void PerformCallButtonAction(String Number,View view) {

		// The contact is looked up before the switch, so its name and name type are ready for each
		// branch.
		Contact contact = Ccontacts.getContact(Number);
		
		switch(m_PhoneViewState)
		{
			case IDLE:
				Cphone.dialCallIfReady(this,Number, contact.getName(), contact.getNameType(), false);
			break;			
			case CALL_CONNECT:
				if(isHeldCall(Number))
				{
					Cphone.transferCalls(m_CallIdCurrent, m_CallIdOnHold);
				}
				else
				{
					Cphone.transferCall(m_CallIdCurrent, Number, contact.getName());					
				}
			break;
			case CALL_ADDCALL:
				Cphone.dialCall(this,Number, contact.getName(), contact.getNameType(), false);				
			break;

		}
	
	}
	
}
