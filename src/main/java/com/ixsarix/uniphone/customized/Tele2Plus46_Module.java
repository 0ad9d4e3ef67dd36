/*
 * Customer module built on Tele2_Module that presets the wizard home country and overrides
 * sendInviteSMS. The invite text is filled with the app name and the chosen home country, with the
 * service URL added on its own line.
 */
package com.ixsarix.uniphone.customized;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixsarix.uniphone.BuildInfoUtils;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.jni.Csettings;

/**
 * Customer module for the Swedish release, with Sweden as wizard home country.
 */
public class Tele2Plus46_Module extends Tele2_Module
{
	private final String LOG_TAG = "Tele2Plus46 Module"; //$NON-NLS-1$;
	
	public Tele2Plus46_Module(Context context)
    {
	    super(context);
    }
	
    @Override
    public String GetWizardHomeCountry()
    {
    	// A two-letter country code, here Sweden.
    	return "SE";
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ixsarix.uniphone.customized.CustomerModule#sendInviteSMS(java
     * .lang.String)
     */
    @Override
    @SuppressLint("StringFormatMatches")
	public void sendInviteSMS(String asTextMessageNumber)
    {
	    try
	    {
	        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
	        sendIntent.setData(Uri.parse("sms:" + asTextMessageNumber)); //$NON-NLS-1$;
	        // Both arrays are read at the index from Csettings.getHomeCountrySelection(), so an
	        // index outside either array throws, and the catch below logs it instead of sending;
	        // s_SERVICE_URL follows after a newline.
	        sendIntent.putExtra("sms_body", String.format(m_resources.getString(R.string.invite_contact_sms_body_supporting_ios), BuildInfoUtils.getAppName(), m_resources.getStringArray(R.array.wizard_country_selection)[Csettings.getHomeCountrySelection()], m_resources.getStringArray(R.array.in_set_home_country)[Csettings.getHomeCountrySelection()]) + "\n"  + s_SERVICE_URL); //$NON-NLS-1$;
	        sendIntent.putExtra("address", asTextMessageNumber); //$NON-NLS-1$;
	        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        m_context.startActivity(sendIntent);
	    }
	    catch(Exception e)
	    {
	        // Any failure, including a missing SMS app, is logged under this class's tag and the
	        // invite is not sent.
	        UniPhoneLog.e(LOG_TAG, e.getMessage());
	    }
    }
}
