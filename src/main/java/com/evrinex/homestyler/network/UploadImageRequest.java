/*
 * Sends a bitmap as multipart form data and hands the reply text to the listener. performRequest
 * picks the target URL and calls the static upload, which ImageUploadTask also uses. upload writes
 * the session, the signature fields and a JPEG part, then returns the reply text, which
 * performRequest parses and passes to checkError. The bitmap field must be set before the task
 * runs, because upload compresses it.
 */
package com.evrinex.homestyler.network;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.ImageConstants;
import com.evrinex.homestyler.util.ServerApiManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Uploads a bitmap as multipart form data, like UploadDesignTask, and reports the reply
 * ({er, url}) under "upload profile photo". An empty URL means the config's
 * urls.upload_profile_photo_url, where the picture becomes the session user's profile photo.
 */
public class UploadImageRequest extends ApiTask {

	public Bitmap bitmap;

	public UploadImageRequest(ResultListener l, Activity a) {
		super(l, a);
	}

	@Override
	protected String performRequest(String... params) {
		this.args = params;
		// With no network, null is returned before any request is made, and showError is not
		// called.
		if (!AppUtils2.isNetworkAvailable(activity)) {
			return null;
		}
		try {
			// A null or empty first parameter falls back to the configured profile-photo URL,
			// since TextUtils.isEmpty treats both alike.
			String target = TextUtils.isEmpty(params[0]) ? AppState.getInstance().getJsonConfig(activity)
					.get("urls").getAsJsonObject().get("upload_profile_photo_url").getAsString() : params[0];
			result = upload(target, bitmap);
			// A reply that is not JSON lands in the catch below, which reports
			// ImageConstants.maxIntValue through showError and returns null.
			resultJson = new JSONObject(result);
			checkError(resultJson);
		} catch (Exception e) {
			AppUtils.printError(null, e);
			this.showError(ImageConstants.maxIntValue);
			return null;
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		// A finished task reports nothing; otherwise the listener gets the reply text, or null
		// after any failure above.
		if (!finished)
			callback.setResult(result, "upload profile photo");
	}

	/**
	 * POSTs the session, the signature and the bitmap (JPEG part "image") and returns the reply
	 * text.
	 */
	static String upload(String url, Bitmap bitmap) throws IOException {
		// Each part starts with a delimiter line built from this boundary, which is a fixed prefix
		// plus the current time in milliseconds.
		final String boundary = "abcdefg" + System.currentTimeMillis();
		final String delimiter = "--" + boundary + "\r\n";
		String[] sigParams = ServerApiManager.createSignature("secret");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			// This header's boundary must match the delimiters and the closing line written below,
			// or the body cannot be split into parts.
			connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

			DataOutputStream request = new DataOutputStream(connection.getOutputStream());
			request.write(AppUtils2.buildFormField(delimiter, "s", AppState.sessionId));
			request.write(AppUtils2.buildFormField(delimiter, "t", sigParams[0]));
			request.write(AppUtils2.buildFormField(delimiter, "ts", sigParams[1]));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The image is always sent as JPEG at quality 90, whatever format the bitmap came
			// from.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			AppUtils2.writeMultipartImage(request, delimiter, "image", "image.jpg", out.toByteArray());
			// The closing boundary carries two trailing dashes and ends the multipart body.
			request.write(("--" + boundary + "--\r\n").getBytes());
			request.flush();

			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String line;
			// Lines are appended without their line breaks.
			while ((line = reader.readLine()) != null)
				builder.append(line);
			reader.close();
			return builder.toString();
		} finally {
			// This runs after a normal return and after an IOException, so the connection is
			// released either way.
			connection.disconnect();
		}
	}
}
