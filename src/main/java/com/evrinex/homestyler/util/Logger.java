/*
 * Wraps android.util.Log so every level can be silenced by one switch, enabled, which AppState
 * sets from the app's debuggable flag. Each method returns Log's result when enabled and 0 when
 * not.
 */
package com.evrinex.homestyler.util;

import android.util.Log;

public class Logger {
	/**
	 * True until AppState's constructor reads the debuggable flag.
	 */
	public static boolean enabled = true;

	public static int debug(String tag, String msg)
	{
		if(enabled)
			return Log.d(tag,msg);
		else
			return 0;
	}

	public static int error(String tag, String msg)
	{
		if(enabled)
			return Log.e(tag,msg);
		else
			return 0;
	}

	public static int errorWithException(String tag, String msg, Throwable t)
	{
		if(enabled)
			return Log.e(tag,msg,t);
		else
			return 0;
	}


	public static int verbose(String tag, String msg)
	{
		if(enabled)
			return Log.v(tag,msg);
		else
			return 0;
	}
	
	public static int info(String tag, String msg)
	{
		if(enabled)
			return Log.i(tag,msg);
		else
			return 0;
	}
	
	public static int warn(String tag, String msg)
	{
		if(enabled)
			return Log.w(tag,msg);
		else
			return 0;
	}

	/**
	 * Same behaviour as debug.
	 */
	public static int logDebug(String tag, String msg)
	{
		if(enabled)
			return Log.d(tag,msg);
		else
			return 0;
	}

}
