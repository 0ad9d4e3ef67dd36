package com.ixsarix.uniphone.wrappers;

/**
 * One call as the engine hands it to the call log (CcallLogDatabase). Times are in seconds since
 * the epoch; the type is 0 incoming, 1 missed, 2 outgoing.
 */
public class CcallLogItem
{
	private final String m_sName;
	private String m_sNumber;
	private final long m_lStartTime;
	private final long m_lEndTime;
	private final int m_nType;

	public CcallLogItem(String saName, String saNumber, long laStartTime, long laEndTime, int naType)
	{
		m_sName = (saName == null) ? "" : saName;
		m_sNumber = (saNumber == null) ? "" : saNumber;
		m_lStartTime = laStartTime;
		m_lEndTime = laEndTime;
		m_nType = naType;
	}

	public String getName()
	{
		return m_sName;
	}

	public String getNumber()
	{
		return m_sNumber;
	}

	public void setNumber(String saNumber)
	{
		m_sNumber = (saNumber == null) ? "" : saNumber;
	}

	public long getStartTime()
	{
		return m_lStartTime;
	}

	public long getEndTime()
	{
		return m_lEndTime;
	}

	public int getType()
	{
		return m_nType;
	}
}
