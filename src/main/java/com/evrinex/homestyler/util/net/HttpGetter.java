/*
 * Fetches a URL's body as text with a GET request, 10-second connect and read timeouts and UTF-8
 * decoding. Any failure or non-200 status is logged and gives an empty string rather than an
 * exception.
 */
package com.evrinex.homestyler.util.net;

import com.evrinex.homestyler.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpGetter {
	public static String downloadText(String url) {
		BufferedReader in = null;
		    HttpURLConnection con = null;
		    StringBuilder sb = new StringBuilder();
			try {
				URL realUrl = new URL(url);
				con = (HttpURLConnection) realUrl.openConnection();

				con.setRequestMethod("GET");
				con.setDoOutput(false);
				con.setDoInput(true);
				con.setConnectTimeout(10000); // 10 seconds
				con.setReadTimeout(10000); // 10 seconds

				if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {

					in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
					String line;
					// readLine drops line terminators and they are not added back, so "a\nb" comes
					// back as "ab".
					while ((line = in.readLine()) != null)
						sb.append(line);

					return sb.toString();
				}
				// we can not read the input stream, close the connection and
				// send the response message as exception
				else {
					con.disconnect();
					// This exception only reaches the catch below, which logs it, so the caller
					// still gets an empty string.
					throw new IOException(con.getResponseMessage());
				}

			} catch (Exception e) {
				Logger.error("ServerApiManager", "ClientProtocolException");
			} finally {
				// Also runs after a successful return, releasing the connection and reader.
				if (con != null)
					con.disconnect();
				if (in != null)
					try {
						in.close();
					} catch (IOException e) {

						e.printStackTrace();
					}
			}
		return "";
	}
}
