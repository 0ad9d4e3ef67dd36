/*
 * Runs the in-call screen for one call plus an optional held call. Its toggle buttons call
 * straight into the native Cphone layer and reread mute and speaker state from it when events
 * arrive. A keypad grid is sized once, after the first layout pass, and then shown in place of the
 * audio button panel. Keys tapped on that grid or typed on a hardware keyboard are sent as DTMF
 * tones. initializeView must run before the keypad is toggled, because hiding the keypad reads the
 * current call's info.
 */
package com.ixsarix.uniphone.phone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.keys.KeyAdapter;
import com.ixsarix.uniphone.platform.PlatformPreferences;
import com.ixsarix.uniphone.widgets.UniphoneToggleButton;
import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;

public class ActiveCallView extends CallView 
implements View.OnClickListener, View.OnTouchListener {
	private static final String LOG_TAG = "ActiveCallView";

	private UniphoneToggleButton m_keypad_toggler = null;
	private UniphoneToggleButton m_ButtonMuteToggle = null;
	private UniphoneToggleButton m_ButtonSpeakerToggle = null;
	private UniphoneToggleButton m_ButtonPauseToggle = null;
	private UniphoneToggleButton m_ButtonDialpadToggle = null;
	private UniphoneToggleButton m_ButtonAddCallToggle = null;
	private UniphoneToggleButton m_ButtonConnectToggle = null;
	private UniphoneToggleButton m_ButtonSwitchToggle = null;
	private UniphoneToggleButton m_ButtonTransferToggle = null;
	public  View					m_Contactimage = null;
	
	public View m_call_audio_buttons;

    private GridView       m_Keypad_Grid;
    private KeyAdapter     m_adapter;
	private View m_ButtonEndCall;

	private PhoneViewLayoutSettings		phoneViewLayoutSettings = null;
	
    /**
     * Keys tapped on the on-screen keypad during this call. initializeView resets it to empty, and
     * it replaces the display name while the keypad is open; keys from a hardware keyboard are
     * sent but not added here.
     */
    private String sDTMF = null;

	/**
	 * Looks up every control in the inflated layout and attaches its listener, then lays out the
	 * view and defers keypad sizing until the first layout pass.
	 */
	public ActiveCallView(Context aContext, int naViewId) {
		super(aContext, naViewId);

		m_ButtonMuteToggle = findViewById(R.id.button_mute_toggle);
		m_ButtonMuteToggle.setOnClickListener(createButtonMuteToggleOnClickListener());

		m_ButtonSpeakerToggle = findViewById(R.id.button_speaker_toggle);
		m_ButtonSpeakerToggle.setOnClickListener(createButtonSpeakerToggleOnClickListener());

		m_ButtonPauseToggle = findViewById(R.id.button_pause_toggle);
		m_ButtonPauseToggle.setOnClickListener(createButtonPauseToggleOnClickListener());

		m_ButtonDialpadToggle = findViewById(R.id.button_dialpad_toggle);
		m_keypad_toggler = findViewById(R.id.keypad_toggler);
		
		// One listener serves both the dialpad button and the keypad_toggler, and it tells them
		// apart by view id: the toggler closes the keypad and the other opens it.
		View.OnClickListener keypad = createButtonDialpadToggleOnClickListener();
		m_ButtonDialpadToggle.setOnClickListener(keypad);
		m_keypad_toggler.setOnClickListener(keypad);
		m_ButtonDialpadToggle.setEnabled(true);

		m_ButtonConnectToggle = findViewById(R.id.button_connect_toggle);
		m_ButtonConnectToggle.setOnClickListener(createButtonConnectToggleOnClickListener());
        
		if(FeatureManager.isCallTransferEnabled()) {
			m_ButtonConnectToggle.setVisibility(View.VISIBLE);
		} else {
			m_ButtonConnectToggle.setVisibility(View.GONE);
		}

		m_ButtonAddCallToggle = findViewById(R.id.button_addcall_toggle);
		m_ButtonAddCallToggle.setOnClickListener(createButtonAddCallToggleOnClickListener());

		m_ButtonSwitchToggle = findViewById(R.id.button_switch_toggle);
		m_ButtonSwitchToggle.setOnClickListener(createButtonSwitchToggleOnClickListener());

		m_ButtonTransferToggle = findViewById(R.id.button_transfer_toggle);
		m_ButtonTransferToggle.setOnClickListener(createButtonTransferToggleOnClickListener());

		m_call_audio_buttons = findViewById(R.id.call_audio_buttons);
		m_Contactimage = findViewById(R.id.imageview_call_display_image);

        m_Keypad_Grid = findViewById(R.id.Keypad_Grid);
        // The adapter sends each key's clicks and touches back to this class's onClick and
        // onTouch.
        initializeKeypad(m_Keypad_Grid);

        m_ButtonEndCall = findViewById(R.id.button_end_call);
		m_ButtonEndCall.setVisibility(View.VISIBLE);
		m_ButtonEndCall.setOnClickListener(createButtonEndCallClickListener());

		phoneViewLayoutSettings = new PhoneViewLayoutSettings(this, aContext);
		phoneViewLayoutSettings.setPhoneViewParams();

		// Sizing waits for a layout pass because view widths and heights are zero until the view
		// has been measured.
		HandleOnGlobalLayout(aContext);
	}
    protected void initializeKeypad(GridView vKeypad) {
    	m_adapter = new KeyAdapter(vKeypad.getContext(), false);
    	m_adapter.setFontSizeRatio(m_custom.f_keyRatio, m_custom.f_subkeyRatio);
		m_adapter.setItemOnClickListener(this);
		m_adapter.setItemOnTouchListener(this);
        vKeypad.setAdapter(m_adapter);
    }

	/**
	 * Fits the keypad grid into the space left after margins, the contact image and the end-call
	 * button. It picks whole-pixel key sizes so that every column and every row gets the same
	 * size, and it never goes past the maximum key dimensions.
	 */
	private void HandleOnGlobalLayout(Context aContext) {
		
		WindowManager manager = (WindowManager) aContext.getSystemService(Context.WINDOW_SERVICE);
		final Display display = manager.getDefaultDisplay();
		

		m_myView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						Resources res = m_myView.getContext().getResources();
						int GridWidth = m_myView.getWidth();
						int GridHeight = m_myView.getHeight();
						boolean bIsTablet = res.getBoolean(R.bool.IsTablet);

						// A tablet in landscape clamps the area to a square of its shorter side.
						// In portrait, the height is capped by the screen width minus the status
						// bar and two action bars, when that is less than the grid width.
						if (bIsTablet) {

							if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
								if (GridWidth > GridHeight)
									GridWidth = GridHeight;
								else
									GridHeight = GridWidth;
							} else {
								DisplayMetrics metrics = new DisplayMetrics();
								display.getMetrics(metrics);
								int LandscapeHeight = metrics.widthPixels
										- res.getDimensionPixelSize(R.dimen.StatusBarHeight)
										- res.getDimensionPixelSize(R.dimen.ActionBarHeight) * 2;
								if (LandscapeHeight < GridWidth)
									GridHeight = LandscapeHeight;
							}
						}

						int HorizontalMargins = res.getDimensionPixelSize(R.dimen.ListLRMargin) * 2;
						GridWidth -= HorizontalMargins;
						int MaxKeyWidth = res.getDimensionPixelSize(R.dimen.KeyMaxWidth);
						int KeyPadButtonsHorisontalSpacing = res.getDimensionPixelSize(R.dimen.KeyPadButtonsHorisontalSpacing);
						int KeyColumns = res.getInteger(R.integer.KeyColumns);
						int MaxListWidth = MaxKeyWidth * KeyColumns + (KeyColumns - 1) * KeyPadButtonsHorisontalSpacing;
						int KeyWidth;
						// For example, with 3 columns, 10 px spacing and a grid 322 px wide
						// against a maximum of 380, the keys get 302 px. That leaves a remainder
						// of 2, so the grid becomes 320 and each key 100 px wide.
						if (GridWidth >= MaxListWidth) {
							GridWidth = MaxListWidth;
							KeyWidth = MaxKeyWidth;
						} else {
							KeyWidth = GridWidth - (KeyColumns - 1) * KeyPadButtonsHorisontalSpacing;
							int remainder = KeyWidth % KeyColumns;
							GridWidth -= remainder;
							KeyWidth = (KeyWidth - remainder) / KeyColumns;
						}

						int KeyPadButtonsVerticalSpacing = res.getDimensionPixelSize(R.dimen.KeyPadButtonsVerticalSpacing);

						// The space used above the keypad, measured by where the contact image
						// starts, is taken off the available height. So are the margins and the
						// end-call button height.
						int ListTopMargin = m_Contactimage.getTop();
						int VerticalMargins = HorizontalMargins + res.getDimensionPixelSize(R.dimen.EndCallButtonHeight);
						GridHeight -= (ListTopMargin + VerticalMargins);

						int MaxKeyHeight = res.getDimensionPixelSize(R.dimen.KeyMaxHeight);

						int KeyRows = res.getInteger(R.integer.KeyRows);
						int MaxListHeight = MaxKeyHeight * KeyRows + (KeyRows - 1) * KeyPadButtonsVerticalSpacing;
						int KeyHeight;
						// For example, with 4 rows, 8 px spacing and 403 px available against a
						// maximum of 504, the rows get 379 px. That leaves a remainder of 3, so
						// each key is 94 px high and the grid is rebuilt as 94 × 4 + 24 = 400.
						if (GridHeight >= MaxListHeight) {
							GridHeight = MaxListHeight;
							KeyHeight = MaxKeyHeight;
						} else {
							GridHeight -= (KeyRows - 1) * KeyPadButtonsVerticalSpacing;
							int remainder = GridHeight % KeyRows;
							GridHeight -= remainder;
							KeyHeight = GridHeight / KeyRows;
							GridHeight = KeyHeight * KeyRows + (KeyRows - 1) * KeyPadButtonsVerticalSpacing;
						}

						m_adapter.setFixedKeySize(KeyWidth, KeyHeight);
				        RelativeLayout.LayoutParams params;
				        params = (RelativeLayout.LayoutParams) m_Keypad_Grid.getLayoutParams();
				        params.width = GridWidth;
				        params.height = GridHeight;
				        m_Keypad_Grid.setLayoutParams(params);

						// The listener removes itself, so the sizing runs only once per view, and
						// later layout passes keep these sizes. API levels below 16 only offer the
						// older method name.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							m_myView.getViewTreeObserver().removeGlobalOnLayoutListener(
									this);
						} else {
							m_myView.getViewTreeObserver().removeOnGlobalLayoutListener(
									this);
						}
					}
				});

	}
	
	@Override
	public boolean handleHardKeyDown(int naKeyCode, KeyEvent aKeyEvent) {
		boolean bHandled = false;

		switch (naKeyCode) {

		case KeyEvent.KEYCODE_VOLUME_UP: {
			UniPhoneService.getInstance().getAudioManager().increaseVolume();
			bHandled = true;
		}
			break;

		case KeyEvent.KEYCODE_VOLUME_DOWN: {
			UniPhoneService.getInstance().getAudioManager().decreaseVolume();
			bHandled = true;
		}
			break;

		}

		return bHandled;
	}

	@Override
	public void onDisplayView() {
		// Nothing to do here
	}
	
	@Override
	public void onLoudSpeakerEvent() {
		updateSpeakerButtonIcon();
	}
	
	@Override
	public void onMicMuteEvent() {
		updateMuteButtonIcon();
	}

	/**
	 * Ends the call held in m_CallIdCurrent, which stays unset until initializeView has run.
	 */
	public void endCall() {
		Cphone.endCall(m_CallIdCurrent);
	}
	
	/**
	 * Stores the active and held calls, then sets which buttons are enabled and visible for this
	 * call and closes the keypad.
	 */
	public void initializeView(CcallId aCallIdActive, CcallInfo aCallInfoActive, CcallId aCallIdOnHold, CcallInfo aCallInfoOnHold) {
		m_CallIdCurrent    = aCallIdActive;
		m_CallInfoCurrent  = aCallInfoActive;
		m_CallIdOnHold     = aCallIdOnHold;
		m_CallInfoOnHold   = aCallInfoOnHold;

        sDTMF = "";
        m_call_audio_buttons.setVisibility(View.VISIBLE);

		// These update helpers enable their buttons, so the per-platform checks below must come
		// after them to be able to disable mute or speaker.
		updateMuteButtonIcon();
		updateSpeakerButtonIcon();
		updateKeypadButtonIcon();
		
		if(m_CallIdCurrent.isCellCallId()) {
			if(!PlatformPreferences.isMuteMicForCellCallSupported()) {
				UniPhoneLog.d(LOG_TAG, "Disable mute button, mute not supported for cell calls on this platform");
				m_ButtonMuteToggle.setEnabled(false);
			}
			else {
				m_ButtonMuteToggle.setEnabled(true);
			}

            m_ButtonSpeakerToggle.setEnabled(true);
		}
		else {
		    //enable contact image for VOIP calls
		    if (m_Contactimage != null) {
		        m_Contactimage.setVisibility(View.VISIBLE);
		    }

		    // Disable the speaker button if speaker not supported on VoIP calls on this platform
			if(!PlatformPreferences.isSpeakerForVoipCallSupported()) {
				UniPhoneLog.d(LOG_TAG, "Disable speaker button, speaker not supported for voip calls on this platform");
				m_ButtonSpeakerToggle.setEnabled(false);
			}
			else {
				m_ButtonSpeakerToggle.setEnabled(true);
			}

	        m_ButtonMuteToggle.setEnabled(true);
		}

		// With a valid held call, Switch and Transfer replace Add Call and Pause; otherwise Add
		// Call appears only when multiple VoIP calls are enabled.
		if ((aCallIdOnHold != null) && (aCallIdOnHold.isInitialized())) {
		    m_ButtonAddCallToggle.setVisibility(View.GONE);
			m_ButtonPauseToggle.setVisibility(View.GONE);
			m_ButtonSwitchToggle.setVisibility(View.VISIBLE);
			m_ButtonTransferToggle.setVisibility(View.VISIBLE);
		} else {
		    if (FeatureManager.isMultipleVoipCallsEnabled()) {
		        m_ButtonAddCallToggle.setVisibility(View.VISIBLE);
            } else {
                m_ButtonAddCallToggle.setVisibility(View.GONE);
            }
			m_ButtonPauseToggle.setVisibility(View.VISIBLE);
			m_ButtonSwitchToggle.setVisibility(View.GONE);
			m_ButtonTransferToggle.setVisibility(View.GONE);
			updatePauseButtonIcon();
		}
		
		keypadHideExtra();
		// Starts with the keypad closed, which also resets the shown name to the current call's
		// display name.
		showKeyPad(false);
		
		m_myView.invalidate();
		m_myView.requestLayout();
	}

	/******************************************************************
	 * Button state helper methods
	 ******************************************************************/

	protected void updateMuteButtonIcon() {
		// Enables the button again and sets its checked state from the native mute flag, not from
		// the button's own state.
		m_ButtonMuteToggle.setEnabled(true);
		m_ButtonMuteToggle.setChecked(Cphone.isMicMuted());
	}

	protected void updateSpeakerButtonIcon() {
		m_ButtonSpeakerToggle.setEnabled(true);
		m_ButtonSpeakerToggle.setChecked(Cphone.isLoudSpeakerOn());
	}

	/**
	 * Re-enables the button after a hold click has disabled it, and shows it unchecked.
	 */
	protected void updatePauseButtonIcon() {
		m_ButtonPauseToggle.setEnabled(true);
		m_ButtonPauseToggle.setChecked(false);
	}

	protected void updateKeypadButtonIcon() {
		m_ButtonDialpadToggle.setEnabled(true);
		m_ButtonDialpadToggle.setChecked(false);
		m_keypad_toggler.setEnabled(true);
		m_keypad_toggler.setChecked(false);	
	}

	/******************************************************************
	 * On Click Listeners
	 ******************************************************************/

	private View.OnClickListener createButtonMuteToggleOnClickListener() {
		return new View.OnClickListener() {
			public void onClick(View aView) {
				// Inverts the native mute state as it is now, so the button's checked look is
				// corrected later through onMicMuteEvent.
				Cphone.muteMic(!Cphone.isMicMuted());
			}
		};
	}
	
	/**
	 * Swaps between the keypad (grid plus close toggler) and the audio buttons with the contact
	 * image. While the keypad is open, the typed keys are shown in place of the name.
	 */
	private void showKeyPad(boolean show) {
		if(show) {
            if (sDTMF != "") {
            	setDisplayName(sDTMF);
            }
            m_call_audio_buttons.setVisibility(View.GONE);
			m_Contactimage.setVisibility(View.GONE);
            m_keypad_toggler.setVisibility(View.VISIBLE);
            m_keypad_toggler.setEnabled(true);
            m_Keypad_Grid.setVisibility(View.VISIBLE);
		}
		else
		{
			setDisplayName(m_CallInfoCurrent.getDisplayName());
            m_call_audio_buttons.setVisibility(View.VISIBLE);
			m_Contactimage.setVisibility(View.VISIBLE);
            m_keypad_toggler.setVisibility(View.GONE);
            // INVISIBLE keeps the grid's space in the layout, while GONE, used for the toggler,
            // does not.
            m_Keypad_Grid.setVisibility(View.INVISIBLE);
		}
	}

	private View.OnClickListener createButtonDialpadToggleOnClickListener() {
		return new View.OnClickListener() {
			public void onClick(View aView) {
				if(aView.getId() == R.id.keypad_toggler) {
					showKeyPad(false);
				} else {
					showKeyPad(true);
				}
			}
		};
	}

	private View.OnClickListener createButtonSpeakerToggleOnClickListener() {
		return new View.OnClickListener() {
			public void onClick(View aView) {
				Cphone.useLoudSpeaker(!Cphone.isLoudSpeakerOn());
			}
		};
	}

	private View.OnClickListener createButtonPauseToggleOnClickListener() {
		return new View.OnClickListener() {
			public void onClick(View aView) {
				// Disabling the button blocks repeat hold requests until updatePauseButtonIcon
				// runs again.
				m_ButtonPauseToggle.setEnabled(false);
				Cphone.holdCall(m_CallIdCurrent); // put call on hold
			}
		};
	}

	private View.OnClickListener createButtonEndCallClickListener() {
		return new View.OnClickListener() {
			public void onClick(View aView) {
				endCall();
			}
		};
	}

	private View.OnClickListener createButtonSwitchToggleOnClickListener() {
		return new View.OnClickListener() {
			public void onClick(View aView) {
				// Needs m_CallIdOnHold to be set; this button is only shown when initializeView
				// received a valid held call.
				Cphone.swapCalls(m_CallIdCurrent, m_CallIdOnHold);
			}
		};
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}


	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean result = false;
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			m_adapter.onFocusChange(view, true);
			break;
		case MotionEvent.ACTION_UP:
			result = true;
			m_adapter.onFocusChange(view, false);
			view.performClick();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			m_adapter.onFocusChange(view, false);
			break;
		}
		return result;
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.keyitem:
			TextView key = view.findViewById(R.id.keyname);
			if(key != null) {
				String sKey = key.getText().toString();
				sDTMF     += sKey;
				setDisplayName(sDTMF);

				// A label drawn with the Unicode asterisk operator is sent as a plain '*', the
				// character DTMF expects.
				if(sKey.charAt(0) == '\u2217') {
			    	sKey = "*";
				}
				Cphone.sendDtmf(sKey);
			}
			break;			
		}
	}

	@Override
	public boolean handleHardKeyUp(int naKeyCode, KeyEvent aKeyEvent) {
		boolean bHandled = false;

		char cKey = (char) aKeyEvent.getNumber();
		if (((cKey >= '0') && (cKey <= '9')) || (cKey == '#') || (cKey == '*')) {
			Cphone.sendDtmf(Character.toString(cKey));
			bHandled = true;
		} else {
			bHandled = super.handleHardKeyUp(naKeyCode, aKeyEvent);
		}

		return bHandled;
	}
}
