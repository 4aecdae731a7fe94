/*
 * Drives the account screens under Robolectric, through real activities and the SSO service's test
 * endpoints: welcome, password login, image code, SMS registration, forgotten password, licence,
 * and logging in again after the server drops every session. The tests share the app's static
 * session state, so each one starts and ends logged out. Each step types into fields, clicks a
 * button, then polls with Host.await until the next screen, toast or view state appears.
 * Verification codes are not read from the UI; they come from the service's list of codes it has
 * sent.
 */
package com.evrinex.homestyler.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evrinex.homestyler.HomeActivity;
import com.evrinex.homestyler.Host;
import com.evrinex.homestyler.AppTestRunner;
import com.evrinex.homestyler.R;
import com.evrinex.homestyler.dialogs.ChangePasswordDialog;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils2;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Accounts (sso/*): welcome, password login, image code, SMS register, forgot password, licence; relogin on an unknown session. */
@RunWith(AppTestRunner.class)
public class AccountsTest {

    @Before
    public void loggedOut() {
        // statics outlive a test in the shared sandbox: start as a fresh process would
        AppState.sessionId = "-1";
        // The cached user is cleared along with the session id, so neither carries over from the
        // previous test.
        AppCache.setUserDetails(null);
    }

    /**
     * Leaves the user logged out in the statics too (the app's background work has ended, see
     * AppTestRunner), as the next test's fresh preferences are.
     */
    @After
    public void settle() {
        // Repeats the same reset as before the test, through a public static method that code
        // outside this class's lifecycle can also call.
        leaveLoggedOut();
    }

    /**
     * Sets the same two statics as loggedOut: session "-1" and no cached user.
     */
    public static void leaveLoggedOut() {
        AppState.sessionId = "-1";
        AppCache.setUserDetails(null);
    }

    /**
     * The Activity overload finds the view in the screen; the View overloads below search from a
     * root such as a dialog's decor view.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        // performClick returns true only when a click listener is attached, so clicking a view
        // with no handler fails the test instead of doing nothing silently.
        assertTrue(a.findViewById(id).performClick());
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static void click(View root, int id) {
        assertTrue(root.findViewById(id).performClick());
    }

    static void shot(Activity a, String name) throws Exception {
        // Writes name plus ".png" under target/screens/accounts, relative to the working
        // directory.
        Host.screenshot(a, new File("target/screens/accounts", name + ".png"));
    }

    /** The codes the SSO service has sent (its test-only endpoint): "sms" by mobile, "image" by key. */
    static JSONObject codes() throws Exception {
        // The answer is a JSON object whose "sms" member maps a mobile number to its code and
        // whose "image" member maps an image key to its code.
        try (InputStream in = new URL("https://api.auth-service.example/test/codes").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Logs in on the login screen and waits for it to close and for the login's work (the user's
     * favourites, then the pending action) to end, as a user's next tap comes after it.
     */
    static void login(Activity login, String name, String password) {
        // Fills both fields before the click, so the login request carries the current text of
        // each.
        type(login, R.id.sso_edt_username, name);
        type(login, R.id.sso_edt_password, password);
        click(login, R.id.btn_login);
        // Waits up to 20 seconds for the login screen to finish, then for background work to go
        // quiet, so later assertions see the logged-in state.
        assertTrue(Host.await(() -> login.isFinishing(), 20000));
        Host.awaitQuiet();
    }

    static void awaitToast(String text) {
        // Polls the latest toast for up to 20 seconds. The failure message names the expected
        // text, so a timeout shows which toast never appeared.
        assertTrue("toast " + text, Host.await(() -> text.equals(ShadowToast.getTextOfLatestToast()), 20000));
    }

    /** Home's login name, the welcome screen, the login screen: logged in and back on Home. */
    static HomeActivity loginFromHome(Host host, String name, String password) throws Exception {
        // Expects Home on top; the cast fails if another screen is showing.
        HomeActivity home = (HomeActivity) host.top();
        home.findViewById(R.id.homeLoginUserName).performClick();
        LoginWelcomeActivity welcome = host.awaitScreen(LoginWelcomeActivity.class, 10000);
        assertNotNull(welcome);
        shot(welcome, "welcome");
        click(welcome, R.id.sso_wel_login);
        LoginActivity login = host.awaitScreen(LoginActivity.class, 10000);
        assertNotNull(login);
        login(login, name, password);
        // Comparing with the same instance checks that the login flow returned to the original
        // Home and did not create a new one.
        assertEquals(home, host.awaitScreen(HomeActivity.class, 10000));
        // the activity manager resumes Home once the screens above it are gone
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        return home;
    }

    @Test
    public void passwordLoginFromHomeShowsTheUsersName() throws Exception {
        Host host = Host.startApp();
        assertNotNull(host);
        // The same TextView is read before and after login: it shows the sign-in label while
        // logged out and the user's name afterwards.
        TextView name = (TextView) host.top().findViewById(R.id.homeLoginUserName);
        assertEquals(host.top().getString(R.string.sign_in), name.getText().toString());
        HomeActivity home = loginFromHome(host, "13800000001", "secret1");
        assertTrue(AppUtils2.isLoggedIn(home));
        assertEquals("Anna Lee", name.getText().toString());
    }

    /** What the server answers (its "er") to a POST of the given body to a URL of the config. */
    public static String serverCall(String urlKey, JSONObject body) throws Exception {
        // The URL comes from the "urls" object of the loaded config, looked up by urlKey; a
        // missing key makes get return null and the chain throw.
        HttpURLConnection c = (HttpURLConnection) new URL(AppState.configJson.getAsJsonObject("urls").get(urlKey).getAsString()).openConnection();
        // With output enabled and a body written, HttpURLConnection sends a POST instead of a GET.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            // Only the "er" field is returned; getString throws if the answer has none.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("er");
        }
    }

    @Test
    public void unknownSessionLogsInAgainAndTheRequestGoesThrough() throws Exception {
        Host host = Host.startApp();
        HomeActivity home = loginFromHome(host, "13800000002", "secret2");
        // The session id is saved so the test can later show it was replaced.
        String session = AppState.sessionId;
        // the server forgets every session (it restarts from its seed)
        new URL("https://api.auth-service.example/test/reset").openStream().close();

        // The dialog opens over Home with null as its second argument; its fields are reached
        // through the window's decor view.
        ChangePasswordDialog dialog = new ChangePasswordDialog(home, null);
        dialog.show();
        type(dialog.getWindow().getDecorView(), R.id.currentPassword, "secret2");
        type(dialog.getWindow().getDecorView(), R.id.newPassword, "changed2");
        type(dialog.getWindow().getDecorView(), R.id.confirmPassword, "changed2");
        click(dialog.getWindow().getDecorView(), R.id.changePasswordBtn);
        // The success toast can only appear if the change-password request went through even
        // though the server had forgotten the session.
        awaitToast(home.getString(R.string.user_edited_toast));
        assertTrue(AppUtils2.isLoggedIn(home));
        // A different session id shows that the app logged in again before retrying the request.
        assertNotEquals(session, AppState.sessionId);
        // A direct call outside the app with the new password, for which the test expects the
        // server's "er" to be "-1".
        assertEquals("-1", serverCall("login_url", new JSONObject().put("e", "ben@example.com").put("p", "changed2")));
    }

    @Test
    public void imageCodeAfterFailedLoginsThenLoginWithTheCode() throws Exception {
        // The Host is created first and the app started separately, so the login screen can be
        // launched directly without going through Home.
        Host host = new Host();
        Host.startApp();
        LoginActivity login = host.launch(LoginActivity.class, new Intent());
        type(login, R.id.sso_edt_username, "13800000002");
        type(login, R.id.sso_edt_password, "wrong");
        click(login, R.id.btn_login);
        // the server's message reaches the user
        awaitToast("Wrong user name or password");
        View row = login.findViewById(R.id.ll_sso_img_code);
        assertEquals(View.GONE, row.getVisibility());
        // Clearing toasts keeps the earlier message from satisfying any later toast check.
        ShadowToast.reset();
        click(login, R.id.btn_login);
        // The second failed attempt is what makes the image-code row appear.
        assertTrue(Host.await(() -> row.getVisibility() == View.VISIBLE, 20000));
        ImageView image = (ImageView) login.findViewById(R.id.sso_img_code_value);
        // The image loads in the background, so the test waits until the drawable is a bitmap
        // before checking that it is wider than zero.
        assertTrue(Host.await(() -> image.getDrawable() instanceof BitmapDrawable, 20000));
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);
        shot(login, "login-image-code");

        JSONObject images = codes().getJSONObject("image");
        // Takes the code under the first key, which assumes the server holds the image code for
        // this login.
        String code = images.getString(images.keys().next());
        // The code is typed before the login helper fills the credentials, and it is sent together
        // with them.
        type(login, R.id.sso_edt_img_code, code);
        login(login, "13800000002", "secret2");
        assertEquals("Ben Carter", AppCache.getUserDetails().getFullName());
        assertTrue(AppUtils2.isLoggedIn(login));
    }

    @Test
    public void registerBySmsCodeThenLogin() throws Exception {
        Host host = Host.startApp();
        host.top().findViewById(R.id.homeLoginUserName).performClick();
        click(host.awaitScreen(LoginWelcomeActivity.class, 10000), R.id.sso_wel_register);
        RegisterActivity register = host.awaitScreen(RegisterActivity.class, 10000);
        shot(register, "register");
        type(register, R.id.edt_register_cellphone_number, "13900000009");
        click(register, R.id.btn_get_register_sms_code);

        AuthSmsCodeActivity auth = host.awaitScreen(AuthSmsCodeActivity.class, 20000);
        assertNotNull(auth);
        // The confirmation screen shows the number with a country prefix and its middle four
        // digits masked.
        assertEquals("+86 139****0009", ((TextView) auth.findViewById(R.id.trim_cellphone_number)).getText().toString());
        type(auth, R.id.auth_sms_code, codes().getJSONObject("sms").getString("13900000009"));
        shot(auth, "auth-sms");
        click(auth, R.id.auth_sms_commit);

        SetPasswordActivity set = host.awaitScreen(SetPasswordActivity.class, 20000);
        assertNotNull(set);
        // a missing field: the server's message reaches the user
        click(set, R.id.btn_sso_set_password);
        awaitToast("Password missing");
        type(set, R.id.edt_sso_password, "fresh9");
        shot(set, "set-password");
        click(set, R.id.btn_sso_set_password);
        LoginActivity login = host.awaitScreen(LoginActivity.class, 20000);
        assertNotNull(login);
        // After the password is set, the flow returns to the login screen and shows the success
        // toast there.
        awaitToast(login.getString(R.string.sso_set_password_success));
        login(login, "13900000009", "fresh9");
        assertTrue(AppUtils2.isLoggedIn(login));
    }

    @Test
    public void registeredMobileLeadsToLoginWithTheNumber() throws Exception {
        Host host = new Host();
        Host.startApp();
        RegisterActivity register = host.launch(RegisterActivity.class, new Intent());
        type(register, R.id.edt_register_cellphone_number, "13800000001");
        click(register, R.id.btn_get_register_sms_code);
        String message = register.getString(R.string.sso_already_register_massage);
        // Waits until an alert dialog exists and its message equals the already-registered string,
        // so an unrelated dialog does not match.
        assertTrue(Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 20000));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The positive button is what opens the login screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginActivity login = host.awaitScreen(LoginActivity.class, 10000);
        assertNotNull(login);
        // The number typed on the register screen is carried over into the login username field.
        assertEquals("13800000001", ((EditText) login.findViewById(R.id.sso_edt_username)).getText().toString());
    }

    @Test
    public void forgotPasswordBySmsCodeSetsANewOne() throws Exception {
        Host host = new Host();
        Host.startApp();
        LoginActivity login = host.launch(LoginActivity.class, new Intent());
        click(login, R.id.txt_retrieve_password);
        GetSmsCodeActivity get = host.awaitScreen(GetSmsCodeActivity.class, 10000);
        shot(get, "get-sms");
        type(get, R.id.edt_cellphone_number, "13800000003");
        click(get, R.id.btn_retrieve_password);
        AuthSmsCodeActivity auth = host.awaitScreen(AuthSmsCodeActivity.class, 20000);
        assertNotNull(auth);
        // turned while it counts down, the screen made again counts down too, with no resend yet
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(auth);
        auth = host.launch(AuthSmsCodeActivity.class, auth.getIntent());
        TextView timer = (TextView) auth.findViewById(R.id.auth_sms_timer);
        // The new instance continues the countdown at 59s, and the timer stays unclickable, so no
        // code can be resent yet.
        assertEquals("59s", timer.getText().toString());
        assertFalse(timer.isClickable());
        type(auth, R.id.auth_sms_code, codes().getJSONObject("sms").getString("13800000003"));
        click(auth, R.id.auth_sms_commit);
        SetPasswordActivity set = host.awaitScreen(SetPasswordActivity.class, 20000);
        assertNotNull(set);
        type(set, R.id.edt_sso_password, "renewed3");
        click(set, R.id.btn_sso_set_password);
        LoginActivity again = host.awaitScreen(LoginActivity.class, 20000);
        assertNotNull(again);
        login(again, "13800000003", "renewed3");
        assertEquals("Chloe Wang", AppCache.getUserDetails().getFullName());
    }

    @Test
    public void licenceShowsTheAgreement() throws Exception {
        Host host = new Host();
        RegisterActivity register = host.launch(RegisterActivity.class, new Intent());
        click(register, R.id.txt_sso_license);
        LicenceActivity licence = host.awaitScreen(LicenceActivity.class, 10000);
        assertNotNull(licence);
        shot(licence, "licence");
        JSONObject asset;
        // Opens the asset by the exact file name as it is spelled.
        try (InputStream in = licence.getAssets().open("registrationg_areement.json")) {
            asset = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(asset.getString("title"), ((TextView) licence.findViewById(R.id.sso_licence_title)).getText().toString());
        String text = ((TextView) licence.findViewById(R.id.txt_sso_license_value)).getText().toString();
        // Every item in the asset's "items" array must appear somewhere in the licence text; the
        // order of the items is not checked.
        for (int i = 0; i < asset.getJSONArray("items").length(); i++) {
            assertTrue(text.contains(asset.getJSONArray("items").getString(i)));
        }
    }
}
