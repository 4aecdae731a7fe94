/*
 * GETs a JSON text from args[0] and passes it to the listener under the key "Items".
 * doInBackground calls performRequest, and onPostExecute forwards its result to publishResult. The
 * response is read into the inherited result field and checked through checkError before being
 * returned. When there is no network, null is returned without a request.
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

public class ItemsFetchTask extends ApiTask {

	@Override
	protected String doInBackground(String... args) {
		return performRequest(args);
	}

    @Override
    protected void onPostExecute(String result)
    {
        publishResult(result);
    }

	public ItemsFetchTask(ResultListener resultListener, Activity activity) {
		super(resultListener, activity);
	}

	/**
	 * Both the connect and read timeouts come from inherited fields.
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
				// Any status other than 200 is converted into an IOException for the catch block
				// below.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					connection.disconnect();
					throw new IOException(connection.getResponseMessage());
				}
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line = "";
				while (null != (line = reader.readLine())) {
					response.append(line);
				}
				// The lines are joined without newlines, since readLine removes them.
				result = response.toString();
			} catch (Exception e) {
				// A failure is displayed, but result is not cleared.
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
            // If result is null or unparseable, the constructor throws, and printError only logs
            // it.
            try{
                JSONObject json = new JSONObject(result);
                checkError(json);
            }
             catch(Exception e){
                 AppUtils.printError(activity, e);
             }
            // This copies whatever result holds, which after a failure is its value from before
            // this call.
            res = result;
		}
		return res;
	}

    protected void publishResult(String result) {
        // Delivery is suppressed when finished is set.
        if(!finished){
            callback.setResult(result, "Items");
        }
    }

}
