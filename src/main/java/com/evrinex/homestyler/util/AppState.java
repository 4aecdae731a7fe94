/*
 * Process-wide holder for settings, catalogue items and cross-screen flags, reached through static
 * fields or the lazily created singleton from getInstance. Creating an instance fills the static
 * locale, country, language, tablet flag and deviceInfo fields, and switches Logger on or off by
 * the app's debuggable flag, so those statics keep their defaults until getInstance has run once.
 * loadItems fills the static hashItems and the instance furnitureItems from ItemsParser, and
 * getJsonConfig loads the configuration JSON once and reuses it. Most remaining fields are public
 * flags and lists that screens set and read directly.
 */
package com.evrinex.homestyler.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.evrinex.homestyler.HomeStylerApplication;
import com.evrinex.homestyler.R;
import com.evrinex.homestyler.network.ApiTask;
import com.evrinex.homestyler.professionals.ProfessionalsFeed;
import com.evrinex.homestyler.util.parsedObjects.ColorsParser;
import com.evrinex.homestyler.util.parsedObjects.FlooringParser;
import com.evrinex.homestyler.util.parsedObjects.Item;
import com.evrinex.homestyler.util.parsedObjects.ItemsParser;
import com.evrinex.homestyler.util.parsedObjects.ProfileCombos;
import com.evrinex.homestyler.util.parsedObjects.WallpapersParser;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AppState{

    /**
     * Private and static, so every AppState shares it; inside the class only getCachedItems and
     * setGalleryItems touch it.
     */
    private static ArrayList<Item> cachedItems = null;
	/**
	 * Guards creation of the singleton in getInstance.
	 */
	static private Object lock = new Object();
	
	private static AppState instance = null;
	
	public static JsonObject configJson;
	public static int targetTextureSize;
	public static boolean isTablet;
	public static String gcmRegistrationId;
	/**
	 * Starts as an empty map and is replaced, not merged, by loadItems.
	 */
	public static HashMap<String, Item> hashItems = new HashMap<String, Item>();
	public static String localeTag;
	public static String googleAnalyticsId;
	public static String sessionId = "-1";
	public static boolean flagEnabled = false;
	public ArrayList<Item> furnitureItems;
	public ArrayList<Item> wallItems;
	public ArrayList<Item> floorItems;
	public ArrayList<Item> ceilingItems;
    public ArrayList<Item> listItems = new ArrayList<Item>();
    public ArrayList<Item> otherItems = new ArrayList<Item>();
	public Item selectedItem;
	public String selectedName;
	public GCMInfoBean gcmInfo;
	public Object favoritesLock = new Object();
    public boolean favoritesLoaded = false;
	public boolean followedProsLoaded = false;
	public String versionString = "1.5";
	public int version = 2;
	public Object registerDeviceLock = new Object();
    public boolean gcmIdPendingSend = false;
	public String shareLink = "";
	public boolean flagI = false;
	public boolean flagJ2 = false;
	public boolean flagK2 = false;
	public HashSet<String> duplicateFixIds = new HashSet<String>();
	public static int flagR;
	public static long slideshowIntervalMs = 0;
	public boolean flagAc = false;
	public ProfileCombos profileCombos = null;
	/**
	 * Runs up to 8 threads while fewer than 500 tasks wait. Only when the queue is full does it
	 * add threads, up to 16. Once 16 are busy and 500 are queued, each new submission drops the
	 * oldest waiting task without an error. Threads above 8 end after 10 idle seconds.
	 */
	public static Executor executor = new ThreadPoolExecutor(8, 16, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(500), new ThreadPoolExecutor.DiscardOldestPolicy());
	public static int helpShowUsersLike = 3;
	public static int showLikeUsOnFacebook = 2;
	public static boolean analyticsEnabled = true;

	public static ArrayList<String> pendingList = new ArrayList<String>();
	public static HashSet<String> pendingSet = new HashSet<String>();
	public static HashSet<String> doneSet = new HashSet<String>();
	public static boolean isLoading = false;
	public static ArrayList<String> slideshowImageUrls = new ArrayList<String>();
	
	public static String locale = null;
	
	public static String country = null;
	public static String language = null;
	
	public static String mixpanelDistinctId = null;
	public static String pendingPassword = null;
	public static HashMap<String, String> settingsMap;
	
	public static Activity currentActivity = null;
	
	public static ColorsParser colorsParser = new ColorsParser();
	public static WallpapersParser wallpapersParser = new WallpapersParser();
	public static FlooringParser flooringParser = new FlooringParser();
	
	/**
	 * Filled by the constructor with brand, model, OS release and tablet flag; final only stops
	 * the map from being replaced, not from being changed.
	 */
	public static final Map<String, String> deviceInfo = new HashMap<String, String>();
	
	public ApiTask dataRequest;
	public static String emptyString = "";
	
	public static int pendingLoginAction;
	
	public static int catalogFirstVisiblePosition = 0;
	public static int catalogRestorePosition = 0;
	
	public static boolean flagB = false;
	
	public boolean isDebuggable;

	public ArrayList<Item> getCachedItems() {
		return cachedItems;
	}
	
	/**
	 * Double-checked: the unlocked test skips the lock once the JSON is loaded, and the second
	 * test inside the lock stops two threads that both saw null from reading the file twice. If
	 * readPlistJson returns null, the next call tries again.
	 */
	public JsonObject getJsonConfig(Context context)
	{
		if(configJson==null)
		{
			synchronized (AppState.class) {
		        if(configJson == null)
		        {	
		        	configJson = AppUtils2.readPlistJson(context);
		        }
		    }
		}
		
		return configJson;
	}
	
	/**
	 * Same double-checked pattern on the lock object; every call after the first returns the one
	 * shared instance.
	 */
	public static AppState getInstance()
	{
		if (instance == null) 
		{
			synchronized (lock) 
			{
		        if (instance == null)
		        	instance = new AppState();
		    }
		}
		
		return instance;
	}
	
	/**
	 * Replaces both collections with what a new ItemsParser produced; the wall, floor and ceiling
	 * lists are left as they are.
	 */
	public void loadItems(Context context)
	{
		ItemsParser itemsParser = new ItemsParser(context);
		hashItems = itemsParser.getHashItems();
		furnitureItems = itemsParser.getItems();
	}

    /**
     * The constructor is public, so more instances than the singleton can be created, and each one
     * rewrites the static locale fields, isTablet and deviceInfo.
     */
    public AppState()
	{
		locale =  Locale.getDefault().toString();
		country = Locale.getDefault().getCountry();
		language = Locale.getDefault().getLanguage();
		
		normalizeLanguage();
		
		// Read from a boolean resource, so the value follows the resource qualifiers the system
		// picks for the device.
		AppState.isTablet = HomeStylerApplication.getContext().getResources().getBoolean(R.bool.isTablet);
		
		deviceInfo.put("device_type", Build.BRAND);
		deviceInfo.put("model", Build.MODEL);
		deviceInfo.put("android_version", Build.VERSION.RELEASE);
		deviceInfo.put("isTablet", String.valueOf(AppState.isTablet));
		
		//SET ENABLED BASED ON THE DEBUG MODE
		try
		{
			// Non-zero means the installed package has FLAG_DEBUGGABLE set, and Logger output
			// follows it. If the package lookup throws, isDebuggable stays false and
			// Logger.enabled keeps its current value.
			isDebuggable = (0 != (HomeStylerApplication.getContext().getPackageManager().getPackageInfo(HomeStylerApplication.getContext().getPackageName(), 0).applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        	Logger.enabled = isDebuggable;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the language field changes: "zh" in any letter case becomes "zh-Hans" and "pt" becomes
	 * "pt-br"; other languages, locale and country are untouched.
	 */
	private void normalizeLanguage() 
	{
		if("zh".equalsIgnoreCase(language))
			language = "zh-Hans";
		else if("pt".equalsIgnoreCase(language))
			language = "pt-br";
		
	}

	public static Activity getCurrentActivity() 
	{
		return currentActivity;
	}

	public static Context getAppContext()
	{
		// Unlike getCurrentActivity, which returns null until currentActivity is assigned, this
		// comes from the application object.
		return HomeStylerApplication.getContext();
	}

	// Set when a like is sent from a list screen, so other lists know their like state is stale.
	public boolean likeChanged = false;
	public boolean followingsLoaded = false;
	public boolean profileUpdateNeeded = false;
	public boolean refreshUserDesigns = false;
	public boolean saveRequested = false;

	// Lists and state the full-screen viewer reads for its other sources.
	public ArrayList<Item> webDesignItems;
	public ArrayList<Item> emptyRoomItems;
	public ArrayList<Item> articleItems;
	public Item articleItem;
	public String articleResponse;
	public boolean articlesChanged = false;
	public boolean fullscreenPaused = false;

	public static boolean autoTranslate = false;
	// Index of the current home slideshow image in slideshowImageUrls.
	public static int slideshowIndex = 0;

	public ProfessionalsFeed professionalsFeed;

	// The gallery a professional's page opens in the full-screen viewer (getCachedItems).
	public void setGalleryItems(ArrayList<Item> items) {
		cachedItems = items;
	}
}
