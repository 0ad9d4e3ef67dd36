/*
 * Wraps the platform proximity wake lock: the constructor creates it only where the power manager
 * supports that level, and enable and disable acquire and release it. Without that support every
 * method does nothing.
 */
package com.ixsarix.uniphone.screen;

import android.content.Context;
import android.os.PowerManager;

import com.ixsarix.uniphone.UniPhoneLog;

/**
 * Lets the platform turn the screen off when the proximity sensor is covered (the proximity
 * wake lock), where the device supports it.
 */
public class NativeScreenBlanker implements ScreenBlankerInterface
{
	private static final String LOG_TAG = "NativeScreenBlanker";

	private PowerManager.WakeLock m_ProximityWakeLock = null;

	public NativeScreenBlanker(Context aContext)
	{
		PowerManager powerManager = (PowerManager) aContext.getSystemService(Context.POWER_SERVICE);

		if (powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK))
		{
			m_ProximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, LOG_TAG);
			// Not reference counted, so one release ends any number of acquires; the isHeld checks
			// still keep the log lines from repeating.
			m_ProximityWakeLock.setReferenceCounted(false);
		}
		else
		{
			UniPhoneLog.d(LOG_TAG, "No proximity wake lock on this device");
		}
	}

	@Override
	public void enable()
	{
		if (m_ProximityWakeLock != null && !m_ProximityWakeLock.isHeld())
		{
			// Taken with no timeout, so it stays held until disable or unregister.
			m_ProximityWakeLock.acquire();
			UniPhoneLog.d(LOG_TAG, "enabled");
		}
	}

	@Override
	public void disable()
	{
		if (m_ProximityWakeLock != null && m_ProximityWakeLock.isHeld())
		{
			m_ProximityWakeLock.release();
			UniPhoneLog.d(LOG_TAG, "disabled");
		}
	}

	@Override
	public void unregister()
	{
		disable();
	}
}
