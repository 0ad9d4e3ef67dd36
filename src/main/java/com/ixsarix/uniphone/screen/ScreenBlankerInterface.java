package com.ixsarix.uniphone.screen;

/**
 * Blanks the screen while the phone is held to the ear during a call.
 */
public interface ScreenBlankerInterface
{
	/**
	 * Starts blanking whenever the phone is near the ear.
	 */
	void enable();

	/**
	 * Stops blanking and shows the screen again.
	 */
	void disable();

	/**
	 * Releases what the blanker holds; called when the controller goes away.
	 */
	void unregister();
}
