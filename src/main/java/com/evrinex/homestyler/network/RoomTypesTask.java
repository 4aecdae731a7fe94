package com.evrinex.homestyler.network;

import android.app.Activity;

import com.evrinex.homestyler.callbacks.ResultListener;

/**
 * The GET of ChangesFetchTask, reporting the text under "room types".
 */
public class RoomTypesTask extends ChangesFetchTask {

	public RoomTypesTask(ResultListener resultListener, Activity activity) {
		super(resultListener, activity);
	}

	@Override
	protected void publishResult(String result) {
		if (!finished) {
			// Once the task is marked finished the reply is dropped and the listener is not
			// called.
			callback.setResult(result, "room types");
		}
	}
}
