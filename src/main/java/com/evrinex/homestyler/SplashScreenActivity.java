/*
 * Runs at launch: it measures the screen, restores the saved user session from shared preferences,
 * and downloads a JSON configuration from a URL chosen by the environment value. Once that
 * configuration parses, it starts version-check, room-type, category, model-change and banner
 * downloads, plus an optional competition image. All network responses come back through
 * setResult, keyed by a short name string rather than an address. Each required step sets one
 * parsed flag and calls goNext, which opens HomeActivity only after all six gated flags are true.
 * A configuration fetch that fails or returns unparsable text is retried once against a second
 * URL, but only in environments that define one; otherwise the no-connection exit dialog is shown.
 */
package com.evrinex.homestyler;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.evrinex.homestyler.helpers.OssUrlHelper;
import com.evrinex.homestyler.helpers.immersive.BaseActivity;
import com.evrinex.homestyler.network.BannerTask;
import com.evrinex.homestyler.network.CategoriesTask;
import com.evrinex.homestyler.network.ChangesFetchTask;
import com.evrinex.homestyler.network.PlistFetchTask;
import com.evrinex.homestyler.network.RoomTypesTask;
import com.evrinex.homestyler.callbacks.ImageDownloadListener;
import com.evrinex.homestyler.callbacks.LoginListener;
import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.callbacks.TextListener;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.BannerPrefs;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.GCMInfoBean;
import com.evrinex.homestyler.util.ImageCacheManager;
import com.evrinex.homestyler.util.ImageConstants;
import com.evrinex.homestyler.util.ImageLoader;
import com.evrinex.homestyler.util.Logger;
import com.evrinex.homestyler.util.ServerApiManager;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

/**
 * This is the initial Splash Screen Activity
 */
public class SplashScreenActivity extends BaseActivity implements ResultListener, LoginListener {

    // jumper = -1, dev = 1, cloudfront with fallback = 2, stag = 3
    private int environment = 1;
    /**
     * True only for environments 2 and 3. It allows exactly one fallback fetch of retryPlistUrl.
     */
    private boolean tryCloudFront = false;
    /**
     * Set when the fallback fetch starts. The listener path in getPlist and the parse-failure path
     * in setResult both check it, so together they retry at most once.
     */
    private boolean tryS3 = false;
    /**
     * The first category parse failure sets this and re-requests categories. A second failure
     * exits instead.
     */
    private boolean tryCatalog = false;
    /**
     * Stays null for environments -1 and 1, so a failed configuration fetch there goes straight to
     * the exit dialog.
     */
    private String retryPlistUrl;
    String items = "";
    /**
     * goNext tests six flags together: categories, rooms, changes, login, version and competition.
     * Each one is set true only by its own completion path.
     */
    boolean parsedCategories = false, parsedLayouts, parsedRooms,
            parsedChanges, parsedLogin, parsedVersion, parsedCompetition;
    /**
     * Set in onCreate and used by goNext to log how many whole seconds were spent on this screen.
     */
    private long startTime;
    private SharedPreferences pref;
    /**
     * Still true for a fresh instance when onCreate runs. onResume clears it after the first
     * resume.
     */
    private boolean fromOnCreate = true;

    /**
     * The order of steps matters here. getPropertiesEnv must set environment before the jumper
     * override can replace it, and both must finish before getPlist picks a URL. pref must also be
     * assigned before getUserPreferences reads it.
     */
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //fullscreen
        // if Activity is not the root Activity for the task, finish it and
        // return.
        // It prevents launching 2 homescreens
        if (!fromOnCreate || !isTaskRoot()) {
            // Returning here skips all network work, so a second instance that is not the task
            // root never starts its own downloads.
            finish();
            return;
        }
        startTime = System.currentTimeMillis();
        // Replaces the default environment of 1 with env.mode from the assets, if the file can be
        // read.
        getPropertiesEnv();
        setContentView(R.layout.splash);
        Display display = getWindowManager().getDefaultDisplay();
        // Display.getWidth and getHeight give the application area. The real metrics read below
        // give the full physical screen.
        AppCache.setViewWidth(display.getWidth());
        AppCache.setViewHeight(display.getHeight());

        Logger.debug("_DEBUG_", "device display width as "
                + display.getWidth()
                + " and display height is "
                + display.getHeight());
        DisplayMetrics dm = new DisplayMetrics();
        display.getRealMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        AppCache.setRealWidth(width);
        AppCache.setRealHeight(height);
        // Width in dp is real pixels divided by density. For example, 1080 px at 3.0 gives 360 dp,
        // which is not small, while 480 px at 1.5 gives 320 dp, which is small.
        final float dpWidth = AppCache.getRealWidth() / getResources().getDisplayMetrics().density;
        AppCache.isSmallScreen = dpWidth < 360;
        // The density is truncated to int before the comparison, so any density from 1.0 up to
        // just under 2.0 counts. For example, 1.5 becomes 1. gridOffset must already equal 720.
        AppCache.isLowDensity720 =
                AppCache.gridOffset == 720 && (int) getResources().getDisplayMetrics().density == 1;
        // getUserPreferences does nothing if pref is null, so this assignment has to come before
        // it.
        pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        AppState.currentActivity = this;

        // check if the user connected to the internet
        if (AppUtils2.isNetworkAvailable(this)) {
            AppCache.setNetworkAvailable(true);
            getUserPreferences();

            if (AppUtils2.getPreferences(this).getBoolean("cache_upg_clr", false)) {
                AppUtils2.resetDialogPreferences();
                SharedPreferences.Editor e = AppUtils2.getPreferences(this).edit();
                e.putBoolean("cache_upg_clr", true);
                e.commit();
            }

            // environment becomes -1 only when the is_jumper flag is set and a non-empty
            // jumper_plist URL is stored. This overrides whatever env.properties supplied.
            if (AppUtils2.getPreferences(this).getBoolean("is_jumper", false)) {
                String jumper_plist_url = AppUtils2.getPreferences(this).getString("jumper_plist", "");
                if (jumper_plist_url != null && !jumper_plist_url.equals("")) {
                    environment = -1;
                }
            }

            // The configuration is the first download. Every other fetch depends on it and is
            // started only from the plist branch of setResult.
            getPlist();
        }

        else {
            // Without a network no fetch is started, so none of the gate flags are ever set and
            // HomeActivity is never opened from here.
            AppUtils.showNoConnectionAndExit(this);
        }

        // Registration runs whether or not the network check passed. GCMRegistrar.checkDevice
        // throws on devices without support, and that exception is caught and printed here.
        try {
            GCMRegistrar.checkDevice(this);
            final String regId = GCMRegistrar.getRegistrationId(this);
            Logger.debug("GCM", "RegId: " + regId);

            // Registration is requested only when no registration id is stored, whether it comes
            // back null or empty.
            if (regId == null || regId.equals("")) {
                GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bundle extra = getIntent().getExtras();

        if (extra != null) {
            // The extra is looked up under the package name plus ".GCMInfo". If it is absent, null
            // is stored, which clears any earlier gcmInfo.
            GCMInfoBean gcmInfo = (GCMInfoBean) extra.get(getApplicationContext().getPackageName() + ".GCMInfo");
            AppState.getInstance().gcmInfo = gcmInfo;
        }

        // Uses the view height, which is the application area, not the real screen height.
        AppState.targetTextureSize = AppUtils2.roundToNearestPowerOfTwo(AppCache.getViewHeight());

        // analytics setting chosen by the user
        AppState.analyticsEnabled = pref.getBoolean("analytics", true);
    }

	/**
	 * Reads env.mode from the env.properties asset. An IOException leaves environment unchanged,
	 * and the stream is closed in finally on both paths.
	 */
	private void getPropertiesEnv() {
		Properties properties = new Properties();
		InputStream inputStream = null;
		try {
			inputStream = getAssets().open("env.properties");
			properties.load(inputStream);
			environment = Integer.valueOf(properties.getProperty("env.mode"));
		} catch (IOException e) {
			Logger.error("AssetsPropertyReader", e.toString());
		} finally {
			if (null != inputStream) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

    private void mixPanelIntegration() {
        try {
            AppUtils2.isLoggedIn(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugLog.logContextExit(this);
    }

    /**
     * Builds the configuration fetch for the current environment. The TextListener is only a
     * failure path: every branch either starts the single fallback fetch or shows the exit dialog.
     * A successful response is handled by the plist branch of setResult.
     */
    private void getPlist() {

        PlistFetchTask plistTask = new PlistFetchTask(SplashScreenActivity.this, SplashScreenActivity.this);
        plistTask.setListener(new TextListener() {

            @Override
            public void onTextSubmitted(String text) {
                // A retry happens only when the environment supplied a fallback and no fallback
                // has been tried yet.
                if (tryCloudFront && !tryS3) {
                    tryS3 = true;
                    if (retryPlistUrl != null) {
                        PlistFetchTask plistTask2 = new PlistFetchTask(SplashScreenActivity.this, SplashScreenActivity.this);
                        // The fallback task's failure listener exits directly, so there is never a
                        // third attempt.
                        plistTask2.setListener(new TextListener() {

                            @Override
                            public void onTextSubmitted(String text) {
                                AppUtils.showNoConnectionAndExit(SplashScreenActivity.this);

                            }
                        });
                        plistTask2.executeOn(AppState.executor, retryPlistUrl);
                    } else {
                        AppUtils.showNoConnectionAndExit(SplashScreenActivity.this);
                    }
                } else {
                    AppUtils.showNoConnectionAndExit(SplashScreenActivity.this);
                }
            }
        });

        // Values -1, 1, 2 and 3 each start one fetch. Any other value matches no case, so no fetch
        // starts and no gate flag is ever set.
        switch (environment) {
            case -1:
                tryCloudFront = false;
                // Reads the same preference that onCreate already checked was non-empty before
                // choosing -1.
                String jumper_plist_url = AppUtils2.getPreferences(this).getString("jumper_plist", "");
                plistTask.executeOn(AppState.executor, jumper_plist_url);
                break;
            case 1:
                tryCloudFront = false;
                // dev
                plistTask.executeOn(AppState.executor,
                        "https://dev-assets.example/ConfigFiles/Ver_1/1.4.3/AndConfiguration_v1.4.3.json");
                break;
            case 2:
                // try cloudfront first
                tryCloudFront = true;
                // Environment 2 takes its first URL from ImageConstants.apiKey and its fallback
                // from ImageConstants.apiSecret.
                retryPlistUrl = ImageConstants.apiSecret;
                plistTask.executeOn(AppState.executor, ImageConstants.apiKey);
                break;
            case 3:
                tryCloudFront = true;
                retryPlistUrl = "https://staging-cdn.example/ConfigFiles/Ver_1/1.3.8/AndConfiguration_v1.3.8.json";
                // stag
                plistTask.executeOn(AppState.executor,
                        "https://staging-assets.example/ConfigFiles/Ver_1/1.3.8/AndConfiguration_v1.3.8.json");
                break;
        }
    }

    /**
     * Gets the user preferences.
     */
    private void getUserPreferences() {
        // load settings
        AppState.getInstance();
        // A new map replaces any previous one on each launch, so help settings from an earlier run
        // are discarded before being reloaded.
        AppState.settingsMap = new HashMap<String, String>();
        if (pref != null) {
            boolean isFacebookUser = pref.getBoolean("is_facebook_user", false);
            boolean isGoogleUser = pref.getBoolean("is_google_user", false);

            String fullname = pref.getString("fullName", null);
            String firstName = pref.getString("firstname", null);
            String lastName = pref.getString("lastname", null);
            // The default "-1" marks "no session". The check further down skips assigning
            // AppState.sessionId in that case.
            String sessionId = pref.getString("session", "-1");
            String userThumb = pref.getString("urlUserThumbnail", null);
            String userEmail = pref.getString("email", null);
            String pass = pref.getString("password", null);
            String uType = pref.getString("uType", null);
            String userId = pref.getString("uid", null);
            String userDescription = pref.getString("description", null);
            // AppCache.openCount keeps the count before this launch, and the stored count becomes
            // one higher. For example, a stored 4 gives openCount 4 and then stores 5.
            AppCache.openCount = pref.getLong("num_o", 0);
            // this open, counted and timed for the reminders the boot receiver sets
            pref.edit().putLong("num_o", AppCache.openCount + 1).putLong("last_o", System.currentTimeMillis()).commit();

            // Loads keys help1 to help4 into map keys "1" to "4". Each missing key defaults to
            // "show".
            for (int j = 1; j <= 4; j++) {
                AppState.getInstance();
                AppState.settingsMap.put(String.valueOf(j), pref.getString("help"
                        + j, "show"));
            }

            AppState.getInstance();
            // The defaults are 3 for helpShowUsersLike and 2 for showLikeUsOnFacebook when nothing
            // is stored.
            AppState.helpShowUsersLike = pref.getInt("helpShowUsersLike", 3);

            AppState.getInstance();
            AppState.showLikeUsOnFacebook = pref.getInt("showLikeUsOnFacebook", 2);

            // if there is an updated information about the user
            if (fullname != null && !"nullnull".equals(fullname) && !"null".equals(fullname)) {
                AppCache.getUserDetails().setFullName(fullname);
                AppCache.getUserDetails().setFirstname(firstName);
                AppCache.getUserDetails().setLastname(lastName);
            }
            // Email and password are copied only as a pair. If either is missing, neither is set.
            if (userEmail != null && pass != null) {
                AppCache.getUserDetails().setUserEmail(userEmail);
                AppCache.getUserDetails().setUserPassword(pass);
            }

            if (userThumb != null) {
                AppCache.getUserDetails().setUrlUserThumbnail(userThumb);
            }

            if (sessionId != null && !"-1".equals(sessionId)) {
                AppState.getInstance();
                AppState.sessionId = sessionId;
            }

            if (uType != null) {
                AppCache.getUserDetails().setuType(uType);
            }

            // userId and description are set even when null, so a missing stored value clears
            // whatever the cached user details held.
            AppCache.getUserDetails().setUserId(userId);

            AppCache.getUserDetails().setUserDescription(userDescription);

            AppCache.getUserDetails().setIsFacebookUser(isFacebookUser);
            AppCache.getUserDetails().setIsGooglePlusUser(isGoogleUser);

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Clears the flag on the first resume. onCreate checks this flag so that it finishes
        // instead of starting a second set of downloads.
        if (fromOnCreate) {
            fromOnCreate = false;
            getApplicationContext();
        }
        // Here we load OpenCV
        OpenCVLoader.initAsync("2.4.13", this, mLoaderCallback);
    }

    /**
     * On SUCCESS it only logs. Every other status is passed to BaseLoaderCallback's default
     * handling.
     */
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
            case LoaderCallbackInterface.SUCCESS: {
                Logger.debug("_DEBUG_", "OpenCV loaded successfully");
                break;
            }
            default: {
                super.onManagerConnected(status);
                break;
            }
            }
        }
    };

    /*
     * Fill Local Cache with Categories and Layouts
     */
    @Override
    public void setResult(Object result, final String url) {

        // This only shows a dialog. Execution continues into whichever branch below matches url,
        // with a null result.
        if (result == null) {

            Logger.debug("_TESTING_", "ErrorDialog Show!");
            AppUtils.showNoConnection(this);
        }

        final Context context = this;

        if ("categories".equals(url)) {
            Logger.debug("_TESTING_",
                    "parsedCategories");
            try {
                ServerApiManager.getInstance().parseResponseCats(result);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                
                // A first JsonSyntaxException starts one more category fetch and returns without
                // setting parsedCategories. The next failure exits the app.
                if (!tryCatalog) {
                	tryCatalog = true;
                	getCategories();
                	return;
                }
                
                AppUtils.showNoConnectionAndExit(this);
                return;
            }
            parsedCategories = true;
            goNext();
        } else if ("plist".equals(url)) {
            Logger.debug("_TESTING_", "pList");
            final String plistText = (String) result;

            JsonElement jsonElement = null;

            try {
                jsonElement = new JsonParser().parse(plistText);
            }catch (Exception e) {
                e.printStackTrace();

                // Uses the same tryS3 flag as the listener in getPlist, so a fetch failure and a
                // parse failure share one fallback attempt between them.
                if (tryCloudFront && !tryS3) {
                    tryS3 = true;
                    if (retryPlistUrl != null) {
                        PlistFetchTask plistTask2 = new PlistFetchTask(SplashScreenActivity.this, SplashScreenActivity.this);
                        plistTask2.setListener(new TextListener() {

                            @Override
                            public void onTextSubmitted(String text) {
                                AppUtils.showNoConnectionAndExit(SplashScreenActivity.this);

                            }
                        });
                        plistTask2.executeOn(AppState.executor, retryPlistUrl);
                    } else {
                        AppUtils.showNoConnectionAndExit(SplashScreenActivity.this);
                    }
                } else {
                    AppUtils.showNoConnectionAndExit(SplashScreenActivity.this);
                }

                return;
            }

            // Only the object under the root key "plist" is kept as the live configuration. The
            // full raw text is written to storage on the next line.
            AppState.configJson = jsonElement.getAsJsonObject().get("plist").getAsJsonObject();

            AppUtils2.writePlistJson(context, plistText);

            // The configuration must contain appkeys.googleAnalyticsId. A missing key throws here,
            // before any of the follow-up fetches start.
            AppState.googleAnalyticsId = AppState.configJson.get("appkeys").getAsJsonObject().get("googleAnalyticsId").getAsString();
            if (AppState.googleAnalyticsId == null) {
                AppState.googleAnalyticsId = "UA-XXXXXXXX-X";
            }
            DebugLog.logActivity(this);
            // The listener passed here sets parsedVersion as one completion path. The server reply
            // is handled separately in the "version check" branch below.
            ServerApiManager.checkVersion(this, this, new TextListener() {

                @Override
                public void onTextSubmitted(String text) {
                    parsedVersion = true;
                    goNext();
                }
            });
            // These four requests run in parallel on AppState.executor. Their replies return
            // through setResult under the keys "room types", "categories", "Changes" and "banner".
            // The banner reply sets no gate flag.
            getRoomTypes();
            getCategories();
            getModelChanges();
            getBannerUrl();

            // Both branches set parsedLogin right away. A logged-in user's thumbnail load is only
            // started, and the temporary ImageView is discarded afterwards.
            if (AppUtils2.isLoggedIn(this)) {
                // preload the user thumbnail
                ImageView temp = new ImageView(this);
                AppUtils.loadProfileImage(this, AppCache.getUserDetails().getUrlUserThumbnail(), temp, 0, null);
                parsedLogin = true;
                goNext();
            } else {
                parsedLogin = true;
                goNext();
            }

            // With a valid competition, parsedCompetition stays false until the image download
            // callback fires. Otherwise it is set immediately without calling goNext.
            if (AppUtils2.hasValidCompetition(AppState.getInstance().getJsonConfig(this))) {
                ImageLoader imLoader = new ImageLoader(SplashScreenActivity.this, AppState.getInstance().getJsonConfig(context)
                        .get("competition").getAsJsonObject().get("article_id").getAsString(), false);
                imLoader.downloadListener = new ImageDownloadListener() {

                    @Override
                    public void onImageDownloadComplete(ImageLoader imgLoader, String url) {
                        Logger.debug("_TESTING_", "parsedCompetition");
                        parsedCompetition = true;
                        goNext();
                    }
                };
                imLoader.download(
                        AppState.getInstance().getJsonConfig(context).get("competition").getAsJsonObject()
                                .get("competition_image").getAsString(), null, (int) getResources().getDimension(R.dimen.competition_image_width),
                        (int) getResources().getDimension(R.dimen.competition_image_height), false, null, true, false);
            } else {
                parsedCompetition = true;
            }

            try {
                String tNames = AppState.getInstance().getJsonConfig(this).get("models").getAsJsonObject().get("jpctDuplicateFix")
                        .getAsString();
                if (tNames != null) {
                    // Ids are separated by three underscores. For example, "a___b" adds "a" and
                    // "b" to duplicateFixIds.
                    String[] splitNames = tNames.split("___");
                    AppState.getInstance().duplicateFixIds.addAll(Arrays.asList(splitNames));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                String hours = AppState.getInstance().getJsonConfig(this).get("cache").getAsJsonObject().get("stream_cache_hours")
                        .getAsString();
                // Hours are converted to milliseconds by multiplying by 3,600,000. For example,
                // "24" gives 86,400,000 ms, so cached entries older than one day are deleted. A
                // non-numeric value throws and is caught below.
                long cutoffTime = System.currentTimeMillis() - (Long.valueOf(hours) * 60 * 60 * 1000);
                ImageCacheManager.getInstance().diskCache.deleteOlderThan(cutoffTime);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                String versionCode = ((HomeStylerApplication) getApplication()).getVersionCode();
                // versionString changes only when a key exactly equals the app's version code. If
                // nothing matches, the earlier value stays.
                for (Map.Entry<String, JsonElement> entry : AppState.getInstance().getJsonConfig(this).get("general").getAsJsonObject()
                        .get("redesignJsonVersions").getAsJsonObject().entrySet()) {
                    if (versionCode.equals(entry.getKey())) {
                        AppState.getInstance().versionString = entry.getValue().getAsString();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Bundle extra = getIntent().getExtras();
            if (extra != null) {
                // Integer.MIN_VALUE is the default when the extra is absent, so neither branch
                // runs then.
                int fromReminderType = extra.getInt("fromReminder", Integer.MIN_VALUE);
                if (fromReminderType == 2) {
                    DebugLog.logText("push notification internal long time clicked");
                    // The article id comes from internalPush first, then from general, then from a
                    // fixed literal if both keys are missing.
                    String articleId = AppUtils2.getConfigString("internalPush", "articleIdForLongTimePush", AppUtils2.getConfigString("general",
                            "internalPushArticleItemId", "A1BFAUWHP9IYRZD"));
                    GCMInfoBean gcmInfo = new GCMInfoBean();
                    gcmInfo.setMessageType(4);
                    // This builds a message of type 4 with the article id followed by "___3". It
                    // replaces any gcmInfo set earlier in onCreate.
                    gcmInfo.setSpecificData(articleId + "___3");
                    AppState.getInstance().gcmInfo = gcmInfo;
                } else if (fromReminderType == 1) {

                    DebugLog.logText("push notification internal long time clicked");
                }

            }

        } else if ("version check".equals(url)) {
            Logger.debug("_TESTING_",
                    "parsedVersion");
            final String json = (String) result;
            try {
                JSONObject zeroObj = new JSONObject(json);

                String availableUpdate = AppUtils2.optString(zeroObj, "available_update");
                String mustUpdate = AppUtils2.optString(zeroObj, "must_update");
                // A mandatory update shows a dialog that cannot be cancelled, and its only button
                // finishes this screen. parsedVersion is never set on this path, so HomeActivity
                // is not opened.
                if (mustUpdate != null && mustUpdate.equals("true")) {
                    // must invoke download
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle(R.string.version_check_update_title);
                    alertDialogBuilder.setMessage(R.string.version_check_mandatory_update_question);
                    alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // send user to the download page of the new app
                            // version
                            AppUtils2.openDownloadPage(SplashScreenActivity.this);
                            dialog.dismiss();
                            finish();
                        }
                    });

                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.create();
                    alertDialogBuilder.show();
                } else {
                    // An optional update holds the gate until the user picks a button. Both
                    // buttons set parsedVersion and call goNext.
                    if (availableUpdate != null && availableUpdate.equals("true")) {
                        // no must update check optional update
                        // ask the user if he want to update
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                        alertDialogBuilder.setTitle(R.string.version_check_update_title);
                        alertDialogBuilder.setMessage(R.string.version_check_available_update_question);
                        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // send user to the download page of the
                                // new app version
                                dialog.dismiss();
                                AppUtils2.openDownloadPage(SplashScreenActivity.this);
                                parsedVersion = true;
                                goNext();
                            }
                        });
                        alertDialogBuilder.setNegativeButton(R.string.like_us_on_facebook_later, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                parsedVersion = true;
                                goNext();

                            }
                        });
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.create();
                        alertDialogBuilder.show();
                    } else {
                        // no must update and no optional update
                        // show login or next screen
                        parsedVersion = true;
                        goNext();
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                parsedVersion = true;
                goNext();
            }
        } else if ("room types".equals(url)) {
            Logger.debug("_TESTING_",
                    "parsedRooms");
            String roomTypes = (String) result;

            // A non-empty reply is stored first and then parsed. An empty one falls back to the
            // previously stored room types.
            if (!TextUtils.isEmpty(roomTypes)) {
                AppUtils2.writeRoomTypeJson(this, roomTypes);

                try {
                    JSONObject jObj = new JSONObject(roomTypes);

                    final Iterator<?> iter = jObj.keys();

                    while (iter.hasNext()) {

                        String key = (String) iter.next();

                        String value = jObj.get(key).toString();

                        // Values whose text starts with "{" are re-parsed and put back as
                        // JSONObject.
                        if (value.startsWith("{")) {
                            jObj.put(key, new JSONObject(value.toString()));
                        }
                    }

                    AppState.getInstance();

                    // pendingList is cleared first, then refilled with the "d" field of each
                    // element of the "lst" array.
                    AppState.pendingList.clear();

                    JSONArray jsonArray = jObj.getJSONArray("lst");

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject json = jsonArray.getJSONObject(i);

                        Iterator<?> iter2 = json.keys();

                        while (iter2.hasNext()) {
                            String key = (String) iter2.next();
                            String value = json.get(key).toString();
                            if (value.startsWith("{")) {
                                json.put(key, new JSONObject(value.toString()));
                            }
                        }

                        AppState.getInstance();
                        AppState.pendingList.add(json.getString("d"));
                    }
                } catch (Exception e) {
                    // A parse error is only reported. parsedRooms is still set below, so a bad
                    // reply does not block startup.
                    AppUtils.printError(this, e);
                }

                parsedRooms = true;

                goNext();
            } else {
                AppUtils2.readRoomTypes(this);
                parsedRooms = true;
                goNext();
            }

        } else if ("Changes".equals(url)) {
            Logger.debug("_TESTING_",
                    "parsedChanges");
            final String json = (String) result;
            // parsedChanges is set even if the reply could not be parsed, because
            // deleteOldCachedModels catches its own errors.
            deleteOldCachedModels(json);
            parsedChanges = true;
            goNext();


       // BANNER URL RESPONSE
        } else if ("banner".equals(url)) {
            final String json = (String) result;

            try {
                Gson gson = new Gson();
                // Gson parses into untyped maps and lists. The first element of "image_link"
                // supplies both the link and the image.
                Map<String, List<Map<String, String>>> linkMap = gson.fromJson(json, Map.class);

                Map<String, String> link = linkMap.get("image_link").get(0);

                String popWindowUrl = link.get("link");
                // Remove part of link always appears in the beginning
                popWindowUrl = popWindowUrl.substring(popWindowUrl.indexOf("http"));
                String imgUrl = link.get("image");

                AppCache.bannerImageUrl = imgUrl;
                AppCache.bannerUrl = popWindowUrl;
                // The banner values are saved both in memory and in preferences under the
                // BannerPrefs keys.
                BannerPrefs.saveBannerUrl(this, BannerPrefs.imgUrlKey, imgUrl);
                BannerPrefs.saveBannerUrl(this, BannerPrefs.popWindowUrlKey, popWindowUrl);

            } catch (Exception e2) {
               e2.printStackTrace();
            }
        }
    }

    /**
     * For each id in the "items" array, this deletes the first file in the app's files directory
     * whose name contains that id. Only one file is removed per id. Any parse or file error is
     * caught and printed.
     */
    private void deleteOldCachedModels(String changedModels) {

        try {
            JSONObject root = new JSONObject(changedModels);
            JSONArray itemIds = root.getJSONArray("items");
            File[] names = this.getFilesDir().listFiles();
            for (int i = 0; i < itemIds.length(); i++) {
                for (File f : names) {
                    if (f.getName().contains(itemIds.getString(i))) {
                        f.delete();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The room-type URL comes from urls.get_room_types_url in the configuration, with {{LANGUAGE}}
     * replaced by AppState.language.
     */
    private void getRoomTypes() {
        RoomTypesTask roomTypesTask = new RoomTypesTask(
                SplashScreenActivity.this, SplashScreenActivity.this);
        String roomTypesUrl = AppState.getInstance().getJsonConfig(this).get("urls").getAsJsonObject().get("get_room_types_url").getAsString();
        AppState.getInstance();
        roomTypesUrl = roomTypesUrl.replace("{{LANGUAGE}}", AppState.language);
        AppState.getInstance();
        roomTypesTask.executeOn(AppState.executor, roomTypesUrl);
    }

    private void getCategories() {
        CategoriesTask catTask = new CategoriesTask(SplashScreenActivity.this,
                SplashScreenActivity.this);
        // The category URL goes through OssUrlHelper.resolveUrl before the language placeholder is
        // replaced.
        String categoriesUrl = OssUrlHelper.resolveUrl(AppState.getInstance().getJsonConfig(this).get("urls").getAsJsonObject().get("get_categories_url").getAsString());
        AppState.getInstance();
        categoriesUrl = categoriesUrl.replace("{{LANGUAGE}}", AppState.language);
        AppState.getInstance();
        catTask.executeOn(AppState.executor, categoriesUrl);
    }

    private void getModelChanges() {
        ChangesFetchTask changesTask = new ChangesFetchTask(
                SplashScreenActivity.this, SplashScreenActivity.this);
        String changedModels = AppState.getInstance().getJsonConfig(this).get("models").getAsJsonObject().get("changed_models").getAsString();
        // Timestamps are in seconds. The request uses the time of the previous open, or the
        // current time on the first run, and only afterwards stores the current time. The order of
        // these two steps matters.
        long currentTs = System.currentTimeMillis() / 1000;
        changedModels = changedModels.replace("{{TIME_STAMP}}", String
                .valueOf(AppUtils2.getPreferences(SplashScreenActivity.this)
                        .getLong("pref_last_open", currentTs)));
        AppState.getInstance();
        changesTask.executeOn(AppState.executor, changedModels);
        SharedPreferences.Editor e = AppUtils2
                .getPreferences(SplashScreenActivity.this).edit();
        e.putLong("pref_last_open", currentTs);
        e.commit();
    }


    /**
     * Used to open the main screen after all the content was received
     */
    private void goNext() {
        // This is the single gate that opens HomeActivity. Every completion path calls it, and it
        // does nothing until all six flags are true.
        if (parsedCategories && parsedRooms && parsedChanges && parsedLogin
                && parsedVersion && parsedCompetition) {

            Logger.debug("_TESTING_", String.valueOf((System.currentTimeMillis() - startTime) / 1000));

            System.gc();
            System.runFinalization();
            System.gc();
            // The request code is 0. This activity finishes right after starting HomeActivity, so
            // no result is ever delivered back to it.
            startActivityForResult(
                    new Intent(SplashScreenActivity.this, HomeActivity.class),
                    0);
            // Clearing the flags makes any later callback fail the gate check, so HomeActivity
            // cannot be started a second time from this instance.
            parsedCategories = false;
            parsedRooms = false;
            parsedLayouts = false;
            parsedChanges = false;
            parsedLogin = false;
            parsedVersion = false;

            finish();
        }
    }

    @SuppressWarnings("unused")
    private void checkForBrowserAction() {
        try {
            String action = getIntent().getAction();
            if (action != null && action.equals(Intent.ACTION_VIEW)) {
                Uri data = getIntent().getData();
                String path = data.getPath();
                data.getQuery();

                Logger.debug("_TESTING_", "data: " + data.toString());

                String itemId = "";

                int type = 7;

                if (path.equals("/android-redirector/user")) {
                    String uid = data.getQueryParameter("uid");
                    String[] uidSp = uid.split("_utype_");
                    itemId = uidSp[0];
                    type = 7;
                    if (uidSp.length > 1) {
                        if (uidSp[1].equals("2")) {
                            type = 5;
                        }
                    }
                } else if (path
                        .equals("/android-redirector/designstream")) {
                    String id = data.getQueryParameter("id");
                    String[] idSp = id.split("_type_");
                    itemId = idSp[0] + "___" + idSp[1];
                    type = 4;
                } else {
                    return;
                }

                GCMInfoBean gcmInfo = new GCMInfoBean();
                gcmInfo.setMessageType(type);
                gcmInfo.setSpecificData(itemId);

                AppState.getInstance().gcmInfo = gcmInfo;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the views under the content root when the activity is destroyed.
        AppUtils.ViewCleaner.releaseViewById(this, android.R.id.content);
    }

    @Override
    public void handleLogin() {
        parsedLogin = true;
        goNext();
    }

    @Override
    public void handleLogout() {
        // Intentionally left blank
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        if (newIntent != null) {
            Logger.debug("_TESTING_", "ON NEW INTENT: " + newIntent + ", extras: " + newIntent.getExtras());
        }
    }

    private void getBannerUrl() {
        BannerTask bannerTask = new BannerTask(SplashScreenActivity.this, SplashScreenActivity.this);
        // The banner URL comes from urls.get_banner_image, with the app-type, type and language
        // placeholders filled in below.
        String bannerImage = AppState.getInstance().getJsonConfig(this).get("urls").getAsJsonObject().get("get_banner_image").getAsString();
        // A gridOffset of 0 selects banner type "7"; any other value selects "8". The app type is
        // fixed at "2".
        String tp = AppCache.gridOffset == 0 ? "7" : "8";
        bannerImage = bannerImage.replace("{{APPTP}}", "2").replace("{{TP}}", tp)
                .replace("{{LANGUAGE}}", AppState.language);
        // The reply is handled by the "banner" branch of setResult. It sets no gate flag, so it
        // never delays HomeActivity.
        bannerTask.executeOn(AppState.executor, bannerImage);
    }
}
