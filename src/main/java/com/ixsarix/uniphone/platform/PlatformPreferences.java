package com.ixsarix.uniphone.platform;

/**
 * What the device in hand can do, for the features some devices handle badly. Built on the device
 * checks in PlatformInfo; every other device can do everything.
 */
public class PlatformPreferences
{
	/**
	 * The HTC Sense dialer places calls without the outgoing-call broadcast the intercept needs.
	 */
	public static boolean isCallInterceptSupported()
	{
		return !PlatformInfo.isHtcSence();
	}

	/**
	 * Low-end devices cannot carry a second VoIP call.
	 */
	public static boolean isMultipleVoipCallsSupported()
	{
		return !(PlatformInfo.isGalaxy3() || PlatformInfo.isGalaxyGio() || PlatformInfo.isHtcWildfire());
	}

	/**
	 * These devices open the VoIP audio path only after a tone was played on the call stream.
	 */
	public static boolean isToneBeforeVoipAudioNeeded()
	{
		return PlatformInfo.isGalaxyS() || PlatformInfo.isGalaxyS2();
	}

	/**
	 * These devices ignore a microphone mute during a cellular call.
	 */
	public static boolean isMuteMicForCellCallSupported()
	{
		return !(PlatformInfo.isSemcDelta() || PlatformInfo.isLG_G4());
	}

	/**
	 * These devices lose the VoIP audio when the loudspeaker is switched on.
	 */
	public static boolean isSpeakerForVoipCallSupported()
	{
		return !(PlatformInfo.isZTEBlade() || PlatformInfo.isHuaweiP8() || PlatformInfo.isHuaweiY635());
	}
}
