/*
 * Base view for in-call screens: it binds the contact name, number and image views, shows the
 * names of an active and a held call, and turns RTCP statistics into a network quality level.
 * setMediaRtcpStats grades receive and send loss and jitter against thresholds read from Csettings
 * at construction. It keeps the worst grade in a rolling series and averages that series. Only
 * when the average changes is it stored, shown as an icon and possibly followed by a beep.
 * Subclasses fill the current, active and on-hold call fields before the display helpers read
 * them.
 */
package com.ixsarix.uniphone.phone;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UiUtilities;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;
import com.ixsarix.uniphone.wrappers.CrtcpStats;

import java.util.ArrayList;
import java.util.Date;

public abstract class CallView extends PhoneView {
	protected TextView m_ContactName = null;
	protected TextView m_ContactNumber = null;
	protected ImageView m_ContactImage = null;
	protected TextView m_HeldName = null;
	protected TextView m_ActiveName = null;
	protected Context m_Context = null;

	protected CcallId m_CallIdCurrent = null;
	protected CcallInfo m_CallInfoCurrent = null;

	protected CcallId m_CallIdActive = null;
	protected CcallInfo m_CallInfoActive = null;

	protected CcallId m_CallIdOnHold = null;
	protected CcallInfo m_CallInfoOnHold = null;

	/**
	 * Thresholds are read once in the constructor. A grade is 0 above the Low value, 1 above the
	 * Mid value and 2 otherwise, so Low is the higher bound.
	 */
	private int m_lossLowTreshold = 0;
	private int m_lossMidTreshold = 0;
	private int m_jitterLowTreshold = 0;
	private int m_jitterMidTreshold = 0;
	/**
	 * -1 matches no computed level, so the first statistics report always counts as a change.
	 */
	private int m_lastNqi_level = -1;
	/**
	 * Maximum number of grades kept in m_qualityValues, with the newest at index 0.
	 */
	private int m_nqiSerieMaxLength = 1;

	protected ImageView m_nqiIconView = null;
	protected TextView m_nqiTextView = null;

	private ArrayList<Integer> m_qualityValues = null;

	/**
	 * Time of the last low-quality beep, null until one has played.
	 */
	private Date m_timePlayedLastSignal = null;

	public CallView(Context aContext, int naViewId) {
		super(aContext, naViewId);

		m_Context = aContext;
		m_ContactName = findViewById(R.id.textview_call_display_name);
		m_ContactNumber = findViewById(R.id.textview_call_number);
		m_ContactImage = findViewById(R.id.imageview_call_display_image);

		// Held and active status rows are bound only in the multiple-call layout; otherwise both
		// fields stay null and setHeldName/setActiveName do nothing.
		if (FeatureManager.isAlwaysMultipleVoipCallsViewEnabled()) {
			m_HeldName = findViewById(R.id.textview_held_status);
			m_ActiveName = findViewById(R.id.textview_active_status);
		}

		m_lossLowTreshold = Csettings.getNqiPacketLossLowTreshold();
		m_lossMidTreshold = Csettings.getNqiPacketLossMidTreshold();
		m_jitterLowTreshold = Csettings.getNqiPacketJitterLowTreshold();
		m_jitterMidTreshold = Csettings.getNqiPacketJitterMidTreshold();
		m_nqiSerieMaxLength = Csettings.getNqiTimeSerieLength();

		m_qualityValues = new ArrayList<Integer>();
	}

	public void keypadHideExtra() {
	}

	/**
	 * With the contact-image feature on, m_CallInfoCurrent must already be set, because its number
	 * selects the image.
	 */
	protected void initializeDisplayImage() {
		if (m_ContactImage != null) {
			if (FeatureManager.viewContactImageInCall()) {
				UiUtilities.setContactImage(m_Context, m_ContactImage, m_CallInfoCurrent.getNumber());
			} else {
				m_ContactImage.setBackgroundResource(0);
			}
		}
	}

	public void setDisplayName(String saDisplayName) {
		if (m_ContactName != null) {
			m_ContactName.setText(saDisplayName);
		}
	}

	protected void setNumber(String saNumber) {
		if (m_ContactNumber != null) {
			m_ContactNumber.setText(m_custom.FormatPhoneNumber(saNumber));
		}
	}

	/**
	 * Shows or hides the whole parent row. An uninitialized call id hides the row and leaves the
	 * old text in place.
	 */
	protected void setHeldName(CcallId callId, CcallInfo callInfo) {
		if (m_HeldName != null) {
			ViewGroup p = (ViewGroup) m_HeldName.getParent();
			if (callId.isInitialized()) {
				m_HeldName.setText(callInfo.getDisplayName());
				p.setVisibility(View.VISIBLE);
			} else {
				p.setVisibility(View.GONE);
			}
		}
	}

	protected void setActiveName(CcallId callId, CcallInfo callInfo) {
		if (m_ActiveName != null) {
			ViewGroup p = (ViewGroup) m_ActiveName.getParent();

			if (callId.isInitialized()) {
				m_ActiveName.setText(callInfo.getDisplayName());
				p.setVisibility(View.VISIBLE);
			} else {
				p.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void setMediaRtcpStats(CcallId aCallId, CrtcpStats aRtcpStats) {
		UniPhoneLog.i("View", "setMediaRtcpStats");
		// Each grade starts at 0, so any grade the try block does not reach counts as the worst.
		int rx_loss_quality = 0; // worst possible
		int rx_jitter_quality = 0;
		int tx_loss_quality = 0;
		int tx_jitter_quality = 0;
		int q = 0;
		try {
			// Loss as a percentage of all receive packets. For example, 3 lost and 97 received
			// give 300/100 = 3, which with Low 5 and Mid 2 grades as 1.
			double rx_loss = (aRtcpStats.m_nRxLostPackets * 100) / (aRtcpStats.m_nRxPackets + aRtcpStats.m_nRxLostPackets);
			if (rx_loss > m_lossLowTreshold)
				rx_loss_quality = 0;
			else if (rx_loss > m_lossMidTreshold)
				rx_loss_quality = 1;
			else
				rx_loss_quality = 2;

			// Maximum jitter is divided by 1000 before it is compared, so the jitter thresholds
			// are in that larger unit.
			double rx_jitter = aRtcpStats.m_nRxJitterMax / 1000;
			if (rx_jitter > m_jitterLowTreshold)
				rx_jitter_quality = 0;
			else if (rx_jitter > m_jitterMidTreshold)
				rx_jitter_quality = 1;
			else
				rx_jitter_quality = 2;

			double tx_loss = (aRtcpStats.m_nTxLostPackets * 100) / (aRtcpStats.m_nTxPackets + aRtcpStats.m_nTxLostPackets);
			if (tx_loss > m_lossLowTreshold)
				tx_loss_quality = 0;
			else if (tx_loss > m_lossMidTreshold)
				tx_loss_quality = 1;
			else
				tx_loss_quality = 2;

			double tx_jitter = aRtcpStats.m_nTxJitterMax / 1000;
			if (tx_jitter > m_jitterLowTreshold)
				tx_jitter_quality = 0;
			else if (tx_jitter > m_jitterMidTreshold)
				tx_jitter_quality = 1;
			else
				tx_jitter_quality = 2;
		} catch (Exception e) {
			// values not computed keep the worst quality
		}

		// The worst of the four grades decides; for example, grades 2, 2, 1 and 0 give 0.
		int quality_value = Math.min(Math.min(tx_jitter_quality, rx_jitter_quality),
				Math.min(tx_loss_quality, rx_loss_quality));

		addQualityLevelToTimeSeries(quality_value);

		q = getQualityLevelFromTimeSeries();

		// The stored level, icon and beep are updated only when the averaged level changes, not on
		// every report.
		if (m_lastNqi_level != q) {
			Csettings.setNqiCalculatedLevel(q);
			if (FeatureManager.isTele2Customized()) {
				updateNqiIcon(q);
			}
			m_lastNqi_level = q;
			playBeepIfNeeded(q);
		}
	}

	private void playBeepIfNeeded(int aNqiLevel) {
		// play notification in case of low quality level (recurring event)
		if (FeatureManager.isNqiBeepEnabled() && aNqiLevel == 0) {
			// play the notification if no beep has been played yet or the time is passed from the last beep
			Date currentTime = new Date(System.currentTimeMillis());
			// Beeps at most once per 10 seconds. Because this runs only when the level changes to
			// 0, a second beep needs the level to leave 0 and return.
			if (m_timePlayedLastSignal == null || (m_timePlayedLastSignal != null && (currentTime.getTime() - m_timePlayedLastSignal.getTime() > 10000))) {
				Cphone.playNotificationSound(m_CallIdCurrent);
				m_timePlayedLastSignal = currentTime;
			}
		}
	}

	private void updateNqiIcon(int aNqiLevel) {
		if (m_nqiIconView != null) {
			m_nqiIconView.setVisibility(VISIBLE);
			switch (aNqiLevel) {
			case 0:// low
				m_nqiIconView.setImageResource(R.drawable.status_networkquality_red);
				m_nqiTextView.setText(R.string.quality_indicator_low);
				m_nqiTextView.setTextColor(getResources().getColor(R.color.quality_indicator_red));
				break;
			case 1:// mid
				m_nqiIconView.setImageResource(R.drawable.status_networkquality_yellow);
				m_nqiTextView.setText(R.string.quality_indicator_normal);
				m_nqiTextView.setTextColor(getResources().getColor(R.color.quality_indicator_yellow));
				break;
			case 2:// high
				m_nqiIconView.setImageResource(R.drawable.status_networkquality_green);
				m_nqiTextView.setText(R.string.quality_indicator_high);
				m_nqiTextView.setTextColor(getResources().getColor(R.color.quality_indicator_green));
				break;

			// Any level outside 0..2 is shown as high quality.
			default:// high
				m_nqiIconView.setImageResource(R.drawable.status_networkquality_green);
				m_nqiTextView.setText(R.string.quality_indicator_high);
				m_nqiTextView.setTextColor(getResources().getColor(R.color.quality_indicator_green));
				break;
			}
		}
	}

	private int getQualityLevelFromTimeSeries() {
		float quality_sum = 0;
		int count = 0;
		for (int value : m_qualityValues) {
			quality_sum += value;
			count++;
		}

		// The average is rounded to the nearest whole level; for example, [0, 2, 2] gives 4/3 =
		// 1.33, which rounds to 1. An empty series yields 0, though addQualityLevelToTimeSeries
		// always runs first.
		return count == 0 ? 0 : Math.round(quality_sum / count);

	}

	/**
	 * Inserts at the front and, once the series is full, drops the oldest entry from the end. For
	 * example, with max 3, [2, 2, 1] plus a new 0 gives [0, 2, 2].
	 */
	private void addQualityLevelToTimeSeries(int qualityValue) {
		if (m_qualityValues.size() >= m_nqiSerieMaxLength)
			m_qualityValues.remove(m_qualityValues.size() - 1);

		m_qualityValues.add(0, qualityValue);
	}

	/**
	 * Transfers between the current call and the call stored in this class's own m_CallIdOnHold
	 * field.
	 */
	protected OnClickListener createButtonTransferToggleOnClickListener() {
		return new View.OnClickListener() {
			public void onClick(View aView) {
				Cphone.transferCalls(m_CallIdCurrent, m_CallIdOnHold);
			}
		};
	}
}
