package com.evrinex.homestyler.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Client for the https URLs of PostJsonEntityTask and PutJsonTask. DefaultHttpClient checks the
 * server certificate against the JVM's trust store.
 */
public class SslHttpClients {

	/**
	 * Only silences the deprecation warning of DefaultHttpClient; behaviour is unchanged.
	 */
	@SuppressWarnings("deprecation")
	public static HttpClient createSslClient() {
		return new DefaultHttpClient();
	}
}
