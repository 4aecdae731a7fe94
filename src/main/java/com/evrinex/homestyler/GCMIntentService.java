/*
 * Turns incoming push messages into one status-bar notification and keeps track of the device's
 * registration id. onMessage reads key, args, data and url, either from a JSON string in the
 * mp_message extra or from plain extras. It maps the key to localized text and a numeric message
 * type, and packs the type and its payload into a GCMInfoBean. Type 2 opens the url directly,
 * every other known type launches SplashScreenActivity carrying the bean, and unknown keys post
 * nothing. onRegistered stores the id in AppState and raises gcmIdPendingSend, which HomeActivity
 * later consumes to send the id to the server.
 */
package com.evrinex.homestyler;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.GCMInfoBean;
import com.evrinex.homestyler.util.Logger;
import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onError(Context arg0, String errorId) {
		// Errors are only logged; nothing else happens here.
		Logger.debug("GCM", "ERROR: " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Logger.debug("GCM", "Received new GCM message from Server!\n" + intent + " and extras: " + intent.getExtras());
		
		try {
			SharedPreferences settings = AppUtils2.getPreferences(this);
			// Notifications are posted unless the user has stored showNotification as false; a
			// missing preference counts as true.
			if (settings.getBoolean("showNotification", true)) {
				
				String key = null;
				String args = null;
				String data = null;
				String url = null;
				
				// the message may arrive as JSON inside the "mp_message" extra
				if (intent.getExtras().containsKey("mp_message")) {

					// All four names must exist in the JSON object, because JSONObject.getString
					// throws on a missing name; the exception reaches the outer catch and no
					// notification appears.
					String jsonString = intent.getExtras().getString("mp_message");
					JSONObject json = new JSONObject(jsonString);
					key = json.getString("key");
					args = json.getString("args");
					data = json.getString("data");
					url = json.getString("url");
				} else {
					// Bundle.getString returns null for absent extras, so on this path missing
					// fields stay null instead of throwing.
					Bundle bundle = intent.getExtras();
					key = bundle.getString("key");
					args = bundle.getString("args");
					data = bundle.getString("data");
					url = bundle.getString("url");
				} 
				
				String title = null;
				String message = null;
				int messageType = -1;
				String specificData = null;
				
				if (key != null) {

					// Both lists arrive as bracketed, comma-separated text: for example ["a","b"]
					// becomes the entries "a" and "b" with their double quotes still attached, and
					// only some branches below strip them. A comma inside a value splits that
					// value too.
					String[] argsArray = args.replace("[", "").replace("]", "").split(",");
					String[] dataArray = data.replace("[", "").replace("]", "").split(",");
					
					title = context.getString(R.string.app_name);
					
					if (key.equals("MESSAGE_COMMENT")) {
						// open comment
						message = context.getString(R.string.gcm_notification_comment, argsArray[0], argsArray[1]);
						// buildSpecificData packs the item id and a design type into one string,
						// which HomeActivity splits apart again on ___.
						specificData = buildSpecificData(dataArray);
						messageType = 6;
					} else if (key.equals("MESSAGE_COMMENT_UPDATE")) {
						// open comment
						message = context.getString(R.string.gcm_notification_comment_updated, argsArray[0], argsArray[1]);
						specificData = buildSpecificData(dataArray);
						messageType = 6;
					} else if (key.equals("MESSAGE_ASSET_REUSED")) {
						// open full view
						message = context.getString(R.string.gcm_notification_asset_reused, argsArray[0], argsArray[1]);
						specificData = buildSpecificData(dataArray);
						messageType = 4;
					} else if (key.equals("MESSAGE_FEATURED")) {
						// open full view
						message = context.getString(R.string.gcm_notification_featured, argsArray[0]);
						specificData = buildSpecificData(dataArray);
						messageType = 4;
					} else if (key.equals("MESSAGE_PUBLISHED_ASSET")) {
						// open full view
						message = context.getString(R.string.gcm_notification_published_asset, argsArray[0], argsArray[1]);
						specificData = buildSpecificData(dataArray);
						messageType = 4;
					} else if (key.equals("MESSAGE_FOLLOW")) {
						// open profile
						message = context.getString(R.string.gcm_notification_follow, argsArray[0]);
						// Follow and like messages carry a user id, stripped of quotes: the first
						// data entry for follows, the second for likes.
						specificData = dataArray[0].replace("\"", "");
						messageType = 7;
					} else if (key.equals("MESSAGE_LIKED_ASSET")) {
						// open profile
						message = context.getString(R.string.gcm_notification_liked, argsArray[0], argsArray[1]);
						specificData = dataArray[1].replace("\"", "");
						messageType = 7;
					} else if (key.equals("MESSAGE_PRO")) {
						// pro message
						message = context.getString(R.string.gcm_notification_pro, argsArray[0].replace("\"", ""));
						specificData = dataArray[0].replace("\"", "");
						messageType = 5;
					} else if (key.equals("MESSAGE_GENERAL_NOTIFICATION")) {
						// General notifications use the first argument verbatim as the text; a
						// non-empty url makes the notification open that url instead of the app.
						message = argsArray[0];
						
						if (url != null && !url.equals("")) {
							// open url
							messageType = 2;
							specificData = url;
						} else {
							// open app
							messageType = 1;
						}
					}
				}
				
				GCMInfoBean ib = new GCMInfoBean();
				ib.setMessageType(messageType);
				ib.setSpecificData(specificData);
				
				Intent intentIntent = null;
				
				// Type 2 hands the url to whatever activity handles ACTION_VIEW. Every other known
				// type goes through SplashScreenActivity with the bean stored under the package
				// name plus .GCMInfo.
				switch (messageType) {
				case -1:
					// unknown or missing message key
					return;
				case 2:
					intentIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(specificData));
					break;
				default:
					intentIntent = new Intent(context, SplashScreenActivity.class);
					intentIntent.putExtra(context.getApplicationContext().getPackageName() + ".GCMInfo", ib);
					break;
				}
				
				if (title != null && message != null) {
					// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and
					// replaces its extras. The fixed notification id 22 makes each new message
					// replace the previous notification rather than stack beside it.
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					
					NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
					builder.setContentIntent(contentIntent)
					.setAutoCancel(true)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(title)
					.setContentText(message);
					
					NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
					mNotificationManager.notify(22, builder.getNotification());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Joins the quote-stripped first value with a design type taken from the second value, e.g.
	 * "abc" and "2" give abc___2. The second value must be exactly "2" or "3" including its quotes
	 * to be kept; anything else yields 1, and fewer than two values yield an empty string.
	 */
	private String buildSpecificData(String[] values) {
		
		String result = "";
		if (values != null && values.length > 1) {
			String designType = "1";
			if (values[1].equals("\"3\"")) {
				designType = "3";
			} else if (values[1].equals("\"2\"")) {
				designType = "2";
			}
			result = values[0].replace("\"", "") + "___" + designType;
		}
		
		return result;
	}

	@Override
	protected void onRegistered(Context arg0, String regId) {
		Logger.debug("GCM", "Received: registrationId = " + regId);
		
		// The id is always kept in AppState. A pending send is flagged only for a non-empty id
		// that differs from the gcm_reg_sent preference, which is read with an empty default, so a
		// first registration always differs.
		AppState.gcmRegistrationId = regId;
		
		// flag the registration id to be sent to the server if it was not sent yet
		if (regId != null && !regId.equals("")) {
			
			SharedPreferences settings = AppUtils2.getPreferences(arg0.getApplicationContext());
			String sentRegId = settings.getString("gcm_reg_sent", "");
			
			if (sentRegId.equals(regId) == false) {
				AppState.getInstance().gcmIdPendingSend = true;
			}
		}
	}

	@Override
	protected void onUnregistered(Context arg0, String regId) {

	}

}
