/*
 * Android application class that loads two native libraries before any of its code runs, applies
 * the user's saved locale, and then sets up app-wide services in a fixed order: sharing and
 * location helpers, log collection, analytics, a shared inflater, cache sizing, fonts and an
 * ARCore check. The locale built by setLocale is kept in a field so onConfigurationChanged can lay
 * it over each new system configuration. A static instance, set first in onCreate, backs
 * getContext. The version code is looked up once and then cached.
 */
package com.evrinex.homestyler;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.view.LayoutInflater;
import android.view.ViewConfiguration;

import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.DesignStreamManager;
import com.evrinex.homestyler.util.ImageCacheManager;
import com.evrinex.homestyler.util.LocationHelper;
import com.evrinex.homestyler.util.LogCollector;
import com.evrinex.homestyler.util.Logger;
import com.evrinex.homestyler.share.WeChatHelper;
import com.google.ar.core.ArCoreApk;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.util.Locale;

public class HomeStylerApplication extends MultiDexApplication {

	static {
		// Loaded in a static initializer, so the native code is present before onCreate or any
		// other code in this class runs.
		System.loadLibrary("native_photolib");
		System.loadLibrary("opencv_java");
	}

	public static boolean arSupported = false;
	private String versionCode;
	private Locale		locale	= null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any other setup so the code called below can already reach the application
		// through getContext.
		instance = this;

		Configuration config = getBaseContext().getResources().getConfiguration();

		// Check if the user defined a locale
		String localeLang = AppUtils2.getPreferences(this).getString("pref_loc", "");

		// If he did, use it
		if (!"".equals(localeLang) && !config.locale.getLanguage().equals(localeLang)) {
			setLocale(config, localeLang);
		}

		// Reflection on the private ViewConfiguration field makes the framework report no hardware
		// menu key. If the field is absent, getDeclaredField throws, the catch only logs, and
		// startup goes on.
		try {
			ViewConfiguration config2 = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config2, false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		WeChatHelper.getApi(this);
		LocationHelper.getInstance(this).startLocation(this);

		LogCollector.getInstance().init(this);

		MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);

		// provide a UI inflater to everyone
		DesignStreamManager.getInstance().setInflater((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));

		AppCache.totalCount = getCacheSize();

		AppCache.selectEnvironment(true);

		AppCache.loadFonts(this);

		AppCache.gridOffset = (int) getResources().getDimension(R.dimen.test_dimens_splash);
		
		AppState.localeTag = "YOUR_API_KEY";

		DebugLog.logContext(this);
		
		checkArCoreAvailability();
	}

	/**
	 * While ARCore's status is still being determined, this re-posts itself every 200 ms on the
	 * handler of the thread that first called it, which from onCreate is the main thread. Each
	 * pass overwrites arSupported, which stays false while the status is pending.
	 */
	private void checkArCoreAvailability(){
		final ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(this);
		if (availability.isTransient()) {
			// Re-query at 5Hz while compatibility is checked in the background.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					checkArCoreAvailability();
				}
			}, 200);
		}
		arSupported = availability.isSupported();
	}
	
	/**
	 * The memory class is in megabytes. For a class of 256 this gives 268435456 / 8 = 33554432
	 * bytes, which is 32 MiB.
	 */
	public int getCacheSize() {
		final ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
		final int memClass = am.getMemoryClass();
		final int maxMemory = 1024 * 1024 * memClass;
		return maxMemory / 8;
	}

	/**
	 * Accepts "lang" or "lang_COUNTRY": "pt_BR" becomes Locale("pt", "BR") and "fr" becomes
	 * Locale("fr"). A null config falls back to the current resources configuration. The new
	 * locale becomes the JVM default and is kept for onConfigurationChanged.
	 */
	public void setLocale(Configuration config, String lang) {

		if (config == null) {
			config = getBaseContext().getResources().getConfiguration();
		}
		String[] split = lang.split("_");
		if (split.length > 1) {
			locale = new Locale(split[0], split[1]);
		} else {
			locale = new Locale(lang);
		}
		Locale.setDefault(locale);

		Configuration newConfig = new Configuration(config);
		newConfig.locale = locale;
		getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// locale stays null unless setLocale ran, so without a user choice the system
		// configuration is left as it is.
		if (locale != null) {
			// Re-apply the user-selected locale on top of the new config
			Configuration newConfig = new Configuration(config);
			newConfig.locale = locale;
			Locale.setDefault(locale);
			getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());

		}
	}

	private static HomeStylerApplication	instance;

	public static Context getContext() {
		return instance;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		ImageCacheManager.getInstance().clearMemoryCache();
		DebugLog.logText("low memory warning");
	}

	public String getVersionCode() {
		// Cached after the first successful lookup. On failure "1" is returned without being
		// cached, so the next call tries again.
		if (versionCode == null) {
			try {
				versionCode = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
			} catch (Exception e) {
				Logger.error(getPackageName(), "Error getting version sending 1 as defualt");
				return "1";
			}
		}
		return versionCode;

	}

	/**
	 * On a crash this logs the error and registers a one-shot PendingIntent for
	 * SplashScreenActivity with the AlarmManager. It then ends the process with exit status 2.
	 */
	private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {

			Logger.verbose("_DEBUG_", "onUncaughtException triggered. Error:");
			ex.printStackTrace();

			PendingIntent myActivity = PendingIntent.getActivity(
					getApplicationContext(), 192837, new Intent(
							getApplicationContext(),
							SplashScreenActivity.class),
					PendingIntent.FLAG_ONE_SHOT);

			AlarmManager alarmManager = (AlarmManager) HomeStylerApplication.this
					.getSystemService(Context.ALARM_SERVICE);

			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 1000 * 15L, myActivity);

			System.exit(2);
		}
	};

	@Override
	public void onTerminate() {
		super.onTerminate();
		WeChatHelper.getApi(this).unregisterApp();
		LocationHelper.instance.release();

	}

}
