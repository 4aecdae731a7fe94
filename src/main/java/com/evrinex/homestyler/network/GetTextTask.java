/*
 * Fetches a URL's body as text with a plain GET and hands it, with an optional tag, to the
 * listener. doInBackground delegates to performRequest, which returns null without connecting when
 * no network is available. Otherwise it reads the body, stores it in the inherited result field
 * and returns it. onPostExecute passes that value to handleResult, which reports it only while the
 * inherited finished flag is false.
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
import java.net.HttpURLConnection;
import java.net.URL;

public class GetTextTask extends ApiTask {
	private String resultTag = null;

	@Override
	protected String doInBackground(String... args) {
		return performRequest(args);
	}

	@Override
	protected void onPostExecute(String result) {
		handleResult(result);
	}

	public GetTextTask(ResultListener l, Activity a) {
		super(l, a);
	}

	@Override
	protected String performRequest(String... params) {
		// don't run if no network connection
		this.args = params;
		// params[1], when given, is the tag the text is reported under.
		if (params.length > 1) resultTag = params[1];
		if (!AppUtils2.isNetworkAvailable(activity)) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		URL url;
		BufferedReader reader = null;
		try {
			url = new URL(params[0]);
			connection = (HttpURLConnection) url.openConnection();
			
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);
			connection.setDoInput(true);
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			
			int responseCode = connection.getResponseCode();
			// Any status other than 200 becomes an IOException, so it takes the catch path, which
			// logs it and shows an error instead of reading the body.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				throw new IOException(connection.getResponseMessage());
			}
			reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), "UTF-8"));
			String line;
			// readLine drops line terminators, so a body of "a\nb" is stored as "ab"; newlines are
			// not kept.
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			result = builder.toString();
		} catch (Exception e) {
			AppUtils.printError(null, e);
			this.showError(ImageConstants.maxIntValue);

		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Disconnecting in finally releases the connection after both a successful read and a
			// failure.
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	protected void handleResult(String text) {
		if (!finished)
			callback.setResult(text, resultTag);
	}

}
