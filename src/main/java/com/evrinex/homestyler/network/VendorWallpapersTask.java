package com.evrinex.homestyler.network;

import android.app.Activity;

import com.evrinex.homestyler.callbacks.ResultListener;

/**
 * The vendor GET of VendorFlooringFetchTask, reporting under "vendorWallpapers_" plus the vendor index.
 */
public class VendorWallpapersTask extends VendorFlooringFetchTask {

	public VendorWallpapersTask(ResultListener resultListener, Activity activity, int vendorIndex) {
		super(resultListener, activity, vendorIndex);
	}

	@Override
	protected void publishResult(String result) {
		if (!finished) {
			// The index in the tag tells the listener which vendor a reply belongs to when several
			// are loading at once.
			callback.setResult(result, "vendorWallpapers_" + vendorIndex);
		}
	}
}
