/*
 * Uploads a design as a multipart/form-data POST and reports the server's JSON reply under the tag
 * "SaveDesign". The constructor dismisses any loading dialog, and onPreExecute shows a blocking
 * one, which handleResult dismisses again. performRequest writes text fields taken from params,
 * the session and a signature. It then writes three images encoded from the cached snapshot bitmap
 * and a stored pre-render file, plus an optional mask taken from the inherited tag. The reply is
 * parsed into resultJson and checked with checkError; on any exception it logs, shows an error and
 * returns null.
 */
package com.evrinex.homestyler.network;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.evrinex.homestyler.ToolActivity;
import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.ImageConstants;
import com.evrinex.homestyler.util.Logger;
import com.evrinex.homestyler.util.ServerApiManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class UploadDesignTask extends ApiTask {

	@Override
	protected String doInBackground(String... arg0) {
		return performRequest(arg0);
	}

	@Override
	protected void onPostExecute(String result) {
		handleResult(result);
	}

	public UploadDesignTask(ResultListener l, Activity a) {
		super(l, a);

		ServerApiManager.getInstance().dismissLoadingDialog();
	}

	@Override
	protected void onPreExecute() {
		ServerApiManager.getInstance().showBlockingLoadingDialog(activity);
	}

	@Override
	protected String performRequest(String... params) {

		StringBuilder builder = new StringBuilder();

		BufferedReader reader = null;

		// Appending the current time in milliseconds gives each request its own boundary.
		// delimiter opens each part and endDelimiter closes the body, both with the CRLF line
		// breaks that multipart bodies use.
		final String boundary = "abcdefg" + System.currentTimeMillis();
		final String delimiter = "--" + boundary + "\r\n";
		final String endDelimiter = "\r\n--" + boundary + "--\r\n";

		Charset.forName(HTTP.UTF_8);

		// The two returned values are sent as the t and ts fields below.
		String[] sigParams = ServerApiManager.createSignature("secret");

		this.args = params;

		if (!AppUtils2.isNetworkAvailable(activity)) {
			return null;
		}

		Logger.info("Test-upload", "Ready to upload file...");

		try {

			// Set URL
			Logger.info("Test-upload", "Set remote URL...");
			url = new URL(params[0]);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Charset", HTTP.UTF_8);
			connection.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);

			// The code below reads params as: 0 URL, 1 n, 2 json, 3 sid (left out when null), 4 d,
			// 5 rt, 6 pre-render file name, 7 status, 8 o, 9 image quality, 10 pSpots. With fewer
			// than eleven entries the request throws ArrayIndexOutOfBoundsException, which the
			// outer catch turns into a null return.
			DataOutputStream request = new DataOutputStream(
					connection.getOutputStream());
			request.write(AppUtils2.buildFormField(delimiter, "s",
					AppState.getInstance().sessionId));
			request.write(AppUtils2.buildFormField(delimiter, "t",
					sigParams[0]));
			request.write(AppUtils2.buildFormField(delimiter, "ts",
					sigParams[1]));

			request.write(AppUtils2.buildFormField(delimiter, "n", params[1]));
			// contains the JSON object
			request.write(AppUtils2.buildFormField(delimiter, "json", params[2]));
			if (params[3] != null) {
				request.write(AppUtils2.buildFormField(delimiter, "sid",
						params[3]));
			}

			// TextUtils.isEmpty covers both null and "", so an empty d is sent as a single space,
			// as is a null o below; neither field is left out.
			request.write(AppUtils2.buildFormField(delimiter, "d", (TextUtils
					.isEmpty(params[4])) ? " " : params[4]));
			request.write(AppUtils2.buildFormField(delimiter, "rt", params[5]));

			request.write(AppUtils2.buildFormField(delimiter, "status",
					params[7]));

			request.write(AppUtils2.buildFormField(delimiter, "v",
					String.valueOf(1.3)));
			request.write(AppUtils2.buildFormField(delimiter, "o",
					(params[8] == null) ? " " : params[8]));

			request.write(AppUtils2.buildFormField(delimiter, "appt",
					String.valueOf(2)));

			request.write(AppUtils2.buildFormField(delimiter, "pSpots",
					params[10]));

			// send app version
			request.write(AppUtils2.buildFormField(
					delimiter,
					"appv",
					String.valueOf(activity
							.getPackageManager().getPackageInfo(
									activity.getApplicationContext()
											.getPackageName(), 0).versionCode)));

			// Read master bitmap
			Bitmap masterBit = AppCache.getSnapshotBitmap();
			Bitmap preRenderMasterBit = null;

			// fall back to the master bitmap if the file can't be read
			FileInputStream fileIn = null;
			try {
				// params[6] names a file in the app's private storage. If it cannot be opened, the
				// snapshot bitmap is used as the final image instead.
				fileIn = activity.openFileInput(params[6]);
				preRenderMasterBit = BitmapFactory.decodeStream(fileIn);
			} catch (Exception e) {
				AppUtils.printError(activity, e);
				preRenderMasterBit = masterBit;
			} finally {
				try {
					if (fileIn != null) {
						fileIn.close();
					}
				} catch (Exception e) {
				}
			}

			// A null or non-numeric params[9] falls back to 100. For example, "80" gives 80 and
			// "abc" gives 100. The value applies to the three encodings below, though
			// Bitmap.compress ignores quality for PNG; the mask is always encoded at 100.
			int quality = 0;
			try {
				quality = Integer.parseInt(params[9]);
			} catch (Exception e) {
				quality = 100;
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The same snapshot is encoded twice, as PNG for the background part and as JPEG for
			// the initial part.
			masterBit.compress(Bitmap.CompressFormat.PNG, quality, out);
			byte[] backData = out.toByteArray();

			out = new ByteArrayOutputStream();
			preRenderMasterBit.compress(Bitmap.CompressFormat.JPEG, quality,
					out);
			byte[] finalData = out.toByteArray();

			ByteArrayOutputStream out4 = new ByteArrayOutputStream();
			masterBit.compress(Bitmap.CompressFormat.JPEG, quality, out4);
			byte[] overData = out4.toByteArray();

			byte[] maskData = null;
			// When the inherited tag is set it must be a Bitmap, or the cast throws
			// ClassCastException and the outer catch reports it.
			if (tag != null) {
				ByteArrayOutputStream out3 = new ByteArrayOutputStream();
				((Bitmap) tag).compress(Bitmap.CompressFormat.PNG, 100, out3);
				maskData = out3.toByteArray();
			}

			// Add background
			AppUtils2.writeMultipartImage(request, delimiter, "background",
					"background.png", backData);

			// Add final image
			AppUtils2.writeMultipartImage(request, delimiter, "final",
					"final.png", finalData);

			// Add overData
			AppUtils2.writeMultipartImage(request, delimiter, "initial",
					"initial.png", overData);

			// OVERLAY (mask)
			if (maskData == null)
				try {
					request.write(AppUtils2.buildFormField(delimiter, "mask",
							" "));
				} catch (Exception e) {
					e.printStackTrace();
				}
			else
				AppUtils2.writeMultipartImage(request, delimiter, "mask",
						"mask.png", maskData);

			// Very end of forming of multi-line message to server
			request.write(endDelimiter.getBytes());
			Logger.info("Test-upload", "Upload...");
			// Forcing the flush
			request.flush();

			reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), HTTP.UTF_8));

			String line = null;
			while ((line = reader.readLine()) != null)
				builder.append(line);
			result = builder.toString();

			Logger.debug("_TESTING_", "SAVE DESIGN RESPONSE STRING: " + result);

			resultJson = new JSONObject(result);
			checkError(resultJson);

			// Close request
			request.close();

		} catch (MalformedURLException ex) {
			// Logger program error
			AppUtils.printError(null, ex);

			this.showError(ImageConstants.maxIntValue);
			// Both catch blocks return null rather than result. For example, a reply that is not
			// JSON sets result and then throws at new JSONObject, so null comes back even though
			// text was received.
			return null;

		}

		catch (Exception ex) {
			// Logger program error
			AppUtils.printError(null, ex);

			this.showError(ImageConstants.maxIntValue);
			return null;

		}

		finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	protected void handleResult(String jsonString) {

		if (!finished) {
			// With a ToolActivity and the showProgressOnSaveDesignTransmission config flag set,
			// the dialog is dismissed before the callback runs as well as after it.
			if (activity instanceof ToolActivity
					&& AppUtils2.getConfigBoolean("general",
							"showProgressOnSaveDesignTransmission", false))
				ServerApiManager.getInstance().dismissLoadingDialog();

			callback.setResult(jsonString, "SaveDesign");
		}

		// This dismiss sits outside the finished check, so the blocking dialog from onPreExecute
		// is closed whether or not the callback ran.
		ServerApiManager.getInstance().dismissLoadingDialog();
	}

}
