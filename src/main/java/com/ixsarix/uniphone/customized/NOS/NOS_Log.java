package com.ixsarix.uniphone.customized.NOS;

import android.content.Context;

import com.ixsarix.uniphone.BuildInfoUtils;
import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.customized.ICustomerLoggingAPI;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.platform.PlatformInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Profile log of the NOS builds: profile events (login, logout) are recorded with time, account,
 * app and OS version, and sent in batches to the app's profile log file.
 */
public class NOS_Log implements ICustomerLoggingAPI
{
	private static final String LOG_TAG = "NOS_Log";
	/** File in the app's files directory the entries are sent to */
	public static final String LOG_FILE_NAME = "profile_log.txt";
	/** Entries sent together when sending is not forced */
	private static final int SEND_BATCH_SIZE = 10;

	private final Context m_context;
	private final List<String> m_Entries = new ArrayList<String>();
	private boolean m_bEnabled = false;
	private File m_LogFile = null;

	public NOS_Log(Context context)
	{
		m_context = context.getApplicationContext();
	}

	/**
	 * Logging is on when the build's log level is above 0; the entries go to LOG_FILE_NAME.
	 */
	@Override
	public void PullLogSettings()
	{
		m_bEnabled = FeatureManager.logLevel() > 0;
		m_LogFile = new File(m_context.getFilesDir(), LOG_FILE_NAME);
		UniPhoneLog.d(LOG_TAG, "Profile log " + (m_bEnabled ? "on, file " + m_LogFile : "off"));
	}

	@Override
	public void MakeProfileLogEntry(String sEvent)
	{
		if (!m_bEnabled)
			return;
		String sTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date());
		String sEntry = sTime + ";" + sEvent + ";" + Csettings.getSipNumber() + ";"
				+ BuildInfoUtils.getAppVersion() + ";Android-" + PlatformInfo.getOSVersion();
		synchronized (m_Entries)
		{
			m_Entries.add(sEntry);
		}
		UniPhoneLog.d(LOG_TAG, "Profile entry: " + sEntry);
	}

	/**
	 * Appends the recorded entries to the profile log file once a batch is full, or at once when
	 * forced. Entries that could not be written stay for the next send.
	 */
	@Override
	public void SendLogEntries(boolean bForce)
	{
		if (!m_bEnabled)
			return;
		synchronized (m_Entries)
		{
			if (m_Entries.isEmpty() || (!bForce && m_Entries.size() < SEND_BATCH_SIZE))
				return;
			FileWriter writer = null;
			try
			{
				writer = new FileWriter(m_LogFile, true);
				for (String sEntry : m_Entries)
					writer.write(sEntry + "\n");
				writer.flush();
				UniPhoneLog.i(LOG_TAG, m_Entries.size() + " profile entries sent");
				m_Entries.clear();
			}
			catch (IOException e)
			{
				UniPhoneLog.e(LOG_TAG, "Profile entries not sent: " + e.getMessage());
			}
			finally
			{
				if (writer != null)
				{
					try { writer.close(); } catch (IOException e) { }
				}
			}
		}
	}
}
