/*
 * Static helpers that report the Android API level and release, whether the device has a phone
 * radio or a ready SIM, and whether it is one of several specific vendors or models. It also logs
 * these platform details. Most model checks upper-case a Build field with the English locale and
 * compare it with an upper-case constant by prefix or equality. The Wildfire, Delta, Huawei model
 * and LG G4 checks compare the raw field with case-sensitive matching. The no-argument telephony
 * check and isHtcSence reach the system through the UniPhoneService singleton, so that service
 * must already exist.
 */
package com.ixsarix.uniphone.platform;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;

import java.util.List;
import java.util.Locale;

/**
 * Helper class to simplify platform-dependent calls like the API levels.
 * Also helps with checks for specific phones or vendors.
 *
 */
public class PlatformInfo {
	/**
	 * Equals the value Android reports for an unreleased development build; the other constants
	 * name API levels with their release numbers for use with hasApiLevel.
	 */
	public static final int API_LEVEL_CUR_DEVELOPMENT = 10000;
	public static final int API_LEVEL15_4_0_3 = 15;
	public static final int API_LEVEL14_4_0 = 14;
	public static final int API_LEVEL13_3_2 = 13;
	public static final int API_LEVEL12_3_1 = 12;
	public static final int API_LEVEL11_3_0 = 11;
	public static final int API_LEVEL10_2_3_3 = 10;
	public static final int API_LEVEL9_2_3 = 9;
	public static final int API_LEVEL8_2_2 = 8;
	public static final int API_LEVEL7_2_1 = 7;
	public static final int API_LEVEL6_2_0_1 = 6;
	public static final int API_LEVEL5_2_0 = 5;
	public static final int API_LEVEL4_1_6 = 4;
	public static final int API_LEVEL3_1_5 = 3;
	public static final int API_LEVEL2_1_1 = 2;
	public static final int API_LEVEL1_1_0 = 1;
	private static final String LOG_TAG = "PlatformInfo";
	/**
	 * Passed to queryIntentActivities to request no extra match flags.
	 */
	private static final int NO_FLAGS = 0;
	public static final String GALAXY_S_CONTACT_CLASS_NAME	= "com.sec.android.app.contacts.PhoneBookTopMenuActivity";
	private static final String GALAXY_S_DEVICE_NAME = "GT-I9000";
	private static final String GALAXY_GIO_DEVICE_NAME = "GT-S5660";
	private static final String GALAXY_S2_DEVICE_NAME = "GT-I9100";
	private static final String HTC_DIALER_PACKAGE_NAME = "com.android.htcdialer";
	private static final String GALAXY_3_DEVICE_NAME = "GT-I5800";
	private static final String SEMC_DELTA_BOARD_NAME = "delta";
	private static final String HTC_MANUFACTURER_NAME = "HTC";
	private static final String HTC_WILDFIRE_DEVICE_NAME = "buzz";
	private static final String ZTE_MANUFACTURER_NAME = "ZTE";
	private static final String ZTE_BLADE_DEVICE_NAME = "BLADE";
	private static final String LG_MANUFACTURER_NAME = "LGE";
	private static final String HUAWEI_MANUFACTURER_NAME = "HUAWEI";
	private static final String HUAWEI_P8_DEVICE_NAME = "P8";
	private static final String HUAWEI_Y635_DEVICE_NAME = "hwY635";

	/** returns the Android API level. */
	public static int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}

	/** returns the Android OS version. */
	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	/** return true if the system is running on a specific API level or newer. */
	public static boolean hasApiLevel(int AApiLevel) {
		// For example, on API level 15 hasApiLevel(API_LEVEL14_4_0) is true and hasApiLevel(16) is
		// false.
		return getApiLevel() >= AApiLevel;
	}
	
	/** return true if the system has a property of a telephone.*/
		public static boolean hasTelephonyFeature(){
		boolean bResult = false;
		
		TelephonyManager telephonyManager = (TelephonyManager) UniPhoneService.getInstance().getSystemService(Context.TELEPHONY_SERVICE);		
		// Any radio type other than PHONE_TYPE_NONE, such as GSM or CDMA, counts as telephony.
		if(telephonyManager.getPhoneType() !=  TelephonyManager.PHONE_TYPE_NONE){
			bResult = true;
		}				
		return bResult;	
	}
	
	/** return true if the system has a property of a telephone.*/
	public static boolean hasTelephonyFeature(ContextWrapper instance){
	boolean bResult = false;
	
	TelephonyManager telephonyManager = (TelephonyManager) instance.getSystemService(Context.TELEPHONY_SERVICE);		
	if(telephonyManager.getPhoneType() !=  TelephonyManager.PHONE_TYPE_NONE){
		bResult = true;
	}				
	return bResult;	
}

	public static boolean IsSimReady(ContextWrapper instance){
	    boolean bResult = false;
	    TelephonyManager telephonyManager = (TelephonyManager) instance.getSystemService(Context.TELEPHONY_SERVICE);
	    // Only SIM_STATE_READY counts; an absent, locked or unknown SIM gives false.
	    if(telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY){
	        bResult = true;
	    }
	    return bResult;
	}
	
	public static boolean isGalaxy3() {
		// The English locale keeps upper-casing independent of the device language. Matching by
		// prefix accepts variants, so "gt-i5800l" becomes "GT-I5800L" and matches "GT-I5800".
		return Build.DEVICE.toUpperCase(Locale.ENGLISH).startsWith(GALAXY_3_DEVICE_NAME);
	}
	
	public static boolean isGalaxyGio() {
		return Build.DEVICE.toUpperCase(Locale.ENGLISH).startsWith(GALAXY_GIO_DEVICE_NAME);
	}	
	
	public static boolean isGalaxyS() {
		return Build.DEVICE.toUpperCase(Locale.ENGLISH).startsWith(GALAXY_S_DEVICE_NAME);
	}

	public static boolean isGalaxyS2() {
		return Build.DEVICE.toUpperCase(Locale.ENGLISH).startsWith(GALAXY_S2_DEVICE_NAME);
	}

	/**
	 * True only for an HTC manufacturer that also has a launcher activity from the HTC dialer
	 * package; this scans every launcher activity installed.
	 */
	public static boolean isHtcSence() {
		if (Build.MANUFACTURER.toUpperCase(Locale.ENGLISH).equals(HTC_MANUFACTURER_NAME)){
			Intent mainIntent = new Intent(Intent.ACTION_MAIN,  null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			final List<ResolveInfo> pkgAppsList = UniPhoneService.getInstance().getApplicationContext().getPackageManager().queryIntentActivities( mainIntent, PlatformInfo.NO_FLAGS);
			for (ResolveInfo info : pkgAppsList) {
				if (info.activityInfo.packageName.equals(HTC_DIALER_PACKAGE_NAME)) {
					return true;
				}
			}
		}

		return false;
	}

	public static boolean isHtcWildfire() {
		// Exact, case-sensitive match on the device name, unlike the prefix checks above.
		return Build.DEVICE.equals(HTC_WILDFIRE_DEVICE_NAME);
	}

	public static boolean isSemcDelta() {
		return Build.BOARD.equals(SEMC_DELTA_BOARD_NAME);
	}
	
	public static boolean isZTE(){
		return Build.MANUFACTURER.toUpperCase(Locale.ENGLISH).equals(ZTE_MANUFACTURER_NAME);
	}
	
	public static boolean isZTEBlade(){
		return Build.DEVICE.toUpperCase(Locale.ENGLISH).startsWith(ZTE_BLADE_DEVICE_NAME);
	}
	
	public static boolean isLG(){

		return Build.MANUFACTURER.toUpperCase(Locale.ENGLISH).equals(LG_MANUFACTURER_NAME);
	}
	
	public static boolean isLG_G4(){
		boolean Result = false;
		if(isLG()){
			// The device must be exactly "p1", or contain "mp1s3g" or "p1b", and the manufacturer
			// must already be LG.
			if(Build.DEVICE.equals("p1") || (Build.DEVICE.contains("mp1s3g")) || Build.DEVICE.contains("p1b")){
				Result = true;
			}	
		}
		return Result;
	}

	public static boolean isHuawei(){
		return Build.MANUFACTURER.toUpperCase(Locale.ENGLISH).equals(HUAWEI_MANUFACTURER_NAME);
	}
	
	public static boolean isHuaweiP8(){
		// The manufacturer check comes first; the device name must then match exactly.
		return isHuawei() && Build.DEVICE.equals(HUAWEI_P8_DEVICE_NAME);
	}

	public static boolean isHuaweiY635(){
		return isHuawei() && Build.DEVICE.equals(HUAWEI_Y635_DEVICE_NAME);
	}

	public static void logDeviceName() {
		UniPhoneLog.d(LOG_TAG, "Device name: " + Build.DEVICE + " and model name: " + Build.MODEL);
	}

	/**
	 * Logs the SDK level with the release, then the manufacturer, then the device and model names.
	 */
	public static void logPlatformInfo() {
		logSdkLevel();
		logManufacturerName();
		logDeviceName();
	}

	public static void logManufacturerName() {
		UniPhoneLog.d(LOG_TAG, "Manufacturer name: " + Build.MANUFACTURER);
	}

	public static void logSdkLevel() {
		int SdkLevel = getApiLevel();
		String sAndroidVersion = getOSVersion();
		UniPhoneLog.d(LOG_TAG, "SDK level(version): " + SdkLevel + "(" + sAndroidVersion + ")");
	}	
}
