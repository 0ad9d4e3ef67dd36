package com.ixsarix.uniphone.headset;

/**
 * Told when a wired headset is plugged in or out.
 */
public interface HeadsetDetectionInterface
{
	void headsetStateChanged(boolean aHeadsetIsPresent);
}
