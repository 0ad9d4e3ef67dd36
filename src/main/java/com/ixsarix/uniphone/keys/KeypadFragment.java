package com.ixsarix.uniphone.keys;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UiUtilities;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneMainTabActivity;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.UniphoneFragmentActivity.ePhoneViewState;
import com.ixsarix.uniphone.actionbar.IActionbarFragment;
import com.ixsarix.uniphone.calllog.CallLogDatabaseMethods;
import com.ixsarix.uniphone.customized.CustomerModule;
import com.ixsarix.uniphone.jni.Ccontacts;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.phone.contacts.ContactsLookup;
import com.ixsarix.uniphone.wrappers.Contact;

public class KeypadFragment extends Fragment implements IActionbarFragment, OnClickListener, OnTouchListener {

	private GridView m_keypad;
	private Button m_callButton;
	private ImageView m_addContactButton;
	private ImageView m_callHome;
	private TextView m_contactView;
	private View m_eraserView;

	private int m_focusColor;
	private int m_unfocusedColor;

	private int m_focusTextColor;
	private int m_unfocusedTextColor;
	private int m_disabledTextColor;

	private UniPhoneMainTabActivity m_main;
	private CustomerModule m_custom;
	private TextView m_numberView;
	private View m_myView = null;
	private KeyAdapter m_adapter;

	private int m_EllipsisLength = 0;
	private int	m_orientation = 0;

	/**
	 * Never null in this class; empty means nothing has been typed.
	 */
	private String m_phoneNumber = ""; // phone number being shown in display
	private String m_contact = ""; // contact name being shown in display
	private KeyDTMFPlayback m_KeyPlayBack;

	private Handler m_keyHandler = new Handler();
	private View m_LastClickedView;
	/**
	 * Runs onLongClick on the view last touched down, once the hold reaches m_longClickTime.
	 */
	Runnable mLongPressed = new Runnable() {
		public void run() {
			onLongClick(m_LastClickedView);
		}
	};

	/**
	 * Hold threshold in milliseconds. It is also the step size for picking a subkey character in
	 * onLongClick.
	 */
	private long m_longClickTime = 500L;
	private long m_onClickDownTime = 0L;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_KeyPlayBack = KeyDTMFPlayback.instance();
		
		m_main = (UniPhoneMainTabActivity) getActivity();
	}

	// inflates the respective layout for the fragment
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int currentOrientation = getActivity().getResources().getConfiguration().orientation;
		// The same orientation reuses the existing view. It must first be detached from its old
		// parent, since a view can have only one parent.
		if (m_myView != null && m_orientation == currentOrientation) {
			if (m_myView.getParent() != null) {
				((ViewGroup) m_myView.getParent()).removeView(m_myView);
			}
		}
		else {
			// An orientation change inflates a fresh layout and resets the ellipsis length,
			// because the number field's width may differ.
			m_myView = inflater.inflate(R.layout.fragment_keypad, container, false);
			// Must run before initializeViews, which uses m_custom and the preloaded colors.
			PreloadResources();
			initializeViews();
			m_orientation = currentOrientation;
			m_EllipsisLength = 0;
		}
		return m_myView;
	}

	/**
	 * @brief Properly prepare view, initializing and supplying contents
	 */
	protected void initializeViews() {
		m_keypad = m_myView.findViewById(R.id.Keypad_Grid);
		if (m_keypad != null) {
			initializeKeypad(m_keypad);
		}

		m_numberView = m_myView.findViewById(R.id.CallNumberField);
		if (m_numberView != null) {
			m_numberView.setText(m_phoneNumber);
		}
		

		m_contactView = m_myView.findViewById(R.id.CallContactId);
		if (m_contactView != null) {
			m_contactView.setText(m_contact);
		}

		m_eraserView = m_myView.findViewById(R.id.EraseNumberField);
		if (m_eraserView != null) {
			m_eraserView.setOnClickListener(this);
			m_eraserView.setOnTouchListener(this);

			if (m_phoneNumber.length() > 0) {
				m_eraserView.setVisibility(View.VISIBLE);
			}
			else {
				m_eraserView.setVisibility(View.GONE);
			}

		}

		m_addContactButton = m_myView.findViewById(R.id.Keypad_AddContact);
		if (m_addContactButton != null) { 
			// Add contact starts disabled; updateCallDetails enables it when the number matches no
			// contact.
			if (FeatureManager.useAddContactButton()) {
				m_addContactButton.setOnTouchListener(this);
				m_addContactButton.setOnClickListener(this);
				m_addContactButton.setColorFilter(m_unfocusedTextColor, PorterDuff.Mode.SRC_ATOP);
				m_addContactButton.setEnabled(false);
				onBtnFocusChange(m_addContactButton, false);
			}
			else {
				m_addContactButton.setVisibility(View.INVISIBLE);
			}
		}

		m_callHome = m_myView.findViewById(R.id.Keypad_CallHome);
		if (m_callHome != null) {
			if (FeatureManager.useCallHomeButton()) {
				m_callHome.setOnTouchListener(this);
				m_callHome.setOnClickListener(this);
				m_callHome.setColorFilter(m_unfocusedTextColor, PorterDuff.Mode.SRC_ATOP);

			}
			else {
				m_callHome.setVisibility(View.INVISIBLE);
			}
		}

		m_callButton = m_myView.findViewById(R.id.Keypad_Call);
		m_callButton.setOnClickListener(onCallClickListener());
		m_main.setCallButtonAppearance(m_callButton);
		// In the idle state the call button's enabled state is left as set by
		// setCallButtonAppearance.
		if (m_main.getPhoneViewState() != ePhoneViewState.IDLE) {
			m_main.setCallButtonEnabledState(m_callButton, m_phoneNumber);
		}

	}

	protected void PreloadResources() {
		m_custom = FeatureManager.getCustomizationModule(getActivity());
		Resources res = this.m_myView.getResources();
		m_focusColor = res.getColor(R.color.Keypad_Pressed);
		m_unfocusedColor = res.getColor(R.color.Keypad_Unpressed);
		m_focusTextColor = res.getColor(R.color.Text_KeyPad_Focus);
		m_unfocusedTextColor = res.getColor(R.color.Text_KeyPad_Unfocused);
		m_disabledTextColor = res.getColor(R.color.Text_Disabled);
	}

	protected void initializeKeypad(GridView vKeypad) {
		// places the proper contents into the array
		m_adapter = new KeyAdapter(m_myView.getContext(), true);
		m_adapter.setItemOnClickListener(this);
		m_adapter.setItemOnTouchListener(this);
		m_adapter.setFontSizeRatio(m_custom.f_keyRatio, m_custom.f_subkeyRatio);

		vKeypad.setAdapter(m_adapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final Display display = getActivity().getWindowManager().getDefaultDisplay();

		m_myView.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {
					@SuppressLint("NewApi") public void  onGlobalLayout() {

						Resources res = m_myView.getContext().getResources();

						int GridWidth, GridHeight;
						// Sizing runs once, after the first layout pass, because only then are the
						// view's width and height known.
						int CriticalDimension = m_myView.getWidth();

						int vTestHeight = m_myView.getHeight();

						// Tablets get a square key area; phones use the full view size.
						if (res.getBoolean(R.bool.IsTablet)) {
							if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { 
								// Landscape orientation, find the critical dimension:
								if (CriticalDimension > vTestHeight) {
									CriticalDimension = vTestHeight;  // the shorter dimension is the critical dimension
								}
								GridWidth = CriticalDimension;
								GridHeight =CriticalDimension;
							}
							else {
								DisplayMetrics metrics = new DisplayMetrics();
								display.getMetrics(metrics);
								// Screen width minus the vertical space not taken by this view.
								// For example, 800 wide, 1280 high and a 1100 view height give 800
								// - 180 = 620 for both sides.
								CriticalDimension = metrics.widthPixels - ( metrics.heightPixels - vTestHeight )  ;
								GridWidth = CriticalDimension;
								GridHeight = CriticalDimension;
							}
						}
						else {
							GridWidth = CriticalDimension;
							GridHeight = vTestHeight;
						}

						int vKeyWidth;

						// Need to subtract the horizontal spacing and margins before dividing by cols:
						GridWidth -= (res.getDimensionPixelSize(R.dimen.ListLRMargin) * 2);
						int vCellWidth = res.getDimensionPixelSize(R.dimen.KeyMaxWidth);
						int hSpacing = res.getDimensionPixelSize(R.dimen.KeyPadButtonsHorisontalSpacing);
						int vCols = res.getInteger(R.integer.KeyColumns);
						// Width the grid needs at full key size: columns times cell width plus the
						// gaps between them.
						int vNativeGridWidth = (vCols * vCellWidth) + (hSpacing * ( vCols - 1 ));

						// If the full-size grid fits, keys stay at KeyMaxWidth and the grid
						// shrinks to its native width.
						if (  GridWidth >=  vNativeGridWidth  ) {
							vKeyWidth = vCellWidth;
							GridWidth = vNativeGridWidth;
						}
						else {
							// Otherwise the width left after gaps is split evenly, and the
							// remainder is dropped so every column is the same width. For example,
							// 700 px, 3 columns and 10 px spacing give 680, remainder 2, a grid of
							// 698 and keys of 226 (3*226 + 20 = 698).
							vKeyWidth = GridWidth - ( hSpacing * (vCols - 1));
							// IMPORTANT:  round down to an integer multiple!!!
							int vLeftOffOvershoot = vKeyWidth % vCols;
							GridWidth = GridWidth - vLeftOffOvershoot;
							vKeyWidth = ( vKeyWidth - vLeftOffOvershoot ) / vCols;
						}

						int vKeyHeight;
						int vSpacing = res.getDimensionPixelSize(R.dimen.KeyPadButtonsVerticalSpacing);
						// Need to subtracting the spacing and margins before dividing by rows:
						GridHeight -= m_keypad.getTop();
						GridHeight -= (res.getDimensionPixelSize(R.dimen.ListLRMargin) * 2);
						vCellWidth = res.getDimensionPixelSize(R.dimen.KeyMaxHeight);
						vCols = res.getInteger(R.integer.KeyRows);
						// The row count is one higher than KeyRows, so the height budget keeps one
						// key height free below the grid rows.
						vCols++;
						vNativeGridWidth = (vCols * vCellWidth) + (vSpacing * ( vCols - 2 ));
						if (  GridHeight >=  vNativeGridWidth  ) {
							vKeyHeight = vCellWidth;
							// The extra row is taken back off, so the grid gets KeyRows rows and
							// the gaps between them.
							GridHeight = vNativeGridWidth - vCellWidth;
						}
						else {
							vKeyHeight = ( GridHeight - ( vSpacing * (vCols - 2))) / vCols ;
							// IMPORTANT:  round down to an integer multiple!!!
							int vLeftOffOvershoot = ( vKeyHeight * vCols ) % vCols;
							vKeyHeight -= ( vLeftOffOvershoot / vCols );
							GridHeight = (vKeyHeight * (vCols - 1)) + (vSpacing * (vCols - 2));  
						}

						// With square keys both sides take the smaller of the two sizes, so keys
						// never overflow in either direction.
						if (res.getBoolean(R.bool.SquareKeys))
						{
							if (vKeyHeight < vKeyWidth)  // choose which is shorter:
							{  
								vKeyWidth = vKeyHeight;
							}
							else {
								vKeyHeight = vKeyWidth;
							}
						}

						m_adapter.setFixedKeySize(vKeyWidth, vKeyHeight );
						RelativeLayout.LayoutParams keypad_layout = (RelativeLayout.LayoutParams) m_keypad.getLayoutParams();
						keypad_layout.width = GridWidth;
						keypad_layout.height = GridHeight;
						m_keypad.setLayoutParams(keypad_layout);

						RelativeLayout.LayoutParams callbutton_layout = (RelativeLayout.LayoutParams) m_callButton.getLayoutParams();
						// The call button is a square of one key height.
						callbutton_layout.width = vKeyHeight;
						callbutton_layout.height = vKeyHeight;
						m_callButton.setLayoutParams(callbutton_layout);

						// removeOnGlobalLayoutListener exists only from API 16; older devices need
						// the deprecated name. Removing the listener keeps the sizing from running
						// again on every later layout.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							m_myView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						} else {
							m_myView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					}
				});
	}

	public  OnClickListener onCallClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {

				// A non-empty number is dialed and then cleared. An empty one is filled with the
				// last dialed number, if the internal call log has one.
				if (!m_phoneNumber.equals("")) {
					m_main.PerformCallButtonAction(m_phoneNumber, v);
					Contact contact = Ccontacts.getContact(m_phoneNumber);
					m_main.PrepareVoipCall(contact.getName(), m_phoneNumber);
					// if a call was made, the number dialed should be clear
					m_phoneNumber = "";
					updateCallDetails();
				}
				else {
					if (FeatureManager.useInternalCallLog()) {
						String sLastNumber = CallLogDatabaseMethods.getLastDialedNumber();
						if (sLastNumber != null) {
							m_phoneNumber = sLastNumber;
							updateCallDetails();
						}
					}
				}
			}
		};
	}

	public void onCallHomeClick() {
		String sHomeNumber = Csettings.getSipNumber();
		// Home is dialed only with a non-empty SIP number and no call in progress.
		if (sHomeNumber != null && sHomeNumber.length() > 0
				&& m_main.getPhoneViewState() == ePhoneViewState.IDLE) {
			String sHome = UniPhoneService.getInstance().getString(R.string.dialer_home_name);
			Cphone.dialCallIfReady(m_myView.getContext(), sHomeNumber, sHome, "", false);
			m_main.PrepareVoipCall(sHome, sHomeNumber);
		}
	}

	private void onVoiceMailClick() {
		String voicemailNumber = Csettings.getSipVoicemailNumber();
		String sVoicemail = UniPhoneService.getInstance().getString(R.string.dialer_voicemail_name);
		Context aContext = m_myView.getContext();
		// The SIP voicemail number is used first. In dual mode the telephony voicemail number is
		// the fallback and is dialed with the last flag true.
		if (voicemailNumber.length() > 0) {
			Cphone.dialCallIfReady(aContext, voicemailNumber, sVoicemail, "", false);
			m_main.PrepareVoipCall(sVoicemail, voicemailNumber);
		}
		else if (FeatureManager.isDualModeEnabled()) {
			voicemailNumber = UniPhoneService.getInstance().getTelephonyManager().getVoiceMailNumber();
			if (voicemailNumber.length() > 0) {
				Cphone.dialCall(aContext, voicemailNumber, sVoicemail, "", true);
			} else {
				UiUtilities.popUpStringFromResources(UniPhoneService.getInstance(), R.string.dialer_voicemail_number_not_set);
			}
		}
		else {
			UiUtilities.popUpStringFromResources(UniPhoneService.getInstance(), R.string.dialer_voicemail_number_not_set);
		}
	}
	
	public void onClick(View v) {
		// check the view id
		int vID = v.getId();

		// if clicking on one of the keypad keys
		if (vID == R.id.keyitem) {
			// get the name of the key
			TextView keyText = v.findViewById(R.id.keyname);

			// append the key to the phone number
			if ((m_numberView != null) && (keyText != null)) {
				String sKey= keyText.getText().toString();
				m_phoneNumber = m_phoneNumber + sKey;

				ePhoneViewState state = m_main.getPhoneViewState();
				// Key tones play only when idle, and only if the system "tone when dialing"
				// setting is on. A missing setting throws and is ignored.
				if (state == ePhoneViewState.IDLE) {
					if ( sKey.charAt(0) == '\u2217' ) { // The DTMF tone for '\u2217' key is just '*'
						sKey = "*";
					}
					try
					{
						if (Settings.System.getInt(getActivity().getContentResolver(),Settings.System.DTMF_TONE_WHEN_DIALING) > 0)
							m_KeyPlayBack.playDTMFifAvailiable(sKey);
					}
					catch (Exception e)
					{
						// do nothing here
					}
				}

				// update call details
				updateCallDetails();
				
				// The first digit turns the eraser on.
				if (m_eraserView != null && m_phoneNumber.length() == 1) {
					// turn on erase button
					m_eraserView.setVisibility(View.VISIBLE);
				}	
			}
		}

		else if (vID == R.id.Keypad_CallHome) {
			onCallHomeClick();
		}

		else if (vID == R.id.EraseNumberField) {
			onEraseClick(v);
		}

		else if (vID == R.id.Keypad_AddContact) {
			onAddContactClick(v);
		}
	}

	private void onAddContactClick(View v) {
		// add a contact with this phone number
		//TODO: Add logic to find the matching contact.  If it exists, send us to edit it...
		if (m_phoneNumber.length() > 0) {
			// The insert form opens only when no contact matches the digits typed so far. A match
			// does nothing.
			if (ContactsLookup.getContactFromPartialNumber(m_phoneNumber) == null) {
				Intent intent = new Intent(Intent.ACTION_INSERT);
				intent.setData(ContactsContract.Contacts.CONTENT_URI);
				// Started from the view's context, so a new task flag is set.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(ContactsContract.Intents.Insert.PHONE, m_phoneNumber);
				m_myView.getContext().startActivity(intent);
			}
		}
		else {
			// if no phone number is set, just open an empty new contact form
			Intent intent = new Intent(Intent.ACTION_INSERT);
			intent.setData(ContactsContract.Contacts.CONTENT_URI);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			m_myView.getContext().startActivity(intent);
		}
	}

	private void onEraseClick(View v) {
		// get rid of the last character of the phone number
		if (m_phoneNumber != null) {
			if (m_phoneNumber.length() != 0) {
				m_phoneNumber = m_phoneNumber.substring(0, m_phoneNumber.length() - 1);
			}
			updateCallDetails();
		}
	}

	/**
	 * @brief Update the appearance of the number field and enabled states
	 */
	private void updateCallDetails() {
		// Formatting or layout failures are logged only; the button and contact updates below
		// still run.
		try {
			String Reformed = m_custom.FormatPhoneNumber(m_phoneNumber);

			// adjust for shrink:
			int remLength = Reformed.length();

			// Zero means no truncation has happened yet. Once set, it is kept until onCreateView
			// re-inflates the view.
			if (m_EllipsisLength == 0) {

				m_numberView.setText(Reformed);
				// if the text is too long, set ellipse
				Layout lay = m_numberView.getLayout();
				// On the first overflow the field keeps only the last (length - 2) characters and
				// turns ellipsizing off. Later updates show at most that many trailing characters.
				// For example, a 13-character number that overflows sets the length to 11, and the
				// last 11 are shown.
				if (lay.getEllipsisCount(0) > 0) {
					// keep two characters fewer than the full text
					m_EllipsisLength = remLength - 2;
					// get the last numbers that fit
					String temp  = Reformed.substring(remLength - m_EllipsisLength, remLength);
					// set the text to not ellipsize
					m_numberView.setEllipsize(null);
					m_numberView.setText(temp);
				}
			}
			else {
				// Text shorter than the stored length is shown whole.
				if (remLength < m_EllipsisLength) {
					m_numberView.setText(Reformed);

				}
				else {
					String temp = Reformed.substring(remLength - m_EllipsisLength, remLength);
					m_numberView.setText(temp);
				}
			}
		}
		catch (Exception e) {
			// log any formatting or display error
			UniPhoneLog.e("KEYPAD_FRAGMENT", e.getMessage());
		}

		if (m_phoneNumber.length() <= 0) {
			// Enable the call button or set the text on the button along with the background
			if (m_main.getPhoneViewState() != ePhoneViewState.IDLE) {
				m_main.setCallButtonEnabledState(m_callButton, m_phoneNumber);
			}
			else {
				// When idle, the call button stays enabled with an empty number, so a tap can
				// recall the last dialed number.
				m_callButton.setEnabled(true);
			}

			// clear contact name if phone number is empty
			m_contact = "";

			// disable add contact button if it is being used
			if (m_addContactButton != null) {
				m_addContactButton.setEnabled(false);
				onBtnFocusChange(m_addContactButton, false);
			}

			// turn off erase button and enable call home button if phone number is empty
			m_eraserView.setVisibility(View.GONE);

			if (m_callHome != null) {
				m_callHome.setEnabled(true);
			}

		}

		else {
			// Enable the call button or set the text on the button along with the background
			m_main.setCallButtonEnabledState(m_callButton, m_phoneNumber);

			// attempt to get contact info from phone number
			Contact contact = Ccontacts.getContact(m_phoneNumber);
			m_contact = contact.getName();

			if (m_addContactButton != null) {
				// if contact name is not empty, not a new contact
				// so disable the add contact button
				if (m_contact.length() > 0) {
					m_addContactButton.setEnabled(false);
					onBtnFocusChange(m_addContactButton, false);
				}
				else {
					m_addContactButton.setEnabled(true);
					onBtnFocusChange(m_addContactButton, false);
				}
			}

			// turn eraser on
			m_eraserView.setVisibility(View.VISIBLE);

			// disable the call home button while a number is entered
			m_callHome.setEnabled(false);
		}

		// update the contact name
		m_contactView.setText(m_contact);

		if (m_callHome != null) {
			onBtnFocusChange(m_callHome, false);
		}
	}

	protected void onBtnFocusChange(View view, boolean hasFocus) {

		int vID = view.getId();
		if(vID == R.id.keyitem) {

			m_adapter.onFocusChange(view, hasFocus);
		}
		else {
			if(vID == R.id.Keypad_AddContact || vID == R.id.Keypad_CallHome ) 
			{
				ImageView keyImage = (ImageView) view;
				// Disabled buttons always get the unfocused background and the disabled tint,
				// whatever hasFocus is.
				if (view.isEnabled()) {
					if (hasFocus) {
						view.setBackgroundColor(m_focusColor);
						if (keyImage != null ) {
							keyImage.setColorFilter(m_focusTextColor, PorterDuff.Mode.SRC_ATOP);
						}
					}
					else {
						view.setBackgroundColor(m_unfocusedColor);
						if (keyImage != null) {
							keyImage.setColorFilter(m_unfocusedTextColor, PorterDuff.Mode.SRC_ATOP);
						}
					}
				}
				else {
					view.setBackgroundColor(m_unfocusedColor);
					if (keyImage != null) {
						keyImage.setColorFilter(m_disabledTextColor, PorterDuff.Mode.SRC_ATOP);
					}
				}
			}

		}
	}



	// starts the long press timer on touch down, clicks on a short release
	public boolean onTouch(View v, MotionEvent e) {
		boolean consumed = false;
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
		{
			// Only one long-press timer is pending at a time: any earlier one is removed before a
			// new one is posted for this view.
			m_LastClickedView = v;
			m_onClickDownTime = e.getEventTime() - e.getDownTime();
			m_keyHandler.removeCallbacks(mLongPressed);
			m_keyHandler.postDelayed(mLongPressed, m_longClickTime );
			onBtnFocusChange(v, true);
		}
		break;
		case MotionEvent.ACTION_UP:
		{
			m_keyHandler.removeCallbacks(mLongPressed);
			// Press duration is recorded on touch down and on release. onLongClick fires while
			// the key is still held, so it reads the duration recorded when this press began.
			m_onClickDownTime = e.getEventTime() - e.getDownTime();
			// A release within m_longClickTime counts as a click. Longer holds already fired
			// onLongClick from the timer.
			if (m_onClickDownTime <= m_longClickTime) 
				v.performClick();
			// Returning true on release keeps the view's own touch handling from firing a second
			// click. Down and cancel return false.
			consumed = true;
			onBtnFocusChange(v, false);
		}
		break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			m_keyHandler.removeCallbacks(mLongPressed);
			onBtnFocusChange(v, false);
			break;
		}
		return consumed;
	}

	// called when a view is long clicked (ie a key is held) on the keypad
	public boolean onLongClick(View v) {
		// check the if the key held is an erase or letter/digit button
		int vID = v.getId();

		if (vID == R.id.keyitem) {
			if (m_numberView != null) {
				// get information about key
				IKeyItem vKeyItem = (IKeyItem)( v.getTag() );
				TextView subKeyText = v.findViewById(R.id.subkeys);
				ePhoneViewState state = m_main.getPhoneViewState();
				// if a letter key is held, enter the associated digit

				if ( ( subKeyText != null ) && ( vKeyItem.getKeyType() == eKeyType.FONTKEY_WITH_SUBKEY.getKeyType()) )
				{
					// A newline marks "no subkey character found", so the key name is appended
					// instead.
					char vDigit = '\n';

					CharSequence letterString = subKeyText.getText();

					if ( letterString.length() > 0 ) 
					{
						// i is 0-indexed, while time is 1-indexed
						int i = (int)( ( m_onClickDownTime - m_longClickTime ) / m_longClickTime);
						// if time - EXP_LONGCLICK_TIME < 0, reset i to 0
						i = (i >= 0) ? i % letterString.length() : 0;

						vDigit = letterString.charAt(i);
					}

					// if the character wasn't a digit, enter the key name instead
					if ( ( vDigit == '\n' ) || ( Character.isLetter( vDigit ) ) )
					{
						TextView digitText = v.findViewById(R.id.keyname);
						String toDial = digitText.getText().toString();
						if( digitText != null  ) {
							// append it to the phone number
							m_phoneNumber = m_phoneNumber + toDial;
						}
						
				        if (state == ePhoneViewState.IDLE) {		        	
				        	if ( toDial.charAt(0) == '\u2217' ) { // The DTMF tone for '\u2217' key is just '*'
				        		toDial = "*";
				        	}
				        	try
							{
								if (Settings.System.getInt(getActivity().getContentResolver(),Settings.System.DTMF_TONE_WHEN_DIALING) > 0)
									m_KeyPlayBack.playDTMFifAvailiable(toDial);
							}
							catch (Exception e)
							{
								// do nothing here
							}
				        }
					}
					else {
						// append the last digit of the clicked button onto the phone number
						m_phoneNumber = m_phoneNumber + vDigit;
					}
				}
				// if voice mail key is held, enter the regular digit
				else {
					// append the last digit of the clicked button onto the phone number
					TextView digitText = v.findViewById(R.id.keyname);
					if( digitText != null  ) {
						// Holding '1' dials voicemail instead of appending a digit, when that
						// feature is on.
						if (digitText.getText().charAt(0) == '1' && FeatureManager.useVoiceMailButton()) {
							onVoiceMailClick();
						}
						else {
							m_phoneNumber = m_phoneNumber + digitText.getText();
						}

						if (state == ePhoneViewState.IDLE) {
							String toDial = digitText.getText().toString();
				        	if ( toDial.charAt(0) == '\u2217' ) { // The DTMF tone for '\u2217' key is just '*'
				        		toDial = "*";
				        	}
				        	try
							{
								if (Settings.System.getInt(getActivity().getContentResolver(),Settings.System.DTMF_TONE_WHEN_DIALING) > 0)
									m_KeyPlayBack.playDTMFifAvailiable(toDial);
							}
							catch (Exception e)
							{
								// do nothing here
							}
							m_KeyPlayBack.playDTMFifAvailiable(digitText.getText());
						}
					}
				}

				// update call details
				updateCallDetails();
			}
		}
		else if (vID == R.id.EraseNumberField) {
			// empty the phone number
			m_phoneNumber = "";
			// The number is already empty here, so this only refreshes the display and button
			// states.
			onEraseClick(v);
		}
		return true;
	}

	@Override
	public void OnPhoneViewStateChanged(ePhoneViewState new_state) {
		m_main.setCallButtonAppearance(m_callButton);
		// Returning to idle clears the typed number and re-enables the call button.
		if (new_state == ePhoneViewState.IDLE) {
			m_callButton.setEnabled(true);
			m_phoneNumber = "";
			updateCallDetails();
		}
		else {
			m_main.setCallButtonEnabledState(m_callButton, m_phoneNumber);
		}
	}

	@Override
	public void OnFragmentVisibilityEnter() {
	}

	@Override
	public void OnFragmentVisibilityExit() {

	}

	@Override
	public void OnFragmentActionClick(View v) {
		// Do nothing for action mode.
	}	
}
