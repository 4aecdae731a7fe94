package com.evrinex.homestyler.network;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.ServerApiManager;

import org.json.JSONObject;

/**
 * Uploads one bitmap to the given URL (the upload of UploadImageRequest) and reports the "url" of
 * the reply under "image_uploaded", or null when the upload failed.
 */
public class ImageUploadTask extends AsyncTask<Bitmap, Void, String> {
	private ResultListener callback;
	private Activity activity;
	private String url;
	public boolean showProgressDialog = true;

	public ImageUploadTask(ResultListener callback, Activity activity, String url) {
		this.callback = callback;
		this.activity = activity;
		this.url = url;
	}

	@Override
	protected void onPreExecute() {
		if (showProgressDialog)
			ServerApiManager.getInstance().showBlockingLoadingDialog(activity);
	}

	@Override
	protected String doInBackground(Bitmap... bitmaps) {
		// Only the first bitmap is sent. A failed upload, a reply that is not JSON or one without
		// "url" gives null.
		try {
			return new JSONObject(UploadImageRequest.upload(url, bitmaps[0])).getString("url");
		} catch (Exception e) {
			AppUtils.printError(null, e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (showProgressDialog)
			ServerApiManager.getInstance().dismissLoadingDialog();
		// Called with null as well, so the listener sees failures under the same tag.
		callback.setResult(result, "image_uploaded");
	}
}
