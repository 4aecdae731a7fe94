/*
 * Lets the user drill down through a cached category tree in a list and browse the matching
 * products in a three-column grid. A picked product is either handed back to the caller or opened
 * in a predefined room. Category, subcategory and product clicks each swap the list adapter and
 * install the next level's click listener. Each click also records the level and indexes in
 * AppCache, so onCreate can rebuild the same list on the next visit. Searching by text replaces
 * the grid adapter, and choosing a category clears the search. Item details reach setResult, which
 * parses them, stores the item in AppCache and AppState, and starts the redesign image load.
 */
package com.evrinex.homestyler.prods;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.TextView;

import com.evrinex.gson.SimpleCat;
import com.evrinex.homestyler.R;
import com.evrinex.homestyler.SplashScreenActivity;
import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.database.obj.Categories;
import com.evrinex.homestyler.database.obj.Product;
import com.evrinex.homestyler.network.ItemDetailsFetchTask;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.ImageConstants;
import com.evrinex.homestyler.util.ImageLoader;
import com.evrinex.homestyler.util.ServerApiManager;
import com.evrinex.homestyler.util.parsedObjects.Item;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ResultListener lets ItemDetailsFetchTask hand the item details response back to
 * setResult(Object, String) on this activity.
 */
public class ProductsCatalogActivity extends Activity implements
		ResultListener {

	private ListView listView;

	private CategoryAdapter subCategoryAdapter;
	private CategoryListAdapter categoryListAdapter;
	private SimpleCategoryAdapter categoryAdapter;

	private GridView gridView;
	private EditText searchEdit;

	private String source;

	private ImageView backIcon;
	private View cancelButton, divider;
	private TextView titleView;

	/**
	 * When brandRequired is true, a grid click only warns about the brand and never selects or
	 * returns a product.
	 */
	public boolean brandRequired = false, selectionMode = false;

	private ArrayList<Categories> subCategories, categories;
	/**
	 * Filled when the activity is constructed and read again in onCreate, so list positions index
	 * the same list that the adapters show.
	 */
	private ArrayList<SimpleCat> simpleCategories = AppCache.getCategories();

	/**
	 * Created on the main thread; the cancel button uses it to hide the search bar once the
	 * fade-out has run.
	 */
	private Handler handler = new Handler();

	private LinearLayout searchLayout, searchContainer;
	private ImageView searchIcon;
	private Animation showAnimation, hideAnimation;

	/**
	 * Replaced on every loadProducts call; the grid click handler reads products from whichever
	 * adapter was set last.
	 */
	private ProductGridAdapter gridAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a config the screen cannot work, so it opens the splash screen and finishes; the
		// rest of onCreate is skipped and every view field stays null.
		if (AppState.configJson == null){
			startActivity(new Intent(this, SplashScreenActivity.class));
			finish();
		}else{
			// Clear window background
			getWindow().setBackgroundDrawable(null);
			setContentView(R.layout.products_catalog);

			readSourceExtra();

			if(!AppUtils2.isNetworkAvailable(this)){
				AppUtils.showNoConnectionAndExit(this);
			}
			// initViews also loads the first product grid, either from the saved search text or
			// from the saved environment id.
			initViews();
			setupTitleClickListener();

			titleView = (TextView)findViewById(R.id.title);
			backIcon = (ImageView) findViewById(R.id.icon_back);
			backIcon.setVisibility(View.INVISIBLE);
			titleView.setText(R.string.select_category);
			
			simpleCategories = AppCache.getCategories();
			listView = (ListView) findViewById(R.id.lv_category);

			/*
			 * restore positions stored in application cache
			 */
			if (source != null && source.equals("product catalog source tool") || source != null && source.equals("product catalog source home")) {
				// AppCache.catalogLevel records how deep the category list was when products were
				// last loaded: 0 = top categories, 1 = inside a category, 2 = inside a
				// subcategory. AppCache.categoryIndex and AppCache.subcategoryIndex hold the chosen category
				// and subcategory indexes used to rebuild that level.
				if (AppCache.catalogLevel == 0) {

					showCategories();

				} else if (AppCache.catalogLevel == 1) {
					backIcon.setVisibility(View.VISIBLE);

					// Assumes AppCache.categoryIndex still indexes the cached category list. If that
					// list changed size between visits, this get throws.
					titleView.setText(simpleCategories.get(AppCache.categoryIndex).getName());
					// categories is kept in the field because setupSubCategoryClicks maps clicked
					// positions back into it.
					categories = simpleCategories.get(AppCache.categoryIndex).getCategories();
					categoryListAdapter = new CategoryListAdapter(ProductsCatalogActivity.this, categories);
					listView.setAdapter(categoryListAdapter);
					setupSubCategoryClicks();

				} else if (AppCache.catalogLevel == 2) {
					backIcon.setVisibility(View.VISIBLE);

					categories = simpleCategories.get(AppCache.categoryIndex).getCategories();
					subCategories = categories.get(AppCache.subcategoryIndex).getCategories();
					if (subCategories.size() > 0) {
						titleView.setText(categories.get(AppCache.subcategoryIndex).getName());
						subCategoryAdapter = new CategoryAdapter(this, subCategories);
						listView.setAdapter(subCategoryAdapter);
						setupProductClicks();
					}
				}
			}else{
				// When opened from the menu or with no source, the list always starts at the top
				// categories.
				showCategories();
			}
		}
	}

	private void setupTitleClickListener() {
	    ((LinearLayout)findViewById(R.id.ll_title)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Tapping the title returns to the top level from any depth. AppCache.catalogLevel
				// is left as it was until a later click records a new level.
				backIcon.setVisibility(View.INVISIBLE);
				titleView.setText(R.string.select_category);
				showCategories();
			}
		});
    }

	
    /**
     * Deeper levels replace the click listener, so the top level gets a fresh adapter and its own
     * listener back each time.
     */
    private void showCategories() {
        categoryAdapter = new SimpleCategoryAdapter(this, simpleCategories);
        listView.setAdapter(categoryAdapter);
        setupCategoryClicks();
    }
	

	private void setupCategoryClicks() {

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// on items clicked
			@Override
			public void onItemClick(AdapterView<?> adapterView, View arg1,
					int position, long arg3) {

				// Choosing a category drops any text search so that the grid follows the category
				// instead.
				clearSearch();
				categories = simpleCategories.get(position).getCategories();
				AppCache.categoryIndex = position;
				categoryAdapter.setSelectedPosition(position);

				// A category with children moves one level down. A leaf loads its products at once
				// and records level 0. Example: clicking position 2, whose getCategories() is
				// empty, stores categoryIndex 2, catalogLevel 0 and that category's id as
				// environmentId.
				if (categories.size() > 0) {
					backIcon.setVisibility(View.VISIBLE);
					titleView.setText(simpleCategories.get(position).getName());
					categoryListAdapter = new CategoryListAdapter(ProductsCatalogActivity.this, categories);
					listView.setAdapter(categoryListAdapter);
					setupSubCategoryClicks();
				} else if (categories.size() == 0) {
					AppCache.catalogLevel = 0;
					AppCache.environmentId = simpleCategories.get(position).getId();
					loadProducts(AppCache.environmentId, "", false);
				}

			}
		});

	}

	private void setupSubCategoryClicks() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// on items clicked
			@Override
			public void onItemClick(AdapterView<?> adapterView, View arg1,
					int position, long arg3) {

				// The position indexes the categories list set by the top-level click or by the
				// level-1 restore in onCreate.
				categoryListAdapter.setSelectedPosition(position);
				AppCache.subcategoryIndex = position;
				clearSearch();
				subCategories = categories.get(position).getCategories();
				if (subCategories.size() > 0) {
					titleView.setText(categories.get(position).getName());
					subCategoryAdapter = new CategoryAdapter(ProductsCatalogActivity.this, subCategories);
					listView.setAdapter(subCategoryAdapter);
					setupProductClicks();
				} else if (subCategories.size() == 0) {
					// A leaf at this depth records level 1, so the next onCreate reopens the child
					// list of the category at categoryIndex.
					AppCache.catalogLevel = 1;
					AppCache.environmentId = categories.get(position).getId();
					loadProducts(AppCache.environmentId, "", false);
				}
			}
		});

	}

	private void setupProductClicks() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// on items clicked
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int postion,
					long arg3) {

				// The position indexes subCategories, which was set just before this listener was
				// installed.
				subCategoryAdapter.setSelectedPosition(postion);
				// Products picked from a subcategory store level 2, together with the categoryIndex and
				// subcategoryIndex already saved by the earlier clicks.
				AppCache.catalogLevel = 2;
				AppCache.environmentId = subCategories.get(postion).getId();
				loadProducts(AppCache.environmentId, "", false);
			}
		});
	}

	private void readSourceExtra() {

		// source decides three things: whether the saved level is restored, whether the image flag
		// is set, and what a grid click does.
		source = getIntent().getStringExtra("source");
	}

	private void initViews() {
		divider = findViewById(R.id.line);
		searchLayout = (LinearLayout) findViewById(R.id.tag1);
		cancelButton = findViewById(R.id.tag2);
		searchContainer = (LinearLayout) findViewById(R.id.edtLayer);
		searchIcon = (ImageView) findViewById(R.id.btSearch);

		gridView = (GridView) findViewById(R.id.grid_list);
		// The column count of 3 matches the row rounding in the grid click handler (pos - pos %
		// 3).
		gridView.setNumColumns(3);
		gridView.setCacheColorHint(Color.WHITE);
		searchEdit = (EditText) findViewById(R.id.edt_search_value);

		// An intent without the "source" extra leaves source null, which matches neither source
		// here, the same as the null-checked test in onCreate.
		if ("product catalog source tool".equals(source) || "product catalog source home".equals(source)) {
			// This line only ever sets the flag. For other sources the static flag keeps whatever
			// value it already holds.
			ImageConstants.enabled = true;
		}
		// A saved non-empty search wins over the category. Products load by that text with an
		// empty environment id, and the text is put back into the search box.
		if (AppCache.appVersion == null
				|| (AppCache.appVersion != null && AppCache.appVersion
						.equals(""))) {
			loadProducts(AppCache.environmentId, "", ImageConstants.enabled);
		} else {
			loadProducts("", AppCache.appVersion, ImageConstants.enabled);
			searchEdit.setText(AppCache.appVersion);
		}

		setupGridListeners();
		setupSearchListener();

		showAnimation = AnimationUtils.loadAnimation(this,
				R.anim.catalog_show_animate);

		// The listener returns true for every touch, so the icon consumes them all; the bar opens
		// only on ACTION_UP.
		searchIcon.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_UP) {
					searchContainer.startAnimation(showAnimation);
					searchEdit.requestFocus();
					AppUtils2.toggleKeyboard(ProductsCatalogActivity.this);

					searchLayout.setVisibility(View.VISIBLE);
					divider.setVisibility(View.INVISIBLE);
					animateBackgroundIn(searchLayout);
				}
				return true;
			}
		});

		hideAnimation = AnimationUtils.loadAnimation(this,
				R.anim.catalog_dis_animate);

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				searchContainer.startAnimation(hideAnimation);
				searchEdit.clearFocus();
				AppUtils2.hideKeyboard(ProductsCatalogActivity.this, searchEdit);
				animateBackgroundOut(searchLayout);
				// The visibility changes wait 200 ms, the same as the background fade, so the fade
				// is seen before the bar disappears.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						searchLayout.setVisibility(View.INVISIBLE);
						divider.setVisibility(View.VISIBLE);
					}
				}, 200);
			}
		});

	}

	/**
	 * ProductGridAdapter gets either an environment id or search text, the other left empty. Each
	 * call builds a new adapter, dropping the grid's previous contents.
	 */
	private void loadProducts(String environmentId, String search,
			boolean haschange) {

		gridAdapter = new ProductGridAdapter(this, environmentId, search,
				haschange);
		gridView.setAdapter(gridAdapter);
	}

	/**
	 * Fades the background from a fully transparent to a partly opaque form of the same gray over
	 * 200 ms. ArgbEvaluator blends each channel, so the int animation does not pass through
	 * unrelated colors.
	 */
	private void animateBackgroundIn(View view) {

		String colorFrom = "#00696969";
		String colorTo = "#80696969";

		ObjectAnimator colorAnimation = ObjectAnimator.ofInt(view,
				"backgroundColor",
				new int[] { Color.parseColor(colorFrom),
						Color.parseColor(colorTo) });
		colorAnimation.setDuration(200);
		colorAnimation.setEvaluator(new ArgbEvaluator());
		colorAnimation.start();
	}

	/**
	 * The same 200 ms fade run in reverse, back to fully transparent.
	 */
	private void animateBackgroundOut(View view) {
		String colorFrom = "#80696969";
		String colorTo = "#00696969";

		ObjectAnimator colorAnimation = ObjectAnimator.ofInt(view,
				"backgroundColor",
				new int[] { Color.parseColor(colorFrom),
						Color.parseColor(colorTo) });
		colorAnimation.setDuration(200);
		colorAnimation.setEvaluator(new ArgbEvaluator());
		colorAnimation.start();
	}

	private void setupGridListeners() {

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos,
					long arg3) {

				// Stores the first position of the clicked row so onStart can scroll back to it;
				// for example, pos 7 gives 7 - 7 % 3 = 6.
				AppState.catalogRestorePosition = pos - pos % 3;

				if (gridAdapter != null && gridAdapter.products != null
						&& gridAdapter.products.size() != 0) {

					if (pos > gridAdapter.products.size()) {
						AppUtils.showToastResource(
								R.string.error_get_info_generic,
								getBaseContext(), false);
					} else {

						final Product p = gridAdapter.products.get(pos);
						HashMap<String, String> eventParameters = new HashMap<String, String>();
						// The product name is sent under the "guid" key of the "model" analytics
						// event.
						eventParameters.put("guid", p.get_product_name());
						MobclickAgent.onEvent(ProductsCatalogActivity.this, "model",
								eventParameters);
						if (brandRequired) {
							// The view tag is cast to ProductsAdapter.ProductViewHolder, and its
							// vendorDetails tag is checked for a brand.
							if (v.getTag() != null
									&& (Product) ((ProductsAdapter.ProductViewHolder) v.getTag()).vendorDetails
											.getTag() == null) {
								AppUtils.showToastResource(
										R.string.request_product_select_brand,
										getBaseContext(), false);
							}
						} else if ("product catalog source tool"
								.equals(source)) {

							// From the tool, the product and its grid position go into AppCache,
							// and result code 13 returns control to the caller.
							AppCache.setSelectedProduct(p);
							AppCache.setCornerIndexE(pos);
							setResult(13);
							finish();

						} else if ("product catalog source home".equals(source)
								|| "product catalog source menu".equals(source)) {

							AppCache.setSelectedProduct(p);
							AppCache.setCornerIndexE(pos);
							// From home or the menu, the room id comes from
							// general.catalogPredefinedRoomID in the config. Its details are then
							// fetched as item type "1" and arrive in setResult.
							final String roomId = AppState.getInstance().getJsonConfig(ProductsCatalogActivity.this)
									.get("general")
									.getAsJsonObject().get("catalogPredefinedRoomID")
									.getAsString();
							loadItemDetails("1", roomId);
						}
					}
				} else {
					AppUtils.showToastResource(R.string.error_get_info_generic,
							getBaseContext(), false);
				}
			}
		});

		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only the idle state is recorded, so catalogFirstVisiblePosition holds where
				// scrolling stopped, not every scroll step.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					AppState.catalogFirstVisiblePosition = gridView.getFirstVisiblePosition();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalCellCount) {

			}
		});

	}

	/**
	 * Shows a blocking dialog, then reuses a cached redesign response by calling setResult
	 * directly. If none is cached, it fetches on AppState.executor and the task calls setResult
	 * back; setResult's paths dismiss the dialog.
	 */
	private void loadItemDetails(String itemType, String itemString){
		DebugLog.logText("getItem");
		// show blocking loading dialog
		ServerApiManager.getInstance().showBlockingLoadingDialog(this);
		Item item = AppCache.getCurrentItem();
		// already loaded
		if(item!=null && item.redesignResponse!=null){
			setResult(item.redesignResponse,"item details");
		}
		// start loading
		else{
			String url = ServerApiManager.getInstance().getGalleryItemUrl(itemType, itemString);
			new ItemDetailsFetchTask(this,this).executeOn(AppState.executor, url);	
		}	
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		DebugLog.logActivity(this);
		//restore position after back press
		if(AppState.catalogRestorePosition>0 && gridView!=null){
			gridView.setSelection(AppState.catalogRestorePosition);
		}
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
		// Keeps the current loading dialog in AppCache while this screen is paused.
		AppCache.loadingDialog = ServerApiManager.getInstance().getLoadingDialog();
		AppState.getInstance().flagAc = true;
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
	}


	@Override
	public void setResult(final Object result, String tag) {
		// A null result is treated as a connection failure, whatever the tag.
		if(result==null){
			AppUtils.showNoConnection(this);
		}else if(tag.equals("item details")){
			final String resultString = (String) result;
			try {
				final JSONObject resultObject = new JSONObject(resultString);
				Item item = AppCache.getCurrentItem();
				// With no cached item, a new one is made with an empty id and type "1"; a cached
				// item keeps its own fields.
				if(item==null){
					item = new Item();
					item.setItemID("");
					item.setItemType("1");	
					item.redesignResponse = resultString;
				}
				
				final String er = AppUtils2.optString(resultObject, "er");
				// Only responses with an "er" field are processed. "124" shows design_not_found;
				// any other value goes on to the version check.
				if(er!=null){				
					if(er.equals("124")){
						ServerApiManager.getInstance().dismissLoadingDialog();
						AppUtils.showToastResource(R.string.design_not_found, this, false);
					}else{
						//Check for version in content
						try{
							String curentVersion = new JSONObject(resultObject.getString("content")).getString("version");
							// If compareVersions rejects the content's version against the app's
							// version string, the user is offered the download page and nothing is
							// loaded.
							if(!AppUtils2.compareVersions(curentVersion, AppState.getInstance().versionString)){
								final AlertDialog.Builder builder = new AlertDialog.Builder(this);
								builder.setMessage(R.string.redesign_need_update);
								builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										AppUtils2.openDownloadPage(ProductsCatalogActivity.this);
										arg0.dismiss();
									}
								});
								builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										arg0.dismiss();
									}
								});
								builder.create();
								builder.show();
								ServerApiManager.getInstance().dismissLoadingDialog();
								
								return;	
							}
						}catch(Exception e){
							// A missing or unreadable version only logs and dismisses the dialog,
							// and processing carries on with the content below.
							AppUtils.printError(this, e);
							ServerApiManager.getInstance().dismissLoadingDialog();
						}
						
					
						
						resultObject.getInt("er");
						String jsonData = resultObject.getString("content");
					
						item.setContent(jsonData);
					
						ArrayList<String> images = new ArrayList<String>();
						final JSONArray imagesJSONArray = resultObject.getJSONArray("images");
						// Non-null entries are cast to String. An entry that is not a String
						// throws, and the outer catch shows the generic error.
						for (int i = 0; i < imagesJSONArray.length(); i++) {
							final Object imgObj = imagesJSONArray.get(i);
							if (imgObj != null) {
								images.add((String)imgObj);
							}
						}
						
						String maskJSON = AppUtils2.optString(resultObject,"mask");
						// Empty text or the literal text "null" counts as no mask.
						if(maskJSON!=null && (maskJSON.equals("") || maskJSON.equals("null")))
							maskJSON = null;
						
						
						item.setImages(images);
						AppCache.setCurrentItem(item);
						// The tool reads the room's item (with its product details) from AppState.hashItems by id.
						AppState.hashItems.put(item.getItemID(), item);
						
						ImageView imgView = new ImageView(getBaseContext());
						imgView.setLayoutParams(new FrameLayout.LayoutParams(AppCache.getViewWidth(), AppCache.getViewHeight()));
						
						ImageLoader loader = new ImageLoader(this, "redesign");
						loader.prepareRedesign(jsonData, source, "", "", "", "", maskJSON, true, "4",true,"true");
						// Loads the image at index 1 at 1024x768 into an off-screen ImageView
						// sized from AppCache. With fewer than two images, get throws into the
						// outer catch.
						loader.loadImage(item.getImages().get(1),imgView,1024,768,false);
						

					}
				}
				
			} catch (Exception e) {
				AppUtils.printError(this, e);
				ServerApiManager.getInstance().dismissLoadingDialog();
				AppUtils.showToastResource(R.string.error_get_info_generic, this, false);
			}
			
		}else if(tag.equals("profile")){
			try {
				// For the "profile" tag, the result is the last scene id, stored in AppCache.
				String lastSceneId = (String) result;
				AppCache.setLastSceneId(lastSceneId);
				ServerApiManager.getInstance().dismissLoadingDialog();
			} catch (Exception e) {
				AppUtils.printError(this, e);
				ServerApiManager.getInstance().dismissLoadingDialog();
			}
		}
	}

	private void setupSearchListener() {

		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView arg0, int arg1,
					KeyEvent arg2) {
				// performClick runs the cancel button's handler, closing the search bar and
				// keyboard before the new search loads.
				cancelButton.performClick();

				String appVersionToSearch = searchEdit.getText().toString();

				// Any editor action triggers this handler; empty text leaves both the grid and the
				// saved search unchanged.
				if (!appVersionToSearch.equals("")) {
					loadProducts("", appVersionToSearch, false);
					AppCache.appVersion = appVersionToSearch;
				}

				return true;
			}
		});
	}

	/**
	 * Clears both the box and AppCache.appVersion so the next initViews loads by environment id;
	 * nothing happens when the box is already empty.
	 */
	private void clearSearch() {

		String appVersionToSearch = searchEdit.getText().toString();

		if (!appVersionToSearch.equals("")) {

			searchEdit.setText("");
			AppCache.appVersion = "";

		}
	}
}
