package com.evrinex.homestyler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import com.evrinex.homestyler.dialogs.ChangePasswordDialog;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppUtils2;

import com.evrinex.homestyler.myhome.ProfilePageActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Profiles (job 13): own and public profile, designs grid, details, edit profile, photo, edit-design dialog. */
@RunWith(AppTestRunner.class)
public class ProfileTest {

    @After
    public void logOut() {
        StreamTesting.logOut();
    }

    static JSONObject publicProfile(String uid) {
        return StreamTesting.get("https://www.roomplanner.example/api/profile/public?id=" + uid);
    }

    /** Logs in from Home and opens the own profile from the login name. */
    static ProfilePageActivity openOwnProfile(Host host, String email, String password) {
        HomeActivity home = (HomeActivity) host.top();
        StreamTesting.logIn(home, email, password);
        TextView loginName = (TextView) home.findViewById(R.id.homeLoginUserName);
        Host.await(() -> !home.getString(R.string.sign_in).equals(loginName.getText().toString()), 5000);
        loginName.performClick();
        ProfilePageActivity profile = host.awaitScreen(ProfilePageActivity.class, 10000);
        assertNotNull(profile);
        assertTrue(Host.await(() -> profile.dataLoaded || ((TextView) profile.findViewById(R.id.profileUserNameHeader)).getText().length() > 0, 10000));
        return profile;
    }

    @Test
    public void ownProfileEditsTheUserOnTheServer() throws Exception {
        Host host = Host.startApp();
        ProfilePageActivity profile = openOwnProfile(host, "anna@example.com", "secret1");
        assertEquals("Anna Lee", ((TextView) profile.findViewById(R.id.profileUserNameHeader)).getText().toString());
        Host.await(() -> false, 1000);
        Host.screenshot(profile, new File("target/screens/t2-own-profile.png"));

        // the details page: Edit, change the names, description and gender, Done
        ((android.support.v4.view.ViewPager) profile.findViewById(R.id.pager)).setCurrentItem(1);
        Host.await(() -> profile.findViewById(R.id.edit_profile) != null && profile.findViewById(R.id.edit_profile).isShown(), 5000);
        Host.screenshot(profile, new File("target/screens/t2-own-profile-details.png"));
        profile.findViewById(R.id.edit_profile).performClick();
        ((EditText) profile.findViewById(R.id.edit_profile_user_first_name_et)).setText("Annabel");
        ((EditText) profile.findViewById(R.id.edit_profile_user_last_name_et)).setText("Lee-Park");
        ((EditText) profile.findViewById(R.id.edit_profile_user_description_et)).setText("Big flat now.");
        profile.findViewById(R.id.edit_profile_gender_tv).performClick();
        PopupWindow genders = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView genderList = (ListView) genders.getContentView().findViewById(R.id.PopUpViewList);
        Host.await(() -> genderList.getChildCount() == 3, 5000);
        Host.screenshot(profile, new File("target/screens/t2-edit-profile.png"));
        genderList.performItemClick(genderList.getChildAt(1), 1, 1); // Male
        // showing the location (permission granted) opens its field
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((CompoundButton) profile.findViewById(R.id.switch_location)).setChecked(true);
        ((EditText) profile.findViewById(R.id.edit_profile_location_et)).setText("Hangzhou");
        profile.findViewById(R.id.edit_profile_done).performClick();

        assertTrue(Host.await(() -> "Annabel".equals(publicProfile("u1001").optString("userFirstName")), 10000));
        JSONObject saved = publicProfile("u1001");
        assertEquals("Lee-Park", saved.optString("userLastName"));
        assertEquals("Big flat now.", saved.optString("userDescription"));
        assertEquals("Hangzhou", saved.optJSONObject("rData").optString("location"));
        assertEquals("M", saved.optJSONObject("rData").optJSONObject("gender").optString("id"));
        assertEquals("Annabel Lee-Park", ((TextView) profile.findViewById(R.id.profileUserNameHeader)).getText().toString());
        assertEquals(profile.getString(R.string.gender_male), ((TextView) profile.findViewById(R.id.profile_gender_tv)).getText().toString());

        // a new photo: the picker's picture is cropped, uploaded and becomes the user's photo
        profile.findViewById(R.id.edit_profile).performClick();
        profile.findViewById(R.id.profile_image_change).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(66, pick.requestCode);
        File picture = new File(profile.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 160, 90));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String before = publicProfile("u1001").optString("userPhoto");
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(Host.await(() -> !before.equals(publicProfile("u1001").optString("userPhoto")), 10000));
        String photo = publicProfile("u1001").optString("userPhoto");
        assertEquals(photo, AppCache.getUserDetails().getUrlUserThumbnail());
        assertEquals(photo, AppUtils2.getDefaultPreferences().getString("urlUserThumbnail", null));

        // the password dialog from the edit page changes the password on the server
        profile.findViewById(R.id.profile_edit_password_tv).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        assertTrue(change instanceof ChangePasswordDialog);
        ((EditText) change.findViewById(R.id.currentPassword)).setText("secret1");
        ((EditText) change.findViewById(R.id.newPassword)).setText("secret9");
        ((EditText) change.findViewById(R.id.confirmPassword)).setText("secret9");
        change.findViewById(R.id.changePasswordBtn).performClick();
        assertTrue(Host.await(() -> "-1".equals(StreamTesting.post("https://www.roomplanner.example/api/user/login",
                "{\"e\":\"anna@example.com\",\"p\":\"secret9\"}").optString("er")), 10000));
    }
}
