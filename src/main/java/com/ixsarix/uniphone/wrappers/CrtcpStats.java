package com.ixsarix.uniphone.wrappers;

/**
 * Media statistics of a call from its RTCP reports: packets received/sent and lost in each
 * direction, and the highest jitter seen (microseconds).
 */
public class CrtcpStats
{
	public int m_nRxPackets;
	public int m_nRxLostPackets;
	public int m_nTxPackets;
	public int m_nTxLostPackets;
	public int m_nRxJitterMax;
	public int m_nTxJitterMax;

	public CrtcpStats(int naRxPackets, int naRxLostPackets, int naTxPackets, int naTxLostPackets,
			int naRxJitterMax, int naTxJitterMax)
	{
		m_nRxPackets = naRxPackets;
		m_nRxLostPackets = naRxLostPackets;
		m_nTxPackets = naTxPackets;
		m_nTxLostPackets = naTxLostPackets;
		m_nRxJitterMax = naRxJitterMax;
		m_nTxJitterMax = naTxJitterMax;
	}
}
