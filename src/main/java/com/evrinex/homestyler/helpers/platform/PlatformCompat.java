package com.evrinex.homestyler.helpers.platform;

import android.app.Activity;
import android.app.Dialog;

// TODO document PlatformCompat Interface & implementations
public interface PlatformCompat {
	/**
	 * Reports whether immersive mode is available on this device.
	 */
	boolean supportsImmersive();
	boolean isX86();
	int getImmersiveFlags(Activity a);
	void prepareDialog(Dialog d);
}
