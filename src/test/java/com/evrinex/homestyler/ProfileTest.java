package com.evrinex.homestyler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;

import com.evrinex.homestyler.myhome.ProfilePageActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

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
        profile.findViewById(R.id.edit_profile_done).performClick();

        assertTrue(Host.await(() -> "Annabel".equals(publicProfile("u1001").optString("userFirstName")), 10000));
        JSONObject saved = publicProfile("u1001");
        assertEquals("Lee-Park", saved.optString("userLastName"));
        assertEquals("Big flat now.", saved.optString("userDescription"));
        assertEquals("M", saved.optJSONObject("rData").optJSONObject("gender").optString("id"));
        assertEquals("Annabel Lee-Park", ((TextView) profile.findViewById(R.id.profileUserNameHeader)).getText().toString());
        assertEquals(profile.getString(R.string.gender_male), ((TextView) profile.findViewById(R.id.profile_gender_tv)).getText().toString());
    }
}
