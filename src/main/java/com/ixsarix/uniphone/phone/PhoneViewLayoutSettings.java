/*
 * Shows or hides the call screen's contact image according to the ShowContactImage boolean
 * resource, read through the stored context each time setPhoneViewParams runs.
 */
package com.ixsarix.uniphone.phone;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import com.ixsarix.uniphone.R;

public class PhoneViewLayoutSettings {
	
	private Context m_Context;
	
    private ImageView m_contactImage = null;
	
	public PhoneViewLayoutSettings(View v, Context aContext) {
		m_Context = aContext;
        m_contactImage = v.findViewById(R.id.imageview_call_display_image);
	}
    
    public void setPhoneViewParams() {
    	Resources res = m_Context.getResources();
    	Configuration config = res.getConfiguration();
    	setPhoneViewParams(config);
    }

	/**
	 * Visibility comes from the context's current resources, so calling again after a
	 * configuration change picks up a qualifier-specific value; invalidate then requests a redraw.
	 */
	public void setPhoneViewParams(Configuration newConfig) {
		if (m_Context != null) {
			Resources res = m_Context.getResources();
			boolean bShowContactImage = res.getBoolean(R.bool.ShowContactImage);
			if ( bShowContactImage )
	        	 m_contactImage.setVisibility(View.VISIBLE);
	         else
	        	 m_contactImage.setVisibility(View.GONE);

			m_contactImage.invalidate();
		}
	}
}
