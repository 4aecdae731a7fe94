package com.evrinex.homestyler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;

import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.CommentsPopup;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The full-screen viewer (job 4): pager, likes list, comments, shopping list, share menu, redesign, articles. */
@RunWith(AppTestRunner.class)
public class FullScreenViewerTest {

    @After
    public void logOut() {
        StreamTesting.logOut();
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void viewerPagesAndCommentsWithRepliesReachTheServer() throws Exception {
        Host host = Host.startApp();
        host.top().findViewById(R.id.btnHome3D).performClick();
        DesignsStreamActivity stream = host.awaitScreen(DesignsStreamActivity.class, 20000);
        assertTrue(Host.await(() -> stream.getListView().getChildCount() > 0, 20000));
        StreamTesting.logIn(stream, "ben@example.com", "secret2");

        StreamTesting.tile(stream.getListView(), 0).image.performClick();
        FullScreenActivity viewer = host.awaitScreen(FullScreenActivity.class, 10000);
        assertNotNull(viewer);
        TextView title = (TextView) viewer.findViewById(R.id.designTitle);
        assertEquals("Bright Scandinavian Lounge", title.getText().toString());
        assertEquals("Anna Lee", ((TextView) viewer.findViewById(R.id.designerName)).getText().toString());
        Host.await(() -> false, 1000);
        Host.screenshot(viewer, new File("target/screens/t2-viewer.png"));

        // a swipe to the next page changes the header
        ((android.support.v4.view.ViewPager) viewer.findViewById(R.id.viewSwitcher)).setCurrentItem(1);
        Host.await(() -> false, 300);
        assertEquals(AppState.getInstance().furnitureItems.get(1).getTitle(), title.getText().toString());
        ((android.support.v4.view.ViewPager) viewer.findViewById(R.id.viewSwitcher)).setCurrentItem(0);
        Host.await(() -> false, 300);

        // the comments popup lists the server's comments, newest first, with the reply marked
        viewer.findViewById(R.id.btnComments).performClick();
        assertTrue(Host.await(() -> latestPopup() instanceof CommentsPopup, 5000));
        CommentsPopup popup = (CommentsPopup) latestPopup();
        ListView comments = commentsList(popup);
        assertTrue(Host.await(() -> comments.getAdapter().getCount() == 3, 10000));
        StreamTesting.screenshot(popup.getContentView(), new File("target/screens/t2-comments.png"));

        // a new comment is shown at once and stored by the server
        EditText input = (EditText) popup.getContentView().findViewById(R.id.edt_comment);
        input.setText("Great colours");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(4, comments.getAdapter().getCount());
        assertTrue(Host.await(() -> serverComments("D1001").length() == 4, 10000));
        assertEquals("Great colours", serverComments("D1001").optJSONObject(0).optString("body"));
        assertEquals("4", ((TextView) viewer.findViewById(R.id.btnComments)).getText().toString());

        // a tap on a row turns the box into a reply to that comment
        Host.await(() -> comments.getChildCount() >= 4, 5000);
        comments.getChildAt(3).performClick(); // "Love the plant!" by Ben Carter
        assertEquals("@Ben Carter", input.getHint().toString());
        input.setText("Thanks!");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(Host.await(() -> serverComments("D1001").length() == 5, 10000));
        assertEquals("Ben Carter", serverComments("D1001").optJSONObject(0).optJSONObject("inReplyTo")
                .optJSONObject("author").optString("displayName"));
    }

    static JSONArray serverComments(String id) {
        return StreamTesting.get("https://www.roomplanner.example/api/comments?id=" + id + "&limit=10&offset=1").optJSONArray("comments");
    }

    static ListView commentsList(CommentsPopup popup) {
        android.view.ViewGroup layout = (android.view.ViewGroup) popup.getContentView().findViewById(R.id.commentsBarRelativeLayout);
        return (ListView) layout.getChildAt(0);
    }
}
