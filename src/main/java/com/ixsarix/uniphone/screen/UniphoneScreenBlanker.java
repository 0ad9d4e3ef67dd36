package com.ixsarix.uniphone.screen;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneMainTabActivity;
import com.ixsarix.uniphone.UniPhoneService;

/**
 * The app's own blanker: while enabled it follows the proximity sensor and covers the main
 * screen with its blank view (UniPhoneMainTabActivity.setScreenblanker) when the phone is near
 * the ear, so the face presses no buttons. Without a proximity sensor nothing is blanked.
 */
public class UniphoneScreenBlanker implements ScreenBlankerInterface, SensorEventListener
{
	private static final String LOG_TAG = "UniphoneScreenBlanker";

	private SensorManager m_SensorManager = null;
	private Sensor m_ProximitySensor = null;
	private boolean m_bEnabled = false;

	public UniphoneScreenBlanker(Context aContext)
	{
		m_SensorManager = (SensorManager) aContext.getSystemService(Context.SENSOR_SERVICE);
		if (m_SensorManager != null)
		{
			m_ProximitySensor = m_SensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		}
	}

	@Override
	public void enable()
	{
		if (!m_bEnabled && m_ProximitySensor != null)
		{
			m_bEnabled = true;
			m_SensorManager.registerListener(this, m_ProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
			UniPhoneLog.d(LOG_TAG, "enabled");
		}
	}

	@Override
	public void disable()
	{
		if (m_bEnabled)
		{
			m_bEnabled = false;
			m_SensorManager.unregisterListener(this);
			UniPhoneLog.d(LOG_TAG, "disabled");
		}
		showBlanker(false);
	}

	@Override
	public void unregister()
	{
		disable();
	}

	@Override
	public void onSensorChanged(SensorEvent aEvent)
	{
		if (m_bEnabled && aEvent.values.length > 0)
		{
			// Near when the distance is below the sensor's range (many sensors only report 0 or max)
			showBlanker(aEvent.values[0] < m_ProximitySensor.getMaximumRange());
		}
	}

	@Override
	public void onAccuracyChanged(Sensor aSensor, int naAccuracy)
	{
	}

	private void showBlanker(boolean baShow)
	{
		UniPhoneService service = UniPhoneService.getInstance();
		UniPhoneMainTabActivity tabsView = (service != null) ? service.getTabsView() : null;

		if (tabsView != null)
		{
			tabsView.setScreenblanker(baShow);
		}
	}
}
