package com.evrinex.homestyler.network;

import android.app.Activity;

import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.ImageConstants;
import com.evrinex.homestyler.util.SslHttpClients;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class PostJsonEntityTask extends ApiTask {

	private String resultTag = null;

	@Override
	protected String doInBackground(String... arg0) {
		return performRequest(arg0);
	}

	@Override
	protected void onPostExecute(String result) {
		handleResult(result);
	}

	public PostJsonEntityTask(ResultListener l, Activity a) {
		super(l, a);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected String performRequest(String... params) {
		// don't run if no network connection
		this.args = params;
		if (!AppUtils2.isNetworkAvailable(activity)) {
			return null;
		}

		HttpClient client = null;
		String url = params[0];
		String jsonString = params[1];

		HttpPost request = new HttpPost(url);
		request.setHeader("Content-type", "application/json");

		StringEntity entity = null;
		try {
			entity = new StringEntity(jsonString, HTTP.UTF_8);
			// The tag is read inside this try, so it stays null if the UTF-8 entity cannot be
			// built. params needs at least three entries, or this line throws outside any matching
			// catch.
			resultTag = params[2];
		} catch (UnsupportedCharsetException e1) {
			e1.printStackTrace();
		}
		request.setEntity(entity);

		try {

			if (params[0].startsWith("https://")) {		
				client = SslHttpClients.createSslClient();
			}
			else
				client = new DefaultHttpClient();
			
			HttpResponse response = client.execute(request);
			InputStream retstr = response.getEntity().getContent();

			BufferedReader rd = new BufferedReader(new InputStreamReader(
					retstr, "UTF-8"));

			StringBuffer resultString = new StringBuffer();
			String line = "";

			while ((line = rd.readLine()) != null) {
				resultString.append(line);
			}
			this.result = resultString.toString();

			// A body that is not a JSON object throws JSONException here, and the catch below logs
			// it and calls showError. By then result already holds the raw text, so that text is
			// still returned.
			JSONObject objResult = new JSONObject(result);

			AppUtils2.optString(objResult, "er");

			checkError(objResult);

		} catch (Exception e) {
			AppUtils.printError(null, e);
			this.showError(ImageConstants.maxIntValue);
		} finally {
			// Shutting down the connection manager closes this request's connections after the
			// response is read or the request fails.
			client.getConnectionManager().shutdown();
		}

		return result;
	}

	protected void handleResult(String text) {
		if (!finished)
			callback.setResult(text, resultTag);

	}

}
