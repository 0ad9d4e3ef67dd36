package com.ixsarix.uniphone.wrappers;

/**
 * Handle of one call in the phone engine. The engine numbers its calls from 1 upwards; id 0 is
 * "no call", an instance whose isInitialized() is false, so callers never get null for an absent
 * call. Two handles are equal when they carry the same id, whatever line the call is on.
 */
public class CcallId
{
	private final int m_nCallId;
	private final boolean m_bVoip;

	/**
	 * The "no call" handle.
	 */
	public CcallId()
	{
		this(0, false);
	}

	/**
	 * @param naCallId the engine's call id, 0 for no call
	 * @param baVoip true for a VoIP call, false for a call on the cellular line
	 */
	public CcallId(int naCallId, boolean baVoip)
	{
		m_nCallId = naCallId;
		m_bVoip = baVoip;
	}

	public int getCallId()
	{
		return m_nCallId;
	}

	public boolean isInitialized()
	{
		return m_nCallId != 0;
	}

	public boolean isVoipCallId()
	{
		return isInitialized() && m_bVoip;
	}

	public boolean isCellCallId()
	{
		return isInitialized() && !m_bVoip;
	}

	@Override
	public boolean equals(Object aOther)
	{
		return (aOther instanceof CcallId) && ((CcallId) aOther).m_nCallId == m_nCallId;
	}

	@Override
	public int hashCode()
	{
		return m_nCallId;
	}

	@Override
	public String toString()
	{
		return "CcallId(" + m_nCallId + (m_bVoip ? ", voip)" : ", cell)");
	}
}
