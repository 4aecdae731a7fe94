/*
 * Extends LegacyPlatform only to supply a real immersive flag mask: stable, fullscreen layout with
 * hidden navigation and status bars, using sticky immersive so swiped-in bars hide again.
 */
package com.evrinex.homestyler.helpers.platform;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.KITKAT)
class KitKatPlatform extends LegacyPlatform {
	
	@Override
	public int getImmersiveFlags(Activity a) {
		
		return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	}
	
}
