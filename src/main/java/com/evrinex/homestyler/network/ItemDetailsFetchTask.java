/*
 * Requests item details from args[0] and hands the body to the listener under resultKey. With one
 * argument it sends a GET, and a second argument is sent as a UTF-8 JSON body with POST.
 * doInBackground runs performRequest, and onPostExecute passes the returned string to
 * publishResult. The body is stored in the inherited result field before being returned, and
 * checkError inspects it as JSON. Without network, no request is made and null is returned.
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

public class ItemDetailsFetchTask extends ApiTask {
	/**
	 * The tag passed to setResult. It is public and non-final, so a caller may change it before
	 * publishResult runs.
	 */
	public String resultKey="item details";
	@Override
	protected String doInBackground(String... args) {
		return performRequest(args);
	}

    @Override
    protected void onPostExecute(String result)
    {
        publishResult(result);
    }

	public ItemDetailsFetchTask(ResultListener resultListener, Activity activity) {
		super(resultListener, activity);
	}

	/**
	 * Example: args {url, "{\"id\":5}"} produces a POST carrying that JSON, while args {url}
	 * produces a GET.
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
				// A JSON body in args[1] (the private gallery item request) is sent by POST.
				connection.setRequestMethod(args.length > 1 ? "POST" : "GET");
				connection.setDoOutput(args.length > 1);
				connection.setDoInput(true);
				connection.setConnectTimeout(connectTimeout);
				connection.setReadTimeout(readTimeout);
				// The Content-type header must be set before the output stream is opened, and the
				// body must be written before getResponseCode, because reading the status sends
				// the request.
				if (args.length > 1) {
					connection.setRequestProperty("Content-type", "application/json");
					connection.getOutputStream().write(args[1].getBytes("UTF-8"));
				}
				// Non-200 statuses become IOExceptions and follow the same path as connection
				// failures.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					connection.disconnect();
					throw new IOException(connection.getResponseMessage());
				}
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line = "";
				while (null != (line = reader.readLine())) {
					response.append(line);
				}
				// result is replaced only after the whole body has been read.
				result = response.toString();
			} catch (Exception e) {
				// After showError, result keeps its earlier value rather than being reset.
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
            try{
                // A null or non-JSON result makes this throw, and the exception is only logged.
                JSONObject json = new JSONObject(result);
                checkError(json);
            }
             catch(Exception e){
                 AppUtils.printError(activity, e);
             }
            // On a failed request this is the previous result, not necessarily null.
            res = result;
		}
		return res;
	}

    protected void publishResult(String result) {
        // Nothing is delivered once finished is set.
        if(!finished){
            callback.setResult(result, resultKey);
        }
    }

}
