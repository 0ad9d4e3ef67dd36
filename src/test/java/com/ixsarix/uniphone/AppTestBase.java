package com.ixsarix.uniphone;

import com.ixsarix.uniphone.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
