/*
 * Refines the KitKat behaviour for Lollipop and later: x86 is detected in any supported ABI rather
 * than only the primary one, dialogs are forced through create(), and immersive support is
 * reported.
 */
package com.evrinex.homestyler.helpers.platform;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class LollipopPlatform extends KitKatPlatform {
	@Override
	public boolean isX86() {
		boolean retVal = false;
		// SUPPORTED_ABIS can list several ABIs; the case-insensitive match stops at the first x86
		// entry.
		for (String api : Build.SUPPORTED_ABIS) {
			if (api.equalsIgnoreCase("x86")) {
				retVal = true;
				break;
			}
		}
		return retVal;
	}
	
	@Override
	public void prepareDialog(Dialog d) {
		d.create();
	}
	
	@Override
	public boolean supportsImmersive() {
		return true;
	}
	
}
