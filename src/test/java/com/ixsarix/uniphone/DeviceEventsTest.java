/*
 * Tests how the app reacts to device and network events around calls: proximity sensor, headset
 * plug, Wi-Fi and mobile connectivity, call volume, the Wi-Fi lock and content-change listeners.
 * launchRegistered must run first in each test, since it stores an account, adds a proximity
 * sensor and launches the main activity that the helpers drive through m_Main and m_Proximity.
 * Events go in as Robolectric sensor events and broadcasts followed by AppHost.idle or sync.
 * Results are read from the engine's STATUS text, from views, and by reflection from the
 * ScreenController wake locks.
 */
package com.ixsarix.uniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.ixsarix.uniphone.host.AppHost;
import com.ixsarix.uniphone.jni.CnetworkManager;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.screen.ScreenController;

import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** J16: network and device events. */
public class DeviceEventsTest extends AppTestBase {

	/**
	 * Taken when the test instance is created; it serves system services, broadcasts and
	 * preferences.
	 */
	private final Application m_App = RuntimeEnvironment.getApplication();
	/**
	 * Null until launchRegistered runs; every helper that finds views reads it.
	 */
	private UniPhoneMainTabActivity m_Main;
	/**
	 * The proximity sensor launchRegistered adds; near() sends its events through it.
	 */
	private Sensor m_Proximity;

	@Test
	public void screenLocksAndBlankerFollowCallAndHeadset() {
		launchRegistered();
		dial("0701234567");
		// ANSWER makes the dialled call active in the engine.
		AppHost.engine("ANSWER");
		// In an active call without a headset the full wake lock is held, and a near reading
		// blanks the screen.
		assertTrue(lock("m_FullWakeLock").isHeld());
		assertFalse(blanked());
		near(true);
		assertTrue(blanked());

		// Plugging a headset swaps the full wake lock for the partial one and removes the blanker,
		// and later near readings no longer bring it back.
		headset(true);
		assertFalse(blanked());
		assertTrue(lock("m_PartialWakeLock").isHeld());
		assertFalse(lock("m_FullWakeLock").isHeld());
		near(true);
		assertFalse("blanker off with a headset", blanked());

		// Ending the call releases both locks and stops proximity blanking.
		m_Main.findViewById(R.id.button_end_call).performClick();
		AppHost.sync();
		assertFalse(lock("m_PartialWakeLock").isHeld());
		assertFalse(lock("m_FullWakeLock").isHeld());
		near(true);
		assertFalse(blanked());
	}

	@Test
	public void headsetPluggedWhileDialingDropsTheBlanker() {
		launchRegistered();
		dial("0701234567");
		// Blanking already applies while the call is being dialled.
		near(true);
		assertTrue(blanked());
		headset(true);
		assertFalse(blanked());
		// Unplugging the headset brings proximity blanking back.
		headset(false);
		near(true);
		assertTrue(blanked());
	}

	@Test
	public void wifiLossReinitialisesTheEngine() {
		ConnectivityManager cm = (ConnectivityManager) m_App.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is the active network before launch, so the status header starts as Wi-Fi.
		shadowOf(cm).setActiveNetworkInfo(wifi(true));
		launchRegistered();
		TextView status = m_Main.findViewById(R.id.header_status_widget);
		assertEquals("Wi-Fi", status.getText().toString());

		// With no network left after Wi-Fi goes, the engine unregisters, VoIP is not ready and the
		// header is empty.
		shadowOf(cm).setActiveNetworkInfo(null);
		wifiBroadcast(false);
		assertEquals(CnetworkManager.CONNECTION_STATUS_NOT_CONNECTED, CnetworkManager.getConnectionStatus());
		assertTrue(AppHost.engine("STATUS").contains(" registered=0 "));
		assertFalse(Csettings.getVoipIsReady());
		assertEquals("", status.getText().toString());

		shadowOf(cm).setActiveNetworkInfo(wifi(true));
		// Wi-Fi back: the engine registers again and the header shows Wi-Fi.
		wifiBroadcast(true);
		assertTrue(AppHost.engine("STATUS").contains(" registered=1 "));
		assertEquals("Wi-Fi", status.getText().toString());

		// Straight to mobile data: the engine registers anew over it
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// Only the connectivity broadcast is sent here, with no Wi-Fi state broadcast.
		m_App.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.sync();
		assertEquals("Mobile data", status.getText().toString());
	}

	@Test
	public void connectionChangesDuringAVoipCallKeepTheEngine() {
		ConnectivityManager cm = (ConnectivityManager) m_App.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(wifi(true));
		launchRegistered();
		dial("0701234567");
		AppHost.engine("ANSWER");
		// With a call active, losing Wi-Fi leaves registration and the VoIP call in place.
		shadowOf(cm).setActiveNetworkInfo(null);
		wifiBroadcast(false);
		String status = AppHost.engine("STATUS");
		assertTrue(status, status.contains(" registered=1 ") && status.contains(",active,voip,"));
	}

	@Test
	public void wifiLossHandsAVoipCallOverWhereVccIsOn() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) m_App.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(wifi(true));
		TelephonyManager tm = (TelephonyManager) m_App.getSystemService(Context.TELEPHONY_SERVICE);
		// A GSM phone with a ready SIM gives the call a cellular side to be handed to.
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		launchRegistered();
		dial("0701234567");
		AppHost.engine("ANSWER");
		// This build has no VCC (enable_vcc, enable_dual_mode false): the flags as a VCC build has them
		build("s_bVccEnabled", true);
		build("s_bDualModeEnabled", true);

		shadowOf(cm).setActiveNetworkInfo(null);
		wifiBroadcast(false);
		// One second of main-looper time without Wi-Fi, then Wi-Fi back and five more seconds:
		// such a short gap keeps the call on VoIP.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		shadowOf(cm).setActiveNetworkInfo(wifi(true));
		wifiBroadcast(true);
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		assertTrue("a short loss keeps the call on VoIP", AppHost.engine("STATUS").contains(",active,voip,"));

		// A lasting loss: right after it the call is still on VoIP, and after five seconds of
		// looper time it runs on cell.
		shadowOf(cm).setActiveNetworkInfo(null);
		wifiBroadcast(false);
		assertTrue(AppHost.engine("STATUS").contains(",active,voip,"));
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		assertTrue(AppHost.engine("STATUS").contains(",active,cell,"));
	}

	@Test
	public void voipCallVolumeIsKeptAndTheUsersRestored() {
		AudioManager am = (AudioManager) m_App.getSystemService(Context.AUDIO_SERVICE);
		// The user's voice-call volume before any call is 2.
		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
		launchRegistered();
		dial("0701234567");
		AppHost.engine("ANSWER");
		// Answering a VoIP call sets the stream to voip_volume_default.
		assertEquals(m_App.getResources().getInteger(R.integer.voip_volume_default), am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		// The user raises the volume to 5 during the call; hanging up restores the earlier 2, and
		// the next VoIP call reuses the 5.
		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 5, 0);
		m_Main.findViewById(R.id.button_end_call).performClick();
		AppHost.sync();
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

		dial("0701234567");
		AppHost.engine("ANSWER");
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		m_Main.findViewById(R.id.button_end_call).performClick();
		AppHost.sync();

		// A missed call in between keeps the raised VoIP volume
		AppHost.engine("INCOMING 0702222222");
		AppHost.engine("HANGUP");
		dial("0701234567");
		AppHost.engine("ANSWER");
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
	}

	@Test
	public void mobileDataCarriesVoipOnlyWhereAllowed() {
		launchRegistered();
		// Without a Wi-Fi network set, launch leaves mobile data as the connection.
		assertEquals(CnetworkManager.CONNECTION_STATUS_MOBILE_DATA, CnetworkManager.getConnectionStatus());
		// Turning off SIP over 3G unregisters the engine, turning it on registers it again; sync
		// lets the preference change take effect.
		PreferenceManager.getDefaultSharedPreferences(m_App).edit().putBoolean("settings_sip_advanced_allow_3g_sip", false).commit();
		AppHost.sync();
		assertTrue(AppHost.engine("STATUS").contains(" registered=0 "));
		PreferenceManager.getDefaultSharedPreferences(m_App).edit().putBoolean("settings_sip_advanced_allow_3g_sip", true).commit();
		AppHost.sync();
		assertTrue(AppHost.engine("STATUS").contains(" registered=1 "));
	}

	@Test
	public void standbyLockIsHeldWhileVoipIsEnabled() {
		launchRegistered();
		WifiManager wifi = (WifiManager) m_App.getSystemService(Context.WIFI_SERVICE);
		// Exactly one Wi-Fi lock is active while activation is enabled and none while it is
		// disabled.
		assertEquals(1, shadowOf(wifi).getActiveLockCount());
		UniPhoneService.getInstance().activationDisabled();
		assertEquals(0, shadowOf(wifi).getActiveLockCount());
		UniPhoneService.getInstance().activationEnabled();
		assertEquals(1, shadowOf(wifi).getActiveLockCount());
	}

	@Test
	public void registeredListenersHearContentChanges() {
		launchRegistered();
		final List<String> heard = new ArrayList<String>();
		ContentChangeListenerInterface contacts = new ContentChangeListenerInterface() {
			public void onContentChanged() {
				heard.add("contacts");
			}
		};
		ContentChangeListenerInterface callLog = new ContentChangeListenerInterface() {
			public void onContentChanged() {
				heard.add("calllog");
			}
		};
		UniPhoneService service = UniPhoneService.getInstance();
		service.registerContactChangeListener(contacts);
		service.registerCallLogChangeListener(callLog);
		// A new contact reaches only the contact listener.
		AppHost.s_Contacts.addContact("Anna", "0701234567");
		AppHost.idle();
		assertTrue(heard.toString(), heard.contains("contacts") && !heard.contains("calllog"));

		dial("0702222222");
		// The ended call adds a call-log entry, which reaches the call-log listener.
		AppHost.engine("HANGUP");
		assertTrue(heard.toString(), heard.contains("calllog"));

		heard.clear();
		// Unregistering a registered listener returns true, and later contacts reach nobody.
		assertTrue(service.unregisterContactChangeListener(contacts));
		AppHost.s_Contacts.addContact("Bo", "0703333333");
		AppHost.idle();
		assertTrue(heard.isEmpty());
	}

	/** Stores a SIP account, gives the device a proximity sensor and launches the app. */
	private void launchRegistered() {
		storeSipAccount();
		// The maximum range of 5 is the away value near() sends; 0 is near.
		m_Proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(m_Proximity).setMaximumRange(5f);
		shadowOf((SensorManager) m_App.getSystemService(Context.SENSOR_SERVICE)).addSensor(m_Proximity);
		m_Main = AppHost.launch().get();
		// Each caller counts on a registered engine from here on.
		assertTrue(AppHost.engine("STATUS").contains(" registered=1 "));
	}

	private void dial(String number) {
		GridView keys = m_Main.findViewById(R.id.Keypad_Grid);
		for (char c : number.toCharArray()) {
			for (int i = 0; i < keys.getChildCount(); i++) {
				TextView name = keys.getChildAt(i).findViewById(R.id.keyname);
				if (name != null && name.getText().toString().equals(String.valueOf(c))) {
					keys.getChildAt(i).performClick();
				}
			}
		}
		m_Main.findViewById(R.id.Keypad_Call).performClick();
		// The engine's line question runs on a thread of its own: wait until it has left pre-dial
		for (int i = 0; i < 200 && AppHost.engine("STATUS").contains(",predial,"); i++) {
			LockSupport.parkNanos(10000000L);
		}
		AppHost.sync();
	}

	/** The proximity sensor reports the phone near the ear (or away). */
	private void near(boolean baNear) {
		// Sends 0 for near and 5, the maximum range, for away; idle lets the listeners' posted
		// work run.
		shadowOf((SensorManager) m_App.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(m_Proximity).setValues(new float[] { baNear ? 0f : 5f }).build());
		AppHost.idle();
	}

	private boolean blanked() {
		// The blanker counts as on only while the blank view is VISIBLE.
		return m_Main.findViewById(R.id.blank).getVisibility() == View.VISIBLE;
	}

	private void headset(boolean baPlugged) {
		// The state extra is 1 for plugged and 0 for unplugged.
		m_App.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", baPlugged ? 1 : 0));
		AppHost.idle();
	}

	private static NetworkInfo wifi(boolean baConnected) {
		// Builds an available Wi-Fi NetworkInfo whose detailed state and state both read connected
		// or both disconnected.
		return ShadowNetworkInfo.newInstance(baConnected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, baConnected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** The platform's broadcasts for a Wi-Fi change. */
	private void wifiBroadcast(boolean baConnected) {
		// Sends the Wi-Fi state change and then the connectivity change, and sync waits until the
		// app has handled both.
		m_App.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi(baConnected)));
		m_App.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.sync();
	}

	/**
	 * Reads a private WakeLock field of the ScreenController instance by name; a missing field
	 * fails the test with an AssertionError.
	 */
	private static PowerManager.WakeLock lock(String saField) {
		try {
			Field field = ScreenController.class.getDeclaredField(saField);
			field.setAccessible(true);
			return (PowerManager.WakeLock) field.get(ScreenController.getInstance());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
