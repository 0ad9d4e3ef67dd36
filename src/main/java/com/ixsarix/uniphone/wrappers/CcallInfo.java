package com.ixsarix.uniphone.wrappers;

/**
 * What the engine knows about one call when it reports it: the remote party's name and number,
 * and how many seconds the call had been connected at that moment (0 before it is answered).
 * The views add their own running time to the duration.
 */
public class CcallInfo
{
	private final String m_sDisplayName;
	private final String m_sNumber;
	private final int m_nDuration;

	/**
	 * Null strings are kept as "", since the views compare and measure them.
	 */
	public CcallInfo(String saDisplayName, String saNumber, int naDuration)
	{
		m_sDisplayName = (saDisplayName == null) ? "" : saDisplayName;
		m_sNumber = (saNumber == null) ? "" : saNumber;
		m_nDuration = naDuration;
	}

	public String getDisplayName()
	{
		return m_sDisplayName;
	}

	public String getNumber()
	{
		return m_sNumber;
	}

	/**
	 * @return seconds the call had been connected when the engine reported it
	 */
	public int getDuration()
	{
		return m_nDuration;
	}

	@Override
	public String toString()
	{
		return "CcallInfo(" + m_sDisplayName + ", " + m_sNumber + ", " + m_nDuration + "s)";
	}
}
