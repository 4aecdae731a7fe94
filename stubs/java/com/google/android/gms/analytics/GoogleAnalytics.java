// Stand-in for Google Play services analytics (com.google.android.gms.analytics; an analytics
// service, not served): a plain stand-in that lets the code run. It keeps the app-wide opt-out
// flag the settings screen sets and sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;
	private boolean appOptOut;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public void setAppOptOut(boolean optOut) {
		appOptOut = optOut;
	}
}
