/*
 * Runs the 3D tool through its main flows against the stub server: a design opened by redesign,
 * gesture editing, the product tag bar, adding and duplicating from the catalog, the style-wall
 * pickers, clean room and real scale, saving, autosave on relaunch, and leaving with unsaved
 * changes. openDesign walks Home, stream, full screen and redesign to reach the tool. The model
 * count is read from the delete tags, which are TextViews with a String tag in the main frame, and
 * select taps just beside a tag to pick its model. Because rendering and fetching are
 * asynchronous, the tests keep drawing frames and waiting for quiet before reading views, and they
 * check saves against what the server returns for the newest design.
 */
package com.evrinex.homestyler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.evrinex.homestyler.controls.colorPicker.WallOrFloorDialog;
import com.evrinex.homestyler.dialogs.SaveDesignDialog;
import com.evrinex.homestyler.prods.ProductsCatalogActivity;
import com.evrinex.homestyler.prods.ProductsCatalogTest;
import com.evrinex.homestyler.share.ShareMenuPopup;
import com.evrinex.homestyler.sso.LoginActivity;
import com.evrinex.homestyler.sso.LoginWelcomeActivity;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.Vector2D;
import com.evrinex.homestyler.util.immersive.ImmersiveDialog;
import com.evrinex.homestyler.util.parsedObjects.Item;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer;

/**
 * The 3D tool, opened with a design from the stream's redesign: the scene and its models,
 * editing by gestures and the product tag bar, adding from the catalog, style wall, clean room,
 * real scale, save (login, save dialog, capture chain, upload), share, exit and autosave.
 */
@RunWith(AppTestRunner.class)
public class ToolActivityTest {

    /** Each test starts logged out, as after a fresh install (the session is process state). */
    @Before
    public void loggedOut() {
        // With no session, pressing save leads to the login welcome screen, which the save tests
        // go through.
        AppState.sessionId = null;
    }

    /**
     * Depth-first search for the first view whose tag under key is an Item with the given id. The
     * root is checked before its children, and null comes back when nothing matches, such as while
     * the stream's tiles are still loading.
     */
    static View findTagged(View v, int key, String itemId) {
        Object tag = v.getTag(key);
        if (tag instanceof Item && itemId.equals(((Item) tag).getItemID())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findTagged(g.getChildAt(i), key, itemId);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Home -> design stream -> the design's full screen -> redesign: the tool with the design's scene. */
    static ToolActivity openDesign(Host host, String itemId) {
        // Expects the top screen to be Home, whose 3D button opens the stream.
        host.top().findViewById(R.id.btnHome3D).performClick();
        DesignsStreamActivity stream = host.awaitScreen(DesignsStreamActivity.class, 10000);
        assertNotNull(stream);
        View[] tile = new View[1];
        // The assignment inside the condition keeps the found tile in the array, the only place
        // the lambda can write to; polling lasts until the tile is laid out or 15 seconds pass.
        Host.await(() -> (tile[0] = findTagged(stream.getWindow().getDecorView(), R.id.itemId, itemId)) != null, 15000);
        assertNotNull("tile " + itemId, tile[0]);
        tile[0].performClick();
        FullScreenActivity full = host.awaitScreen(FullScreenActivity.class, 10000);
        assertNotNull(full);
        Host.await(() -> full.findViewById(R.id.btnRedesign).isShown(), 10000);
        full.findViewById(R.id.btnRedesign).performClick();
        ToolActivity tool = host.awaitScreen(ToolActivity.class, 20000);
        assertNotNull(tool);
        return tool;
    }

    /** The delete tags ("x" at each model's screen position) the delete button shows, by model name. */
    public static List<TextView> deleteTags(ToolActivity tool) {
        // The delete button makes the tool show the tags. They are then collected as the frame's
        // TextView children with a String tag, which tagOf later matches by product id prefix.
        tool.findViewById(R.id.tool_delete_items).performClick();
        List<TextView> tags = new ArrayList<TextView>();
        FrameLayout frame = tool.findViewById(R.id.mainFrameLayout);
        for (int i = 0; i < frame.getChildCount(); i++) {
            View c = frame.getChildAt(i);
            if (c instanceof TextView && c.getTag() instanceof String) tags.add((TextView) c);
        }
        return tags;
    }

    /**
     * The number of models in the room: a tap (the gesture detector's tap call) on empty floor
     * clears the selection, then the delete tags are counted.
     */
    public static int models(ToolActivity tool) {
        // The tap lands 5 pixels in from the frame's left and bottom edges, taken as empty floor,
        // so any selection is cleared; frames lets the tool redraw before the tags are counted.
        tool.onSingleTap(5, tool.findViewById(R.id.mainFrameLayout).getHeight() - 5);
        frames(tool);
        return deleteTags(tool).size();
    }

    /** Taps the model of the product just beside its delete tag's corner, at the model's centre. */
    static void select(ToolActivity tool, String productId) {
        models(tool);
        // The tag's left and top margins place its corner; the tap 4 pixels up and left of it is
        // the point on the model.
        FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) tagOf(deleteTags(tool), productId).getLayoutParams();
        tool.onSingleTap(at.leftMargin - 4, at.topMargin - 4);
        frames(tool);
    }

    /** The floating buttons by the selected product: [0] opens its tag bar, [1] lifts it. */
    static View[] productButtons(ToolActivity tool) {
        // Collects every ImageButton child of the frame in child order; callers use index 0 as the
        // tag bar button and index 1 as the lift button.
        List<View> b = new ArrayList<View>();
        ViewGroup frame = tool.findViewById(R.id.mainFrameLayout);
        for (int i = 0; i < frame.getChildCount(); i++) if (frame.getChildAt(i) instanceof ImageButton) b.add(frame.getChildAt(i));
        return b.toArray(new View[0]);
    }

    public static TextView tagOf(List<TextView> tags, String productId) {
        // A tag's string starts with its product id, so a prefix match finds it; when a product
        // has duplicates, the first tag in list order wins.
        for (TextView t : tags) if (((String) t.getTag()).startsWith(productId)) return t;
        return null;
    }

    static void touch(ToolActivity tool, int action, float x, float y) {
        // The down time and the event time are the same uptime value, and the last argument is the
        // meta state; the event goes through the activity's dispatchTouchEvent, so its gesture
        // handling sees it.
        long t = SystemClock.uptimeMillis();
        tool.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    public static void frames(ToolActivity tool) {
        // Draws and settles four times in a row, so that work posted by one frame, which then
        // needs another frame, also finishes before the caller reads the views.
        for (int i = 0; i < 4; i++) {
            Host.drawFrames(tool);
            Host.awaitQuiet();
        }
    }

    static void login(Host host, String email, String password) {
        // Goes from the login welcome screen to the form and submits it; the result is not
        // awaited, so callers poll for what follows.
        host.awaitScreen(LoginWelcomeActivity.class, 5000).findViewById(R.id.sso_wel_login).performClick();
        LoginActivity login = host.awaitScreen(LoginActivity.class, 5000);
        ((EditText) login.findViewById(R.id.sso_edt_username)).setText(email);
        ((EditText) login.findViewById(R.id.sso_edt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    static <T extends Dialog> T shown(Class<T> type) {
        // Looks through every dialog Robolectric has shown, in its list order, and returns the
        // first of the type that is still showing, or null.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (type.isInstance(d) && d.isShowing()) return type.cast(d);
        return null;
    }

    static String get(String url) throws Exception {
        // getInputStream throws for a status of 400 or above, so a server error fails the calling
        // test.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** The room type list of the save dialog: picks the entry at the position. */
    static void pickRoom(Dialog save, int position) {
        // The room title opens a popup list, taken as the application's latest popup window; the
        // item click passes the position as both position and id.
        save.findViewById(R.id.saveDesignSelectRoomTitle).performClick();
        PopupWindow rooms = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = rooms.getContentView().findViewById(R.id.PopUpViewList);
        list.performItemClick(null, position, position);
    }

    static String error(Dialog save) {
        TextView error = save.findViewById(R.id.save_design_error_tv);
        // Null when the error text is hidden, so a save with no field errors compares as null.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    /** The server's details of the newest public design. */
    static JSONObject newestDesign() throws Exception {
        // Takes the id of the first item in a one-item designs listing, then fetches that item's
        // full details by id.
        String id = new JSONObject(get(StubServer.BASE + "/api/designs?ft=1&s=d&count=1")).getJSONArray("items").getJSONObject(0).getString("id");
        return new JSONObject(get(StubServer.BASE + "/api/item?itm=" + id));
    }

    static JSONObject model(JSONObject scene, String productId) throws Exception {
        // Linear search by productId; returns the first match, or null if no model has the
        // product.
        JSONArray models = scene.getJSONArray("models");
        for (int i = 0; i < models.length(); i++) {
            if (productId.equals(models.getJSONObject(i).getString("productId"))) return models.getJSONObject(i);
        }
        return null;
    }

    /**
     * Opens design D1001 with its three models and edits the coffee table. The test checks the tag
     * bar's title, a pinch, a turn, a lift and a drag, then that share asks to save first. It then
     * saves through login and the save dialog's field checks and reads the stored scene back from
     * the server.
     */
    @Test
    public void redesignLoadsTheSceneEditsItAndSavesIt() throws Exception {
        Host host = Host.startApp();
        ToolActivity tool = openDesign(host, "D1001");
        // each product's model archive is fetched, decrypted and placed: a delete tag per model
        Host.await(() -> { frames(tool); return models(tool) == 3; }, 15000);
        assertEquals(3, models(tool));

        // a tap selects the table; its tag bar shows the catalog's product list answer
        String table = "c0ffee01-0000-4000-8000-000000000003";
        select(tool, table);
        // Index 0 of the floating buttons is the tag bar button, which shows once a product is
        // selected.
        productButtons(tool)[0].performClick();
        TextView title = tool.findViewById(R.id.productTagTitle);
        // The title fills in once the catalog's answer arrives, so it is polled before the
        // assertion.
        Host.await(() -> "Oak Coffee Table".equals(title.getText().toString()), 10000);
        assertEquals("Oak Coffee Table", title.getText().toString());

        // pinch, two-finger turn, three-finger lift, then a drag to the right
        FrameLayout.LayoutParams at = at(tagOf(deleteTags(tool), table));
        // The model's tap point, 4 pixels up and left of its tag corner, also serves as the finger
        // position for the gestures below.
        float x = at.leftMargin - 4, y = at.topMargin - 4;
        select(tool, table);
        // onPinch(120, 100) gives the table the saved scale of 1.2 checked after the save, that is
        // 120 divided by 100.
        tool.onPinch(120, 100);
        frames(tool);
        // The turn makes the saved yRot non-zero; the model ending 0001 is not selected and keeps
        // yRot 0.
        tool.onTwoFingerRotate(0.3f, 0.1f, new Vector2D(10, 0), new Vector2D(10, 2));
        frames(tool);
        // The lift's last two points are the tap point and the point 60 pixels above it; the saved
        // y above 0 is checked after the save.
        tool.onTwoFingerLift(new Vector2D(0, 0), new Vector2D(0, 0), new Vector2D(x, y - 60), new Vector2D(x, y));
        frames(tool);
        // A down, a move on the same spot, then a move 30 pixels to the right drag the selected
        // table; the saved x above 0.1 is checked after the save.
        touch(tool, MotionEvent.ACTION_DOWN, x, y);
        touch(tool, MotionEvent.ACTION_MOVE, x, y);
        touch(tool, MotionEvent.ACTION_MOVE, x + 30, y);
        frames(tool);
        touch(tool, MotionEvent.ACTION_UP, x + 30, y);

        // two fingers moved straight up side by side lift it: its delete tag rises on the screen
        select(tool, table);
        // The tag's top margin before the two-finger lift is the baseline for the check below.
        int top = at(tagOf(deleteTags(tool), table)).topMargin;
        PhotoJobsTest.fingers(tool, MotionEvent.ACTION_DOWN, x, y);
        // ACTION_POINTER_DOWN with pointer index 1 shifted into the action bits adds a second
        // finger 100 pixels to the right; the loop then sends three moves, with both fingers at 0,
        // 50 and 100 pixels up.
        PhotoJobsTest.fingers(tool, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + 100, y);
        for (int dy = 0; dy <= 100; dy += 50) PhotoJobsTest.fingers(tool, MotionEvent.ACTION_MOVE, x, y - dy, x + 100, y - dy);
        frames(tool);
        // A smaller top margin means the tag, and with it the model, rose on the screen.
        assertTrue(at(tagOf(deleteTags(tool), table)).topMargin < top);
        // The second finger lifts, then the first, so the gesture ends before the share click.
        PhotoJobsTest.fingers(tool, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - 100, x + 100, y - 100);
        touch(tool, MotionEvent.ACTION_UP, x, y - 100);

        // unsaved changes: sharing asks to save first
        tool.findViewById(R.id.tool_share).performClick();
        // Unsaved edits make share show this AlertDialog; its negative button closes it without
        // saving.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tool.getString(R.string.save_design_before_sharing), shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // saving logged out goes through the login first, then the save dialog checks its fields
        tool.findViewById(R.id.tool_save).performClick();
        // Save while logged out opens the login welcome screen; login fills in the form and
        // submits it.
        login(host, "anna@example.com", "secret1");
        // host.step on each poll lets the login screens finish and the tool come back, after which
        // the save dialog shows.
        Host.await(() -> { host.step(); return shown(SaveDesignDialog.class) != null; }, 10000);
        Dialog save = shown(SaveDesignDialog.class);
        // Save is pressed three times. With an empty title it shows the no-title error, with a
        // title but no room the no-room error, and with both it goes ahead.
        save.findViewById(R.id.saveDesignBtn).performClick();
        assertEquals(tool.getString(R.string.save_design_error_no_title), error(save));
        ((EditText) save.findViewById(R.id.saveDesignTitleEditText)).setText("My lounge");
        save.findViewById(R.id.saveDesignBtn).performClick();
        assertEquals(tool.getString(R.string.save_design_error_no_room_selected), error(save));
        // Position 1 in the room list is stored on the server as rt "1"; the expired-session test
        // picks 2 and gets "2".
        pickRoom(save, 1);
        save.findViewById(R.id.saveDesignBtn).performClick();

        // the capture chain, the hotspots and the upload: the server holds the edited scene
        Host.await(() -> { frames(tool); return ShadowToast.showedToast(tool.getString(R.string.save_design_success_message)); }, 20000);
        assertTrue(ShadowToast.showedToast(tool.getString(R.string.save_design_success_message)));
        // Relies on no other design being saved after this one, so the newest design is the one
        // just saved.
        JSONObject saved = newestDesign();
        assertEquals("My lounge", saved.getString("title"));
        // u1001 is the server's user id for the account that logged in above.
        assertEquals("u1001", saved.getString("uid"));
        assertEquals("1", saved.getString("rt"));
        // The scene is stored as a JSON string in the item's content field, so it is parsed a
        // second time.
        JSONObject scene = new JSONObject(saved.getString("content"));
        assertEquals(3, scene.getJSONArray("models").length());
        JSONObject moved = model(scene, table);
        // 1.2 within 0.001: the ratio of the pinch's 120 to 100.
        assertEquals(1.2, moved.getDouble("scale"), 1e-3);
        assertTrue(moved.getDouble("yRot") != 0);
        assertTrue(moved.getDouble("y") > 0);
        assertTrue(moved.getDouble("x") > 0.1);
        // The model ending 0001 was never selected, so its yRot stays 0 while the table's turned.
        assertEquals(0, model(scene, "c0ffee01-0000-4000-8000-000000000001").getDouble("yRot"), 1e-6);

        // saved: sharing opens the share menu
        tool.findViewById(R.id.tool_share).performClick();
        // Once the design is saved, share opens the ShareMenuPopup without asking first.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() instanceof ShareMenuPopup);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    static FrameLayout.LayoutParams at(View v) {
        return (FrameLayout.LayoutParams) v.getLayoutParams();
    }

    /**
     * Starts from D1001's three models and adds an assembly from the catalog, making four, then
     * duplicates it, making five. It checks that the tag button follows a pinch and returns on
     * restore scale, then removes one model through the tag bar and one through a delete tag,
     * leaving three.
     */
    @Test
    public void catalogProductIsAddedAndItsTagBarDuplicatesRestoresAndRemovesIt() throws Exception {
        Host host = Host.startApp();
        ToolActivity tool = openDesign(host, "D1001");
        Host.await(() -> { frames(tool); return models(tool) == 3; }, 15000);
        List<Object> before = new ArrayList<Object>();
        // The tag strings of the original models are kept, so the added product's tag can be told
        // apart from them.
        for (TextView t : deleteTags(tool)) before.add(t.getTag());

        tool.findViewById(R.id.tool_catalog).performClick();
        ProductsCatalogActivity catalog = host.awaitScreen(ProductsCatalogActivity.class, 5000);
        // browse opens the category and subcategory and returns the grid's titles; position 2
        // below is the third of them, Reading Corner.
        assertEquals("Linen Sofa,Armchair,Reading Corner", ProductsCatalogTest.browse(catalog, "Living Room", "Sofas & Chairs"));
        // an assembly: its parts come from the assembly's detail JSON
        ((GridView) catalog.findViewById(R.id.grid_list)).performItemClick(null, 2, 2);
        // The catalog returns to the same tool instance, not to a new one.
        assertTrue(host.awaitScreen(ToolActivity.class, 5000) == tool);
        Host.await(() -> { frames(tool); return models(tool) == 4; }, 15000);
        assertEquals(4, models(tool));

        // selected, the new product's tag button opens its tag bar with the catalog's details
        String corner = null;
        // A tag missing from the before list belongs to the new product; if several are new, the
        // last one in list order is kept.
        for (TextView t : deleteTags(tool)) if (!before.contains(t.getTag())) corner = (String) t.getTag();
        select(tool, corner);
        // The same button view is checked again after the pinch and after restore scale.
        View tagButton = productButtons(tool)[0];
        assertEquals(View.VISIBLE, tagButton.getVisibility());
        tagButton.performClick();
        TextView title = tool.findViewById(R.id.productTagTitle);
        Host.await(() -> "Reading Corner".equals(title.getText().toString()), 10000);
        assertEquals("Reading Corner", title.getText().toString());

        // duplicate: a second reading corner
        tool.findViewById(R.id.duplicateProductBtn).performClick();
        Host.await(() -> { frames(tool); return models(tool) == 5; }, 15000);
        assertEquals(5, models(tool));

        // pinching moves the tag button with the product's corner; restore scale puts it back
        select(tool, corner);
        tagButton.performClick();
        // Margins before the pinch; the pinch must move them, and restore scale must bring back
        // exactly these values.
        int x0 = at(tagButton).leftMargin, y0 = at(tagButton).topMargin;
        tool.onPinch(200, 100);
        frames(tool);
        assertTrue(at(tagButton).leftMargin != x0 || at(tagButton).topMargin != y0);
        tool.findViewById(R.id.restoreScaleBtn).performClick();
        frames(tool);
        assertEquals(x0, at(tagButton).leftMargin);
        assertEquals(y0, at(tagButton).topMargin);

        // remove, after the confirmation
        tool.findViewById(R.id.removeProductBtn).performClick();
        // Remove asks first; the latest AlertDialog's positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames(tool);
        assertEquals(4, models(tool));

        // the delete tags remove a model each
        List<TextView> tags = deleteTags(tool);
        // The first tag in frame order is clicked; the count drops by one whichever model it
        // belongs to.
        tags.get(0).performClick();
        frames(tool);
        assertEquals(3, models(tool));
    }

    static <T extends Dialog> T awaitDialog(Class<T> type) {
        // Polls for up to 10 seconds, then looks the dialog up once more, so null comes back if it
        // never showed.
        Host.await(() -> shown(type) != null, 10000);
        return shown(type);
    }

    /** The picker (the last ImmersiveDialog shown), once its grid of the given id has content. */
    static Dialog picker(int gridId) {
        Dialog[] d = new Dialog[1];
        // Each poll looks the picker up again, so the dialog returned is the one seen at the last
        // check; after a timeout it can be null or have an empty grid.
        Host.await(() -> {
            d[0] = shown(ImmersiveDialog.class);
            ViewGroup grid = d[0] == null ? null : d[0].findViewById(gridId);
            return grid != null && grid.getChildCount() > 0;
        }, 10000);
        return d[0];
    }

    static Intent started(ToolActivity tool, int request) {
        // Consumes the next activity started for a result and requires its request code: 2 for the
        // paint screen here, 0 for the vendor site and real scale.
        ShadowActivity.IntentForResult next = shadowOf(tool).getNextStartedActivityForResult();
        assertNotNull(next);
        assertEquals(request, next.requestCode);
        return next.intent;
    }

    /** A finger's tap on the item at the position of a sideways grid. */
    static void tap(ViewGroup grid, int position) {
        View item = grid.getChildAt(position);
        // Taps the centre of the child at position, with down and up at one timestamp; getChildAt
        // counts only the children laid out, so the position has to be among them.
        float x = (item.getLeft() + item.getRight()) / 2f, y = (item.getTop() + item.getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Each round opens style wall, chooses walls or floor in the WallOrFloorDialog, picks a
     * colour, wallpaper or floor, and checks the extras of the ScribbleActivity intent the tool
     * started with request code 2.
     */
    @Test
    public void styleWallPicksVendorColoursWallpapersAndFloorsForThePaintScreen() throws Exception {
        Host host = Host.startApp();
        ToolActivity tool = openDesign(host, "D1001");

        // walls: the colour strip of the first vendor, from its JSON on the server
        tool.findViewById(R.id.tool_style_wall).performClick();
        awaitDialog(WallOrFloorDialog.class).findViewById(R.id.llWallOrFloorWalls).performClick();
        Dialog picker = picker(R.id.gridViewColors);
        // The grid's first child is a row whose first child is a cell; in that cell, child 3 is
        // the name label and child 2 is the swatch that is clicked.
        ViewGroup cell = (ViewGroup) ((ViewGroup) ((ViewGroup) picker.findViewById(R.id.gridViewColors)).getChildAt(0)).getChildAt(0);
        assertEquals("Coral", ((TextView) cell.getChildAt(3)).getText().toString());
        cell.getChildAt(2).performClick();
        Intent paint = started(tool, 2);
        assertEquals(ScribbleActivity.class.getName(), paint.getComponent().getClassName());
        assertEquals(0xFFF08070, paint.getIntExtra("color", 0));
        assertEquals("Coral", paint.getStringExtra("name"));
        assertEquals("D1001", paint.getStringExtra("itemID"));

        // wallpapers
        tool.findViewById(R.id.tool_style_wall).performClick();
        awaitDialog(WallOrFloorDialog.class).findViewById(R.id.llWallOrFloorWalls).performClick();
        picker = picker(R.id.gridViewColors);
        picker.findViewById(R.id.btnTextures).performClick();
        picker = picker(R.id.gridViewTextures);
        // tap sends a real down and up at the centre of the second wallpaper in the sideways grid.
        tap(picker.findViewById(R.id.gridViewTextures), 1);
        paint = started(tool, 2);
        assertEquals("Leaf Print", paint.getStringExtra("name"));
        assertEquals(80, paint.getIntExtra("tile_size", 0));
        assertTrue(paint.getStringExtra("texture").startsWith("https://"));

        // the second colour vendor, then the wallpapers (loaded now): the tab starts at their vendor 0
        tool.findViewById(R.id.tool_style_wall).performClick();
        awaitDialog(WallOrFloorDialog.class).findViewById(R.id.llWallOrFloorWalls).performClick();
        picker = picker(R.id.gridViewColors);
        ((ViewGroup) picker.findViewById(R.id.vendorsList)).getChildAt(1).performClick();
        ViewGroup colors = picker.findViewById(R.id.gridViewColors);
        // The second vendor's colours load anew, so the first cell's label is polled until it
        // reads Mist.
        assertTrue(Host.await(() -> "Mist".equals(((TextView) ((ViewGroup) ((ViewGroup) colors.getChildAt(0)).getChildAt(0)).getChildAt(3)).getText().toString()), 10000));
        // the pressed vendor's row shows its more-info link, which opens the vendor's site
        View moreInfo = ((ViewGroup) picker.findViewById(R.id.vendorsList)).getChildAt(1).findViewById(R.id.vendorMoreInfo);
        // Only the pressed vendor's row is checked for a visible more-info link.
        assertEquals(View.VISIBLE, moreInfo.getVisibility());
        moreInfo.performClick();
        // The vendor's site opens in BrowserActivity with request code 0 and a site extra that
        // ends in .html.
        Intent site = started(tool, 0);
        assertEquals(BrowserActivity.class.getName(), site.getComponent().getClassName());
        assertTrue(site.getStringExtra("site").endsWith(".html"));
        picker.findViewById(R.id.btnTextures).performClick();
        picker = picker(R.id.gridViewTextures);
        tap(picker.findViewById(R.id.gridViewTextures), 1);
        paint = started(tool, 2);
        assertEquals("Leaf Print", paint.getStringExtra("name"));
        // Vendor 0 comes through although the colour tab last had vendor 1 pressed.
        assertEquals(0, paint.getIntExtra("vendor", -1));

        // floor
        tool.findViewById(R.id.tool_style_wall).performClick();
        awaitDialog(WallOrFloorDialog.class).findViewById(R.id.llWallOrFloorFloor).performClick();
        picker = picker(R.id.gridViewFloor);
        ViewGroup floors = picker.findViewById(R.id.gridViewFloor);
        // Position 1 is the second floor, Walnut, with tile size 40 and a floor URL.
        tap(floors, 1);
        paint = started(tool, 2);
        assertEquals("Walnut", paint.getStringExtra("name"));
        assertEquals(40, paint.getIntExtra("tile_size", 0));
        assertTrue(paint.getStringExtra("floor").startsWith("https://"));
    }

    /**
     * Nothing is saved by hand. A second startApp, while the first tool is still open, offers the
     * autosave in an AlertDialog, and its positive button reopens the tool on the new host with
     * the same three models.
     */
    @Test
    public void autosaveTickKeepsTheDesignForHomesResumePrompt() throws Exception {
        Host host = Host.startApp();
        ToolActivity tool = openDesign(host, "D1001");
        Host.await(() -> { frames(tool); return models(tool) == 3; }, 15000);
        // the next start (the tool never left) offers the autosaved design
        Host again = Host.startApp();
        // The latest AlertDialog after the new start is taken as the prompt; its title has to
        // match autosave_title.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tool.getString(R.string.autosave_title), shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ToolActivity resumed = again.awaitScreen(ToolActivity.class, 15000);
        assertNotNull(resumed);
        Host.await(() -> { frames(resumed); return models(resumed) == 3; }, 15000);
        assertEquals(3, models(resumed));
    }

    /**
     * The server restart happens after the save dialog has appeared, so the session from the login
     * before it is one the restarted server no longer holds; the save must still land with the
     * title Again and rt "2".
     */
    @Test
    public void saveWithAnExpiredSessionLogsInAgainAndSaves() throws Exception {
        Host host = Host.startApp();
        ToolActivity tool = openDesign(host, "D1001");
        Host.await(() -> { frames(tool); return models(tool) == 3; }, 15000);
        tool.findViewById(R.id.tool_save).performClick();
        login(host, "anna@example.com", "secret1");
        Host.await(() -> { host.step(); return shown(SaveDesignDialog.class) != null; }, 10000);
        Dialog save = shown(SaveDesignDialog.class);
        // the server forgets its sessions: code 19, the app logs in again and the save goes through
        StubServer.stop();
        StubServer.start();
        ((EditText) save.findViewById(R.id.saveDesignTitleEditText)).setText("Again");
        pickRoom(save, 2);
        save.findViewById(R.id.saveDesignBtn).performClick();
        Host.await(() -> { frames(tool); return ShadowToast.showedToast(tool.getString(R.string.save_design_success_message)); }, 20000);
        JSONObject saved = newestDesign();
        assertEquals("Again", saved.getString("title"));
        assertEquals("2", saved.getString("rt"));
    }

    /**
     * Clean room shows its 3D mode for this scene and cancels back to the same tool, and real
     * scale starts AnalyzeActivity with from set to tool. After a pinch, the back key asks to save
     * instead of finishing, and No finishes with result code 2.
     */
    @Test
    public void toolBarOpensCleanRoomAndRealScaleAndAsksToSaveChangesOnBack() throws Exception {
        Host host = Host.startApp();
        ToolActivity tool = openDesign(host, "D1001");
        Host.await(() -> { frames(tool); return models(tool) == 3; }, 15000);

        // the design's scene offers the clean room's floor (3D) mode
        tool.findViewById(R.id.tool_clean_room).performClick();
        ConcealActivity conceal = host.awaitScreen(ConcealActivity.class, 5000);
        assertTrue(conceal.findViewById(R.id.btn3D).isShown());
        conceal.findViewById(R.id.btnCancel).performClick();
        assertSame(tool, host.awaitScreen(ToolActivity.class, 5000));
        tool.findViewById(R.id.tool_real_scale).performClick();
        Intent scale = started(tool, 0);
        assertEquals(AnalyzeActivity.class.getName(), scale.getComponent().getClassName());
        assertEquals("tool", scale.getStringExtra("from"));

        // a changed design asks before leaving; "No" leaves without saving
        select(tool, "c0ffee01-0000-4000-8000-000000000003");
        // onPinch(100, 120) changes the table's scale, so the design counts as changed.
        tool.onPinch(100, 120);
        frames(tool);
        // The back key goes straight to onKeyDown; the tool must stay open and show the save
        // question.
        tool.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(!tool.isFinishing());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tool.getString(R.string.save_design_question), shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.await(tool::isFinishing, 5000));
        // 2 is the result code the tool sets when it is left with No.
        assertEquals(2, shadowOf(tool).getResultCode());
    }
}
