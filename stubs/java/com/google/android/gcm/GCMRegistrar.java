// Stand-in for Google's GCM push client library (com.google.android.gcm; not served): a plain
// stand-in of the push service that lets the app's code run. register() plays Google's side: it
// issues a registration id and hands it to the app as the REGISTRATION broadcast that
// GCMBroadcastReceiver passes on to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_ERROR = "error";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Every device this stand-in runs on can take push messages. */
	public static void checkDevice(Context context) {
	}

	/** The registration id stored for this app, or "" when it has none. */
	public static String getRegistrationId(Context context) {
		// The library also returns "" once the app's version has changed; this stub keeps the id
		// across updates.
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/** Registers the app with the given senders; the id arrives as a REGISTRATION broadcast. */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		context.sendBroadcast(intent);
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
