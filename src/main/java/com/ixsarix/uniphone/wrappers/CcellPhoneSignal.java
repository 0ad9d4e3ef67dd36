package com.ixsarix.uniphone.wrappers;

/**
 * The cellular network the phone is on, by operator name ("" when there is none).
 */
public class CcellPhoneSignal
{
	private final String m_sCurrentOperator;

	public CcellPhoneSignal(String saCurrentOperator)
	{
		m_sCurrentOperator = (saCurrentOperator == null) ? "" : saCurrentOperator;
	}

	public String getCurrentOperator()
	{
		return m_sCurrentOperator;
	}
}
