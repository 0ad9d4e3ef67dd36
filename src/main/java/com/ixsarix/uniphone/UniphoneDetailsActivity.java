/*
 * Hosts one detail fragment, chosen by the intent's "DetailView" code and placed in the detView
 * container, and shows the back button with an icon picked from the "Icon" extra. The screen
 * follows the phone view state that the base class keeps in a static field. setPhoneViewState
 * forwards each change to the fragment, shows a connect or add-call header in the title, and
 * closes the activity in the CALL state. onCreate must find m_Title before it calls
 * setPhoneViewState, because the state switch writes to the title.
 */
package com.ixsarix.uniphone;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.ixsarix.uniphone.actionbar.IActionbar;
import com.ixsarix.uniphone.actionbar.SmartPhoneActionbar;
import com.ixsarix.uniphone.jni.Cphone;

public class UniphoneDetailsActivity extends UniphoneFragmentActivity implements View.OnClickListener{

	private static final String LOG_TAG = "DetailActivity";
	private Fragment m_detailFragment = null;
	
	private IActionbar UPActionbar;
	private TextView m_Title = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.uniphone_details_activity);
		UPActionbar = new SmartPhoneActionbar(this);
		
		Button button = findViewById(R.id.backButton);
		button.setOnClickListener(this);
		
		m_Title = findViewById(R.id.callTitle);

	    Intent intent = this.getIntent();
	    // The "Bundle" extra is optional and becomes the fragment's arguments only when it is
	    // present.
	    Bundle bundle = intent.getParcelableExtra("Bundle");
	    // A missing "DetailView" extra means 0 and a missing "Icon" extra means 2; both codes are
	    // mapped by DetailFragmentFactory.
	    int detailView = intent.getIntExtra("DetailView",0);
	    int icon = intent.getIntExtra("Icon", 2);
	    
		// The shared state passed here equals the current one, so no change is forwarded; only the
		// title switch runs, and a CALL state finishes the activity at once.
		this.setPhoneViewState(m_PhoneViewState);

	    // The customization module decides per detail view whether the button shows an image or a
	    // text icon.
	    int iconType = FeatureManager.getCustomizationModule(getBaseContext()).GetFragmentIconType(detailView);
	    
	    Resources res = this.getResources();
	    
	    Drawable dIcon;
	    
	    // a bitmap icon, otherwise a font icon
	    if(iconType == DetailFragmentFactory.FRAGMENT_ICON_TYPE_IMAGE){
		    // The image branch puts the back arrow on the left and the tinted detail icon on the
		    // right, and clears the text.
		    icon = DetailFragmentFactory.getFragmentIcon(icon);
		    dIcon = res.getDrawable(icon);
		    int filterColor = res.getColor(R.color.Menu_Unfocused_tint);
		    dIcon.setColorFilter(filterColor, PorterDuff.Mode.SRC_ATOP);
		    button.setText("");
		    button.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.ic_back), null, dIcon, null);
	    }
	    else{
	    	// The text branch uses the mapped value as a string resource for the button's text.
	    	icon = DetailFragmentFactory.getFragmentFontIcon(icon);
	    	button.setText(icon);
	    }
	    
		m_detailFragment = DetailFragmentFactory.getFragment(detailView,UPActionbar);
		if(bundle != null)
			m_detailFragment.setArguments(bundle);
		
        FragmentManager manager = this.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
		// The fragment is tagged with its detail view code as a string.
		transaction.add(R.id.detView,m_detailFragment,String.valueOf(detailView));
		transaction.commit();
		
		try
		{
			// Running the commit at once attaches the fragment before onCreate returns; a failure
			// is only logged.
			manager.executePendingTransactions();
		}
		catch(Exception e)
		{
			UniPhoneLog.e(LOG_TAG,e.getMessage());
			
		}
	   
	}
	
	public Fragment getFragment()
	{
		return m_detailFragment;
	}
	

	@Override
	public void onClick(View view) {
		int Id = view.getId();
		if(Id == R.id.backButton)
		{
			// The keyboard is hidden before going back, so it does not stay open over the previous
			// screen.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			  imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			super.onBackPressed();
		}
	}

	@Override
	public void setPhoneViewState(ePhoneViewState state) {
		
		if(m_PhoneViewState != state)
		{
			// Leaving CALL_CONNECT turns off call transfer in the native phone layer.
			if (m_PhoneViewState == ePhoneViewState.CALL_CONNECT)
				Cphone.setCallTransfer(false);
			
			m_PhoneViewState = state;
			
			if(m_detailFragment != null)
			{
				// If the fragment does not implement ICallFragment, the cast throws; the error is
				// printed and the new state stays stored.
				try{
					((ICallFragment)m_detailFragment).OnPhoneViewStateChanged(state);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// The switch runs even when the state did not change, so the title is set again on every
		// call.
		switch(m_PhoneViewState)
		{
			case IDLE:
				m_Title.setVisibility(View.GONE);			
			break;
			case CALL:
				finish();
			break;
			case CALL_CONNECT:
				m_Title.setText(R.string.callheader_connect);
				m_Title.setVisibility(View.VISIBLE);						
			break;
			case CALL_ADDCALL:
				m_Title.setText(R.string.callheader_addcall);
				m_Title.setVisibility(View.VISIBLE);						
			break;
		}

	}

	@Override
	public void RestartProvisioningWizard()
	{
		// Restarting provisioning only closes this detail screen.
		finish();
	}

	@Override
	public void ReinitializePhoneEngine()
	{
	}
}
