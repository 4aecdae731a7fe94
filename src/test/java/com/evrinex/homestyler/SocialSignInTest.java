/*
 * Exercises the social sign-in screen and the password dialogs against the stub server: e-mail
 * sign-up and sign-in, a wrong password, Facebook and Google sign-in, and resetting and changing a
 * password. Before each test the session and user are reset and the app is started; after each,
 * the shared account helper leaves the app logged out. Actions go through the real views with
 * click and type. awaitToast steps the host while it polls, so the activities the app starts are
 * built while the test waits for the toast that ends each flow. serverLogin asks the server
 * directly, so results are checked apart from the app's own state.
 */
package com.evrinex.homestyler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.evrinex.homestyler.dialogs.ChangePasswordDialog;
import com.evrinex.homestyler.dialogs.ResetPasswordDialog;
import com.evrinex.homestyler.sso.AccountsTest;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils2;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The social sign-in screen (e-mail, Facebook, Google) and the reset/change password dialogs. */
@RunWith(AppTestRunner.class)
public class SocialSignInTest {

    /**
     * The running app, started anew before each test.
     */
    private Host host;

    @Before
    public void loggedOut() {
        // statics outlive a test in the shared sandbox: start as a fresh process would
        AppState.sessionId = "-1";
        // The cached user details are cleared together with the session id, so no earlier test's
        // account is carried in.
        AppCache.setUserDetails(null);
        host = Host.startApp();
        // Fails the test at once if startApp gives back no host.
        assertNotNull(host);
    }

    @After
    public void settle() {
        AccountsTest.leaveLoggedOut();
    }

    private SocialSignInActivity open() {
        // Launches the sign-in screen directly with an empty intent, without going through the
        // screens that would lead to it.
        return host.launch(SocialSignInActivity.class, new Intent());
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static void click(View root, int id) {
        // performClick returns false when the view has no click listener, so an unwired button
        // fails here and not later.
        assertTrue(root.findViewById(id).performClick());
    }

    /** Runs the app (the host building what it starts) until the toast shows. */
    private void awaitToast(String text) {
        // Each poll steps the host, so activities started along the way are created before the
        // latest toast's text is compared again, for up to 20 seconds.
        assertTrue("toast " + text, Host.await(() -> {
            host.step();
            return text.equals(ShadowToast.getTextOfLatestToast());
        }, 20000));
    }

    private static void shot(Activity a, String name) throws Exception {
        Host.screenshot(a, new File("target/screens/social", name + ".png"));
    }

    private static void shot(Dialog d, String name) throws Exception {
        Host.await(() -> true, 0);
        View root = d.getWindow().getDecorView();
        // Width and height are kept at least 1, because createBitmap rejects zero sizes and a
        // window not yet laid out reports 0.
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // Creates the folder on first use; PNG is lossless, so the quality of 100 has no effect.
        new File("target/screens/social").mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream("target/screens/social/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The e-mail panel: opened, filled and sent. */
    private static void sendEmail(SocialSignInActivity screen, String email, String password) {
        View root = screen.getWindow().getDecorView();
        // Opens the e-mail panel from the pre-sign-up screen before typing, as a user would.
        click(root, R.id.btnOpenSignInFromPreSignUp);
        type(root, R.id.editTextUserNameSignIn, email);
        type(root, R.id.editTextPasswordSignIn, password);
        click(root, R.id.btnSendSignIn);
    }

    /** What the server answers to an e-mail login (its "er"), asked directly. */
    private static String serverLogin(String email, String password) throws Exception {
        // The m, e and p fields go to the login endpoint as given, and only the answer's er code
        // comes back, so the app's own session is left alone.
        return AccountsTest.serverCall("login_url", new JSONObject().put("m", "s").put("e", email).put("p", password));
    }

    /**
     * An unknown address signs up. The screen finishes, the app is logged in with the full name
     * new.user taken from the part before the @, and a direct login with the same password answers
     * "-1", the code the change-password test gets for the new password.
     */
    @Test
    public void emailSignUpCreatesTheAccount() throws Exception {
        SocialSignInActivity screen = open();
        shot(screen, "pre-sign-in");
        sendEmail(screen, "new.user@example.com", "newpass1");
        awaitToast(screen.getString(R.string.signup_ok));
        assertTrue(Host.await(screen::isFinishing, 20000));
        assertTrue(AppUtils2.isLoggedIn(screen));
        assertEquals("new.user", AppCache.getUserDetails().getFullName());
        assertEquals("-1", serverLogin("new.user@example.com", "newpass1"));
    }

    @Test
    public void registeredEmailSignsIn() throws Exception {
        SocialSignInActivity screen = open();
        sendEmail(screen, "anna@example.com", "secret1");
        awaitToast(screen.getString(R.string.signin_successful));
        assertTrue(AppUtils2.isLoggedIn(screen));
        assertEquals("Anna Lee", AppCache.getUserDetails().getFullName());
        assertTrue(Host.await(screen::isFinishing, 20000));
    }

    /**
     * A rejected password shows the login-failed toast and leaves the app logged out.
     */
    @Test
    public void wrongPasswordReachesTheUser() throws Exception {
        SocialSignInActivity screen = open();
        sendEmail(screen, "anna@example.com", "nope");
        awaitToast(screen.getString(R.string.login_failed));
        assertEquals(false, AppUtils2.isLoggedIn(screen));
    }

    /**
     * Facebook sign-in needs no typed input; the resulting user is flagged as a Facebook user.
     */
    @Test
    public void facebookSignInWithTheStandInsToken() throws Exception {
        SocialSignInActivity screen = open();
        click(screen.getWindow().getDecorView(), R.id.btnFacebookSignIn);
        awaitToast(screen.getString(R.string.signin_successful));
        assertTrue(AppUtils2.isLoggedIn(screen));
        assertEquals("Dana Social", AppCache.getUserDetails().getFullName());
        assertTrue(AppCache.getUserDetails().isFacebookUser());
    }

    /**
     * Google sign-in likewise needs no input; the resulting user is flagged as a Google Plus user,
     * with first name google.user.
     */
    @Test
    public void googleSignInWithTheServerAuthCode() throws Exception {
        SocialSignInActivity screen = open();
        click(screen.getWindow().getDecorView(), R.id.btnGooglePlusSignIn);
        awaitToast(screen.getString(R.string.signin_successful));
        assertTrue(AppUtils2.isLoggedIn(screen));
        assertEquals("google.user", AppCache.getUserDetails().getFirstname());
        assertTrue(AppCache.getUserDetails().isGooglePlusUser());
    }

    /**
     * A known address gets the success toast; an unknown one gets the not-found toast, and the
     * newest dialog must again be a showing ResetPasswordDialog.
     */
    @Test
    public void resetPasswordDialogSendsTheEmail() throws Exception {
        SocialSignInActivity screen = open();
        View root = screen.getWindow().getDecorView();
        click(root, R.id.btnOpenSignInFromPreSignUp);
        // The forgot link is in the e-mail panel, which was opened on the line before.
        click(root, R.id.textViewForgot);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ResetPasswordDialog);
        type(dialog.getWindow().getDecorView(), R.id.resetPasswordBox, "ben@example.com");
        shot(dialog, "reset-dialog");
        click(dialog.getWindow().getDecorView(), R.id.btnSubmit);
        awaitToast(screen.getString(R.string.forgot_password_successful));

        // an unknown e-mail: the server's "21" brings the dialog back with its message
        click(root, R.id.textViewForgot);
        dialog = ShadowDialog.getLatestDialog();
        type(dialog.getWindow().getDecorView(), R.id.resetPasswordBox, "nobody@example.com");
        click(dialog.getWindow().getDecorView(), R.id.btnSubmit);
        awaitToast(screen.getString(R.string.forgot_password_user_not_found));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ResetPasswordDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Logs in and waits for the sign-in screen to finish and Home to appear, then opens the dialog
     * on Home with null as its second argument. A wrong current password gets its own toast; the
     * right one changes the password on the server, where direct logins answer "-1" for the new
     * password and "16" for the old one.
     */
    @Test
    public void changePasswordDialogUpdatesTheServer() throws Exception {
        SocialSignInActivity screen = open();
        sendEmail(screen, "ben@example.com", "secret2");
        assertTrue(Host.await(() -> AppUtils2.isLoggedIn(screen) && screen.isFinishing(), 20000));
        HomeActivity home = host.awaitScreen(HomeActivity.class, 10000);

        ChangePasswordDialog dialog = new ChangePasswordDialog(home, null);
        dialog.show();
        View root = dialog.getWindow().getDecorView();
        type(root, R.id.currentPassword, "wrong");
        type(root, R.id.newPassword, "changed2");
        type(root, R.id.confirmPassword, "changed2");
        shot(dialog, "change-dialog");
        click(root, R.id.changePasswordBtn);
        awaitToast(home.getString(R.string.change_password_current_incorrect));
        // Only the current password is retyped; the new and confirm fields keep their text from
        // the first attempt.
        type(root, R.id.currentPassword, "secret2");
        click(root, R.id.changePasswordBtn);
        awaitToast(home.getString(R.string.user_edited_toast));
        assertEquals("-1", serverLogin("ben@example.com", "changed2"));
        assertEquals("16", serverLogin("ben@example.com", "secret2"));
    }
}
