package com.evrinex.homestyler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import com.evrinex.homestyler.dialogs.SortPopupDialog;
import com.evrinex.homestyler.myhome.ProfilePageActivity;
import com.evrinex.homestyler.share.ShareMenuPopup;
import com.evrinex.homestyler.sso.LoginWelcomeActivity;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.CommentsPopup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The design stream: community designs and empty rooms from the server, paged, sorted, liked, shared. */
@RunWith(AppTestRunner.class)
public class DesignStreamTest {

    /**
     * Runs after each test so a login made in one test cannot turn the other test's logged-out
     * like into an immediate one.
     */
    @After
    public void logOut() {
        StreamTesting.logOut();
    }

    @Test
    public void communityStreamPagesLikesCommentsSharesAndOpensProfiles() throws Exception {
        Host host = Host.startApp();
        host.top().findViewById(R.id.btnHome3D).performClick();
        DesignsStreamActivity stream = host.awaitScreen(DesignsStreamActivity.class, 20000);
        assertNotNull(stream);
        // the first page holds general.dsChunk (10) of the 11 public designs, editors' pick first
        assertTrue(Host.await(() -> AppState.getInstance().furnitureItems.size() == 10, 20000));
        assertEquals("D1001", AppState.getInstance().furnitureItems.get(0).getItemID());
        ListView list = stream.getListView();
        // The result is deliberately not asserted. This only waits for the rows to be laid out
        // before the screenshot.
        Host.await(() -> list.getChildCount() > 0, 5000);
        Host.screenshot(stream, new File("target/screens/design-stream.png"));

        // offline, a scroll to the end fails; back online, the next scroll asks for that page again
        NetworkInfo mobile = ((ConnectivityManager) stream.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // The stream has to be back online before the next scroll, or that scroll fails as well.
        shadowOf(mobile).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        // Selecting the last row is what asks for the next page. The same move is repeated below
        // once back online.
        list.setSelection(stream.adapter.getCount() - 1);
        String noConnection = stream.getString(R.string.noconn);
        assertTrue(Host.await(() -> noConnection.equals(ShadowToast.getTextOfLatestToast()), 20000));
        shadowOf(mobile).setConnectionStatus(NetworkInfo.State.CONNECTED);

        // a scroll to the end loads the next page: the one design left, none twice
        list.setSelection(stream.adapter.getCount() - 1);
        assertTrue(Host.await(() -> AppState.getInstance().furnitureItems.size() == 11, 20000));
        // Eleven distinct ids from 11 items shows the failed page added nothing and the retry was
        // not appended twice.
        assertEquals(11, AppState.getInstance().furnitureItems.stream().map(i -> i.getItemID()).distinct().count());
        // tile() indexes the visible children, so the list is scrolled back until row 0 is the
        // first child again.
        list.setSelection(0);
        Host.await(() -> list.getFirstVisiblePosition() == 0, 5000);

        DesignStreamAdapter.ItemHolder tile = StreamTesting.tile(list, 0); // D1001, liked twice
        // logged out, a like opens the login screen; once logged in there, the like is made
        tile.likeCheck.performClick();
        assertNotNull(host.awaitScreen(LoginWelcomeActivity.class, 5000));
        StreamTesting.completeLogIn(host.top(), "anna@example.com", "secret1");
        // The fixture has two likes on D1001. A count of 3 shows the like was made after the
        // login, without a second tap.
        assertTrue(Host.await(() -> StreamTesting.likes("D1001") == 3, 10000));
        host.top().finish();
        host.awaitScreen(DesignsStreamActivity.class, 5000);
        // The same holder is checked after the return, so the like must reach the tile already on
        // screen.
        assertTrue(tile.likeCheck.isChecked());
        assertEquals("3", tile.likeCheck.getText().toString());

        // logged in, a tap takes the like back: the count goes down here and on the server
        tile.likeCheck.performClick();
        // Checked at once, before the server replies. Only the server count is awaited.
        assertEquals("2", tile.likeCheck.getText().toString());
        assertTrue(Host.await(() -> StreamTesting.likes("D1001") == 2, 10000));

        // share offers the share menu
        tile.shareButton.performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() instanceof ShareMenuPopup);

        // the user thumbnail opens that user's profile
        tile.userImage.performClick();
        Intent profile = shadowOf(stream).getNextStartedActivity();
        assertEquals(ProfilePageActivity.class.getName(), profile.getComponent().getClassName());
        // The extra's key is the package name plus ".current_user".
        assertEquals("u1001", profile.getStringExtra(stream.getPackageName() + ".current_user"));

        // the comment button opens the viewer with the comments
        tile.commentCheck.performClick();
        FullScreenActivity viewer = host.awaitScreen(FullScreenActivity.class, 10000);
        assertNotNull(viewer);
        assertTrue(Host.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() instanceof CommentsPopup, 5000));
    }

    @Test
    public void emptyRoomsFromTheNewDesignDialogSortByPopularity() throws Exception {
        Host host = Host.startApp();
        host.top().findViewById(R.id.btnHomeNewDesign).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.emptyRoomsBtn).performClick();
        DesignsStreamActivity stream = host.awaitScreen(DesignsStreamActivity.class, 20000);
        assertNotNull(stream);
        // empty rooms, newest first
        assertTrue(Host.await(() -> AppState.getInstance().furnitureItems.size() == 5, 20000));
        assertEquals("R2005", AppState.getInstance().furnitureItems.get(0).getItemID());
        assertEquals(stream.getString(R.string.empty_rooms), ((TextView) stream.findViewById(R.id.action_bar_title)).getText().toString());
        Host.screenshot(stream, new File("target/screens/empty-rooms.png"));

        // the sort popup: "Popular" reloads the stream with the most liked room first
        stream.findViewById(R.id.action_bar_ll_pre_type).performClick();
        Dialog sort = ShadowDialog.getLatestDialog();
        assertTrue(sort instanceof SortPopupDialog);
        ListView options = (ListView) sort.findViewById(R.id.room_type_list);
        // The sort dialog offers two options. Index 1 is "Popular".
        Host.await(() -> options.getChildCount() == 2, 5000);
        options.performItemClick(options.getChildAt(1), 1, 1);
        // the list is cleared while the new page is on its way
        assertTrue(Host.await(() -> !AppState.getInstance().furnitureItems.isEmpty()
                && "R2003".equals(AppState.getInstance().furnitureItems.get(0).getItemID()), 20000));
        assertEquals(5, AppState.getInstance().furnitureItems.size());
        // The label is the "sort by" format string filled with the "Popular" string.
        assertEquals(stream.getString(R.string.design_stream_sort_sort_by, stream.getString(R.string.design_stream_sort_popular)),
                ((TextView) stream.findViewById(R.id.action_bar_txt_pre_type)).getText().toString());
    }
}
