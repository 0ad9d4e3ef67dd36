/*
 * The start command's entry (README): runs the app in its host stand-in (Robolectric) from the
 * launcher and prints what the main screen shows. Run with: mvn -q test -Dtest=StartApp
 */
package com.ixsarix.uniphone.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneMainTabActivity;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.jni.Cphone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		UniPhoneMainTabActivity main = AppHost.launch().get();
		StringBuilder out = new StringBuilder("\n=== " + main.getString(R.string.app_name) + " ===\n");
		out.append("service running: ").append(UniPhoneService.getInstance() != null)
				.append(", VoIP ready: ").append(Cphone.isVoipPhoneReady()).append('\n');
		ViewGroup tabs = main.findViewById(R.id.customTabBar);
		int selected = main.UPActionbar.getSelectedTab();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			out.append(i == selected ? "[" : " ").append(texts(tabs.getChildAt(i)).trim()).append(i == selected ? "]" : " ").append(' ');
		}
		out.append("\nphone view state: ").append(main.getPhoneViewState()).append('\n');
		TextView status = main.findViewById(R.id.header_status_widget);
		if (status != null) {
			out.append("status: '").append(status.getText()).append("'\n");
		}
		Intent next = shadowOf(main).peekNextStartedActivity();
		if (next != null) {
			out.append("then opens: ").append(next.getComponent().getShortClassName()).append('\n');
		}
		System.out.println(out);
	}

	private static String texts(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText() + " ";
		}
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				s.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return s.toString();
	}
}
