/*
 * Stand-in for the Android host under Robolectric: the platform part that starts the app's
 * components. It gives each run a fresh app process (newProcess: the app's static state as at
 * class load, the engine stopped, the engine's control socket on a free port of 127.0.0.1),
 * launches the launcher activity, creates the service that the activity starts (as the platform
 * does before it delivers the binding), holds the platform's contacts and call log (stand-ins),
 * and talks to the engine stand-in's network side. Tests and the start command (StartApp) run
 * the app through it.
 */
package com.ixsarix.uniphone.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixsarix.uniphone.jni.Cphone;

import com.ixsarix.uniphone.UniPhoneMainTabActivity;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.customized.Provisioning;
import com.ixsarix.uniphone.stubs.CallLogProviderStandIn;
import com.ixsarix.uniphone.stubs.ContactsProviderStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class AppHost {

	/** The platform's contacts and call log (stand-ins), set up by installPlatformData */
	public static ContactsProviderStandIn s_Contacts;
	public static CallLogProviderStandIn s_CallLog;

	/** The app's static fields with their values at class load */
	private static Map<Field, Object> s_InitialStatics;

	/**
	 * Starts a fresh app process: the engine is stopped, and every static field of the app's
	 * classes gets back the value it had when the classes were loaded.
	 */
	public static void newProcess() {
		System.setProperty("uniphone.engine.port", "auto");
		System.setProperty("uniphone.engine.answerDelay", "off");
		System.clearProperty("uniphone.engine.boundPort");
		if (s_InitialStatics == null) {
			s_InitialStatics = readStatics();
		}
		Cphone.phoneUninitialize();
		for (Map.Entry<Field, Object> e : s_InitialStatics.entrySet()) {
			try {
				e.getKey().set(null, e.getValue());
				if (e.getValue() instanceof Semaphore) {
					((Semaphore) e.getValue()).drainPermits();
				}
			} catch (IllegalAccessException ex) {
				throw new IllegalStateException(ex);
			}
		}
		s_Contacts = null;
		s_CallLog = null;
	}

	/** Ends the app process: the engine stops its threads. */
	public static void endProcess() {
		Cphone.phoneUninitialize();
	}

	private static Map<Field, Object> readStatics() {
		Map<Field, Object> statics = new HashMap<Field, Object>();
		ClassLoader loader = UniPhoneService.class.getClassLoader();
		File dir = new File(loader.getResource("com/ixsarix/uniphone/UniPhoneService.class").getPath()).getParentFile();
		List<String> names = new ArrayList<String>();
		listClasses(dir, "com.ixsarix.uniphone", names);
		for (String name : names) {
			try {
				for (Field f : Class.forName(name, true, loader).getDeclaredFields()) {
					int mod = f.getModifiers();
					if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !f.isSynthetic()) {
						f.setAccessible(true);
						statics.put(f, f.get(null));
					}
				}
			} catch (Throwable t) {
				// a class that can't be loaded here keeps no state
			}
		}
		return statics;
	}

	private static void listClasses(File dir, String pkg, List<String> names) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				listClasses(f, pkg + "." + f.getName(), names);
			} else if (f.getName().endsWith(".class")) {
				names.add(pkg + "." + f.getName().substring(0, f.getName().length() - 6));
			}
		}
	}

	/**
	 * Sends one command to the engine's network side (see stubs/engine/engine.c), then runs what
	 * its reports brought to the main thread.
	 * @return The engine's reply line ("OK ..." or "ERR ...")
	 */
	public static String engine(String command) {
		String reply;
		try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(System.getProperty("uniphone.engine.boundPort")))) {
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			out.println(command);
			reply = in.readLine();
		} catch (Exception e) {
			throw new IllegalStateException("engine network side: " + e, e);
		}
		idle();
		return reply;
	}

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
		// No run reaches the provisioning server the code names: unless the run points the app at
		// a stand-in, the setting names a closed port of this machine
		android.content.SharedPreferences prefs = android.preference.PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		if (!prefs.contains(Provisioning.PREF_PROVISIONING_SERVER)) {
			prefs.edit().putString(Provisioning.PREF_PROVISIONING_SERVER, "http://127.0.0.1:1").commit();
		}
		ActivityController<UniPhoneMainTabActivity> controller = Robolectric.buildActivity(UniPhoneMainTabActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create();
		startRequestedServices();
		controller.start().postCreate(null).resume().visible();
		sync();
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

	/**
	 * Waits until the engine (if it runs) has delivered what it reported, then runs what is due on
	 * the main thread.
	 */
	public static void sync() {
		idle();
		if (System.getProperty("uniphone.engine.boundPort") != null) {
			engine("STATUS");
		}
	}

	/** Runs what is due on the main thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
