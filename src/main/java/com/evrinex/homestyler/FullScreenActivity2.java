/*
 * Plain activity that makes its window full screen and saves and restores item state through
 * ActivityHelper.
 */
package com.evrinex.homestyler;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.evrinex.homestyler.util.ActivityHelper;

public class FullScreenActivity2 extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// savedInstanceState is null on a first launch.
		ActivityHelper.restoreItemsState(savedInstanceState, this);
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		ActivityHelper.saveItemsState(savedInstanceState, this);
	}
}
