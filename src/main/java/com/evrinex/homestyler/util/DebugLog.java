/*
 * Static logging entry points that take a context, an activity or message strings. Each body is
 * either empty or only reads AppState.analyticsEnabled, so the arguments are never used and the
 * flag's value changes nothing a caller can observe.
 */
package com.evrinex.homestyler.util;

import android.app.Activity;
import android.content.Context;

// Logging hooks; they currently produce no output.
public class DebugLog {
	public static void logContext(Context ctx) {
		// The lone semicolon is the whole body of the if, so the flag is read and nothing follows
		// either way.
		if (AppState.analyticsEnabled)
			;
	}

	public static void logContextExit(Context ctx) {
		if (AppState.analyticsEnabled)
			;
	}

	public static void logActivity(Activity act) {
		if (AppState.analyticsEnabled)
			;
	}

	public static void logEvent(String tag, String act, String msg, String label, String value) {
	}

	public static void logTagged(String act, String ctg, String msg) {
		try {
			if (AppState.analyticsEnabled)
				;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void logMessage(String act, String... msgs) {
		if (AppState.analyticsEnabled)
			;
	}

	public static void logDebug(String... msgs) {
		try {
			if (AppState.analyticsEnabled)
				;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void logText(String msg) {
		try {
			if (AppState.analyticsEnabled)
				;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
