/*
 * Base for list screens with the same full-screen window, AppState.currentActivity tracking,
 * ActivityHelper state and result handling, and DebugLog start and stop reporting as the fragment
 * base. It adds a menu dispatch override that swaps a menu item's condensed title for one API
 * range and puts it back afterwards.
 */
package com.evrinex.homestyler;

import android.annotation.TargetApi;
import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import com.evrinex.homestyler.util.ActivityHelper;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.Logger;

public class BaseListActivity extends ListActivity {

	/****
	 * Android specific
	 */
	public int lastResult = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppState.currentActivity = this;
		// Item state is restored before the fullscreen flag is set here; both steps run after
		// super.onCreate.
		ActivityHelper.restoreItemsState(savedInstanceState, this);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set again on resume, so the shared current-activity reference points back here after
		// another screen closes.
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
	protected void onDestroy() {
		super.onDestroy();
		AppUtils.ViewCleaner.releaseViewById(this, android.R.id.content);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// All results are passed to ActivityHelper, with this activity as the first argument.
		ActivityHelper.handleActivityResult(this, null, requestCode, resultCode, data);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
	
			Logger.debug("_TESTING_", newConfig.toString());
	
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Uses the same ActivityHelper state save as the other base screens, so onCreate can
		// restore it.
		ActivityHelper.saveItemsState(savedInstanceState, this);
	}

	// On API 14 to 17 the condensed title is handed over as a plain String while the item is dispatched.
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean retVal;
		// The item and its condensed title are checked for null first, so the toString call below
		// cannot fail.
		if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT <= 17 && item != null && item.getTitleCondensed() != null) {
			CharSequence tc = item.getTitleCondensed();
			CharSequence title = item.getTitle();
			item.setTitleCondensed(tc.toString());
			retVal = super.onMenuItemSelected(featureId, item);
			// The original CharSequence is put back only if the title is unchanged after dispatch.
			// For example, a title "Save" that is still "Save" gets tc back; if a handler changed
			// the title, the String form stays.
			if (null != title && title.equals(item.getTitle())) {
				item.setTitleCondensed(tc);
			}
		} else {
			// Other API levels, a null item or an item without a condensed title are dispatched
			// unchanged.
			retVal = super.onMenuItemSelected(featureId, item);
		}

		return retVal;
	}

}
