package com.evrinex.homestyler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.BannerPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The start job: the Application with its native libraries, Splash loading the config and the
 * start-up data from the server, then Home; and the error paths the start rests on.
 */
@RunWith(AppTestRunner.class)
public class ApplicationStartTest {

    /**
     * The cached model for this product changed on the server after the stored last opening, so
     * the start is expected to drop it.
     */
    private static final String CHANGED_PRODUCT = "c0ffee01-0000-4000-8000-00000000000a";
    /**
     * This product's change lies before the stored last opening, so its cached model is expected
     * to stay.
     */
    private static final String OLDER_CHANGE = "c0ffee01-0000-4000-8000-000000000003";

    @Test
    public void launcherReachesHomeWithTheServersStartUpData() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof HomeStylerApplication);
        // opencv_java answers a native call without any load in the test
        assertEquals(3, new Mat(3, 2, CvType.CV_8UC1).rows());

        // the app last opened between the server's two product changes, with both models cached
        Context context = RuntimeEnvironment.getApplication();
        // The last-open time must fall between the server's two change times, or the start would
        // drop both zips or neither.
        AppUtils2.getPreferences(context).edit().putLong("pref_last_open", 1705000000L).commit();
        // Empty files are enough, since only whether each zip still exists is checked afterwards.
        new File(context.getFilesDir(), CHANGED_PRODUCT + ".zip").createNewFile();
        new File(context.getFilesDir(), OLDER_CHANGE + ".zip").createNewFile();

        StartSupport.freshServer();
        Host host = StartSupport.launch();
        // The whole start (config, start-up data and Home) gets up to 60 s.
        assertNotNull(host.awaitScreen(HomeActivity.class, 60000));

        assertTrue(AppState.configJson.getAsJsonObject("urls").has("version_check"));
        assertTrue(new File(context.getFilesDir(), "plist.json").length() > 0);
        // The pending list comes from plist.json and the categories from the categories API. The
        // spellings differ ("Living room" against "Living Room"), so each is checked against its
        // own source.
        assertEquals(8, AppState.pendingList.size());
        assertEquals("Living room", AppState.pendingList.get(0));
        assertTrue(new File(context.getFilesDir(), "roomType.json").length() > 0);
        assertEquals(4, AppCache.getCategories().size());
        assertEquals("Living Room", AppCache.getCategories().get(0).getName());
        // only the model changed since the last opening is dropped from the cache
        assertFalse(new File(context.getFilesDir(), CHANGED_PRODUCT + ".zip").exists());
        assertTrue(new File(context.getFilesDir(), OLDER_CHANGE + ".zip").exists());
        // the phone banner's page, for the banner screen
        String banner = "https://www.roomplanner.example/banner.html?tp=7";
        assertEquals(banner, AppCache.bannerUrl);
        assertEquals(banner, BannerPrefs.getBannerUrl(context, BannerPrefs.popWindowUrlKey));
        // the device's OpenCV Manager loads the library: no dialog offers to install it
        assertTrue(ShadowLog.getLogsForTag("OpenCVManager/Helper").stream().anyMatch(log -> "First attempt to load libs is OK".equals(log.msg)));
        // No alert dialog at all also rules out any other dialog during a normal start.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutNetworkTheSplashSaysSoAndCloses() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wifi and mobile are both set to disconnected, so neither network type reports a
        // connection to the splash.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0,
                    false, NetworkInfo.State.DISCONNECTED));
        }
        StartSupport.freshServer();
        Host host = StartSupport.launch();
        Activity splash = host.top();

        assertNoConnectionAndExit(host, splash);
    }

    @Test
    public void aConfigThatDoesNotParseEndsTheStart() throws Exception {
        StartSupport.freshServer();
        // Only the first config reply is broken, yet the start still ends, so a bad config is not
        // fetched a second time.
        StartSupport.server("/test/garble?route=/ConfigFiles/*&times=1");
        Host host = StartSupport.launch();

        assertNoConnectionAndExit(host, host.top());
        assertNull(AppState.configJson);
    }

    @Test
    public void categoriesThatDoNotParseAreFetchedOnceMoreThenTheStartEnds() throws Exception {
        // one broken reply: the second request brings the categories and Home opens
        StartSupport.freshServer();
        // With times=1 the retry gets a good reply.
        StartSupport.server("/test/garble?route=/api/categories&times=1");
        Host host = StartSupport.launch();
        assertNotNull(host.awaitScreen(HomeActivity.class, 60000));
        assertEquals(4, AppCache.getCategories().size());

        // two broken replies: no third request, the start ends
        StartSupport.freshServer();
        // With times=2 the retry fails as well, and the start gives up after that second request.
        StartSupport.server("/test/garble?route=/api/categories&times=2");
        host = StartSupport.launch();
        assertNoConnectionAndExit(host, host.top());
    }

    @Test
    public void versionCheckAsksForAnUpdateOrRequiresIt() throws Exception {
        // an update is available: the user may go on to Home
        StartSupport.freshServer();
        StartSupport.server("/test/version?latest=2&minimum=1");
        Host host = StartSupport.launch();
        // The optional-update dialog's negative button declines the update and lets the start go
        // on.
        AlertDialog optional = awaitDialog(R.string.version_check_available_update_question);
        optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(host.awaitScreen(HomeActivity.class, 60000));

        // this version is no longer supported: the only way on is the download page
        StartSupport.freshServer();
        StartSupport.server("/test/version?latest=2&minimum=2");
        host = StartSupport.launch();
        Activity splash = host.top();
        AlertDialog mandatory = awaitDialog(R.string.version_check_mandatory_update_question);
        // Not cancelable, so the back key cannot dismiss it and skip the update.
        assertFalse(shadowOf(mandatory).isCancelable());
        // The activities started by the first launch are drained so that the next recorded start
        // is the download page.
        while (shadowOf(splash).getNextStartedActivity() != null) {
            // the activities the first start opened
        }
        mandatory.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button closes the splash as well as opening the page.
        assertTrue(Host.await(splash::isFinishing, 5000));
        Intent download = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://files.example/app/latest.apk", download.getDataString());
        // A short wait is enough, since the splash is already finishing.
        assertNull(host.awaitScreen(HomeActivity.class, 2000));
    }

    /** The dialog with the given message, once the version check has answered. */
    private static AlertDialog awaitDialog(int messageId) {
        String message = RuntimeEnvironment.getApplication().getString(messageId);
        // The message is compared as text, so a different AlertDialog shown meanwhile does not
        // count.
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && message.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())), 20000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The no-connection toast, then the splash closes without opening Home. */
    private static void assertNoConnectionAndExit(Host host, Activity splash) {
        String noConnection = splash.getString(R.string.noconn);
        // The toast comes first and the splash finishes after it, so they are awaited in this
        // order.
        assertTrue(Host.await(() -> noConnection.equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertTrue(Host.await(splash::isFinishing, 10000));
        // The splash is already finishing, so one second is enough to show Home never comes.
        assertNull(host.awaitScreen(HomeActivity.class, 1000));
    }
}
