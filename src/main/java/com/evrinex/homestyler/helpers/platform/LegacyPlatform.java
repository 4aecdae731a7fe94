/*
 * Baseline PlatformCompat, used directly below KitKat and extended by the newer classes: detects
 * x86 from the primary CPU ABI only, reports no immersive support with a zero mask, and leaves
 * dialogs untouched.
 */
package com.evrinex.homestyler.helpers.platform;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class LegacyPlatform implements PlatformCompat {
	
	@Override
	public boolean isX86() {
		return Build.CPU_ABI.equalsIgnoreCase("x86");
	}
	
	@Override
	public int getImmersiveFlags(Activity a) {
		return 0;
	}
	
	@Override
	public void prepareDialog(Dialog d) {
		
	}
	
	@Override
	public boolean supportsImmersive() {
		
		return false;
	}
	
}
