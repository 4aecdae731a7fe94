/*
 * Posts a JSON string through HttpURLConnection and reports the reply to the listener under the
 * fixed tag "reset password". params[0] is the URL and params[1] is the JSON body. The reply is
 * read in full, kept in the inherited result field, parsed into resultJson and passed to
 * checkError. I/O and JSON failures are logged and sent to showError. handleResult skips the
 * callback once finished is set.
 */
package com.evrinex.homestyler.network;

import android.app.Activity;

import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.ImageConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PostJsonTask extends ApiTask {
	@Override
	protected String doInBackground(String... arg0) {
		return performRequest(arg0);
	}

	@Override
	protected void onPostExecute(String result) {
		handleResult(result);
	}

	public PostJsonTask(ResultListener l, Activity a) {
		super(l, a);
	}

	@Override
	protected String performRequest(String... params) {
		// don't run if no network connection
		this.args = params;
		if (!AppUtils2.isNetworkAvailable(activity)) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = null;
		try {
			url = new URL(params[0]);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoInput(true);

			connection.setDoOutput(true);
			connection.setUseCaches(false);

			// A chunk length of 0 tells HttpURLConnection to use its default chunk size, so the
			// body is streamed without a Content-Length being set first.
			connection.setChunkedStreamingMode(0);

			connection.setRequestProperty("Content-type", "application/json");

			PrintWriter out = new PrintWriter(connection.getOutputStream());

			out.write(params[1]);
			out.flush();
			// Closing the writer also closes the request stream, which ends the chunked body
			// before the reply is read.
			out.close();

			reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			result = builder.toString();

			resultJson = new JSONObject(result);
			checkError(resultJson);

		} catch (IOException e) {
			e.printStackTrace();
			this.showError(ImageConstants.maxIntValue);

		} catch (JSONException e1) {
			// handle any jason error
			AppUtils.printError(null, e1);

			this.showError(ImageConstants.maxIntValue);

		} finally {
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
		if (!finished)
			callback.setResult(jsonString, "reset password");
	}

}
