/*
 * Checks two signals in order and returns true on the first hit: the build tags, then each fixed
 * path in turn. It returns false only when neither signal matches.
 */
package com.elrilix.mobile.mobileauth;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device looks rooted: a test-keys build or an su binary on the usual paths.
 */
public class RootUtil {

	private static final String[] SU_PATHS = {
		"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
		"/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/data/local/su"
	};

	public static boolean isDeviceRooted() {
		String tags = Build.TAGS;
		// Build.TAGS may be null, so it is tested before contains.
		if (tags != null && tags.contains("test-keys")) {
			return true;
		}
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}
}
