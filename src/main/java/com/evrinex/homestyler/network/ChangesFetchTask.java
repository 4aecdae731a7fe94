/*
 * Fetches a JSON text from the URL in args[0] with a plain GET and hands it to the listener under
 * the key "Changes". doInBackground delegates to performRequest, and onPostExecute passes its
 * argument to publishResult. performRequest opens the inherited connection, reads the whole body
 * into a string, lets checkError inspect it as JSON and returns it. When AppUtils2 reports no
 * network, no request is made and null is returned.
 */
package com.evrinex.homestyler.network;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.ImageConstants;

public class ChangesFetchTask extends ApiTask {

	@Override
	protected String doInBackground(String... args) {
        return performRequest(args);
	}

    @Override
    protected void onPostExecute(String result)
    {
        publishResult(result);
    }

	public ChangesFetchTask(ResultListener resultListener, Activity activity) {
		super(resultListener, activity);
	}

	/**
	 * The body is kept in the local res, so a failed request returns null rather than any earlier
	 * body.
	 */
	@Override
	protected String performRequest(String... args) {
		BufferedReader reader = null;
		StringBuilder response = new StringBuilder();
		String res = null;
		this.args = args;
		if (AppUtils2.isNetworkAvailable(activity) == false) {
			
		} else {
			try { 				
				connection = (HttpURLConnection)(new URL(args[0]).openConnection());
				connection.setRequestMethod("GET");
				connection.setDoOutput(false);
				connection.setDoInput(true);
				connection.setConnectTimeout(connectTimeout);
				connection.setReadTimeout(readTimeout);
				// Any status other than 200 becomes an IOException, so the catch below handles it
				// the same way as a connection or read failure.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					connection.disconnect();
					throw new IOException(connection.getResponseMessage());
				}
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line = "";
				// readLine drops line breaks, so the lines are concatenated with no separator
				// between them.
				while (null != (line = reader.readLine())) {
					response.append(line);
				}
				res = response.toString();
			} catch (Exception e) {
				// A failure is shown through showError with the ImageConstants.maxIntValue code,
				// and null is what the listener will receive.
				showError(ImageConstants.maxIntValue);
				res = null;
			} finally {
				if (null != reader) {
					try {
						reader.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				connection.disconnect();
			}
			// On the failure path res is null, so the JSONObject constructor throws and printError
			// only logs it; the returned value does not depend on this check.
			try{
                JSONObject json = new JSONObject(res);
                checkError(json);
            }
             catch(Exception e){
                 AppUtils.printError(activity, e);
             }
			
		}
		return res;
	}

    protected void publishResult(String result) {
        // When the inherited finished flag is set, nothing is delivered; otherwise the body, or
        // null, reaches the listener.
        if(!finished){
            callback.setResult(result, "Changes");
        }
    }

}
