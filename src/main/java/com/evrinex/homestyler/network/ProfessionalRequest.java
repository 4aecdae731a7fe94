package com.evrinex.homestyler.network;

import android.app.Activity;

import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.util.AppState;

/**
 * The JSON POST of ChangeStatusTask for a professional's page, reporting the reply under
 * "professional by id".
 */
public class ProfessionalRequest extends ChangeStatusTask {

	public ProfessionalRequest(ResultListener callback, Activity activity) {
		super(callback, activity);
	}

	public void send(String url, String json) {
		// Always runs on the shared AppState executor; the caller cannot choose another one.
		executeOn(AppState.executor, url, json);
	}

	@Override
	protected void handleResult(String result) {
		if (!finished)
			callback.setResult(result, "professional by id");
	}
}
