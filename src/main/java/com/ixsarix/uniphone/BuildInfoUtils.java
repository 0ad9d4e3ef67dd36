package com.ixsarix.uniphone;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.DateFormat;
import java.util.Date;

/**
 * Name, vendor, version and build date of the app, read from its package and resources.
 */
public class BuildInfoUtils {

	private static Context getContext() {
		Context context = FeatureManager.getContext();
		return context != null ? context : UniPhoneService.getInstance();
	}

	private static PackageInfo getPackageInfo() {
		Context context = getContext();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** @return The app's name, as the launcher shows it */
	public static String getAppName() {
		return getContext().getString(R.string.app_name);
	}

	/** @return The vendor: the part of the package name after its top-level domain */
	public static String getAppVendorName() {
		String[] parts = getContext().getPackageName().split("\\.");
		return parts.length > 1 ? parts[1] : parts[0];
	}

	/** @return The version name of the package */
	public static String getAppVersion() {
		PackageInfo info = getPackageInfo();
		return info != null && info.versionName != null ? info.versionName : getContext().getString(R.string.app_version_name);
	}

	/** @return The version code of the package */
	public static int getAppVersionCode() {
		PackageInfo info = getPackageInfo();
		return info != null ? info.versionCode : 0;
	}

	/** @return The date the installed package was built (last updated) */
	public static String getAppBuildDate() {
		PackageInfo info = getPackageInfo();
		return DateFormat.getDateInstance().format(new Date(info != null ? info.lastUpdateTime : 0));
	}
}
