/*
 * Picks the PlatformCompat subclass that matches the running API level on the first call and keeps
 * it in a static field for every later call.
 */
package com.evrinex.homestyler.helpers.platform;

import android.os.Build;

public class PlatformFactory {
	
	private static PlatformCompat platform = null;
	
	public static PlatformCompat getPlatform() {
		if (platform != null) {
			return platform;
		}
		// Checks run from the newest level down, so API 21 fails the 22 test and gets
		// LollipopPlatform.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			platform = new LollipopMR1();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			platform = new LollipopPlatform();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			platform = new KitKatPlatform();
		} else {
			platform = new LegacyPlatform();
		}
		return platform;
	}
	
}
