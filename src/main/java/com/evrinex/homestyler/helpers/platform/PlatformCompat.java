package com.evrinex.homestyler.helpers.platform;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;

// TODO document PlatformCompat Interface & implementations
public interface PlatformCompat {
	/**
	 * Reports whether immersive mode is available on this device.
	 */
	boolean supportsImmersive();
	boolean isX86();
	int getImmersiveFlags(Activity a);
	void prepareDialog(Dialog d);
	/** A phone is a screen under 600 dp on its smallest side (the tablet resources' bound). */
	default boolean isPhone() {
		return Resources.getSystem().getConfiguration().smallestScreenWidthDp < 600;
	}
}
