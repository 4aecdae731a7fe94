/*
 * Robolectric tests that walk the app from Home through the design stream into FullScreenActivity
 * and check the viewer against the test server. They cover the pager, comments and replies, likes
 * and likers, the shopping list, sharing, redesign and a competition article. Server state is set
 * up and read back through StreamTesting's get and post, which log in directly with a session
 * token "s" and do not touch the app's own login. Each test waits on Host.await polls instead of
 * fixed sleeps. The static helpers for swiping, draining recorded starts and decoding pixels or QR
 * codes are package-visible so other tests can reuse them.
 */
package com.evrinex.homestyler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import com.evrinex.homestyler.myhome.ProfilePageActivity;
import com.evrinex.homestyler.share.QrCodePopup;
import com.evrinex.homestyler.share.ShareMenuPopup;
import com.evrinex.homestyler.share.SharePopup;
import com.evrinex.homestyler.shoppinglist.ShoppingListDialog;
import com.evrinex.homestyler.shoppinglist.ShoppingListProduct;
import com.evrinex.homestyler.sso.LoginWelcomeActivity;
import com.evrinex.homestyler.struct.CommentListResult;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.CommentsPopup;
import com.evrinex.homestyler.util.parsedObjects.Item;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The full-screen viewer: pager, likes list, comments, shopping list, share menu, redesign, articles. */
@RunWith(AppTestRunner.class)
public class FullScreenViewerTest {

    /**
     * Several tests log a user in through completeLogIn, while others expect the login screen when
     * a logged-out user likes or comments, so every test must end logged out.
     */
    @After
    public void logOut() {
        StreamTesting.logOut();
    }

    /** Home -> 3D designs -> the stream's first design, in the viewer. */
    static FullScreenActivity openFirstDesign(Host host) {
        host.top().findViewById(R.id.btnHome3D).performClick();
        DesignsStreamActivity stream = host.awaitScreen(DesignsStreamActivity.class, 20000);
        // tile(list, 0) reads the first row on screen, so the click waits until the list has laid
        // out at least one child.
        assertTrue(Host.await(() -> stream.getListView().getChildCount() > 0, 20000));
        StreamTesting.tile(stream.getListView(), 0).image.performClick();
        return host.awaitScreen(FullScreenActivity.class, 10000);
    }

    /**
     * Robolectric records each popup window shown on the application's shadow, and this returns
     * the most recent one, whichever screen showed it.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void viewerPagesAndCommentsWithLoginAndRepliesReachTheServer() throws Exception {
        Host host = Host.startApp();
        FullScreenActivity viewer = openFirstDesign(host);
        assertNotNull(viewer);
        TextView title = (TextView) viewer.findViewById(R.id.designTitle);
        assertEquals("Bright Scandinavian Lounge", title.getText().toString());
        assertEquals("Anna Lee", ((TextView) viewer.findViewById(R.id.designerName)).getText().toString());
        Host.awaitQuiet();
        Host.screenshot(viewer, new File("target/screens/viewer.png"));

        // a swipe to the next page changes the header
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewSwitcher);
        // Dragging from 80% to 10% of the width moves left, so the pager advances from page 0 to
        // page 1 and the header shows the second design.
        swipe(pager, 0.8f, 0.1f);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Calm Bedroom", title.getText().toString());

        // its comments come in pages of 10: the end of the list loads the next page
        String chloe = StreamTesting.post("https://www.roomplanner.example/api/user/login",
                "{\"e\":\"chloe@example.com\",\"p\":\"secret3\"}").optString("s");
        for (int i = 1; i <= 11; i++) {
            StreamTesting.post("https://www.roomplanner.example/api/comment", "{\"s\":\"" + chloe + "\",\"itm\":\"D1002\",\"txt\":\"Note " + i + "\"}");
        }
        viewer.findViewById(R.id.btnComments).performClick();
        assertTrue(Host.await(() -> latestPopup() instanceof CommentsPopup, 5000));
        ListView page = commentsList((CommentsPopup) latestPopup());
        assertTrue(Host.await(() -> page.getAdapter().getCount() == 10, 10000));
        // Scrolling to row 9, the last of the first page, asks for the next page. Each poll idles
        // the main looper 100 ms so the smooth scroll advances and the reply is delivered. The
        // poll's result is not asserted; the exact count of 12 checked next also shows that no
        // page was added twice.
        page.smoothScrollToPosition(9);
        Host.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return page.getAdapter().getCount() >= 12;
        }, 10000);
        assertEquals(12, page.getAdapter().getCount());
        // Newest first, the 11 new notes fill indexes 0 to 10, so index 11 is the comment D1002
        // already had.
        assertEquals("So calm.", ((CommentListResult.CommentsBean) page.getAdapter().getItem(11)).getBody());
        latestPopup().dismiss();
        // The reverse drag, from 10% to 80%, takes the pager back to page 0 and the first design.
        swipe(pager, 0.1f, 0.8f);
        assertEquals("Bright Scandinavian Lounge", title.getText().toString());

        // the comments popup lists the server's comments, newest first, with the reply marked
        viewer.findViewById(R.id.btnComments).performClick();
        assertTrue(Host.await(() -> latestPopup() instanceof CommentsPopup, 5000));
        CommentsPopup popup = (CommentsPopup) latestPopup();
        ListView comments = commentsList(popup);
        // D1001 starts with 3 comments on the server.
        assertTrue(Host.await(() -> comments.getAdapter().getCount() == 3, 10000));
        StreamTesting.screenshot(popup.getContentView(), new File("target/screens/comments.png"));

        // an empty comment is refused; logged out, a comment asks for the login and keeps the text
        EditText input = (EditText) popup.getContentView().findViewById(R.id.edt_comment);
        // Text that is only spaces is refused with a toast before any login check, and the toast
        // is read at once, with no wait.
        input.setText("  ");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(viewer.getString(R.string.error_no_text_in_comment), ShadowToast.getTextOfLatestToast());
        input.setText("Great colours");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNotNull(host.awaitScreen(LoginWelcomeActivity.class, 5000));
        StreamTesting.completeLogIn(host.top(), "ben@example.com", "secret2");
        // After the login the box still holds the unsent text, so the same text can be sent again.
        assertTrue(Host.await(() -> "Great colours".equals(input.getText().toString()), 10000));
        // Closing the login screen returns to the viewer that opened it.
        host.top().finish();
        host.awaitScreen(FullScreenActivity.class, 5000);

        // logged in, the comment is shown at once and stored by the server
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The row is added at once, without waiting for the server, so 3 becomes 4 synchronously.
        // The server's list is newest first, so index 0 is the new comment.
        assertEquals(4, comments.getAdapter().getCount());
        assertTrue(Host.await(() -> serverComments("D1001").length() == 4, 10000));
        assertEquals("Great colours", serverComments("D1001").optJSONObject(0).optString("body"));
        assertEquals("Ben Carter", serverComments("D1001").optJSONObject(0).optJSONObject("author").optString("displayName"));
        assertEquals("4", ((TextView) viewer.findViewById(R.id.btnComments)).getText().toString());

        // a tap on a row turns the box into a reply to that comment
        Host.await(() -> comments.getChildCount() >= 4, 5000);
        // With 4 rows newest first, index 3 is the oldest, an existing comment by Ben. The await
        // before it lets the list lay out all four rows.
        comments.getChildAt(3).performClick(); // "Love the plant!" by Ben Carter
        assertEquals("@Ben Carter", input.getHint().toString());
        input.setText("Thanks!");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(Host.await(() -> serverComments("D1001").length() == 5, 10000));
        // The reply is stored with an inReplyTo object whose author is the person whose row was
        // tapped.
        assertEquals("Ben Carter", serverComments("D1001").optJSONObject(0).optJSONObject("inReplyTo")
                .optJSONObject("author").optString("displayName"));
        popup.dismiss();

        // Ben likes this design: the heart takes the like back, here and on the server
        CheckedTextView like = (CheckedTextView) viewer.findViewById(R.id.btnLikes);
        // Ben is logged in and already likes D1001, so the heart starts checked. Taking the like
        // back drops the count from 2 to 1.
        assertTrue(like.isChecked());
        like.performClick();
        assertEquals("1", like.getText().toString());
        assertTrue(Host.await(() -> StreamTesting.likes("D1001") == 1, 10000));

        // the designer's picture opens the designer's profile
        drainStarted(viewer);
        // Starts recorded earlier, such as the login screen, were drained first, so the next
        // recorded start is the profile.
        viewer.findViewById(R.id.userThumb).performClick();
        Intent profile = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ProfilePageActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("u1001", profile.getStringExtra(viewer.getPackageName() + ".current_user"));
    }

    @Test
    public void viewerListsLikersShowsTheShoppingListSharesAndRedesigns() throws Exception {
        Host host = Host.startApp();
        host.top().findViewById(R.id.btnHome3D).performClick();
        DesignsStreamActivity stream = host.awaitScreen(DesignsStreamActivity.class, 20000);
        assertTrue(Host.await(() -> stream.getListView().getChildCount() > 0, 20000));

        // opened with the likes (as a like after login reopens it): the users who like the design
        Item first = AppState.getInstance().furnitureItems.get(0);
        // The viewer is opened directly with the stream's first item instead of by a tap on the
        // tile.
        AppUtils2.openFullScreen(stream, first, false, true, "1", "designs stream", true);
        FullScreenActivity viewer = host.awaitScreen(FullScreenActivity.class, 10000);
        ListView likers = (ListView) viewer.findViewById(R.id.usersLikeDesignList);
        // The adapter may still be null until the likers arrive, so it is checked before the count
        // is read. D1001 has two likers, listed Chloe then Ben.
        assertTrue(Host.await(() -> likers.getAdapter() != null && likers.getAdapter().getCount() == 2, 10000));
        Host.await(() -> likers.getChildCount() == 2, 5000);
        assertEquals("Chloe Wang", ((TextView) likers.getChildAt(0).findViewById(R.id.usersLikeDesignName)).getText().toString());
        assertEquals("Ben Carter", ((TextView) likers.getChildAt(1).findViewById(R.id.usersLikeDesignName)).getText().toString());
        Host.screenshot(viewer, new File("target/screens/likers.png"));

        // the product list: the design's products from its details, each row with its own product's
        // picture and vendor's icon, however often the list is filled
        for (int open = 0; open < 4; open++) {
            // The dialog is opened four times so the rows are filled again each time. On every
            // pass each row must still show its own product's pictures.
            viewer.findViewById(R.id.prod_list_main_rl).performClick();
            assertTrue(Host.await(() -> ShadowDialog.getLatestDialog() instanceof ShoppingListDialog
                    && ShadowDialog.getLatestDialog().isShowing(), 10000));
            Dialog products = ShadowDialog.getLatestDialog();
            ListView productList = (ListView) products.findViewById(R.id.shoppingListView);
            assertEquals(3, productList.getAdapter().getCount());
            // Waiting until things are quiet lets every row be laid out and the image loaders
            // finish before rows and pictures are compared.
            Host.awaitQuiet();
            assertEquals(3, productList.getChildCount());
            for (int i = 0; i < 3; i++) {
                ShoppingListProduct product = (ShoppingListProduct) productList.getAdapter().getItem(i);
                View row = productList.getChildAt(i);
                // The centre colour of the picture downloaded from the product's URL must equal
                // the centre colour of the view's bitmap background. The product name serves as
                // the assertion message.
                assertEquals(product.name, centre(product.getThumbnailUrl()), centre(row.findViewById(R.id.shoppingListThumb)));
                assertEquals(product.vendor, centre(product.vendorUrl), centre(row.findViewById(R.id.shoppingListBrandIcon)));
            }
            StreamTesting.screenshot(productList, new File("target/screens/shopping-list.png"));
            products.dismiss();
        }

        // share: WeChat missing is told, the QR code holds the share URL, "more" lists the other apps
        String shareUrl = "https://www.roomplanner.example/share/design?id=D1001";
        viewer.findViewById(R.id.tool_share).performClick();
        ShareMenuPopup menu = (ShareMenuPopup) latestPopup();
        StreamTesting.screenshot(menu.getContentView(), new File("target/screens/share-menu.png"));
        menu.getContentView().findViewById(R.id.bt_weixin).performClick();
        // No package with WeChat's name is installed yet, so the WeChat button only shows the
        // suggestion toast.
        assertEquals(viewer.getString(R.string.weixinsuggest), ShadowToast.getTextOfLatestToast());

        // Registering a package under WeChat's package name on the shadow package manager is
        // enough for the app's installed check to find it.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        shadowOf(viewer.getPackageManager()).installPackage(wechat);
        // with WeChat on the device, the WeChat SDK hands the page to WeChat's chat share
        drainStarted(viewer);
        viewer.findViewById(R.id.tool_share).performClick();
        ((ShareMenuPopup) latestPopup()).getContentView().findViewById(R.id.bt_weixin).performClick();
        Intent wx = shadowOf(viewer).getNextStartedActivity();
        assertEquals("com.tencent.mm", wx.getComponent().getPackageName());
        // The extras are read by the key names the WeChat SDK uses: the page URL, the design title
        // and scene 0.
        assertEquals(shareUrl, wx.getStringExtra("_wxwebpageobject_webpageUrl"));
        assertEquals("Bright Scandinavian Lounge", wx.getStringExtra("_wxobject_title"));
        assertEquals(0, wx.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));

        viewer.findViewById(R.id.tool_share).performClick();
        ((ShareMenuPopup) latestPopup()).getContentView().findViewById(R.id.bt_qrcode).performClick();
        assertTrue(latestPopup() instanceof QrCodePopup);
        // The QR popup's image is decoded with ZXing and must hold exactly the share URL.
        Bitmap qr = ((BitmapDrawable) ((ImageView) latestPopup().getContentView().findViewById(R.id.qrcode)).getDrawable()).getBitmap();
        assertEquals(shareUrl, decodeQr(qr));
        StreamTesting.screenshot(latestPopup().getContentView(), new File("target/screens/qrcode.png"));
        latestPopup().dismiss();

        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        mail.nonLocalizedLabel = "Mail";
        // Registering one resolver for a text/plain ACTION_SEND gives the "more" grid exactly one
        // app to list.
        shadowOf(viewer.getPackageManager()).addResolveInfoForIntent(send, mail);
        viewer.findViewById(R.id.tool_share).performClick();
        ((ShareMenuPopup) latestPopup()).getContentView().findViewById(R.id.bt_more).performClick();
        assertTrue(latestPopup() instanceof SharePopup);
        GridView apps = (GridView) latestPopup().getContentView().findViewById(R.id.gridview);
        assertEquals(1, apps.getAdapter().getCount());
        Host.await(() -> apps.getChildCount() == 1, 5000);
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        // This start is read from the application's shadow, not the viewer's, because that is
        // where it is recorded.
        Intent shared = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.example.mail.Compose", shared.getComponent().getClassName());
        // The shared text begins with the share URL; anything after the URL is not checked.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith(shareUrl));

        // redesign: the design's details open the tool with its scene
        drainStarted(viewer);
        viewer.findViewById(R.id.btnRedesign).performClick();
        // The tool opens only after the design's details arrive from the server, so the test polls
        // for a recorded start first.
        assertTrue(Host.await(() -> shadowOf(viewer).peekNextStartedActivity() != null, 20000));
        Intent tool = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ToolActivity.class.getName(), tool.getComponent().getClassName());
        // Both sides are parsed as JSON, so the server's content and the intent extra are compared
        // by structure, not by their exact text or whitespace.
        assertEquals(JsonParser.parseString(StreamTesting.get("https://www.roomplanner.example/api/item?itm=D1001").optString("content")),
                JsonParser.parseString(tool.getStringExtra("content")));
    }

    @Test
    public void likeAskedForLoggedOutIsMadeAfterTheLogin() {
        Host host = Host.startApp();
        FullScreenActivity viewer = openFirstDesign(host);
        viewer.findViewById(R.id.btnLikes).performClick();
        assertNotNull(host.awaitScreen(LoginWelcomeActivity.class, 5000));
        StreamTesting.completeLogIn(host.top(), "anna@example.com", "secret1");
        // After the login the pending like is sent: the server count goes from 2 to 3 and the
        // heart is checked.
        assertTrue(Host.await(() -> StreamTesting.likes("D1001") == 3, 10000));
        assertTrue(((CheckedTextView) viewer.findViewById(R.id.btnLikes)).isChecked());
    }

    @Test
    public void redesignOfADesignDeletedMeanwhileSaysItIsGone() throws Exception {
        Host host = Host.startApp();
        FullScreenActivity viewer = openFirstDesign(host);

        // the owner deletes the design while it is shown
        String anna = StreamTesting.post("https://www.roomplanner.example/api/user/login",
                "{\"e\":\"anna@example.com\",\"p\":\"secret1\"}").optString("s");
        // The status change goes straight to the server under Anna's session, so the viewer still
        // shows the design it loaded.
        StreamTesting.post("https://www.roomplanner.example/api/design/status", "{\"s\":\"" + anna + "\",\"id\":\"D1001\",\"status\":\"2\"}");
        drainStarted(viewer);
        viewer.findViewById(R.id.btnRedesign).performClick();
        String gone = viewer.getString(R.string.design_not_found);
        assertTrue(Host.await(() -> gone.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // After the toast no activity start is recorded, so the tool was never opened.
        assertEquals(null, shadowOf(viewer).getNextStartedActivity());
    }

    @Test
    public void competitionArticleOpensFromItsDetailsInTheWebView() throws Exception {
        Host host = Host.startApp();
        // Home's competition button opens the article by id: its details, then the article page
        host.top().findViewById(R.id.competition).performClick();
        // Each poll calls host.step before reading the top activity. It waits until the top is the
        // viewer opened with the source "from article", not any other FullScreenActivity.
        assertTrue(Host.await(() -> {
            host.step();
            return host.top() instanceof FullScreenActivity && "from article".equals(host.top().getIntent().getStringExtra("source"));
        }, 20000));
        FullScreenActivity article = (FullScreenActivity) host.top();
        assertEquals("Design Competition: Small Spaces", ((TextView) article.findViewById(R.id.designTitle)).getText().toString());
        // The article's WebView has no id lookup here, so it is found by walking the decor view.
        WebView web = findWebView(article.getWindow().getDecorView());
        assertNotNull(web);
        assertEquals("https://www.roomplanner.example/articles/A3001.html", shadowOf(web).getLastLoadedUrl());

        // share, with the article's web page shown, offers the share menu
        article.findViewById(R.id.tool_share).performClick();
        assertTrue(latestPopup() instanceof ShareMenuPopup);
    }

    /**
     * Depth-first search: it returns the first WebView met in child order, or null if the tree
     * holds none.
     */
    static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) view).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    /** A finger moving across the view from one fraction of its width to another. */
    static void swipe(View view, float from, float to) {
        // One down, ten moves 20 ms apart, then an up at 220 ms, all at half height. From 0.8 to
        // 0.1 on a 1000-px view, the first move is at 1000 × (0.8 − 0.7 × 0.1) = 730 and the tenth
        // at 100.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() * from, y, 0));
        for (int i = 1; i <= 10; i++) {
            float x = view.getWidth() * (from + (to - from) * i / 10f);
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, view.getWidth() * to, y, 0));
        // Idling the main looper for a second lets the pager finish settling on its new page
        // before the caller reads getCurrentItem.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** Forgets the activity starts recorded so far. */
    static void drainStarted(Activity activity) {
        // Each call removes one recorded start, so the empty loop runs until none are left.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // earlier starts are not looked at
        }
    }

    /** The centre colour of the picture at a URL, or of the picture a loader put on a view. */
    static int centre(Object urlOrView) throws Exception {
        Bitmap bitmap;
        if (urlOrView instanceof View) {
            // A view must have a BitmapDrawable as its background; any other background fails this
            // cast.
            bitmap = ((BitmapDrawable) ((View) urlOrView).getBackground()).getBitmap();
        } else {
            try (InputStream in = new URL((String) urlOrView).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
        }
        // Both branches sample the same central pixel, (width/2, height/2) with integer division,
        // so a 5×5 bitmap is read at (2,2).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    static String decodeQr(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // The pixels are copied row by row with a stride equal to the width, the layout
        // RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        // ZXing throws if no code is found, so a QR image that cannot be read fails the test with
        // an exception.
        return new MultiFormatReader().decode(binary).getText();
    }

    static JSONArray serverComments(String id) {
        // Reads the first 10 of the item's comments from the server, newest first. optJSONArray
        // gives null if the reply has no "comments" array.
        return StreamTesting.get("https://www.roomplanner.example/api/comments?id=" + id + "&limit=10&offset=1").optJSONArray("comments");
    }

    static ListView commentsList(CommentsPopup popup) {
        ViewGroup layout = (ViewGroup) popup.getContentView().findViewById(R.id.commentsBarRelativeLayout);
        // The comments ListView is taken as the first child of this layout, so the helper depends
        // on that child order.
        return (ListView) layout.getChildAt(0);
    }
}
