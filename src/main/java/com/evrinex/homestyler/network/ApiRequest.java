package com.evrinex.homestyler.network;

import android.app.Activity;

import com.evrinex.homestyler.callbacks.ResultListener;

/**
 * The GET of ChangesFetchTask for any URL, reporting the text under the tag the caller sets.
 */
public class ApiRequest extends ChangesFetchTask {

	/** Set by a caller that shows its own loading dialog while the request runs. */
	public boolean isLoaderDisplayed;

	public ApiRequest(ResultListener resultListener, Activity activity) {
		super(resultListener, activity);
	}

	@Override
	protected void publishResult(String result) {
		if (!finished) {
			// The tag is cast to String, so a caller must set a String tag; another type throws
			// here.
			callback.setResult(result, (String) tag);
		}
	}
}
