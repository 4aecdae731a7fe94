/*
 * Base for fragment-hosting screens: it makes the window full screen, records itself in
 * AppState.currentActivity on create and on resume, and hands saved state and activity results to
 * ActivityHelper. Start and stop are reported to DebugLog. On destroy, the root content view is
 * passed to AppUtils.ViewCleaner. Subclasses call setupActionBar only after their content view
 * exists, because it reads and changes that view's padding.
 */
package com.evrinex.homestyler;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.evrinex.homestyler.util.ActivityHelper;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.Logger;

public abstract class BaseFragmentActivity extends FragmentActivity {

	/****
	 * Android specific
	 */
	public int lastResult = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered here and again in onResume, so after returning from another screen the shared
		// reference points back to this one.
		AppState.currentActivity = this;
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Reads back what saveItemsState wrote in onSaveInstanceState; savedInstanceState is null
		// on a first launch.
		ActivityHelper.restoreItemsState(savedInstanceState, this);
	}
	
	

	/**
	 * Shows the window's action bar with the given display options, home button and title. The bar
	 * lies over the content (FEATURE_ACTION_BAR_OVERLAY), so the content view starts below it.
	 */
	protected void setupActionBar(View content, int displayOptions, boolean homeEnabled, String title) {
		ActionBar actionBar = getActionBar();
		// DISPLAY_SHOW_TITLE is ORed in, so the given title is shown whatever flags the caller
		// passes.
		actionBar.setDisplayOptions(displayOptions | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setHomeButtonEnabled(homeEnabled);
		actionBar.setTitle(title);
		// Only the top padding is replaced; left, right and bottom keep their current values.
		content.setPadding(content.getPaddingLeft(), AppUtils.getActionBarHeight(this), content.getPaddingRight(),
				content.getPaddingBottom());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// the action bar's home (up) button closes the screen
		if (item.getItemId() == android.R.id.home) {
			// Finishing returns to whatever screen started this one, and the event is reported as
			// handled.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppState.currentActivity = this;
		getApplicationContext();
	}

	@Override
	protected void onStart() {
		super.onStart();
		DebugLog.logActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		DebugLog.logContextExit(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every request and result code goes to ActivityHelper with this activity as the first
		// argument.
		ActivityHelper.handleActivityResult(this, null, requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy, releasing the views under the window's content root.
		AppUtils.ViewCleaner.releaseViewById(this, android.R.id.content);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
			Logger.debug("_TESTING_", newConfig.toString());
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Writes item state through ActivityHelper so that onCreate can restore it when the
		// activity is recreated.
		ActivityHelper.saveItemsState(savedInstanceState, this);
	}

}
