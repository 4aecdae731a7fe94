/*
 * Drives the profile screens end to end under Robolectric against the example test server, with
 * StreamTesting making raw JSON calls. Each test starts the app through Host, navigates by
 * clicking real views, and then polls the server with Host.await until the change shows up there.
 * publicProfile, serverItem and ownAssets read the stored state back, so assertions check what the
 * server saved rather than only what the screen shows. openOwnProfile must run while Home is on
 * top, and designsGrid waits for the grid to lay out. The @After hook logs out so that no session
 * carries from one test into the next.
 */
package com.evrinex.homestyler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import com.evrinex.homestyler.dialogs.ChangePasswordDialog;
import com.evrinex.homestyler.dialogs.EditDesignDialog;
import com.evrinex.homestyler.dialogs.SettingsDialog2;
import com.evrinex.homestyler.myhome.MyProfileActivity;
import com.evrinex.homestyler.myhome.ProfilePageActivity;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.CommentsPopup;
import com.evrinex.homestyler.util.parsedObjects.Item;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Profiles: own and public profile, designs grid, details, edit profile, photo, edit-design dialog. */
@RunWith(AppTestRunner.class)
public class ProfileTest {

    /**
     * Runs after every test, including the one that never logs in, so a session left by one test
     * cannot affect the next.
     */
    @After
    public void logOut() {
        StreamTesting.logOut();
    }

    /**
     * The uid is appended to the query string as it is, so it must already be URL-safe; the ids
     * used here are plain letters and digits.
     */
    static JSONObject publicProfile(String uid) {
        return StreamTesting.get("https://www.roomplanner.example/api/profile/public?id=" + uid);
    }

    /** Logs in from Home and opens the own profile from the login name. */
    static ProfilePageActivity openOwnProfile(Host host, String email, String password) {
        // Casts the top screen to HomeActivity, so this must be called right after Host.startApp;
        // any other screen on top throws ClassCastException.
        HomeActivity home = (HomeActivity) host.top();
        StreamTesting.logIn(home, email, password);
        TextView loginName = (TextView) home.findViewById(R.id.homeLoginUserName);
        // Login finishes asynchronously and the header keeps the sign-in label until the user is
        // known, so clicking earlier would hit sign-in instead of the profile. The await result is
        // ignored here; a timeout shows up as a null from awaitScreen below.
        Host.await(() -> !home.getString(R.string.sign_in).equals(loginName.getText().toString()), 5000);
        loginName.performClick();
        ProfilePageActivity profile = host.awaitScreen(ProfilePageActivity.class, 10000);
        assertNotNull(profile);
        // Either the activity's dataLoaded flag or a non-empty name header counts as loaded,
        // whichever comes first within 10 seconds.
        assertTrue(Host.await(() -> profile.dataLoaded || ((TextView) profile.findViewById(R.id.profileUserNameHeader)).getText().length() > 0, 10000));
        return profile;
    }

    @Test
    public void ownProfileEditsTheUserOnTheServer() throws Exception {
        Host host = Host.startApp();
        ProfilePageActivity profile = openOwnProfile(host, "anna@example.com", "secret1");
        assertEquals("Anna Lee", ((TextView) profile.findViewById(R.id.profileUserNameHeader)).getText().toString());
        // Lets pending work settle so the screenshot shows the finished layout.
        Host.awaitQuiet();
        Host.screenshot(profile, new File("target/screens/own-profile.png"));

        // the details page from its tab: Edit, change the names, description, gender and location, Done
        ViewGroup tabs = (ViewGroup) ((ViewGroup) profile.findViewById(R.id.tabs)).getChildAt(0);
        // The tab strip's first child holds the tab views, and index 1 is the details tab;
        // clicking it must move the pager to page 1.
        assertEquals("My profile", ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) profile.findViewById(R.id.pager)).getCurrentItem());
        // The pager builds the details page lazily, so edit_profile can still be null or hidden
        // just after the tab click.
        Host.await(() -> profile.findViewById(R.id.edit_profile) != null && profile.findViewById(R.id.edit_profile).isShown(), 5000);
        Host.screenshot(profile, new File("target/screens/own-profile-details.png"));
        profile.findViewById(R.id.edit_profile).performClick();
        ((EditText) profile.findViewById(R.id.edit_profile_user_first_name_et)).setText("Annabel");
        ((EditText) profile.findViewById(R.id.edit_profile_user_last_name_et)).setText("Lee-Park");
        ((EditText) profile.findViewById(R.id.edit_profile_user_description_et)).setText("Big flat now.");
        // The gender choice is a popup list, reached through the application shadow's latest popup
        // window rather than through the activity.
        profile.findViewById(R.id.edit_profile_gender_tv).performClick();
        PopupWindow genders = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView genderList = (ListView) genders.getContentView().findViewById(R.id.PopUpViewList);
        // All three rows must be laid out before getChildAt(1) can return a row for
        // performItemClick.
        Host.await(() -> genderList.getChildCount() == 3, 5000);
        Host.screenshot(profile, new File("target/screens/edit-profile.png"));
        // Position 1 with id 1 picks the second row, which the server must store as gender id M.
        genderList.performItemClick(genderList.getChildAt(1), 1, 1); // Male
        // showing the location (the device grants the permission) opens its field
        ((CompoundButton) profile.findViewById(R.id.switch_location)).setChecked(true);
        ((EditText) profile.findViewById(R.id.edit_profile_location_et)).setText("Hangzhou");
        // Done sends the edited fields in an asynchronous write, which is why the next check
        // polls.
        profile.findViewById(R.id.edit_profile_done).performClick();

        // Only the first name is polled; once it has landed, the other fields are checked from one
        // fresh read.
        assertTrue(Host.await(() -> "Annabel".equals(publicProfile("u1001").optString("userFirstName")), 10000));
        JSONObject saved = publicProfile("u1001");
        assertEquals("Lee-Park", saved.optString("userLastName"));
        assertEquals("Big flat now.", saved.optString("userDescription"));
        // Location and gender sit under rData, with gender stored as an object whose id is a
        // letter code.
        assertEquals("Hangzhou", saved.optJSONObject("rData").optString("location"));
        assertEquals("M", saved.optJSONObject("rData").optJSONObject("gender").optString("id"));
        assertEquals("Annabel Lee-Park", ((TextView) profile.findViewById(R.id.profileUserNameHeader)).getText().toString());
        assertEquals(profile.getString(R.string.gender_male), ((TextView) profile.findViewById(R.id.profile_gender_tv)).getText().toString());

        // a new photo: the picker's picture is cropped, uploaded and becomes the user's photo
        profile.findViewById(R.id.edit_profile).performClick();
        // The photo button lives on the edit page, so Edit is clicked again first.
        profile.findViewById(R.id.profile_image_change).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        // receiveResult below routes the picked image back through this request code.
        assertEquals(66, pick.requestCode);
        File picture = new File(profile.getCacheDir(), "picked.png");
        // A solid 300x200 green PNG in the cache dir is enough to drive the crop and upload path;
        // its pixels are never checked.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 160, 90));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Read before the result is delivered, so the wait can tell a new URL from the old one.
        String before = publicProfile("u1001").optString("userPhoto");
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Both must hold: the server URL changed, and the cached user details point at that same
        // URL, which shows the local cache was refreshed from the upload.
        assertTrue(Host.await(() -> !before.equals(publicProfile("u1001").optString("userPhoto"))
                && publicProfile("u1001").optString("userPhoto").equals(AppCache.getUserDetails().getUrlUserThumbnail()), 10000));
        String photo = publicProfile("u1001").optString("userPhoto");
        // The thumbnail URL is also persisted in the default preferences under urlUserThumbnail.
        assertEquals(photo, AppUtils2.getDefaultPreferences().getString("urlUserThumbnail", null));

        // the password dialog from the edit page changes the password on the server
        profile.findViewById(R.id.profile_edit_password_tv).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        assertTrue(change instanceof ChangePasswordDialog);
        ((EditText) change.findViewById(R.id.currentPassword)).setText("secret1");
        ((EditText) change.findViewById(R.id.newPassword)).setText("secret9");
        ((EditText) change.findViewById(R.id.confirmPassword)).setText("secret9");
        change.findViewById(R.id.changePasswordBtn).performClick();
        // Success is judged straight against the server: logging in with the new password is
        // polled until its er field reads -1.
        assertTrue(Host.await(() -> "-1".equals(StreamTesting.post("https://www.roomplanner.example/api/user/login",
                "{\"e\":\"anna@example.com\",\"p\":\"secret9\"}").optString("er")), 10000));
    }

    /**
     * Reads one design by id from the server; used to confirm rename, unpublish, duplicate and
     * delete.
     */
    static JSONObject serverItem(String id) {
        return StreamTesting.get("https://www.roomplanner.example/api/item?itm=" + id);
    }

    /** The designs grid of the profile's first page, laid out. */
    static GridView designsGrid(ProfilePageActivity profile) {
        GridView grid = (GridView) profile.findViewById(R.id.grid_list);
        // The await result is ignored, so a grid that never loads reaches callers empty and fails
        // on their getChildAt.
        Host.await(() -> grid.getChildCount() > 0, 5000);
        return grid;
    }

    @Test
    public void editDesignDialogRenamesUnpublishesDuplicatesDeletesAndOpens() throws Exception {
        Host host = Host.startApp();
        ProfilePageActivity profile = openOwnProfile(host, "anna@example.com", "secret1");
        // own designs: the featured one first, then D1005 (public), D1008 (private), D1011
        GridView grid = designsGrid(profile);
        // The seeded account has four designs, and index 1 is D1005 because the featured one sits
        // first.
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("D1005", ((Item) grid.getAdapter().getItem(1)).getItemID());

        // rename and unpublish
        grid.getChildAt(1).findViewById(R.id.editFlag).performClick();
        // The edit flag on a tile opens an EditDesignDialog for that tile's design.
        Dialog edit = ShadowDialog.getLatestDialog();
        assertTrue(edit instanceof EditDesignDialog);
        // A dialog has its own window, so the screenshot is taken from the dialog's decor view.
        StreamTesting.screenshot(edit.getWindow().getDecorView(), new File("target/screens/edit-design.png"));
        ((EditText) edit.findViewById(R.id.editDesignTitle)).setText("Green Office");
        ((CompoundButton) edit.findViewById(R.id.editDesignCheckBox)).setChecked(false);
        // Unchecking the box unpublishes the design; the server is polled until it has both the
        // new title and status 0.
        edit.findViewById(R.id.btnEditSave).performClick();
        assertTrue(Host.await(() -> "Green Office".equals(serverItem("D1005").optString("title"))
                && serverItem("D1005").optInt("status") == 0, 10000));

        // duplicate: the copy is on the server and first in the grid
        GridView grid2 = designsGrid(profile);
        // The grid is looked up again, because the adapter's views may have been rebuilt after the
        // save.
        grid2.getChildAt(1).findViewById(R.id.editFlag).performClick();
        Dialog dup = ShadowDialog.getLatestDialog();
        dup.findViewById(R.id.btnDuplicateDesign).performClick();
        // Duplication is confirmed on the server first (five assets) and only then in the grid.
        assertTrue(Host.await(() -> ownAssets().length() == 5, 10000));
        GridView grid3 = designsGrid(profile);
        assertTrue(Host.await(() -> grid3.getAdapter().getCount() == 5, 10000));
        // The copy is expected at position 0, carrying the renamed title.
        Item copy = (Item) designsGrid(profile).getAdapter().getItem(0);
        assertEquals("Green Office", serverItem(copy.getItemID()).optString("title"));

        // delete (confirmed): the design is gone from the server and the grid
        designsGrid(profile).getChildAt(0).findViewById(R.id.editFlag).performClick();
        // Delete asks for confirmation in an AlertDialog, and the positive button confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDeleteDesign).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server's lookup of the deleted copy is polled until its er field reads 124; the grid
        // then drops back to four designs.
        assertTrue(Host.await(() -> "124".equals(serverItem(copy.getItemID()).optString("er")), 10000));
        assertEquals(4, designsGrid(profile).getAdapter().getCount());

        // open: the design in the viewer, as one of the user's own designs
        designsGrid(profile).getChildAt(1).findViewById(R.id.editFlag).performClick();
        // The viewer's source extra and title identify it as this user's own design.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnEditDesign).performClick();
        FullScreenActivity viewer = host.awaitScreen(FullScreenActivity.class, 10000);
        assertEquals("my home mobile designs", viewer.getIntent().getStringExtra("source"));
        assertEquals("Green Office", ((TextView) viewer.findViewById(R.id.designTitle)).getText().toString());

        // the own (now private) design redesigns from its private details
        FullScreenViewerTest.drainStarted(viewer);
        // Earlier starts were drained just above, so the next started activity can only come from
        // Redesign.
        viewer.findViewById(R.id.btnRedesign).performClick();
        assertTrue(Host.await(() -> shadowOf(viewer).peekNextStartedActivity() != null, 20000));
        Intent tool = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ToolActivity.class.getName(), tool.getComponent().getClassName());
        // The tool receives the design id even though the design is now private.
        assertEquals("D1005", tool.getStringExtra("itemID"));
    }

    @Test
    public void publicProfileFromTheStreamShowsPublicDesignsDetailsAndTakesLikes() throws Exception {
        Host host = Host.startApp();
        // Ben logs in and reaches Anna's profile from a stream tile's author image, so the profile
        // is shown as someone else's.
        StreamTesting.logIn(host.top(), "ben@example.com", "secret2");
        host.top().findViewById(R.id.btnHome3D).performClick();
        DesignsStreamActivity stream = host.awaitScreen(DesignsStreamActivity.class, 20000);
        assertTrue(Host.await(() -> stream.getListView().getChildCount() > 0, 20000));
        // Tile 0 must be one of Anna's designs, as the name check below requires.
        StreamTesting.tile(stream.getListView(), 0).userImage.performClick();
        ProfilePageActivity profile = host.awaitScreen(ProfilePageActivity.class, 10000);
        assertNotNull(profile);
        TextView name = (TextView) profile.findViewById(R.id.profileUserNameHeader);
        assertTrue(Host.await(() -> "Anna Lee".equals(name.getText().toString()), 10000));

        // the public designs only, without edit flags
        GridView grid = designsGrid(profile);
        // Only three of Anna's four designs are public, and tiles on another user's profile hide
        // the edit flag.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.editFlag).getVisibility());
        Host.screenshot(profile, new File("target/screens/public-profile.png"));

        // a like from the grid reaches the server
        Item d1011 = (Item) grid.getAdapter().getItem(2);
        // The count is read before the click, so the wait checks for exactly one more like.
        int likes = StreamTesting.likes(d1011.getItemID());
        grid.getChildAt(2).findViewById(R.id.savedDesignLikes).performClick();
        assertTrue(Host.await(() -> StreamTesting.likes(d1011.getItemID()) == likes + 1, 10000));

        // the details page
        ((ViewPager) profile.findViewById(R.id.pager)).setCurrentItem(1);
        // The pager is moved directly rather than by tab click; the description view exists once
        // that page is built.
        Host.await(() -> profile.findViewById(R.id.profile_user_description_tv) != null, 5000);
        assertEquals("Small flat, big plans.", ((TextView) profile.findViewById(R.id.profile_user_description_tv)).getText().toString());
        // The edit button is hidden on another user's profile.
        assertEquals(View.GONE, profile.findViewById(R.id.edit_profile).getVisibility());
        Host.screenshot(profile, new File("target/screens/public-profile-details.png"));

        // the comment count opens the design with its comments
        ((ViewPager) profile.findViewById(R.id.pager)).setCurrentItem(0);
        // The comment counter opens the viewer with source "profile like cmt", and the viewer then
        // shows a CommentsPopup.
        designsGrid(profile).getChildAt(0).findViewById(R.id.savedDesignComments).performClick();
        FullScreenActivity viewer = host.awaitScreen(FullScreenActivity.class, 10000);
        assertEquals("profile like cmt", viewer.getIntent().getStringExtra("source"));
        assertTrue(Host.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                instanceof CommentsPopup, 5000));
    }

    @Test
    public void myProfileAndProfileDetailScreensStartFromTheirIntents() throws Exception {
        Host host = Host.startApp();
        // MyProfileActivity is launched directly by its intent, with no login.
        Activity my = host.launch(MyProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyProfileActivity.class));
        assertTrue(my.findViewById(R.id.icon_profile_head).isShown());
        my.findViewById(R.id.icon_profile_head).performClick();
        // The head icon opens ProfileDetailActivity; finishing it must bring MyProfileActivity
        // back on top.
        assertNotNull(host.awaitScreen(ProfileDetailActivity.class, 5000));
        host.top().finish();
        host.awaitScreen(MyProfileActivity.class, 5000);
        my.findViewById(R.id.icon_setting).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SettingsDialog2);
    }

    /**
     * Uses the current session id, so it only works while logged in; with no assets array it
     * returns null and the caller's length() throws.
     */
    static JSONArray ownAssets() {
        return StreamTesting.get("https://www.roomplanner.example/api/profile/me?s=" + AppState.sessionId)
                .optJSONArray("assets");
    }
}
