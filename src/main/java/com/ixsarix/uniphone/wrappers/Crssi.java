package com.ixsarix.uniphone.wrappers;

/**
 * The Wi-Fi link the phone uses: whether it is connected, its network name and signal strength
 * (dBm).
 */
public class Crssi
{
	private final boolean m_bConnected;
	private final int m_nCurrentRssi;
	private final String m_sCurrentSsid;

	public Crssi(boolean baConnected, int naCurrentRssi, String saCurrentSsid)
	{
		m_bConnected = baConnected;
		m_nCurrentRssi = naCurrentRssi;
		m_sCurrentSsid = (saCurrentSsid == null) ? "" : saCurrentSsid;
	}

	public boolean isConnected()
	{
		return m_bConnected;
	}

	public int getCurrentRssi()
	{
		return m_nCurrentRssi;
	}

	public String getCurrentSsid()
	{
		return m_sCurrentSsid;
	}
}
