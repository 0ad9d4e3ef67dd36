package com.ixsarix.uniphone.activation;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;

/**
 * Asks the user for the RPN validation code the engine needs (UniPhoneService.rpnValidate).
 * The typed code is stored under "validation_code_preference_key" and handed back through
 * UniPhoneService.onReturnRpnValidationCode; the service then closes this activity on success
 * (rpnValidationSucceeded) or calls rpnValidationFailed, after which a new code may be typed.
 * Leaving without a code hands back "" so the engine does not wait for ever.
 */
public class RpnActivationActivity extends Activity
{
	private static final String LOG_TAG = "RpnActivationActivity";
	private static final String KEY_VALIDATION_CODE = "validation_code_preference_key";

	private TextView m_Text = null;
	private EditText m_CodeField = null;
	private Button m_ValidateButton = null;
	/**
	 * True while a code has been handed back and the verdict is awaited; one code per question.
	 */
	private boolean m_bCodeReturned = false;

	@Override
	protected void onCreate(Bundle aSavedInstanceState)
	{
		super.onCreate(aSavedInstanceState);
		setContentView(R.layout.rpn_validate_activity);

		m_Text = findViewById(R.id.rpn_validate_text);
		m_CodeField = findViewById(R.id.rpn_validate_text_edit);
		m_ValidateButton = findViewById(R.id.rpn_validate_button);

		UniPhoneService service = UniPhoneService.getInstance();
		if (service != null)
		{
			service.registerRpnValidationActivity(this);
			m_CodeField.setText(service.getStringPreference(KEY_VALIDATION_CODE, ""));
		}

		m_ValidateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View aView)
			{
				returnCode(m_CodeField.getText().toString().trim());
			}
		});
	}

	/**
	 * Shows that the code was refused and lets the user type another one.
	 */
	public void rpnValidationFailed()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				UniPhoneLog.d(LOG_TAG, "RPN validation failed");
				m_bCodeReturned = false;
				m_Text.setText(R.string.rpn_validation_failed);
				m_CodeField.setText("");
				m_ValidateButton.setEnabled(true);
			}
		});
	}

	@Override
	protected void onPause()
	{
		// Leaving for good without a code answers the question with an empty code
		if (isFinishing() && !m_bCodeReturned && UniPhoneService.getInstance() != null
						&& UniPhoneService.getInstance().isRpnValidating())
		{
			m_bCodeReturned = true;
			UniPhoneService.onReturnRpnValidationCode("");
		}
		super.onPause();
	}

	private void returnCode(String saCode)
	{
		UniPhoneService service = UniPhoneService.getInstance();

		// Only a question the service is waiting on is answered
		if (m_bCodeReturned || saCode.length() == 0 || service == null || !service.isRpnValidating())
		{
			return;
		}
		m_bCodeReturned = true;
		m_ValidateButton.setEnabled(false);
		m_Text.setText(R.string.rpn_validate_text);
		service.setStringPreference(KEY_VALIDATION_CODE, saCode);
		UniPhoneLog.d(LOG_TAG, "RPN validation code entered");
		UniPhoneService.onReturnRpnValidationCode(saCode);
	}
}
