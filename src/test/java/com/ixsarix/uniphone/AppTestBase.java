package com.ixsarix.uniphone;

import android.preference.PreferenceManager;

import com.ixsarix.uniphone.host.AppHost;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test in a fresh app process of the host stand-in (AppHost).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Before
	public void newProcess() {
		AppHost.newProcess();
	}

	@After
	public void endProcess() {
		AppHost.endProcess();
	}

	/** Stores a complete SIP account, as the provisioning wizard leaves it, so the app starts registered. */
	protected static void storeSipAccount() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("settings_sip_sip_user_name", "4670000001").putString("settings_sip_sip_password", "pw")
				.putString("settings_sip_sip_proxy", "127.0.0.1").commit();
	}

	/**
	 * Makes this run another build of the app, for paths this build's res/ can't reach:
	 * FeatureManager is initialised from res/, then the feature switch (a FeatureManager field
	 * read from a res/ bool) gets the value that build has.
	 */
	protected static void build(String saField, boolean baValue) {
		FeatureManager.initialize(RuntimeEnvironment.getApplication());
		try {
			Field field = FeatureManager.class.getDeclaredField(saField);
			field.setAccessible(true);
			field.setBoolean(null, baValue);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
