package com.evrinex.homestyler.prods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.evrinex.homestyler.AppTestRunner;
import com.evrinex.homestyler.Host;
import com.evrinex.homestyler.R;
import com.evrinex.homestyler.ToolActivity;
import com.evrinex.homestyler.ToolActivityTest;
import com.evrinex.homestyler.util.AppCache;

/** The product catalog (category tree, product grid, search, picking a product). */
@RunWith(AppTestRunner.class)
public class ProductsCatalogTest {

    static String title(ProductsCatalogActivity catalog) {
        return ((TextView) catalog.findViewById(R.id.title)).getText().toString();
    }

    /** The names the list shows, as its adapter binds them. */
    static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh row per position, so names can be read even when rows aren't laid out.
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.txtCatName);
            s.append(i == 0 ? "" : ",").append(name.getText());
        }
        return s.toString();
    }

    /** Waits for the grid's products from the server and returns their names. */
    static String products(ProductsCatalogActivity catalog) {
        GridView grid = catalog.findViewById(R.id.grid_list);
        Host.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 10000);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView name = grid.getAdapter().getView(i, null, grid).findViewById(R.id.product_name);
            s.append(i == 0 ? "" : ",").append(name.getText());
        }
        return s.toString();
    }

    /** Goes down the category tree by row names from the top level, waiting for the leaf's grid. */
    public static String browse(ProductsCatalogActivity catalog, String... path) {
        // Tapping the title goes back to the top-level category list.
        catalog.findViewById(R.id.ll_title).performClick();
        ListView list = catalog.findViewById(R.id.lv_category);
        for (String name : path) {
            // A name not in the list gives -1, and that position is clicked.
            int row = java.util.Arrays.asList(rows(list).split(",")).indexOf(name);
            GridView grid = catalog.findViewById(R.id.grid_list);
            // A new grid adapter means a leaf was reached; its products are returned and the rest
            // of the path is ignored.
            Object before = grid.getAdapter();
            list.performItemClick(null, row, row);
            Host.awaitQuiet();
            if (grid.getAdapter() != before) return products(catalog);
        }
        // Null if the path ends before a leaf.
        return null;
    }

    @Test
    public void homeCatalogBrowsesSearchesAndOpensThePredefinedRoomWithTheProduct() throws Exception {
        AppCache.appVersion = ""; // a fresh process: no saved search, no cached grid
        AppCache.gridItems = null;
        Host host = Host.startApp();
        host.top().findViewById(R.id.btnHomeProductCatalog).performClick();
        ProductsCatalogActivity catalog = host.awaitScreen(ProductsCatalogActivity.class, 10000);
        // the first screen lists the environment's products: the whole catalog
        assertEquals(11, products(catalog).split(",").length);
        ListView list = catalog.findViewById(R.id.lv_category);
        catalog.findViewById(R.id.ll_title).performClick();
        assertEquals("Living Room,Bedroom,Lighting,Plants", rows(list));
        assertEquals(catalog.getString(R.string.select_category), title(catalog));
        // the category icons come from the server
        assertTrue(Host.await(() -> list.getChildCount() > 0
                && ((ImageView) list.getChildAt(0).findViewById(R.id.imgIcon)).getDrawable() != null, 10000));

        // three levels: Plants > Indoor Plants > Tall Plants
        list.performItemClick(null, 3, 3);
        assertEquals("Plants", title(catalog));
        assertEquals("Indoor Plants", rows(list));
        list.performItemClick(null, 0, 0);
        assertEquals("Indoor Plants", title(catalog));
        assertEquals("Tall Plants,Small Plants", rows(list));
        list.performItemClick(null, 0, 0);
        assertEquals("Fiddle Leaf Fig", products(catalog));
        GridView cells = catalog.findViewById(R.id.grid_list);
        assertTrue(Host.await(() -> cells.getChildCount() > 0
                && ((ImageView) cells.getChildAt(0).findViewById(R.id.product_icon)).getDrawable() != null, 10000));

        // search: the server matches name or vendor
        long t = SystemClock.uptimeMillis();
        // The search button reacts to a touch up, not a click, so only ACTION_UP is sent.
        catalog.findViewById(R.id.btSearch).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        EditText search = catalog.findViewById(R.id.edt_search_value);
        search.setText("lamp");
        // Submits the text as the keyboard's search key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Floor Lamp", products(catalog));
        assertEquals("lamp", AppCache.appVersion);

        // picking it opens the predefined room in the tool with the product added
        GridView grid = catalog.findViewById(R.id.grid_list);
        grid.performItemClick(null, 0, 0);
        ToolActivity tool = host.awaitScreen(ToolActivity.class, 20000);
        assertNotNull(tool);
        // Frames are drawn on each poll until the room shows one delete tag, one per added
        // product.
        Host.await(() -> { ToolActivityTest.frames(tool); return ToolActivityTest.deleteTags(tool).size() == 1; }, 15000);
        assertEquals(1, ToolActivityTest.deleteTags(tool).size());
    }
}
