package com.ixsarix.uniphone.phone;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UiUtilities;
import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;

/**
 * The call screen for an active call with a second call on hold: the active call with its timer
 * and, below it, the held call. ActiveCallView shows switch and transfer in place of hold and add
 * call while a call is held.
 */
public class MultiView extends ActiveCallView
{
	private TextView m_HeldCallName = null;
	private View m_HeldStatusWrapper = null;

	private long m_lStartTime = 0;
	private Handler m_UpdateCallDurationHandler = new Handler();

	public MultiView(Context aContext)
	{
		super(aContext, R.layout.calls_multi_view);

		m_HeldStatusWrapper = findViewById(R.id.HeldstatusWrapper);
		m_HeldCallName = findViewById(R.id.textview_held);
	}

	@Override
	public void initializeView(CcallId aCallIdActive, CcallInfo aCallInfoActive, CcallId aCallIdOnHold, CcallInfo aCallInfoOnHold)
	{
		super.initializeView(aCallIdActive, aCallInfoActive, aCallIdOnHold, aCallInfoOnHold);

		// The active call: its name, or its number when it has none; the number line only when
		// it differs from what the name line shows.
		String sName = displayText(aCallInfoActive);
		setDisplayName(sName);
		if (!sName.equals(aCallInfoActive.getNumber()))
		{
			setNumber(aCallInfoActive.getNumber());
		}
		else
		{
			setNumber("");
		}
		initializeDisplayImage();

		if (aCallIdOnHold.isInitialized())
		{
			m_HeldCallName.setText(displayText(aCallInfoOnHold));
			m_HeldStatusWrapper.setVisibility(View.VISIBLE);
		}
		else
		{
			m_HeldStatusWrapper.setVisibility(View.GONE);
		}

		m_lStartTime = SystemClock.uptimeMillis();
		m_UpdateCallDurationHandler.removeCallbacks(m_UpdateCallDurationTask);
		m_UpdateCallDurationHandler.post(m_UpdateCallDurationTask);
		showCallTimer();
	}

	@Override
	public void onCloseView()
	{
		m_UpdateCallDurationHandler.removeCallbacks(m_UpdateCallDurationTask);
	}

	private static String displayText(CcallInfo aCallInfo)
	{
		String sName = aCallInfo.getDisplayName();
		if (sName == null || sName.length() == 0)
		{
			sName = aCallInfo.getNumber();
		}
		return sName;
	}

	private final Runnable m_UpdateCallDurationTask = new Runnable()
	{
		public void run()
		{
			setCallDuration(UiUtilities.getCallDuration(m_lStartTime, m_CallInfoCurrent.getDuration()));
			m_UpdateCallDurationHandler.postAtTime(m_UpdateCallDurationTask, SystemClock.uptimeMillis() + 1000);
		}
	};
}
