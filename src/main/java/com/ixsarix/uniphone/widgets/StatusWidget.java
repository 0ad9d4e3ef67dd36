/*
 * Shows the VoIP connection status as a label with an on or off drawable at its start, and keeps
 * the most recently initialized widget in a static field. Initialization loads a font from the
 * app's assets, registers for default shared preference changes and renders once; later changes to
 * two watched keys render it again. Rendering polls until the phone service is ready, then derives
 * visibility, drawable and label from customization flags, VoIP settings and the connection type.
 */
package com.ixsarix.uniphone.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.jni.CnetworkManager;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.Csettings;

import java.util.Locale;

/**
 * Text view that shows the VoIP connection status
 */
public class StatusWidget extends TextView implements SharedPreferences.OnSharedPreferenceChangeListener
{
	protected String m_fontName = null;
	/**
	 * Set in init, so it refers to the last widget initialized; it stays null until one is built
	 * outside edit mode.
	 */
	protected static StatusWidget s_Instance = null;
	
	private static final String LOG_TAG = "StatusWidget";

	public StatusWidget(Context context)
	{
		this(context, null);
	}

	public StatusWidget(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public StatusWidget(Context context, AttributeSet attrs, int defStyle)
	{
		super(context,attrs,defStyle);
		
		// Layout previews skip init, so no font, listener, static instance or status is set up
		// there.
		if(!isInEditMode())
		{
			init(context, attrs);
		}
	}
	
	private void init(Context context, AttributeSet attrs)
	{
		UniPhoneLog.d(LOG_TAG, "StatusWidget.init "+ (attrs != null ? attrs.getAttributeCount() : 0));
		
		s_Instance = this;
		
		TypedArray styleAttr = context.obtainStyledAttributes(attrs, R.styleable.com_ixsarix_uniphone_UniphoneTextView);
		// A missing or empty font asset name falls back to the customization's default font.
		m_fontName = styleAttr.getString(R.styleable.com_ixsarix_uniphone_UniphoneTextView_fontName);
		styleAttr.recycle();
		
		if (m_fontName == null || m_fontName.length() == 0)
		{
			m_fontName = FeatureManager.getCustomizationModule(context).getDefaultFontAssetName();
		}
		// The asset path is fonts/ plus the name, e.g. a.ttf loads fonts/a.ttf; if loading throws,
		// the widget keeps its current typeface.
		if (m_fontName != null && m_fontName.length() > 0)
		{
			try
			{
				Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/"+ m_fontName);
				setTypeface(tf);
			}
			catch (Exception e1)
			{
				// ignore errors
			}
		}
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.registerOnSharedPreferenceChangeListener(this);
		
		UpdateState();	
	}
	
	public static StatusWidget getInstance()
	{
		if(s_Instance == null)
		{
			// Only logs; callers still receive null and must check it or call isReady first.
			UniPhoneLog.e(LOG_TAG, "instance is null!");
		}	
		return s_Instance;
	}
	
	public static boolean isReady()
	{
		return (s_Instance != null);
	}

	/** Status text appears in upper case for this customization. */
	@Override
	public void setText(CharSequence text, BufferType type)
	{
		// Also covers setText calls with a resource id, since TextView routes those through this
		// overload.
		if (FeatureManager.isNosCustomized())
		{
			String str = text.toString().toUpperCase(Locale.getDefault());
			super.setText(str, type);
		}
		else
			super.setText(text, type);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if (key.equals("is_voip_login_enabled") || key.equals("voip_is_ready"))
		{
			UpdateState();
		}
	}

	/**
	 * Update state of the status widget according to incoming changes
	 */
	private void UpdateState()
	{
		// Until the service is ready, this re-posts itself every 100 ms with no retry limit, so
		// the first real render can lag construction.
		if (!UniPhoneService.isReady())
		{
			// service not ready yet, retry shortly
			postDelayed(new Runnable()
			{
				public void run()
				{
					UpdateState();
				}
			}, 100);
			return;
		}
		
		// Under this customization the widget is hidden unless both calling without registration
		// and VoIP login are enabled.
		if (FeatureManager.isTele2Customized() && !(FeatureManager.isCallingWithoutRegistrationEnabled() && Csettings.isVoipLoginEnabled()))
		{
			this.setVisibility(View.INVISIBLE);
			UniPhoneLog.d(LOG_TAG, "updatePicture INVIS");
		}
		else
		{
			this.setVisibility(View.VISIBLE);
			UniPhoneLog.d(LOG_TAG, "updatePicture VIS "+ Cphone.isVoipPhoneReady());
			
			// VoIP disabled in settings or a phone that is not ready shows the off drawable with
			// no label, whatever the connection type.
			if (!Csettings.isVoipEnabled() || !Cphone.isVoipPhoneReady())
			{
				this.setCompoundDrawablesWithIntrinsicBounds(R.drawable.state_off, 0, 0, 0);
				this.setText(R.string.empty_string);
			}
			else
			{
				int connectionStatus = CnetworkManager.getConnectionStatus();
				// Only Wi-Fi and mobile data count as connected; any other status value, including
				// unknown ones, falls to the off state.
				switch (connectionStatus)
				{
					case CnetworkManager.CONNECTION_STATUS_WIFI:
						this.setCompoundDrawablesWithIntrinsicBounds(R.drawable.state_on, 0, 0, 0);
						this.setText(R.string.connection_status_wifi);
						break;
					case CnetworkManager.CONNECTION_STATUS_MOBILE_DATA:
						this.setCompoundDrawablesWithIntrinsicBounds(R.drawable.state_on, 0, 0, 0);
						this.setText(R.string.connection_status_mobile_data);
						break;
					default:// status is not connected
						UniPhoneLog.e(LOG_TAG, "We are not connected to Internet, but VoIP is ready!?");
						this.setCompoundDrawablesWithIntrinsicBounds(R.drawable.state_off, 0, 0, 0);
						this.setText(R.string.empty_string);
						break;
				}// end of switch
			}
		}
		this.postInvalidate();
	}
}//end StatusWidget class
