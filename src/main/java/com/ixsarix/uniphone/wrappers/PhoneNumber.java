package com.ixsarix.uniphone.wrappers;

/**
 * One phone number of a contact with the label of its type ("Mobile", "Work", ...).
 */
public class PhoneNumber {

	/** The number as stored in the contact */
	public String m_sNumber;

	/** The type label shown beside the number */
	public String m_sTypeLabel;

	public PhoneNumber(String number, String typeLabel) {
		m_sNumber = number;
		m_sTypeLabel = typeLabel;
	}
}
