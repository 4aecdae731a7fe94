/*
 * Shows a paged list of design items fetched from a server, with the kind of stream chosen by the
 * "itemsType" intent extra. onCreate or onNewIntent starts a first-page request through
 * loadInitialItems. After that, scroll events ask for a further page once the first visible
 * position comes within thresholdLayout of the adapter's count. Each ItemsFetchTask reports back
 * through setResult. For the first page it resets the shared item list in AppState and the rows in
 * DesignStreamManager; for later pages it appends to them; either way it then refreshes the
 * adapter. The sort and room filter setters set the page index back to zero and clear requestGuard
 * before requesting again, so the next result replaces the list.
 */
package com.evrinex.homestyler;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrinex.homestyler.callbacks.LoginListener;
import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.dialogs.SettingsDialog;
import com.evrinex.homestyler.dialogs.SortPopupDialog;
import com.evrinex.homestyler.network.ItemsFetchTask;
import com.evrinex.homestyler.util.ActivityHelper;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.DesignStreamManager;
import com.evrinex.homestyler.util.ImageCacheManager;
import com.evrinex.homestyler.util.Logger;
import com.evrinex.homestyler.util.ServerApiManager;
import com.evrinex.homestyler.util.parsedObjects.ItemsParser;
import com.umeng.analytics.MobclickAgent;

/**
 * Implements ResultListener so fetch tasks can deliver their results to setResult, and
 * LoginListener so login state changes redraw the rows.
 */
public class DesignsStreamActivity extends BaseListActivity implements ResultListener, LoginListener {

    /**
     * Distance, in items, from the end of the loaded list at which the next page is requested. It
     * starts at 50 and onCreate replaces it with the configured value; being static, the value is
     * shared by all instances.
     */
    private static int thresholdLayout = 50;
    private ListView listView;
    /**
     * Value sent as the start of the next request. The loaders reset it to 0, each
     * scroll-triggered request increments it, and a failed later page decrements it again.
     */
    private int pageIndex = 1;
    private int firstVisibleIndex = 0;
    /**
     * Number of items asked for per request; onCreate overwrites it from the "dsChunk" config
     * entry.
     */
    public static int chunkSize = 300;
    public int typeId;
    private int streamTypeId;
    public FrameLayout streamFrame;
    public DesignStreamAdapter adapter;
    public String sortValue;
    public CheckedTextView sortCheckedView;
    private String itemsJson;
    public String roomTypeFilter = "";
    public String itemsType = "";
    public String sortOrder = "";
    /**
     * Tells setResult whether the arriving result should replace the list (true) or be appended to
     * it (false).
     */
    private boolean loadingFirstPage = false;
    /**
     * Set while any request is in flight, so onScroll does not start another one.
     */
    private boolean loadingPage = false;
    /**
     * Starts true so the onResume that directly follows onCreate is skipped.
     */
    private boolean skipNextResume = true;
    /**
     * Set by onNewIntent, so the resume after a new intent does not refresh an adapter that was
     * just rebuilt.
     */
    private boolean skipNextResumeRefresh = false;
    private String sortLabel; // init with editors pick
    private String defaultSortLabel;
    private String allSortLabel;
    LayoutInflater inflater = null;
    public String filterLabel;
    public int unusedCount;
    public String roomTypeCode;
    boolean trackingPending = false;
    /**
     * Holds the start value of the last request sent and is also the lock for checking it. The
     * value -1 lets the next request through whatever its start value.
     */
    private RequestState requestGuard = new RequestState();
    private boolean scrollToTopRequested = false;

    private class RequestState {
        int startIndex = 0;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without loaded configuration the splash screen is opened instead. The return stops the
        // config reads further down from running.
        if (AppState.configJson == null) {
            startActivity(new Intent(this, SplashScreenActivity.class));
            finish();
            return;
        }
        // A missing extra becomes an empty string, which below means "load nothing".
        this.itemsType = getIntent().getStringExtra("itemsType");
        if (itemsType == null) {
            itemsType = "";
        }
        setContentView(R.layout.design_stream);
        streamFrame = (FrameLayout) findViewById(R.id.designStreamTestFrameLayout);
        allSortLabel = getString(R.string.design_stream_sort_all);
        sortLabel = getString(R.string.design_stream_sort_editors_pick);
        defaultSortLabel = getString(R.string.default___);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Must run after itemsType is set, because the toolbar title and buttons depend on it.
        setupToolbar();
        listView = getListView();
        // The page size and the prefetch distance come from the "general" config section as
        // strings, and Integer.valueOf throws if either value is not numeric.
        chunkSize = Integer.valueOf(AppState.getInstance().getJsonConfig(this).get("general").getAsJsonObject().get("dsChunk").getAsString());
        thresholdLayout = Integer.valueOf(AppState.getInstance().getJsonConfig(this).get("general").getAsJsonObject().get("dsThreshholdLayout").getAsString());
        if (savedInstanceState != null && savedInstanceState.containsKey("items")) {
            // a restored instance with saved items is closed instead of reloaded
            finish();
        } else {
            // With an empty itemsType no request is made, and the list stays empty until
            // onNewIntent supplies a type.
            if (!"".equals(itemsType)) {
                loadInitialItems();
            }
        }

        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        listView.setCacheColorHint(Color.GRAY);
        setListAdapter(new DesignStreamAdapter(this, itemsType));
        // setResult and the scroll listener both go through this field, so it must point at the
        // adapter currently attached to the list.
        adapter = (DesignStreamAdapter) getListAdapter();
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Prefetching in the adapter is switched off during a fling and switched back on
                // when the list is touched or comes to rest.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        adapter.prefetchEnabled = true;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        adapter.prefetchEnabled = true;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        adapter.prefetchEnabled = false;
                        break;
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                firstVisibleIndex = firstVisibleItem;
                // load the next page when the visible position comes close to the end of the loaded items
                if (adapter.getCount() > 0 && Math.abs(adapter.getCount() - firstVisibleIndex) < thresholdLayout && !loadingPage) {
                    loadingPage = true;
                    // The index is advanced before the request; setResult steps it back if the
                    // request fails.
                    pageIndex++;
                    requestItems(pageIndex, chunkSize, roomTypeFilter, itemsType, sortOrder);
                }

            }
        });
        // Removes the window background so that only the layout's own views draw behind the list.
        getWindow().setBackgroundDrawable(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the stream type is saved. onCreate closes an instance restored with an "items" key
        // rather than reloading it.
        outState.putString("itemsType", this.itemsType);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ActivityHelper.restoreItemsState(savedInstanceState, this);
    }

    /**
     * Raises scrollToTopRequested and smoothly scrolls the list back to its first row.
     */
    private void scrollToTop() {
        scrollToTopRequested = true;
        listView.smoothScrollToPosition(0);
    }

    /**
     * Builds the request URL from the configured "getItemsAtIndex" template by replacing {{START}}
     * and {{COUNT}}, then appends ft, frt and s from the last three arguments. Every caller passes
     * itemsType as the fourth argument. Example: start 0, count 300, type "1", filter "" and order
     * "n" add "&ft=1&frt=&s=n".
     */
    private void requestItems(int startIndex, int count, String roomTypeFilter, String sort, String sortOrder) {
        // Checking and storing the start value inside one synchronized block means two calls with
        // the same start value cannot both get past the check.
        synchronized (requestGuard) {
            // avoiding excessive requesting
            if (requestGuard.startIndex == startIndex) {
                return;
            }
            requestGuard.startIndex = startIndex;
        }
        // Set here as well as in onScroll, so requests made by the loaders and the sort setters
        // also block scroll paging until setResult clears it.
        loadingPage = true;
        DebugLog.logText("Item list Requset");
        ItemsFetchTask fetch = new ItemsFetchTask(this, this);
        String url = AppState.getInstance().getJsonConfig(this).get("urls").getAsJsonObject().get("getItemsAtIndex").getAsString();

        url = url.replace("{{START}}", Integer.toString(startIndex));
        url = url.replace("{{COUNT}}", Integer.toString(count));
        url = url + "&ft=" + sort + "&frt=" + roomTypeFilter + "&s=" + sortOrder;
        fetch.executeOn(AppState.executor, url);
    }

    /**
     * Same guard and URL template as requestItems, but it translates the order word into the
     * server code: "default" sends s=d and "popular" sends s=pop. Any other word adds no ft, frt
     * or s parameters at all.
     */
    private void requestItemsSorted(int startIndex, int count, String roomTypeFilter, String sort, String sortOrder) {
        synchronized (requestGuard) {
            // avoiding excessive requesting
            if (requestGuard.startIndex == startIndex) {
                return;
            }
            requestGuard.startIndex = startIndex;
        }
        loadingPage = true;
        DebugLog.logText("Item list Requset");
        ItemsFetchTask fetch = new ItemsFetchTask(this, this);
        String url = AppState.getInstance().getJsonConfig(this).get("urls").getAsJsonObject().get("getItemsAtIndex").getAsString();
        url = url.replace("{{START}}", Integer.toString(startIndex));
        url = url.replace("{{COUNT}}", Integer.toString(count));
        if (sortOrder.equals("default")) {
            url = url + "&ft=" + sort + "&frt=" + roomTypeFilter + "&s=d";
        } else if (sortOrder.equals("popular")) {
            url = url + "&ft=" + sort + "&frt=" + roomTypeFilter + "&s=pop";
        }
        fetch.executeOn(AppState.executor, url);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {

    }

    /**
     * Empties the item list and row data shared through AppState and DesignStreamManager, and
     * resets the room type, before closing. The next stream therefore starts from nothing.
     */
    protected void clearCacheAndFinish() {
        DesignStreamManager.getInstance().rowLimit = 0;
        AppState.getInstance().furnitureItems.clear();
        DesignStreamManager.getInstance().itemIndex = 0;
        DesignStreamManager.getInstance().rows.clear();
        AppCache.roomType = AppCache.RoomType.Undefined;
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setResult(Object obj, String action) {
        // A null result means the fetch failed. The flags and the guard are cleared so that the
        // same start value can be requested again.
        if (obj == null) {
            AppUtils.showNoConnection(this);
            if (!loadingFirstPage) {
                // the failed page is asked for again on the next scroll, not skipped
                pageIndex--;
            }
            loadingFirstPage = false;
            loadingPage = false;
            requestGuard.startIndex = -1;
        } else {
            if ("Items".equals(action)) {
                DebugLog.logText("Item list Done");
                itemsJson = (String) obj;
                // First-page path: the shared item list and rows are cleared and rebuilt only from
                // this response, and rowLimit becomes the number of parsed items.
                if (this.loadingFirstPage) {
                    if (AppState.hashItems == null || AppState.getInstance().furnitureItems == null) {
                        // reload the items if they are no longer held in memory
                        AppState.getInstance().loadItems(getApplicationContext());
                    }
                    // The parser is given an offset of 0 here, while later pages pass the current
                    // rowLimit, meaning the number of items already held.
                    ItemsParser itemsParser = new ItemsParser(getApplicationContext(), itemsJson, 0);
                    DesignStreamManager.getInstance().rowLimit = itemsParser.getItems().size();
                    AppState.getInstance().furnitureItems.clear();
                    DesignStreamManager.getInstance().itemIndex = 0;
                    DesignStreamManager.getInstance().rows.clear();
                    AppState.getInstance().furnitureItems.addAll(itemsParser.getItems());
                    AppState.getInstance().hashItems.putAll(itemsParser.getHashItems());
                    DesignStreamManager.getInstance().populate(getApplicationContext(), DesignStreamManager.getInstance().rowLimit, this.itemsType);
                    loadingPage = false;
                    loadingFirstPage = false;
                    // Closes the loading dialog opened by loadInitialItems or by one of the sort
                    // and filter setters.
                    ServerApiManager.getInstance().dismissLoadingDialog();
                } else {
                    ItemsParser itemsParser = new ItemsParser(this, itemsJson, DesignStreamManager.getInstance().rowLimit);
                    int size = itemsParser.getItems().size();
                    if (size == 0) {
                        // An empty page returns before loadingPage is cleared, so onScroll makes
                        // no further requests after it.
                        return;
                    }
                    AppState.getInstance().furnitureItems.addAll(itemsParser.getItems());
                    AppState.getInstance().hashItems.putAll(itemsParser.getHashItems());
                    // Example: after a first page of 300 items, a second page of 300 raises
                    // rowLimit to 600, and populate adds rows for just the 300 new items.
                    DesignStreamManager.getInstance().rowLimit += itemsParser.getItems().size();
                    loadingPage = false;
                    DesignStreamManager.getInstance().populate(getApplicationContext(), itemsParser.getItems().size(), this.itemsType);
                }
                // Runs after either path, so the list picks up both replaced and appended rows.
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // When trackingPending is set, the image memory cache is cleared once on pause and the
        // flag is reset.
        if (trackingPending) {
            ImageCacheManager.getInstance().clearMemoryCache();
            trackingPending = false;
        }
    }

    public void applySelection() {
        // A roomTypeCode of "3" additionally flags AppState that likes have changed, before the
        // like state is toggled.
        if (roomTypeCode.equals("3"))
            AppState.getInstance().likeChanged = true;
        AppUtils2.toggleLike(typeId, sortCheckedView, sortValue, true, this);

    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        if (skipNextResume) {
            // skip the first resume that follows onCreate
            skipNextResume = false;
            return;
        }
        // The resume that follows onNewIntent is skipped once; onNewIntent has already rebuilt the
        // adapter.
        if (skipNextResumeRefresh) {
            skipNextResumeRefresh = false;
            return;
        }
        onResumeRefresh();
        adapter.notifyDataSetChanged();
    }

    private void onResumeRefresh() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back clears the shared stream data and closes the activity. Every other key returns
        // false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clearCacheAndFinish();
            handled = true;
        }

        return handled;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Resets the room type that setupToolbar set for this stream.
        AppCache.roomType = AppCache.RoomType.Undefined;
        super.onDestroy();
    }

    @Override
    public void handleLogout() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void handleLogin() {
        adapter.notifyDataSetChanged();
    }

    /**
     * A label equal to allSortLabel is ignored. Otherwise the "all" label clears the filter, and
     * any other label sends position + 1 (position 2 sends "3"). The chosen label is then stored,
     * so picking it again does nothing.
     */
    public void setRoomFilter(int position, String label) {
        if (label.equals(allSortLabel)) {
            return;
        } else {
            ServerApiManager.getInstance().showLoadingDialog(this, getResources().getString(R.string.design_stream_sort_sorting_stream), false);
            if (getResources().getString(R.string.design_stream_sort_all).equals(label)) {
                roomTypeFilter = "";
            } else {
                roomTypeFilter = String.valueOf(position + 1);
            }
            allSortLabel = label;
            pageIndex = 0;
            requestGuard.startIndex = -1;
            requestItems(pageIndex, chunkSize, roomTypeFilter, itemsType, sortOrder);
            // Set after the request is started; setResult reads it to decide whether to replace
            // the list or append to it.
            loadingFirstPage = true;
        }
    }

    /**
     * Maps the editor's pick label to "n", new to "d" and popular to "p". An unknown label keeps
     * the previous sortOrder but still reloads from page 0.
     */
    public void setSortByLabel(String label) {
        if (label.equals(sortLabel)) {
            return;
        } else {
            ServerApiManager.getInstance().showLoadingDialog(this, getResources().getString(R.string.design_stream_sort_sorting_stream), false);
            if (getResources().getString(R.string.design_stream_sort_editors_pick).equals(label)) {
                sortOrder = "n";
            } else if (getResources().getString(R.string.design_stream_sort_new).equals(label)) {
                sortOrder = "d";
            } else if (getResources().getString(R.string.design_stream_sort_popular).equals(label)) {
                sortOrder = "p";
            }
            sortLabel = label;
            pageIndex = 0;
            requestGuard.startIndex = -1;
            requestItems(pageIndex, chunkSize, roomTypeFilter, itemsType, sortOrder);
            loadingFirstPage = true;
        }
    }

    /**
     * Used by the sort popup on empty-room streams. The default label maps to "d" and popular to
     * "pop"; the label is stored so that choosing it again is ignored.
     */
    public void setDefaultSort(String label) {
        if (label.equals(defaultSortLabel)) {
            return;
        } else {
            ServerApiManager.getInstance().showLoadingDialog(this, getResources().getString(R.string.design_stream_sort_sorting_stream), false);
            if (getResources().getString(R.string.default___).equals(label)) {
                sortOrder = "d";
            } else if (getResources().getString(R.string.design_stream_sort_popular).equals(label)) {
                sortOrder = "pop";
            }
            defaultSortLabel = label;
            pageIndex = 0;
            requestGuard.startIndex = -1;
            // Stores the server code of the sort ("d" or "pop"), so paging sends the same code;
            // the other sort paths pass the code directly too.
            requestItems(pageIndex, chunkSize, roomTypeFilter, itemsType, sortOrder);
            loadingFirstPage = true;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        skipNextResumeRefresh = true;
        if (intent == null) {
            return;
        }
        this.itemsType = intent.getStringExtra("itemsType");// may be null
        Logger.debug("_DEBUG_", "onNewIntent and itemsType as " + this.itemsType);
        roomTypeFilter = "";
        setListAdapter(new DesignStreamAdapter(this, itemsType));
        adapter = (DesignStreamAdapter) getListAdapter();
        adapter.notifyDataSetChanged();
        if (itemsType == null) {
            itemsType = "";
        }
        if (!"".equals(itemsType)) {
            loadInitialItems();
        }
    }

    /**
     * Picks the initial sort order and streamTypeId from itemsType. Example: "2" gives order "d",
     * the "new" sort label and streamTypeId 4; types not listed keep order "n". Setting the guard
     * to -1 makes the request go through even when the last one also started at 0.
     */
    private void loadInitialItems() {
        ServerApiManager.getInstance().showLoadingDialog(this, getResources().getString(R.string.design_stream_sort_opening_stream), false);
        sortOrder = "n";
        if ("4".equals(itemsType)) {
            sortOrder = "d";
            streamTypeId = 2;
        } else if ("1".equals(itemsType)) {
            streamTypeId = 2;
        } else if ("2".equals(itemsType)) {
            sortOrder = "d";
            sortLabel = getResources().getString(R.string.design_stream_sort_new);
            streamTypeId = 4;
        } else if ("3".equals(itemsType)) {
            streamTypeId = 5;
        }
        pageIndex = 0;
        requestGuard.startIndex = -1;
        requestItems(pageIndex, chunkSize, roomTypeFilter, itemsType, sortOrder);
        loadingFirstPage = true;
    }

    /**
     * Sets a title and AppCache.roomType only for types "4" and "1"; other types keep whatever the
     * inflated layout shows. It then wires the scroll-to-top and settings buttons.
     */
    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setPadding(0, 0, 0, 0);
        getLayoutInflater().inflate(R.layout.actionbar_design_stream_custom, toolbar);
        TextView tv = (TextView) findViewById(R.id.action_bar_title);
        if ("4".equals(itemsType)) {
            tv.setText(getResources().getString(R.string.empty_rooms));
            AppCache.roomType = AppCache.RoomType.EmptyRoom;
        } else if ("1".equals(itemsType)) {
            tv.setText(getResources().getString(R.string.community));
            AppCache.roomType = AppCache.RoomType.DesignStream;
        }
        setupRoomTypeButton(toolbar);
        setupSortButton(toolbar);
        setupPreTypeButton(toolbar);
        ImageView scrollBack = (ImageView) findViewById(R.id.btn_scroll_back);
        AppUtils2.addPressFeedback(scrollBack);
        scrollBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToTop();
            }
        });
        final ImageView cmdSetting = (ImageView) findViewById(R.id.action_bar_setting);
        AppUtils2.addPressFeedback(cmdSetting);
        cmdSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SettingsDialog(DesignsStreamActivity.this, toolbar.getHeight()).show();
            }
        });
    }

    /**
     * Only type "4" shows this button, labelled with the current default sort. It opens a sort
     * popup at the text's screen x, with y set to the toolbar height minus 50.
     */
    private void setupPreTypeButton(final Toolbar toolbar) {
        LinearLayout roomType = (LinearLayout) findViewById(R.id.action_bar_ll_pre_type);
        final TextView preTypeText = (TextView) findViewById(R.id.action_bar_txt_pre_type);
        AppUtils2.addPressFeedback(roomType);
        if ("4".equals(itemsType)) {
            preTypeText.setText(getString(R.string.design_stream_sort_sort_by, defaultSortLabel));
            roomType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int[] location = new int[2];
                    preTypeText.getLocationOnScreen(location);
                    int x = location[0];
                    int y = toolbar.getHeight() - 50;
                    new SortPopupDialog(DesignsStreamActivity.this, preTypeText, x, y, "pret").show();
                }
            });
        } else {
            preTypeText.setVisibility(View.GONE);
        }
    }

    /**
     * The room type control is hidden for every stream type.
     */
    private void setupRoomTypeButton(final Toolbar toolbar) {
        LinearLayout roomType = (LinearLayout) findViewById(R.id.action_bar_ll_room_type);
        final TextView roomTypeText = (TextView) findViewById(R.id.action_bar_txt_room_type);
        AppUtils2.addPressFeedback(roomType);
        roomType.setVisibility(View.GONE);
    }

    private void setupSortButton(final Toolbar toolbar) {
        LinearLayout sort = (LinearLayout) findViewById(R.id.action_bar_ll_txt_sort);
        final TextView sortText = (TextView) findViewById(R.id.action_bar_txt_sort);
        AppUtils2.addPressFeedback(sort);
        if (!"4".equals(itemsType)) {
        }
        // The sort text is hidden for every stream type, whatever the check above finds.
        sortText.setVisibility(View.GONE);
    }
}
