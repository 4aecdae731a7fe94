/*
 * Reads int and long settings from the "log_collector_settings" preferences file, including arrays
 * stored as numbered keys. init must run before any getter, or the null context fails.
 */
package com.evrinex.homestyler.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class LogCollectorSettings {
	public LogCollectorSettings() {}
	
	private Context context;
	

	public void init(Context context) {
		// Only the first call stores a context; later ones are ignored, and the application
		// context is kept rather than the caller.
		if (this.context == null) this.context = context.getApplicationContext();
	}
	
	public int getInt(String key, int defVal) {
		final SharedPreferences settings = context.getSharedPreferences("log_collector_settings", Context.MODE_PRIVATE);
		return settings.getInt(key, defVal);
	}
	
	public int[] getIntArray(String keyPrefix, int defVal, int length) {
		final SharedPreferences settings = context.getSharedPreferences("log_collector_settings", Context.MODE_PRIVATE);
		int[] ints = new int[length];
		for (int i = 0; i < length; i++)
			ints[i] = settings.getInt(keyPrefix + i, defVal);
		return ints;
	}
	
	public long[] getLongArray(String keyPrefix, long defVal, int length) {
		final SharedPreferences settings = context.getSharedPreferences("log_collector_settings", Context.MODE_PRIVATE);
		long[] longs = new long[length];
		for (int i = 0; i < length; i++)
			longs[i] = settings.getLong(keyPrefix + i, defVal);
		return longs;
	}
}
