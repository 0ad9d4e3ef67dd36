package com.ixsarix.uniphone.wizard.provisioning;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;

/**
 * Tells the user that the provisioning server requires a newer version of the app. The update
 * button opens the app's store page; either way the app is closed (WizardActivity.RESULT_EXIT_APP).
 */
public class VersionToLowActivity extends Activity
{
	private static final String LOG_TAG = "VersionToLowActivity";

	@Override
	protected void onCreate(Bundle aSavedInstanceState)
	{
		super.onCreate(aSavedInstanceState);
		setContentView(R.layout.version_to_low_activity);
		setResult(WizardActivity.RESULT_EXIT_APP);

		findViewById(R.id.update_app).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
				}
				catch (ActivityNotFoundException e)
				{
					UniPhoneLog.e(LOG_TAG, "No store app: " + e.getMessage());
				}
				finish();
			}
		});
	}
}
