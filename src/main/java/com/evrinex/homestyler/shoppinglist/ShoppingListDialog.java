/*
 * Shows the shopping list products of one item in a dialog, looking the item up by its hash id in
 * AppState.hashItems and binding its products to the dialog's list view through a
 * ShoppingListAdapter. The remaining overrides hand BaseDialog the layout, size, margin, title,
 * colour and divider resources it uses.
 */
package com.evrinex.homestyler.shoppinglist;

import android.view.KeyEvent;
import android.widget.ListView;

import com.evrinex.homestyler.FullScreenActivity;
import com.evrinex.homestyler.R;
import com.evrinex.homestyler.dialogs.BaseDialog;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.parsedObjects.Item;

/**
 * Dialog that lists the shopping list products of an item.
 */

public class ShoppingListDialog extends BaseDialog {

    private ListView listView;
    private Item item;
    private FullScreenActivity activity;

    public ShoppingListDialog(FullScreenActivity activity, String hashItemId) {
        super(activity, R.style.custom_dialog);
        this.activity = activity;
        // The id must be a key of AppState.hashItems; otherwise item is null and reading its
        // products on the next lines throws.
        item = AppState.hashItems.get(hashItemId);
        listView = (ListView) findViewById(R.id.shoppingListView);
        ShoppingListAdapter adapter = new ShoppingListAdapter(this.activity, item.shoppingListProducts);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key press re-enables the activity's product list layout before the default key
        // handling runs.
        activity.productListLayout.setEnabled(true);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.shopping_list;
    }

    @Override
    protected int getWidthDimenId() {
        return R.dimen.dialog_shopping_list_width;
    }

    @Override
    protected int getHeightDimenId() {
        return R.dimen.dialog_shopping_list_height;
    }

    @Override
    protected int getTopMarginDimenId() {
        return R.dimen.dialog_find_friends_search_margin_top;
    }

    @Override
    protected int getLeftIconId() {
        return 0;
    }

    @Override
    protected int getTitleStringId() {
        return R.string.product_list;
    }

    @Override
    protected int getTitleColorId() {
        return R.color.C858282;
    }

    @Override
    protected int getDividerDrawableId() {
        return R.drawable.find_friends_line_dark;
    }

    @Override
    protected boolean showBackButton() {
        // No back button is requested for this dialog.
        return false;
    }
}
