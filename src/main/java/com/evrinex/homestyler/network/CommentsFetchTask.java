/*
 * Fetches a JSON text from args[0] with a GET and delivers it to the listener under the key
 * "comments". doInBackground runs performRequest, and onPostExecute forwards the returned string
 * to publishResult. The body is stored in the inherited result field and then copied to the return
 * value. The read timeout here is a fixed 10000 ms rather than the inherited readTimeout. Without
 * network the method returns null and makes no request.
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

public class CommentsFetchTask extends ApiTask {

	@Override
	protected String doInBackground(String... args) {
        return performRequest(args);
	}

    @Override
    protected void onPostExecute(String result)
    {
        publishResult(result);
    }

    public CommentsFetchTask(ResultListener resultListener, Activity activity) {
		super(resultListener, activity);
	}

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
				// HttpURLConnection counts timeouts in milliseconds, so reads wait up to 10
				// seconds.
				connection.setReadTimeout(10000);
				// A non-200 status is raised as an IOException so that it reaches the same catch
				// block as network errors.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					connection.disconnect();
					throw new IOException(connection.getResponseMessage());
				}
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line = "";
				while (null != (line = reader.readLine())) {
					response.append(line);
				}
				// Only a complete read overwrites result; every failure path leaves it as it was.
				result = response.toString();
			} catch (Exception e) {
				// The error is shown, but result is not cleared here.
				showError(ImageConstants.maxIntValue);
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
            // If result is null or not JSON, the constructor throws, and printError just logs it
            // without changing what is returned.
            try{
                JSONObject json = new JSONObject(result);
                checkError(json);
            }
             catch(Exception e){
                 AppUtils.printError(activity, e);
             }
            // If the request failed, this is whatever result held before, which may be from
            // an earlier request.
            res = result;
		}
		return res;
	}

    protected void publishResult(String result) {
        // Delivery is skipped once finished is set; the listener tells results apart by the
        // "comments" tag.
        if(!finished){
            callback.setResult(result, "comments");
        }
    }
}
