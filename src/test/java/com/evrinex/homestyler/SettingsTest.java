/*
 * Drives the design stream's settings popup and settings dialog end to end against the stub
 * server, checking what the screens show and what the server and the app's statics hold
 * afterwards. Each test begins with startInStream, which resets server and session, launches from
 * the splash screen and taps from Home to the design stream. openPopup and openSettings then reach
 * the dialogs through the toolbar button and take the newest dialog Robolectric recorded.
 * awaitStarted and awaitWebView poll with Host.await until an intent or the browser's web view
 * appears, so the assertions do not depend on how long the app's background work takes.
 */
package com.evrinex.homestyler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import com.evrinex.homestyler.dialogs.SettingsDialog;
import com.evrinex.homestyler.dialogs.SettingsDialog2;
import com.evrinex.homestyler.sso.LoginWelcomeActivity;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.ServerApiManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings: the toolbar's settings popup (sign in and out, settings, feedback) and the settings
 * dialog (analytics, notifications, newsletters, about, follow, clear cache), with the browser and
 * banner screens they open.
 */
@RunWith(AppTestRunner.class)
public class SettingsTest {

    /**
     * Runs after every test, whether it passed or failed, so a login made in one test cannot make
     * the next one start signed in.
     */
    @After
    public void forgetUser() {
        StartSupport.forgetUser();
    }

    /**
     * Walks the popup through both login states. Signed out, it offers sign in and opens the login
     * welcome screen. After a login it offers sign out, which asks for confirmation and ends the
     * session both in the app and on the server. Finally, feedback opens a mail chooser.
     */
    @Test
    public void toolbarPopupSignsInAndOutAndSendsFeedback() throws Exception {
        Host host = startInStream();
        DesignsStreamActivity stream = (DesignsStreamActivity) host.top();

        SettingsDialog popup = openPopup(stream);
        TextView status = (TextView) popup.findViewById(R.id.txt_login_status);
        assertEquals(stream.getString(R.string.sign_in), status.getText().toString());
        // While signed out, the status row closes the popup and starts the login welcome screen;
        // the test finishes that screen at once to get back to the stream.
        popup.findViewById(R.id.dialog_login_status).performClick();
        assertFalse(popup.isShowing());
        host.awaitScreen(LoginWelcomeActivity.class, 5000).finish();
        host.awaitScreen(DesignsStreamActivity.class, 5000);

        // Logs in through the app's own request instead of the login screens; the answer arrives
        // asynchronously, so isLoggedIn is polled for up to 20 seconds.
        ServerApiManager.getInstance().login(stream, "anna@example.com", "secret1", "secret", false);
        assertTrue(Host.await(() -> AppUtils2.isLoggedIn(stream), 20000));
        // The session id is kept before signing out so the server can be asked about that same
        // session afterwards.
        String session = AppState.sessionId;
        popup = openPopup(stream);
        status = (TextView) popup.findViewById(R.id.txt_login_status);
        assertEquals(stream.getString(R.string.sign_out), status.getText().toString());
        popup.findViewById(R.id.dialog_login_status).performClick();
        // The confirmation is a plain AlertDialog read as the latest dialog; only its positive
        // button goes on to sign out.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(stream.getString(R.string.are_you_sure_sign_out), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String signedOut = stream.getString(R.string.sign_out_successful);
        // Sign-out completes asynchronously; the success toast marks the end, and only after it
        // must isLoggedIn be false.
        assertTrue(Host.await(() -> signedOut.equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertFalse(AppUtils2.isLoggedIn(stream));
        // the server ended the session
        assertEquals("19", new JSONObject(StartSupport.server("/api/profile/me?s=" + session)).getString("er"));

        // feedback: an e-mail to the feedback address, with the collected logs
        popup = openPopup(stream);
        popup.findViewById(R.id.dialog_feedback).performClick();
        // Feedback starts a chooser that wraps the send intent, so the ACTION_SEND intent is
        // unwrapped from EXTRA_INTENT; awaitStarted passes over the activities started earlier,
        // such as the login welcome screen.
        Intent mail = awaitStarted(stream, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // EXTRA_EMAIL is an array, and only its first recipient is checked.
        assertEquals(stream.getString(R.string.feedback_email_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /**
     * Checks that the three choices start checked and that switching them off holds in a new
     * dialog, and for analytics across a relaunch. It also checks that about, follow and clear
     * cache open or delete what they should.
     */
    @Test
    public void settingsDialogKeepsTheChoicesAndOpensItsScreens() throws Exception {
        Host host = startInStream();
        DesignsStreamActivity stream = (DesignsStreamActivity) host.top();
        SettingsDialog2 settings = openSettings(stream);

        CheckBox analytics = (CheckBox) settings.findViewById(R.id.allowCollectionCheckBox);
        CheckBox notifications = (CheckBox) settings.findViewById(R.id.recieveNotificationsCheckBox);
        CheckBox newsletters = (CheckBox) settings.findViewById(R.id.recieveNewslettersCheckBox);
        // On a fresh server with a logged-out app, all three boxes start checked; a single
        // assertion covers them.
        assertTrue(analytics.isChecked() && notifications.isChecked() && newsletters.isChecked());
        analytics.performClick();
        notifications.performClick();
        // a visitor's newsletter choice goes to the server, which accepts it
        newsletters.performClick();
        // awaitQuiet lets the newsletter request finish; a null latest toast means no toast, and
        // so no error toast, was shown for it.
        Host.awaitQuiet();
        assertNull(ShadowToast.getTextOfLatestToast());
        // Unchecking analytics updates the static flag straight away.
        assertFalse(AppState.analyticsEnabled);

        // the choices hold in a new dialog and across a new start
        settings.dismiss();
        // A new dialog reads the stored choices, so unchecked boxes here show that the choices
        // were saved and are not just the state of the old views.
        settings = openSettings(stream);
        assertFalse(((CheckBox) settings.findViewById(R.id.recieveNotificationsCheckBox)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.recieveNewslettersCheckBox)).isChecked());
        // about: the config's page in the browser
        settings.findViewById(R.id.btnAbout).performClick();
        // The browser adds its WebView only after its page task has run, so awaitWebView polls the
        // frame before the loaded URL is read.
        BrowserActivity browser = host.awaitScreen(BrowserActivity.class, 5000);
        WebView page = awaitWebView((FrameLayout) browser.findViewById(R.id.browserFrameLayout));
        assertEquals("https://www.roomplanner.example/about.html", shadowOf(page).getLastLoadedUrl());
        browser.finish();
        host.awaitScreen(DesignsStreamActivity.class, 5000);

        // follow: the banner page the start stored, whose follow links leave the app
        settings.findViewById(R.id.btnFollow).performClick();
        // Follow closes the settings dialog before the banner screen opens.
        assertFalse(settings.isShowing());
        DialogBannerActivity banner = host.awaitScreen(DialogBannerActivity.class, 5000);
        WebView bannerView = (WebView) banner.findViewById(R.id.wb_banner);
        assertEquals("https://www.roomplanner.example/banner.html?tp=7", shadowOf(bannerView).getLastLoadedUrl());
        // Calls the banner's WebViewClient directly with a follow link, as a tap in the page
        // would. The client finishes the banner and starts an ACTION_VIEW intent with the mapped
        // address.
        shadowOf(bannerView).getWebViewClient().shouldOverrideUrlLoading(bannerView, "ezhome://outapp/insfollow");
        assertTrue(banner.isFinishing());
        Intent follow = awaitStarted(banner, Intent.ACTION_VIEW);
        assertEquals("http://instagram.com/_u/sampledecorapp", follow.getDataString());
        host.awaitScreen(DesignsStreamActivity.class, 5000);

        // clear cache: the stored files go and the help screens show again
        AppState.settingsMap.put("1", "notShow");
        // Key "1" was set to notShow and the stored config file is checked to exist. The
        // assertions after the click then show that clear cache both deletes the file and resets
        // the flag to show.
        File config = new File(stream.getFilesDir(), "plist.json");
        assertTrue(config.exists());
        settings = openSettings(stream);
        settings.findViewById(R.id.btnClear).performClick();
        assertFalse(settings.isShowing());
        assertFalse(config.exists());
        assertEquals("show", AppState.settingsMap.get("1"));

        // the analytics choice holds across a new start
        AppState.analyticsEnabled = true;
        // Analytics is forced back to true and the cached config is dropped, so the relaunch has
        // to read the stored choice; false afterwards means the choice survived the restart and
        // was not just left in memory.
        AppState.configJson = null;
        StartSupport.launch();
        assertFalse(AppState.analyticsEnabled);
    }

    /**
     * The newsletter row is visible while logged out and not visible after a login; the second
     * check uses a dialog opened after that login.
     */
    @Test
    public void newslettersAreOfferedToVisitorsOnly() {
        Host host = startInStream();
        DesignsStreamActivity stream = (DesignsStreamActivity) host.top();
        RelativeLayout row = (RelativeLayout) openSettings(stream).findViewById(R.id.recieveNewslettersRl);
        assertEquals(android.view.View.VISIBLE, row.getVisibility());

        ServerApiManager.getInstance().login(stream, "anna@example.com", "secret1", "secret", false);
        assertTrue(Host.await(() -> AppUtils2.isLoggedIn(stream), 20000));
        row = (RelativeLayout) openSettings(stream).findViewById(R.id.recieveNewslettersRl);
        // assertNotEquals against VISIBLE accepts either GONE or INVISIBLE.
        assertNotEquals(android.view.View.VISIBLE, row.getVisibility());
    }

    /** From the launcher to the design stream, whose toolbar has the settings button. */
    private static Host startInStream() {
        // freshServer waits for the app to go quiet, restarts the stub server from its seed and
        // resets config and session, so every test starts from the same data.
        StartSupport.freshServer();
        Host host = StartSupport.launch();
        // The first launch fetches its start-up data before Home appears, hence the 60-second
        // wait.
        HomeActivity home = host.awaitScreen(HomeActivity.class, 60000);
        home.findViewById(R.id.btnHome3D).performClick();
        assertNotNull(host.awaitScreen(DesignsStreamActivity.class, 10000));
        return host;
    }

    private static SettingsDialog openPopup(DesignsStreamActivity stream) {
        stream.findViewById(R.id.action_bar_setting).performClick();
        // The newest recorded dialog must be both a SettingsDialog and showing, so a stale dialog
        // from an earlier step cannot pass.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof SettingsDialog && popup.isShowing());
        return (SettingsDialog) popup;
    }

    private static SettingsDialog2 openSettings(DesignsStreamActivity stream) {
        SettingsDialog popup = openPopup(stream);
        // The settings entry replaces the popup: the popup must be gone, and the newest dialog
        // must be a showing SettingsDialog2.
        popup.findViewById(R.id.dialog_setting).performClick();
        assertFalse(popup.isShowing());
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings instanceof SettingsDialog2 && settings.isShowing());
        return (SettingsDialog2) settings;
    }

    /** The next activity started with the given action (the others started before are passed over). */
    static Intent awaitStarted(android.app.Activity activity, String action) {
        // A one-element array lets the lambda hand back the matching intent, because a lambda can
        // only capture effectively final locals.
        Intent[] found = new Intent[1];
        assertTrue(Host.await(() -> {
            // getNextStartedActivity consumes its queue, so intents with other actions are dropped
            // for good and each poll sees only the intents started since the last one; polling
            // goes on until a match or for 20 seconds.
            for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
                if (action.equals(i.getAction())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, 20000));
        // Non-null whenever the assertion above passed.
        return found[0];
    }

    /** The web view the browser adds to its frame once its page task has run. */
    static WebView awaitWebView(FrameLayout frame) {
        // The browser nests the WebView as the first child of a RelativeLayout that is itself the
        // frame's first child; any other nesting fails these casts.
        assertTrue(Host.await(() -> frame.getChildCount() > 0, 10000));
        return (WebView) ((RelativeLayout) frame.getChildAt(0)).getChildAt(0);
    }
}
