/*
 * Stand-in for the Android host under Robolectric: the platform part that starts the app's
 * components. It launches the launcher activity, creates the service that the activity starts (as
 * the platform does before it delivers the binding), and delivers broadcasts to the manifest's
 * receivers. Tests and the start command (StartApp) run the app through it.
 */
package com.ixsarix.uniphone.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixsarix.uniphone.UniPhoneMainTabActivity;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.stubs.CallLogProviderStandIn;
import com.ixsarix.uniphone.stubs.ContactsProviderStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class AppHost {

	/** The platform's contacts and call log (stand-ins), set up by installPlatformData */
	public static ContactsProviderStandIn s_Contacts;
	public static CallLogProviderStandIn s_CallLog;

	/** Sets up the platform's contacts and call-log providers, empty. */
	public static void installPlatformData() {
		s_Contacts = ContactsProviderStandIn.register();
		s_CallLog = CallLogProviderStandIn.register();
	}

	/**
	 * Starts the app the way the launcher does: the main activity is created, the service it asks
	 * for is created and started, then the activity is started, resumed and shown.
	 */
	public static ActivityController<UniPhoneMainTabActivity> launch() {
		if (s_CallLog == null) {
			installPlatformData();
		}
		ActivityController<UniPhoneMainTabActivity> controller = Robolectric.buildActivity(UniPhoneMainTabActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create();
		startRequestedServices();
		controller.start().postCreate(null).resume().visible();
		idle();
		return controller;
	}

	/**
	 * Creates and starts UniPhoneService for each start request the app made, unless it runs already.
	 * @return The running service, or null if none was asked for
	 */
	public static UniPhoneService startRequestedServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (UniPhoneService.getInstance() == null) {
				Robolectric.buildService(UniPhoneService.class, intent).create().startCommand(0, 1);
			}
		}
		return UniPhoneService.getInstance();
	}

	/** Runs what is due on the main thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
