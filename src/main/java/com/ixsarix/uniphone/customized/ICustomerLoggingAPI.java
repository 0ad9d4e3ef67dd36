package com.ixsarix.uniphone.customized;

/**
 * Customer specific logging of profile events (login, logout, ...), handed out by
 * CustomerModule.GetLoggingInterface().
 */
public interface ICustomerLoggingAPI
{
	/**
	 * Loads the logging configuration the entries are made and sent with.
	 */
	public void PullLogSettings();

	/**
	 * Records a profile event.
	 * @param sEvent Name of the event, e.g. "UniphoneService:Login"
	 */
	public void MakeProfileLogEntry(String sEvent);

	/**
	 * Sends the recorded entries.
	 * @param bForce true to send now, whatever the configured sending rule says
	 */
	public void SendLogEntries(boolean bForce);
}
