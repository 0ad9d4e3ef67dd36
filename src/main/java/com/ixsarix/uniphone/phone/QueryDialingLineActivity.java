/*
 * Asks the user which line to place an outgoing call on and reports the choice to UniPhoneService.
 * The buttons only record a result code and finish; the report itself is sent in onPause. Leaving
 * the screen any way therefore sends the recorded code, which is RESULT_CALL_CANCELED if no button
 * was pressed. Labels and message switch between a VoIP-or-cellular wording in dual mode and a
 * yes-or-no wording otherwise.
 */
package com.ixsarix.uniphone.phone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixsarix.uniphone.BuildInfoUtils;
import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.screen.VisibilityHandler;

/**
 * An activity that shows a dialog querying the user whether to use VoIP or cellular for an outgoing call.
 */
public class QueryDialingLineActivity extends Activity {
	public static final String CALLEE_NAME_BUNDLE_KEY = "callee_name";
	public static final String CALLEE_NUMBER_BUNDLE_KEY = "callee_number";
	
	/**
	 * RESULT_VOIP_SELECTED comes from acceptBtn and RESULT_CS_SELECTED from rejectBtn, even when
	 * those buttons read yes and no outside dual mode.
	 */
	public static final int RESULT_VOIP_SELECTED = 0;
	public static final int RESULT_CS_SELECTED = 1;
	public static final int RESULT_CALL_CANCELED = -1;
	
	private int m_nResult = RESULT_CALL_CANCELED; // Should get filled out by the buttons
	
	private final View.OnClickListener m_ButtonClickListener = new View.OnClickListener() {
	    public void onClick(View aView)
	    {
	    	// Clicks from any other view leave the result unchanged and keep the activity open.
	    	if ( aView.getId() == R.id.acceptBtn) {
	            m_nResult = RESULT_VOIP_SELECTED;
	            finish();
	    	} else if ( aView.getId() == R.id.rejectBtn ) {
	            m_nResult = RESULT_CS_SELECTED;
	            finish();
	    	}
	    }
	};

	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        
        // The result is reset on every create, so a recreated instance starts from cancelled.
        m_nResult = RESULT_CALL_CANCELED;
        
        setContentView(R.layout.fragment_confirmdialog);
        TextView text = findViewById(R.id.MessageField);
        Button voipButton = findViewById(R.id.acceptBtn);
        Button csButton = findViewById(R.id.rejectBtn);
        if (FeatureManager.isDualModeEnabled())
        {
        	voipButton.setText(R.string.query_dialing_line_voip);
        	csButton.setText(R.string.query_dialing_line_cs);
        }
        else
        {
        	voipButton.setText(R.string.query_on_intercept_yes);
        	csButton.setText(R.string.query_on_intercept_no);
        }
        
        voipButton.setOnClickListener(m_ButtonClickListener);
        csButton.setOnClickListener(m_ButtonClickListener);

        String strDname = getIntent().getStringExtra(CALLEE_NAME_BUNDLE_KEY);
        String strNumber = getIntent().getStringExtra(CALLEE_NUMBER_BUNDLE_KEY);

        // Missing extras become empty strings so formatDialingLineQueryText can test lengths
        // without null checks.
        if (strDname == null)
        {
            strDname = "";
        }
        if (strNumber == null)
        {
            strNumber = "";
        }
        
        text.setText(formatDialingLineQueryText(strDname, strNumber));
	}
	
	@Override
	 protected void onPause() {
        // Reporting here and then finishing means going to the background counts as an answer:
        // with no button pressed, the service receives RESULT_CALL_CANCELED and the dialog closes.
        UniPhoneService.onQueryDialingLineResult(m_nResult);
        finish();
        super.onPause();
	}
	
	protected void onStart() {
		VisibilityHandler.setActivityIsInForeground(VisibilityHandler.QUERY_DIALING_LINE_ACTIVITY, true);
		super.onStart();
	}

	protected void onStop() {
		VisibilityHandler.setActivityIsInForeground(VisibilityHandler.QUERY_DIALING_LINE_ACTIVITY, false);
		super.onStop();
	}
	private String formatDialingLineQueryText(String strDname, String strNumber) {
        String nameNumberStr;
        if (FeatureManager.isDualModeEnabled())
        {
        	nameNumberStr = getString(R.string.query_dialing_line_text);
        }
        else
        {
        	nameNumberStr = getString(R.string.query_on_intercept_destination);
        }
        // Name and number are appended after the prompt. An empty name with number 100 gives "
        // 100", name Sales with an empty number gives " Sales", and both give " Sales - 100". When
        // both are empty, nothing is added before the blank line and the app-named intercept text.
        if (strDname.length() == 0 && strNumber.length() > 0) {
        	nameNumberStr += " " + strNumber;
        }
        else if (strNumber.length() == 0 && strDname.length() > 0) {
        	nameNumberStr += " " + strDname;
        }
        else if (strDname.length() > 0 && strNumber.length() > 0) {
        	nameNumberStr += " " + strDname + " - " + strNumber;
        }

        nameNumberStr += "\n\n";
        nameNumberStr += getString(R.string.query_on_intercept_text, BuildInfoUtils.getAppName());
		return nameNumberStr;
	}
}
