/*
 * Idle call screen that dials a selected number. The audio buttons are hidden, and
 * handleSelectedNumber looks up the contact for the number and passes its name and name type to
 * Cphone.dialCallIfReady.
 */
package com.ixsarix.uniphone.phone;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.jni.Ccontacts;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.wrappers.Contact;

public class IdleView extends PickUpContactPhoneView {
	private TextView m_TextViewOperatorName = null;
	private View m_CallAudiobuttons = null;
	private View m_CallButton = null;
	private String m_sNumber = "";

	public IdleView(Context aContext) {
		super(aContext, R.layout.calls_idle_view);
		m_CallAudiobuttons = findViewById(R.id.call_audio_buttons);
		m_CallAudiobuttons.setVisibility(GONE);

		setKeyPadIsVisible(false);
	}

	public String getNumber() {
		return m_sNumber;
	}

	public void setCallButtonEnabled(boolean baEnabled) {
		if (m_CallButton != null)
			m_CallButton.setEnabled(baEnabled);
	}

	@Override
	public void onDisplayView() {
	}

	@Override
	public void onCloseView() {
	}

	public void setKeyPadIsVisible(boolean baVisible) {

	}

	public void setOperatorName(String saOperatorName) {
		// The operator name is shown only in dual mode, and only if the label view is bound.
		if (FeatureManager.isDualModeEnabled()) {
			if (m_TextViewOperatorName != null) {
				m_TextViewOperatorName.setText(saOperatorName);
			}
		}
	}

	@Override
	public void handleSelectedNumber(String saNumber) {
		issueCall(saNumber);
	}

	private void issueCall(String saNumber) {
		// get the contact name of the number
		Contact contact = Ccontacts.getContact(saNumber);
		Cphone.dialCallIfReady(this.getContext(), saNumber, contact.getName(), contact.getNameType(), false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}
}
