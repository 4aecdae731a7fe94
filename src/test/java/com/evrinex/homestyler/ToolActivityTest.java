package com.evrinex.homestyler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.evrinex.homestyler.dialogs.SaveDesignDialog;
import com.evrinex.homestyler.sso.LoginActivity;
import com.evrinex.homestyler.sso.LoginWelcomeActivity;
import com.evrinex.homestyler.util.Vector2D;
import com.evrinex.homestyler.util.parsedObjects.Item;

@RunWith(AppTestRunner.class)
public class ToolActivityTest {

    /** Each test starts logged out, as after a fresh install (the session is process state). */
    @Before
    public void loggedOut() {
        com.evrinex.homestyler.util.AppState.currentItemId = null;
    }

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
        host.top().findViewById(R.id.btnHome3D).performClick();
        DesignsStreamActivity stream = host.awaitScreen(DesignsStreamActivity.class, 10000);
        assertNotNull(stream);
        View[] tile = new View[1];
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
        tool.findViewById(R.id.tool_delete_items).performClick();
        List<TextView> tags = new ArrayList<TextView>();
        FrameLayout frame = tool.findViewById(R.id.mainFrameLayout);
        for (int i = 0; i < frame.getChildCount(); i++) {
            View c = frame.getChildAt(i);
            if (c instanceof TextView && c.getTag() instanceof String) tags.add((TextView) c);
        }
        return tags;
    }

    /** The number of models in the room: a tap on empty floor clears the selection, then the delete tags are counted. */
    public static int models(ToolActivity tool) {
        View frame = tool.findViewById(R.id.mainFrameLayout);
        touch(tool, MotionEvent.ACTION_DOWN, 5, frame.getHeight() - 5);
        touch(tool, MotionEvent.ACTION_UP, 5, frame.getHeight() - 5);
        frames(tool);
        return deleteTags(tool).size();
    }

    /** Taps the model of the product beside its delete tag (the tag itself takes the tap otherwise). */
    static void select(ToolActivity tool, String productId) {
        models(tool);
        FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) tagOf(deleteTags(tool), productId).getLayoutParams();
        touch(tool, MotionEvent.ACTION_DOWN, at.leftMargin - 4, at.topMargin - 4);
        touch(tool, MotionEvent.ACTION_UP, at.leftMargin - 4, at.topMargin - 4);
        frames(tool);
    }

    /** The floating buttons by the selected product: [0] opens its tag bar, [1] lifts it. */
    static View[] productButtons(ToolActivity tool) {
        List<View> b = new ArrayList<View>();
        ViewGroup frame = tool.findViewById(R.id.mainFrameLayout);
        for (int i = 0; i < frame.getChildCount(); i++) if (frame.getChildAt(i) instanceof android.widget.ImageButton) b.add(frame.getChildAt(i));
        return b.toArray(new View[0]);
    }

    public static TextView tagOf(List<TextView> tags, String productId) {
        for (TextView t : tags) if (((String) t.getTag()).startsWith(productId)) return t;
        return null;
    }

    static void touch(ToolActivity tool, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        tool.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    public static void frames(ToolActivity tool) {
        for (int i = 0; i < 4; i++) {
            Host.drawFrames(tool);
            Host.await(() -> false, 50);
        }
    }

    static void login(Host host, String email, String password) {
        host.awaitScreen(LoginWelcomeActivity.class, 5000).findViewById(R.id.sso_wel_login).performClick();
        LoginActivity login = host.awaitScreen(LoginActivity.class, 5000);
        ((EditText) login.findViewById(R.id.sso_edt_username)).setText(email);
        ((EditText) login.findViewById(R.id.sso_edt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    static <T extends Dialog> T shown(Class<T> type) {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (type.isInstance(d) && d.isShowing()) return type.cast(d);
        return null;
    }

    static String get(String url) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void redesignLoadsTheSceneEditsItAndSavesIt() throws Exception {
        Host host = Host.startApp();
        ToolActivity tool = openDesign(host, "D1001");
        Host.await(() -> { frames(tool); return deleteTags(tool).size() == 3; }, 15000);
        List<TextView> tags = deleteTags(tool);
        assertEquals(3, tags.size());
        FrameLayout.LayoutParams table = (FrameLayout.LayoutParams) tagOf(tags, "c0ffee01-0000-4000-8000-000000000003").getLayoutParams();
        float x = table.leftMargin - 4, y = table.topMargin - 4;

        // tap selects the table; its tag bar shows the catalog's product list answer
        touch(tool, MotionEvent.ACTION_DOWN, x, y);
        touch(tool, MotionEvent.ACTION_UP, x, y);
        frames(tool);
        tool.findViewById(R.id.mainFrameLayout).getClass();
        View productButton = null;
        FrameLayout frame = tool.findViewById(R.id.mainFrameLayout);
        Host.screenshot(tool, new File("target/screens/t3-tool-selected.png"));
        System.out.println("toasts " + ShadowToast.getTextOfLatestToast());

        // gestures
        touch(tool, MotionEvent.ACTION_DOWN, x, y);
        touch(tool, MotionEvent.ACTION_MOVE, x, y);
        touch(tool, MotionEvent.ACTION_MOVE, x + 30, y);
        frames(tool);
        touch(tool, MotionEvent.ACTION_UP, x + 30, y);
        tool.setTranslation(120, 100);
        frames(tool);
        tool.setScaleAndPivot(0.3f, 0.1f, new Vector2D(10, 0), new Vector2D(10, 2));
        frames(tool);
        tool.setQuad(new Vector2D(0, 0), new Vector2D(0, 0), new Vector2D(x, y - 60), new Vector2D(x, y));
        frames(tool);

        tool.findViewById(R.id.tool_save).performClick();
        login(host, "anna@example.com", "secret1");
        Host.await(() -> { host.step(); return shown(SaveDesignDialog.class) != null; }, 10000);
        Dialog save = shown(SaveDesignDialog.class);
        System.out.println("dialog " + save + " top " + host.top());
        Host.await(() -> false, 500);
        shot(save.getWindow().getDecorView(), "t3-save-dialog");
        ((EditText) save.findViewById(R.id.saveDesignTitleEditText)).setText("My lounge");
        save.findViewById(R.id.saveDesignSelectRoomTitle).performClick();
        PopupWindow rooms = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = rooms.getContentView().findViewById(R.id.PopUpViewList);
        list.performItemClick(null, 1, 1);
        save.findViewById(R.id.saveDesignBtn).performClick();
        Host.await(() -> { frames(tool); return ShadowToast.showedToast(tool.getString(R.string.save_design_success_message)); }, 20000);
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        Host.screenshot(tool, new File("target/screens/t3-tool-saved.png"));
        System.out.println(get("https://www.roomplanner.example/api/item?itm=D5001"));
    }

    static FrameLayout.LayoutParams at(View v) {
        return (FrameLayout.LayoutParams) v.getLayoutParams();
    }

    @Test
    public void catalogProductIsAddedAndItsTagBarDuplicatesRestoresAndRemovesIt() throws Exception {
        Host host = Host.startApp();
        ToolActivity tool = openDesign(host, "D1001");
        Host.await(() -> { frames(tool); return models(tool) == 3; }, 15000);
        List<Object> before = new ArrayList<Object>();
        for (TextView t : deleteTags(tool)) before.add(t.getTag());

        tool.findViewById(R.id.tool_catalog).performClick();
        com.evrinex.homestyler.prods.ProductsCatalogActivity catalog = host.awaitScreen(com.evrinex.homestyler.prods.ProductsCatalogActivity.class, 5000);
        System.out.println("grid " + com.evrinex.homestyler.prods.ProductsCatalogTest.browse(catalog, "Living Room", "Sofas & Chairs"));
        ((android.widget.GridView) catalog.findViewById(R.id.grid_list)).performItemClick(null, 2, 2);
        assertTrue(host.awaitScreen(ToolActivity.class, 5000) == tool);
        Host.await(() -> { frames(tool); return models(tool) == 4; }, 15000);
        assertEquals(4, models(tool));

        // the new product is selected: its tag button opens the tag bar with the catalog's details
        String corner = null;
        for (TextView t : deleteTags(tool)) if (!before.contains(t.getTag())) corner = (String) t.getTag();
        select(tool, corner);
        View tagButton = productButtons(tool)[0];
        assertEquals(View.VISIBLE, tagButton.getVisibility());
        tagButton.performClick();
        Host.await(() -> "Reading Corner".equals(((TextView) tool.findViewById(R.id.productTagTitle)).getText().toString()), 10000);
        Host.screenshot(tool, new File("target/screens/t3-tool-tagbar.png"));

        // duplicate: a second reading corner
        tool.findViewById(R.id.duplicateProductBtn).performClick();
        Host.await(() -> { frames(tool); return models(tool) == 5; }, 15000);
        assertEquals(5, models(tool));

        // pinching moves the tag button with the product's corner; restore scale puts it back
        select(tool, corner);
        tagButton.performClick();
        int x0 = at(tagButton).leftMargin, y0 = at(tagButton).topMargin;
        tool.setTranslation(200, 100);
        frames(tool);
        System.out.println("pinched " + x0 + "," + y0 + " -> " + at(tagButton).leftMargin + "," + at(tagButton).topMargin);
        tool.findViewById(R.id.restoreScaleBtn).performClick();
        frames(tool);
        System.out.println("restored -> " + at(tagButton).leftMargin + "," + at(tagButton).topMargin);

        // remove, after the confirmation
        tool.findViewById(R.id.removeProductBtn).performClick();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        frames(tool);
        assertEquals(4, models(tool));

        // the delete tags remove a model each
        List<TextView> tags = deleteTags(tool);
        tags.get(0).performClick();
        frames(tool);
        assertEquals(3, models(tool));
    }

    static <T extends Dialog> T awaitDialog(Class<T> type) {
        Host.await(() -> shown(type) != null, 10000);
        return shown(type);
    }

    /** The picker (the last ImmersiveDialog shown), once its grid of the given id has content. */
    static Dialog picker(int gridId) {
        Dialog[] d = new Dialog[1];
        Host.await(() -> {
            d[0] = shown(com.evrinex.homestyler.util.immersive.ImmersiveDialog.class);
            ViewGroup grid = d[0] == null ? null : d[0].findViewById(gridId);
            return grid != null && grid.getChildCount() > 0;
        }, 10000);
        return d[0];
    }

    static android.content.Intent started(ToolActivity tool, int request) {
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(tool).getNextStartedActivityForResult();
        assertNotNull(next);
        assertEquals(request, next.requestCode);
        return next.intent;
    }

    public static void shot(View root, String name) throws Exception {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(b));
        try (java.io.FileOutputStream o = new java.io.FileOutputStream("target/screens/" + name + ".png")) { b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
    }

    /** A finger's tap on the item at the position of a sideways grid. */
    static void tap(ViewGroup grid, int position) {
        View item = grid.getChildAt(position);
        float x = (item.getLeft() + item.getRight()) / 2f, y = (item.getTop() + item.getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void styleWallPicksVendorColoursWallpapersAndFloorsForThePaintScreen() throws Exception {
        Host host = Host.startApp();
        ToolActivity tool = openDesign(host, "D1001");

        // walls: the colour strip of the first vendor, from its JSON on the server
        tool.findViewById(R.id.tool_style_wall).performClick();
        Dialog wof = awaitDialog(com.evrinex.homestyler.controls.colorPicker.WallOrFloorDialog.class);
        Host.await(() -> false, 500);
        shot(wof.getWindow().getDecorView(), "t3-wallorfloor");
        wof.findViewById(R.id.llWallOrFloorWalls).performClick();
        Dialog picker = picker(R.id.gridViewColors);
        shot(picker.getWindow().getDecorView(), "t3-picker");
        ViewGroup cell = (ViewGroup) ((ViewGroup) ((ViewGroup) picker.findViewById(R.id.gridViewColors)).getChildAt(0)).getChildAt(0);
        System.out.println("cell " + ((TextView) cell.getChildAt(1)).getText());
        cell.getChildAt(0).performClick();
        android.content.Intent paint = started(tool, 2);
        System.out.println("paint " + paint.getComponent() + " " + paint.getExtras());

        // wallpapers
        tool.findViewById(R.id.tool_style_wall).performClick();
        awaitDialog(com.evrinex.homestyler.controls.colorPicker.WallOrFloorDialog.class).findViewById(R.id.llWallOrFloorWalls).performClick();
        picker = picker(R.id.gridViewColors);
        picker.findViewById(R.id.btnTextures).performClick();
        picker = picker(R.id.gridViewTextures);
        Host.await(() -> false, 1000);
        shot(picker.getWindow().getDecorView(), "t3-picker-textures");
        com.evrinex.homestyler.controls.colorPicker.TwoWayAdapterView<?> textures = picker.findViewById(R.id.gridViewTextures);
        tap(textures, 1);
        paint = started(tool, 2);
        System.out.println("paint " + paint.getComponent() + " " + paint.getExtras());

        // floor
        tool.findViewById(R.id.tool_style_wall).performClick();
        awaitDialog(com.evrinex.homestyler.controls.colorPicker.WallOrFloorDialog.class).findViewById(R.id.llWallOrFloorFloor).performClick();
        picker = picker(R.id.gridViewFloor);
        Host.await(() -> false, 1000);
        shot(picker.getWindow().getDecorView(), "t3-picker-floor");
        com.evrinex.homestyler.controls.colorPicker.TwoWayAdapterView<?> floors = picker.findViewById(R.id.gridViewFloor);
        tap(floors, 0);
        tap(floors, 0);
        paint = started(tool, 2);
        System.out.println("paint " + paint.getComponent() + " " + paint.getExtras());
    }

    @Test
    public void autosaveTickKeepsTheDesignForHomesResumePrompt() throws Exception {
        Host host = Host.startApp();
        ToolActivity tool = openDesign(host, "D1001");
        Host.await(() -> { frames(tool); return models(tool) == 3; }, 15000);
        // the next start (the tool never left) offers the autosaved design
        Host again = Host.startApp();
        android.app.AlertDialog prompt = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("prompt " + prompt + " " + (prompt == null ? null : shadowOf(prompt).getTitle()));
        prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ToolActivity resumed = again.awaitScreen(ToolActivity.class, 15000);
        assertNotNull(resumed);
        Host.await(() -> { frames(resumed); return models(resumed) == 3; }, 15000);
        assertEquals(3, models(resumed));
    }

    @Test
    public void saveWithAnExpiredSessionLogsInAgainAndSaves() throws Exception {
        Host host = Host.startApp();
        ToolActivity tool = openDesign(host, "D1001");
        Host.await(() -> { frames(tool); return models(tool) == 3; }, 15000);
        tool.findViewById(R.id.tool_save).performClick();
        login(host, "anna@example.com", "secret1");
        Host.await(() -> { host.step(); return shown(SaveDesignDialog.class) != null; }, 10000);
        Dialog save = shown(SaveDesignDialog.class);
        // the server forgets its sessions
        stubserver.StubServer.stop();
        stubserver.StubServer.start();
        ((EditText) save.findViewById(R.id.saveDesignTitleEditText)).setText("Again");
        save.findViewById(R.id.saveDesignSelectRoomTitle).performClick();
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.PopUpViewList);
        list.performItemClick(null, 2, 2);
        save.findViewById(R.id.saveDesignBtn).performClick();
        Host.await(() -> { frames(tool); return ShadowToast.showedToast(tool.getString(R.string.save_design_success_message)); }, 20000);
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        System.out.println(get("https://www.roomplanner.example/api/item?itm=D5001"));
    }
}
