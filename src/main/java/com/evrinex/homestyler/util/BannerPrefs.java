/*
 * Saves and reads banner-related URLs by key in a private shared-preferences file, with imgUrlKey
 * and popWindowUrlKey as the known keys.
 */
package com.evrinex.homestyler.util;

import android.content.Context;
import android.content.SharedPreferences;

public class BannerPrefs {
	private static String bannerPrefsName = "bannerUrl";
	public static String imgUrlKey = "imgUrl";
	public static String popWindowUrlKey = "popWindowUrl";
	
	public static void saveBannerUrl(Context context, String key, String url) {
		SharedPreferences banPrefs = context.getSharedPreferences(bannerPrefsName,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = banPrefs.edit();
		editor.putString(key, url);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	public static String getBannerUrl(Context context, String key) {
		SharedPreferences banPrefs = context.getSharedPreferences(bannerPrefsName, Context.MODE_PRIVATE);
		String url = null;
		if(null != banPrefs){
			// Returns null when nothing was saved under the key.
			url = banPrefs.getString(key, null);
		}
		return url;
	}
	
}
