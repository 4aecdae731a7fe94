/*
 * Runs a category browser and product grid that lets the user pick a furniture product, then hands
 * the choice back according to the "source" intent extra. Taps drill down through up to three
 * category levels held in AppCache, and a level with no children loads its products into the grid
 * through a fresh ProductGridAdapter. AppCache also keeps the last level, indices, category id and
 * search text, so reopening the screen restores the same view. Scrolling preloads 3D assets for
 * nearby products. The home and menu sources fetch a predefined room design, and the activity
 * receives the reply through its ResultListener callback.
 */
package com.evrinex.homestyler.prods;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrinex.gson.SimpleCat;
import com.evrinex.homestyler.R;
import com.evrinex.homestyler.ar.AssetDownloader;
import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.database.obj.Categories;
import com.evrinex.homestyler.database.obj.Product;
import com.evrinex.homestyler.database.obj.ProductModel;
import com.evrinex.homestyler.network.ItemDetailsFetchTask;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.ImageConstants;
import com.evrinex.homestyler.util.ImageLoader;
import com.evrinex.homestyler.util.Logger;
import com.evrinex.homestyler.util.ServerApiManager;
import com.evrinex.homestyler.util.parsedObjects.Item;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the ResultListener for ItemDetailsFetchTask, so network replies arrive in setResult
 * together with a message name that selects the branch.
 */
public class ProductsCatalogARActivity extends Activity implements ResultListener {

    /**
     * When true, grid taps go through the brand branch instead of the source-based dispatch.
     */
    public boolean brandSelectionMode = false;
    public boolean secondaryFlag = false;
    private RelativeLayout mainView;
    private GridView gridView;
    private ListView categoryList;
    private CategoryListAdapter categoryListAdapter;
    private ImageView backIcon;
    private EditText searchEdit;

    private String source;
    private CategoryAdapter categoryAdapter;
    private ArrayList<Categories> categories;
    private ArrayList<Categories> subCategories;
    private TextView titleView;

    /**
     * Filled from AppCache when the instance is built and read again in onCreate. All three
     * category levels are reached through indexes into this list.
     */
    private ArrayList<SimpleCat> simpleCategories = AppCache.getCategories();
    private SimpleCategoryAdapter simpleCategoryAdapter;
    private ProductGridAdapter productGridAdapter;

    private LinearLayout tag1Layout;
    private View tag2View;
    private ImageView searchButton;
    private Animation showAnimation;
    private Animation hideAnimation;
    private LinearLayout searchLayer;
    private View lineView;

    /**
     * -1 means no scroll callback has run yet. Otherwise it holds the first visible grid position
     * from the previous onScroll call.
     */
    private int lastFirstVisible = -1;
    private int totalCount;
    /**
     * Internal ids already passed to AssetDownloader. The list lives for the whole activity, so
     * switching categories does not request the same model again.
     */
    private ArrayList<String> loadedIds = new ArrayList<String>();
    /**
     * Created when the activity is constructed, so posted runnables run on the UI thread.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.products_catalog_ar);
        // Must run before initViews, because initViews reads source to set the order flag for the
        // first product load.
        readSource();

        // A missing connection only shows a notice; the screen still builds and tries to load.
        if (!AppUtils2.isNetworkAvailable(this)) {
            AppUtils.showNoConnection(this);
        }

        initViews();
        // The title listener reads backIcon and titleView only when clicked, so it can be bound
        // before those fields are assigned below.
        bindTitleClick();

        titleView = (TextView) findViewById(R.id.title);

        backIcon = (ImageView) findViewById(R.id.icon_back);
        backIcon.setVisibility(View.INVISIBLE);
        titleView.setText(R.string.select_category);

        simpleCategories = AppCache.getCategories();
        categoryList = (ListView) findViewById(R.id.lv_category);

        // Restores the level saved by the click handlers. Level 0 shows the roots, level 1 shows
        // the children of root categoryIndex, and level 2 shows the grandchildren under
        // subcategoryIndex. For example, level 2 with indices 3 and 1 shows
        // simpleCategories[3].categories[1].categories. Sources other than the tool source always
        // start at the roots.
        if ("product catalog source tool".equals(source)) {
            if (AppCache.catalogLevel == 0) {
                showRootCategories();
            } else if (AppCache.catalogLevel == 1) {
                backIcon.setVisibility(View.VISIBLE);
                titleView.setText(simpleCategories.get(AppCache.categoryIndex).getName());
                categories = simpleCategories.get(AppCache.categoryIndex).getCategories();
                categoryListAdapter = new CategoryListAdapter(this, categories);
                categoryList.setAdapter(categoryListAdapter);
                bindCategoryClick();
            } else if (AppCache.catalogLevel == 2) {
                backIcon.setVisibility(View.VISIBLE);
                categories = simpleCategories.get(AppCache.categoryIndex).getCategories();
                subCategories = categories.get(AppCache.subcategoryIndex).getCategories();
                if (subCategories.size() > 0) {
                    titleView.setText(categories.get(AppCache.subcategoryIndex).getName());
                    categoryAdapter = new CategoryAdapter(this, subCategories);
                    categoryList.setAdapter(categoryAdapter);
                    bindSubCategoryClick();
                }
            }
        } else {
            showRootCategories();
        }
    }

    /**
     * Tapping the title jumps back to the root list from any depth. The AppCache indices are left
     * as they were until the next tap overwrites them.
     */
    private void bindTitleClick() {
        LinearLayout titleLayout = (LinearLayout) findViewById(R.id.ll_title);
        titleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backIcon.setVisibility(View.INVISIBLE);
                titleView.setText(R.string.select_category);

                showRootCategories();
            }
        });
    }

    /**
     * The ListView has a single item listener, so each level swaps in its own adapter and then
     * rebinds the listener that matches it.
     */
    private void showRootCategories() {
        simpleCategoryAdapter = new SimpleCategoryAdapter(this, simpleCategories);
        categoryList.setAdapter(simpleCategoryAdapter);
        bindRootClick();
    }

    /**
     * Each root tap stores its index. A root with children replaces the list with those children,
     * while a root without children becomes the product filter and is saved as level 0.
     */
    private void bindRootClick() {
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Switching category drops any active search so the stored search text does not
                // replay on the next launch.
                clearSearch();
                categories = simpleCategories.get(position).getCategories();
                AppCache.categoryIndex = position;
                simpleCategoryAdapter.setSelectedPosition(position);
                if (categories.size() > 0) {
                    backIcon.setVisibility(View.VISIBLE);
                    titleView.setText(simpleCategories.get(position).getName());
                    categoryListAdapter = new CategoryListAdapter(ProductsCatalogARActivity.this, categories);
                    categoryList.setAdapter(categoryListAdapter);
                    bindCategoryClick();
                } else if (categories.size() == 0) {
                    AppCache.catalogLevel = 0;
                    AppCache.environmentId = simpleCategories.get(position).getId();
                    loadProducts(AppCache.environmentId, "", false);
                }
            }
        });
    }

    /**
     * Second-level taps use the same rule as the root: drill into children when there are any,
     * otherwise load products and record level 1 with this category's id.
     */
    private void bindCategoryClick() {
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Logger.debug("zz", "productCategoryAdapterOnclick= " + position);
                categoryListAdapter.setSelectedPosition(position);
                AppCache.subcategoryIndex = position;
                clearSearch();
                subCategories = categories.get(position).getCategories();
                if (subCategories.size() > 0) {
                    titleView.setText(categories.get(position).getName());
                    categoryAdapter = new CategoryAdapter(ProductsCatalogARActivity.this, subCategories);
                    categoryList.setAdapter(categoryAdapter);
                    bindSubCategoryClick();
                } else if (subCategories.size() == 0) {
                    AppCache.catalogLevel = 1;
                    AppCache.environmentId = categories.get(position).getId();
                    loadProducts(AppCache.environmentId, "", false);
                }
            }
        });
    }

    /**
     * Third-level entries are always leaves, so every tap loads products and records level 2.
     */
    private void bindSubCategoryClick() {
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Logger.debug("zz", "subCategoryAdapterOnclick= " + position);
                categoryAdapter.setSelectedPosition(position);

                AppCache.catalogLevel = 2;
                AppCache.environmentId = subCategories.get(position).getId();
                loadProducts(AppCache.environmentId, "", false);
            }
        });
    }

    private void readSource() {
        Intent intent = getIntent();
        source = intent.getStringExtra("source");

        // The dialog theme is applied only on API level 15 and only for the tool source.
        if (Build.VERSION.SDK_INT == 15 && "product catalog source tool".equals(source)) {
            setTheme(android.R.style.Theme_Dialog);
        }
    }

    /**
     * Looks up the views, starts the first product load, and wires the grid, search box, search
     * open and close animations, and scroll preloading.
     */
    private void initViews() {
        mainView = (RelativeLayout) findViewById(R.id.mainView);
        lineView = findViewById(R.id.line);

        tag1Layout = (LinearLayout) findViewById(R.id.tag1);
        tag2View = findViewById(R.id.tag2);
        searchLayer = (LinearLayout) findViewById(R.id.edtLayer);
        searchButton = (ImageView) findViewById(R.id.btSearch);
        gridView = (GridView) findViewById(R.id.grid_list);
        gridView.setNumColumns(3);
        gridView.setCacheColorHint(Color.WHITE);
        searchEdit = (EditText) findViewById(R.id.edt_search_value);
        // source comes from the intent extra and may be null, which matches no source here. The
        // flag is set only for the AR source, and the initial product load passes it as the order
        // argument.
        if ("product catalog source ar".equals(source)) {
            ImageConstants.enabled = true;
        }
        // AppCache.appVersion holds the last submitted search text, written by bindSearch and
        // emptied by clearSearch. When it is null or empty, the saved category id is reloaded.
        // Otherwise the search is replayed with an empty category and the text is put back in the
        // box.
        if (AppCache.appVersion == null || (AppCache.appVersion != null && AppCache.appVersion.equals(""))) {
            loadProducts(AppCache.environmentId, "", ImageConstants.enabled);
        } else {
            loadProducts("", AppCache.appVersion, ImageConstants.enabled);
            searchEdit.setText(AppCache.appVersion);
        }
        bindGridClick();
        bindSearch();

        showAnimation = AnimationUtils.loadAnimation(this, R.anim.catalog_show_animate);
        searchButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The overlay opens only on ACTION_UP. Returning true consumes every touch event
                // on the button.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    searchLayer.startAnimation(showAnimation);
                    searchEdit.requestFocus();
                    AppUtils2.toggleKeyboard(ProductsCatalogARActivity.this);
                    tag1Layout.setVisibility(View.VISIBLE);
                    lineView.setVisibility(View.INVISIBLE);
                    animateIn(tag1Layout);
                }
                return true;
            }
        });

        hideAnimation = AnimationUtils.loadAnimation(this, R.anim.catalog_dis_animate);
        tag2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchLayer.clearAnimation();
                searchLayer.startAnimation(hideAnimation);
                searchEdit.clearFocus();
                AppUtils2.hideKeyboard(ProductsCatalogARActivity.this, searchEdit);
                animateOut(tag1Layout);
                // The 200 ms delay matches the 200 ms colour fade in animateOut, so the layout is
                // hidden only after it has faded.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tag1Layout.setVisibility(View.INVISIBLE);
                        lineView.setVisibility(View.VISIBLE);
                    }
                }, 200);
            }
        });

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When the grid goes idle or a touch scroll begins, up to seven products are
                // preloaded starting at the last first-visible position. For example,
                // lastFirstVisible 10 and totalCount 30 give positions 10 to 16, while totalCount
                // 12 gives 10 and 11.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ||
                    scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    preloadRange(Math.min(lastFirstVisible, totalCount - 1), Math.min(lastFirstVisible + 7, totalCount));
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                totalCount = totalItemCount;
                Logger.debug("ht", "firstVisibleItem= " + firstVisibleItem + " visibleItemCount= " + visibleItemCount + " totalItemCount= " + totalItemCount);
                // While the top row is still showing, the first seven items are preloaded on every
                // scroll callback. Repeats cost only a list lookup because of loadedIds.
                if (lastFirstVisible == -1 || lastFirstVisible == 0) {
                    preloadRange(0, Math.min(7, totalCount));
                }
                // Updated after the check above, so the first callback still sees -1 and triggers
                // the initial preload.
                if (firstVisibleItem != lastFirstVisible) {
                    lastFirstVisible = firstVisibleItem;
                }
            }
        });
    }

    /**
     * Preloads the half-open range [start, end) from the current adapter's product list. Products
     * without a model are skipped. The id is recorded before prepare is called, so an overlapping
     * range never asks AssetDownloader twice for the same product.
     */
    private void preloadRange(int start, int end) {
        for (int i = start; i < end; i++) {
            Product product = productGridAdapter.products.get(i);
            ProductModel model = product.getModel();
            String id = product.getInternalId();
            if (!loadedIds.contains(id) && model != null) {
                loadedIds.add(id);
                AssetDownloader.getInstance(this).prepare(id, model.getObjUrl(), model.getTxtrUrl(), null);
            }
        }
    }

    /**
     * Each call replaces the grid adapter. Callers pass either a category id with an empty query
     * or an empty category with the query text. The boolean is true only on the first load from
     * the AR source.
     */
    private void loadProducts(String category, String query, boolean order) {
        productGridAdapter = new ProductGridAdapter(this, category, query, order);
        gridView.setAdapter(productGridAdapter);
    }

    private void animateIn(View view) {
        // The ArgbEvaluator is needed because ofInt alone would interpolate the packed colour as a
        // plain integer and pass through unrelated colours. Only the alpha byte changes here, so
        // the grey background fades in over 200 ms.
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(view, "backgroundColor",
                Color.parseColor("#00696969"), Color.parseColor("#80696969"));
        objectAnimator.setDuration(200);
        objectAnimator.setEvaluator(new ArgbEvaluator());
        objectAnimator.start();
    }

    private void animateOut(View view) {
        // This is the reverse of animateIn: the alpha goes from partly opaque back to fully
        // transparent over the same 200 ms.
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(view, "backgroundColor", Color.parseColor("#80696969"), Color.parseColor("#00696969"));
        objectAnimator.setDuration(200);
        objectAnimator.setEvaluator(new ArgbEvaluator());
        objectAnimator.start();
    }

    private void bindGridClick() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Guards against taps that arrive before the adapter has products, or that land on
                // a position past the end of the list.
                if (null == productGridAdapter || null == productGridAdapter.products || productGridAdapter.products.size() == 0) {
                    AppUtils.showToastResource(R.string.error_get_info_generic, getBaseContext(), false);
                    return;
                }
                if (position >= productGridAdapter.products.size()) {
                    AppUtils.showToastResource(R.string.error_get_info_generic, getBaseContext(), false);
                    return;
                }
                Product product = productGridAdapter.products.get(position);
                // Sends an analytics event keyed "guid" whose value is the product name, before
                // any branch runs.
                HashMap<String, String> nuclidePropertyMap = new HashMap<String, String>();
                nuclidePropertyMap.put("guid", product.get_product_name());
                MobclickAgent.onEvent(ProductsCatalogARActivity.this, "model", nuclidePropertyMap);
                if (brandSelectionMode) {
                    if (view.getTag() != null) {
                        // In brand mode the product is read from the tag on the tapped cell's
                        // vendorDetails view, not from the adapter list. This assumes the cell's
                        // tag is a ProductsAdapter.ProductViewHolder.
                        ProductsAdapter.ProductViewHolder productVH = (ProductsAdapter.ProductViewHolder)view.getTag();
                        Product productTmp = (Product) productVH.vendorDetails.getTag();
                        if (null != productTmp) {
                            final String brandUrl = productTmp.get_brandUrlWeb();
                            if (brandUrl != null && !"null".equals(brandUrl)) {
                            }
                        } else {
// Didn't select Vendor Name of product
                            AppUtils.showToastResource(R.string.request_product_select_brand, getBaseContext(), false);
                        }
                    }

                } else if ("product catalog source tool".equals(source)) {
                    // The tool source stores the selected product and its grid position, then
                    // returns result code 13 to the calling activity.
                    AppCache.setSelectedProduct(product);
                    AppCache.setCornerIndexE(position);
                    setResult(13);
                    finish();
                } else if ("product catalog source home".equals(source) || "product catalog source menu".equals(source)) {
                    AppCache.setSelectedProduct(product);
                    AppCache.setCornerIndexE(position);
                    // The home and menu sources take a room id from the "general" section of the
                    // app's JSON config and then fetch that design as item type "1". The reply
                    // arrives in setResult.
                    String predefinedRoomID = AppState.getInstance().getJsonConfig(ProductsCatalogARActivity.this)
                            .get("general").getAsJsonObject().get("catalogPredefinedRoomID").getAsString();
                    fetchItem("1", predefinedRoomID);
                } else if ("product catalog source ar".equals(source)) {
                    // The AR source stores the product as hovered rather than selected, then
                    // returns with the same result code.
                    AppCache.setHoveredProduct(product);
                    AppCache.setCornerIndexE(position);
                    setResult(13);
                    finish();
                }
            }
        });
    }

    /**
     * Shows a blocking loading dialog first. If the current item already holds a redesign
     * response, setResult is called right away on this thread. Otherwise ItemDetailsFetchTask runs
     * on AppState.executor and later calls setResult with "item details".
     */
    private void fetchItem(String itemType, String itemID) {
        DebugLog.logText("getItem");

        ServerApiManager.getInstance().showBlockingLoadingDialog(this);
        Item item = AppCache.getCurrentItem();

        if (item != null && item.redesignResponse != null) {
            setResult(item.redesignResponse, "item details");

        } else {
            String fetchUrl = ServerApiManager.getInstance().getGalleryItemUrl(itemType, itemID);
            new ItemDetailsFetchTask(this, this).executeOn(AppState.executor, fetchUrl);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        DebugLog.logActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugLog.logContextExit(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Keeps the current loading dialog in AppCache when the activity pauses, and raises
        // AppState's flagAc.
        AppCache.loadingDialog = ServerApiManager.getInstance().getLoadingDialog();
        AppState.getInstance().flagAc = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void setResult(Object parsedOutput, String messageName) {
// proc error
        if (parsedOutput == null) {
            AppUtils.showNoConnection(this);
        } else if (messageName.equals("item details")) {
// Fetching Item
            String response = (String) parsedOutput;
// Parse
            try {
                JSONObject json = new JSONObject(response);
                Item scene = AppCache.getCurrentItem();

                // When no item is cached, a fresh one is made with an empty id, type "1" and the
                // raw response, so the rest of the load can fill it in.
                if (scene == null) {
                    scene = new Item();
                    scene.setItemID("");
                    scene.setItemType("1");
                    scene.redesignResponse = response;
                }

                // The load below runs only when the response carries an "er" value. "124" ends
                // with a not-found toast, any other value goes on to the version check and load,
                // and a response with no "er" does nothing further.
                String error = AppUtils2.optString(json, "er");

                if (error != null) {
                    if (error.equals("124")) {
                        ServerApiManager.getInstance().dismissLoadingDialog();
                        AppUtils.showToastResource(R.string.design_not_found, this, false);
                    } else {
                        // Ask the user to update when the design needs a newer app version
                        try {
                            // "content" is itself a JSON string, so it is parsed a second time to
                            // read its "version". If the comparison with the running app's version
                            // returns false, an update dialog is shown and the load stops. If this
                            // block throws, the dialog is dismissed and loading still continues.
                            JSONObject content2 = new JSONObject(json.getString("content"));
                            boolean redesferCorrect = AppUtils2.compareVersions(content2.getString("version"), AppState.getInstance().versionString);

                            if (!redesferCorrect) {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                                alertDialogBuilder.setMessage(R.string.redesign_need_update);

                                alertDialogBuilder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        AppUtils2.openDownloadPage(ProductsCatalogARActivity.this);
                                        dialogInterface.dismiss();
                                    }
                                });

                                alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });

                                alertDialogBuilder.create();
                                alertDialogBuilder.show();
                                ServerApiManager.getInstance().dismissLoadingDialog();
                                return;
                            }

                        } catch (Exception e) {
                            AppUtils.printError(this, e);
                            ServerApiManager.getInstance().dismissLoadingDialog();
                        }

                        json.getInt("er");
                        String responseContent = json.getString("content");

                        scene.setContent(responseContent);

                        ArrayList<String> imagePaths = new ArrayList<String>();
                        // Each non-null entry of "images" is cast to String. Any other element
                        // type throws, which the outer catch reports before dismissing the dialog.
                        JSONArray images = json.getJSONArray("images");

                        for (int i = 0; i < images.length(); i++) {
                            Object imageO = images.get(i);
                            String image;

                            if (imageO != null) {
                                image = (String) imageO;
                                imagePaths.add(image);
                            }
                        }

                        String mask = AppUtils2.optString(json, "mask");
                        // An empty mask or the literal text "null" becomes a real null before it
                        // is passed to prepareRedesign.
                        if (mask != null && (mask.equals("") || mask.equals("null"))) {
                            mask = null;
                        }
                        scene.setImages(imagePaths);
                        AppCache.setCurrentItem(scene);
                        // An off-screen ImageView sized to the cached view dimensions serves as
                        // the load target, since this screen has no view for the design image.
                        ImageView viewForTransmition = new ImageView(getBaseContext());
                        viewForTransmition.setLayoutParams(new FrameLayout.LayoutParams(AppCache.getViewWidth(), AppCache.getViewHeight()));
                        ImageLoader imageLoader = new ImageLoader(this, "redesign");

                        imageLoader.prepareRedesign(responseContent, source, "", "", "", "", mask, true, "4", true, "true");
                        // Loads the second image path at 1024 by 768. The images array therefore
                        // needs at least two entries, or the outer catch takes over.
                        imageLoader.loadImage(scene.getImages().get(1), viewForTransmition, 1024, 768, false);
                    }
                }

            } catch (Exception e) {
                AppUtils.printError(this, e);
                ServerApiManager.getInstance().dismissLoadingDialog();
            }
        } else if (messageName.equals("profile")) {
            try {
                // The "profile" reply is stored directly as the last scene id, and the loading
                // dialog is closed on both success and failure.
                String response = (String) parsedOutput;
                AppCache.setLastSceneId(response);
                ServerApiManager.getInstance().dismissLoadingDialog();

            } catch (Exception e) {
                AppUtils.printError(this, e);
                ServerApiManager.getInstance().dismissLoadingDialog();
            }
        }
    }

    private void bindSearch() {
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Any editor action first closes the search overlay through the tag2 click
                // handler. Empty input leaves the grid and the stored search text unchanged.
                tag2View.performClick();
                String filterName = searchEdit.getText().toString();
                if (!filterName.equals("")) {
                    loadProducts("", filterName, false);
                    AppCache.appVersion = filterName;
                }
                return true;
            }
        });
    }

    private void clearSearch() {
        // Only a non-empty box is cleared, so the text watcher and AppCache are untouched when
        // there is nothing to clear.
        if (!searchEdit.getText().toString().equals("")) {
            searchEdit.setText("");
            AppCache.appVersion = "";
        }
    }
}
