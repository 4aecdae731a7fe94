/*
 * Activity base whose window has no title bar and is locked to landscape.
 */
package com.evrinex.homestyler;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

public class  TemBaseActivity  extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		configureWindow();
	}

	private void configureWindow() {
		// requestWindowFeature must run before any content is set, so it is called from onCreate
		// right after super.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

}
