package com.evrinex.homestyler.network;

import android.app.Activity;

import com.evrinex.homestyler.callbacks.ResultListener;

/**
 * The vendor GET of VendorFlooringFetchTask, reporting under "vendorColors_" plus the vendor index.
 */
public class VendorColorsTask extends VendorFlooringFetchTask {

	public VendorColorsTask(ResultListener resultListener, Activity activity, int vendorIndex) {
		super(resultListener, activity, vendorIndex);
	}

	@Override
	protected void publishResult(String result) {
		if (!finished) {
			// The index in the tag tells the listener which vendor a reply belongs to when several
			// are loading.
			callback.setResult(result, "vendorColors_" + vendorIndex);
		}
	}
}
