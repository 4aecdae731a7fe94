/*
 * Shows a swipeable full-screen pager of gallery items: type "1" and "2" items appear as zoomable
 * images, and type "3" items appear as web pages. onCreate reads the intent extras, builds the
 * toolbar and bottom bar, then loadItems picks the item list from shared AppState according to the
 * source string and setupPager attaches FullScreenPagerAdapter. Fields such as currentPosition,
 * itemId, itemType, likeCount and liked mirror the page on screen and are refreshed by
 * onPageChanged. Network replies for comments, item details, likes and product lists all come back
 * through setResult, which branches on the tag string. The shared AppState.hashItems and
 * AppState.pendingSet are read and changed here as well.
 */
package com.evrinex.homestyler;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrinex.homestyler.callbacks.BoundsListener;
import com.evrinex.homestyler.callbacks.TextListener;
import com.evrinex.homestyler.callbacks.ImageDownloadListener;
import com.evrinex.homestyler.callbacks.IndexListener;
import com.evrinex.homestyler.callbacks.LoginListener;
import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.controls.FullscreenWebView;
import com.evrinex.homestyler.controls.FullscreenZoomView;
import com.evrinex.homestyler.controls.ViewPagerSignIn;
import com.evrinex.homestyler.dialogs.SettingsDialog;
import com.evrinex.homestyler.helpers.task.AnimationListenerAdapter;
import com.evrinex.homestyler.myhome.ProfilePageActivity;
import com.evrinex.homestyler.network.CommentsFetchTask;
import com.evrinex.homestyler.network.ItemDetailsFetchTask;
import com.evrinex.homestyler.share.ShareMenuPopup;
import com.evrinex.homestyler.shoppinglist.ShoppingListDialog;
import com.evrinex.homestyler.shoppinglist.ShoppingListProduct;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.ServerApiManager;
import com.evrinex.homestyler.util.CommentsPopup;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.ImageLoader;
import com.evrinex.homestyler.util.DesignStreamManager;
import com.evrinex.homestyler.util.Logger;
import com.evrinex.homestyler.util.ActivityHelper;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.immersive.ConcealShowToggle;
import com.evrinex.homestyler.util.parsedObjects.AutosaveItem;
import com.evrinex.homestyler.util.parsedObjects.Item;
import com.evrinex.homestyler.util.parsedObjects.UserLikeDesign;
import com.umeng.analytics.MobclickAgent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own callback target. It receives network results through setResult, finger
 * counts from each FullscreenZoomView through onIndexSelected, and login changes through
 * handleLogin and handleLogout. It is also passed as the second constructor argument of every
 * FullscreenWebView, whose scroll calls arrive in onProgress and onBoundsChanged.
 */
public class FullScreenActivity extends BaseFragmentActivity implements ResultListener, IndexListener, LoginListener, BoundsListener {

	private String authorName;
	private RelativeLayout replyBarLayout;
	private EditText replyInput;
	private View replySendButton;
	private String withComments;
	private String liked;
	/**
	 * Index the viewer opened at. The image-download listener in createPage compares the loaded
	 * url against this item to decide when to preload the neighbouring pages.
	 */
	private int startPosition;
	/**
	 * Index into items of the page now shown. onPageChanged rewrites it together with all the
	 * per-item fields below it, so those fields always describe items.get(currentPosition) once
	 * the user has paged.
	 */
	private int currentPosition;
	/**
	 * Selects the item list in loadItems and switches behaviour in many places, such as redesign,
	 * product counts, web-design checks and the "GCM Item" flow. Comparisons call source.equals
	 * directly in several spots, so it must be non-null once the activity is created.
	 */
	private String source;
	private String designStreamSource;
	private ViewPagerSignIn pager;
	private ArrayList<Item> items;
	private String parentCommentId;
	private LinearLayout commentsList;
	/**
	 * Web views kept per page index. createPage sets entries four pages behind the direction of
	 * travel to null, createWebPage recreates any missing or null entry, and onPause clears the
	 * map when needsRefresh is set.
	 */
	private HashMap<Integer, FullscreenWebView> webViews;
	private TextView productCountView;
	public FrameLayout fullScreenContainer;
	private View productTagBar;
	private CommentsPopup commentsPopup;
	private String withLikes;
	private EditText commentInput;
	/**
	 * Comment the user tapped to reply to, set by CommentsAdapter's row click together with
	 * replyParent.
	 */
	private CommentItem replyTarget;
	private LinearLayout replyParent;
	private View commentsBar;
	private RelativeLayout commentsBarLayout;
	private ImageView loginUserThumb;
	private CommentsAdapter commentsAdapter;
	private String response;
	/**
	 * Comment shown locally by sendComment before the server confirms it. The "add comment" branch
	 * of setResult fills in its server id.
	 */
	private CommentItem pendingComment;
	private CheckedTextView likesButton;
	private CheckedTextView commentsButton;
	private ImageView userThumb;
	private String maskUrl;
	private ShoppingListDialog shoppingListDialog;
	private View likesPanel;
	private ListView likesList;
	private UserLikesAdapter likesAdapter;
	private ArrayList<UserLikeDesign> likedUsers;
	public View redesignButton;
	public LinearLayout productListLayout;
	/**
	 * Its currentPage is read by share, onResume and onBoundsChanged to reach the view of the page
	 * on screen.
	 */
	public FullScreenPagerAdapter pagerAdapter;
	public String background;
	public boolean isFile;
	/**
	 * Id and type of the item a tapped link or a push refers to. setResult's "item details" branch
	 * uses them when openingArticle is set or the source is "GCM Item".
	 */
	public String linkedItemId;
	public String linkedItemType;
	private View bottomBar;
	private TextView titleView;
	private TextView designerView;
	private int likeCount;
	private int commentCount;
	private String title;
	private String description;
	private String itemType;
	private String itemId;
	private String content;
	private ImageView redesignImageView;
	private String userId;
	private String userThumbUrl;
	/**
	 * Index of the last page built by createPage. Comparing a new index with it tells the paging
	 * direction, which decides which side gets preloaded and which web view is released.
	 */
	private int lastPosition = 0;
	int numFingers = 0;
	/**
	 * Set by ArticleWebViewClient just before fetching a linked item, so the next "item details"
	 * result opens that item in a new viewer instead of starting a redesign. It is cleared once
	 * the viewer is launched.
	 */
	public boolean openingArticle = false;
	/**
	 * Set before leaving for another screen (redesign, external link, back key, any activity
	 * result). onPause then drops the cached web views and onResume reloads the current state,
	 * after which the flag is reset.
	 */
	public boolean needsRefresh = false;
	private boolean firstResume = true;
	private final int preloadRange;
	private String roomType;
	int scrollStartY;
	private View shadowView;
	/**
	 * True while the pager is being dragged or is settling, and false once it is idle.
	 */
	private boolean pagerScrolling;
	private ItemDetailsFetchTask itemTask;
	private ItemDetailsFetchTask articleTask;
	/**
	 * The most recent loader started by loadImage, kept so that cancelTasks can stop it.
	 */
	private ImageLoader imageDownloader;
	private int likesOffset;
	private final int likesPageSize;
	/**
	 * Blocks the likes list's scroll listener from asking for another page while one is in flight.
	 * It is cleared only when a non-empty page of users arrives.
	 */
	private boolean loadingLikes;
	/**
	 * Holds the last requested likes offset and serves as the lock for fetchLikes, so duplicate
	 * scroll events for the same offset send only one request.
	 */
	private LikesPaging likesPaging;
	private boolean initialLoad;
	/**
	 * Comments page sent with fetchComments. It is reset to 1 whenever the pager moves to another
	 * item.
	 */
	private int commentsPage;
	/**
	 * These two flags make onBoundsChanged act only once per scroll direction: padding is removed
	 * once on a long scroll down and restored once on a long scroll up.
	 */
	private boolean paddingRemoved;
	private boolean paddingRestored;
	/**
	 * When true, the next toggleLike on an already-checked like button only clears this flag and
	 * leaves the like in place.
	 */
	public boolean skipUnlike;

	public FullScreenActivity() {
		preloadRange = 3;
		roomType = "";
		scrollStartY = 0;
		shadowView = null;
		pagerScrolling = false;
		itemTask = null;
		articleTask = null;
		imageDownloader = null;
		likesOffset = 0;
		// Twenty users per likes page. The same 20 is used literally by fetchLikes and by the
		// likes list's scroll listener.
		likesPageSize = 20;
		loadingLikes = false;
		likesPaging = new LikesPaging();
		initialLoad = true;
		commentsPage = 1;
		paddingRemoved = false;
		paddingRestored = false;
		skipUnlike = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppState.configJson == null) {
			startActivity(new Intent(this, SplashScreenActivity.class));
			finish();
		} else {
			setContentView(R.layout.fullscreen);
			// The blocking dialog stays up until one of the later load paths dismisses it, for
			// example the autosave branch of createPage, onPageFinished for the current article,
			// or a setResult branch.
			ServerApiManager.getInstance().showBlockingLoadingDialog(this);
			designStreamSource = getIntent().getStringExtra("design stream source");
			setupToolbar();
			webViews = new HashMap<>();
			redesignImageView = new ImageView(getBaseContext());
			fullScreenContainer = (FrameLayout) findViewById(R.id.fullScreenFrameLayout);
			pager = (ViewPagerSignIn) findViewById(R.id.viewSwitcher);
			pager.setScrollDurationFactor(2.0);
			source = getIntent().getStringExtra("source");
			itemId = getIntent().getStringExtra("itemID");
			itemType = getIntent().getStringExtra("type");
			withComments = getIntent().getStringExtra("withComments");
			withLikes = getIntent().getStringExtra("withLikes");
			// A "GCM Item" launch carries only id and type, so counts, texts and position stay at
			// their defaults until onResume fetches the details. Every other source passes them as
			// extras.
			if (!source.equals("GCM Item")) {
				likeCount = getIntent().getIntExtra("likes", 0);
				commentCount = getIntent().getIntExtra("comments", 0);
				title = getIntent().getStringExtra("title");
				description = getIntent().getStringExtra("discription");
				userId = getIntent().getStringExtra("userID");
				userThumbUrl = getIntent().getStringExtra("userThumb");
				authorName = getIntent().getStringExtra("userName");
				// liked is kept as the text "true" or "false". It becomes "true" only when the
				// user's liked-ids list exists and contains itemId, so a null list counts as not
				// liked.
				liked = String.valueOf(AppCache.getUserDetails().getUserProfile().getMyLikedItemsIDs() != null
						&& AppCache.getUserDetails().getUserProfile().getMyLikedItemsIDs().contains(itemId));
				currentPosition = getIntent().getIntExtra("position", 0);
				startPosition = currentPosition;
				lastPosition = currentPosition;
				background = getIntent().getStringExtra("background");
				isFile = getIntent().getBooleanExtra("isFile", false);
				content = getIntent().getStringExtra("content");
				// The first showBottomBar call inflates the bar and leaves it invisible. The
				// comments and default branches call it again to make it visible, so with
				// withLikes set the bar stays hidden while the likes panel is up.
				showBottomBar();
				if (withLikes != null && withLikes.equals("true")) {
					showLikesPanel();
				} else if (withComments != null && withComments.equals("true")) {
					showCommentsDelayed();
					showBottomBar();
				} else {
					showBottomBar();
				}
				// Needs likesButton, which the showBottomBar call above binds.
				updateLikeState();
			}
			findShadowView();
			// When the saved state holds "items", the item list, hashItems and the stream counters
			// are put back into the shared singletons before loadItems reads them.
			if (savedInstanceState != null && savedInstanceState.containsKey("items")) {
				AppState.getInstance().furnitureItems = (ArrayList) savedInstanceState.getSerializable("items");
				AppState.getInstance();
				AppState.hashItems = (HashMap) savedInstanceState.getSerializable("hashItems");
				DesignStreamManager.getInstance().itemIndex = savedInstanceState.getInt("itemsCounter");
				DesignStreamManager.getInstance().rowLimit = savedInstanceState.getInt("totalNumberOfItems");
			}
			loadItems(savedInstanceState);
		}
	}

	/**
	 * Takes the first child of the container tagged "_*SHADOW_VIEW*_". shadowView stays null when
	 * no child carries that tag.
	 */
	private void findShadowView() {
		int childCount = fullScreenContainer.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View childAt = fullScreenContainer.getChildAt(i);
			if (childAt != null && childAt.getTag() != null && childAt.getTag().equals("_*SHADOW_VIEW*_")) {
				shadowView = childAt;
				break;
			}
		}
	}

	/**
	 * Maps source to a shared list. "designs stream" uses furnitureItems, the mobile-design
	 * sources use wallItems, the web-design sources use webDesignItems, and "news stream",
	 * "profile like cmt" and "help" use listItems starting at page 0. "from article" wraps
	 * articleItem in a one-item list and "GCM Item" starts with an empty list. An unrecognised
	 * source leaves items null, and setupPager then finishes the activity.
	 */
	private void loadItems(Bundle bundle) {
		if ("designs stream".equals(source)) {
			items = AppState.getInstance().furnitureItems;
		} else if ("professional page".equals(source)) {
			items = AppState.getInstance().getCachedItems();
		} else if ("my home articles".equals(source)) {
			items = new ArrayList<>();
			items.addAll(AppState.getInstance().articleItems);
			// The shared article list is dropped after copying, so this activity's copy is the
			// only holder. A second load from the same source would find it null.
			AppState.getInstance().articleItems = null;
		} else if (!"my home mobile designs".equals(source) && !"profile home mobile designs".equals(source)) {
			if (!"my home web designs".equals(source) && !"profile home web designs".equals(source)) {
				if (!"news stream".equals(source) && !"profile like cmt".equals(source)) {
					if ("from article".equals(source)) {
						items = new ArrayList<>();
						items.add(AppState.getInstance().articleItem);
					} else if ("help".equals(source)) {
						items = AppState.getInstance().listItems;
						currentPosition = 0;
						// The "help" viewer marks its own intent to start home on finish unless
						// the caller passed goHomeOnFinish as false. The default is true.
						if (getIntent().getExtras().getBoolean("goHomeOnFinish", true)) {
							getIntent().putExtra("startHomeOnFinish", "true");
						}
					} else if ("empty rooms".equals(source)) {
						items = AppState.getInstance().emptyRoomItems;
						currentPosition = 0;
					} else if ("GCM Item".equals(source)) {
						// a push carries only the id: the page opens empty until onResume has the details
						items = new ArrayList<>();
					}
				} else {
					items = AppState.getInstance().listItems;
					currentPosition = 0;
				}
			} else {
				items = AppState.getInstance().webDesignItems;
			}
		} else {
			items = AppState.getInstance().wallItems;
		}
		// When the shared list is missing or empty after a restore, the list saved under
		// "workingArray" is used. If that is also absent, the activity finishes before any pager
		// is set up.
		if ((items == null || items.size() == 0) && bundle != null) {
			items = (ArrayList) bundle.get("workingArray");
			if (items == null) {
				finish();
				return;
			}
		}
		setupPager();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("sourceType", source);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		ActivityHelper.restoreItemsState(savedInstanceState, this);
		if (TextUtils.isEmpty(source)) {
			source = savedInstanceState.getString("sourceType");
		}
		if (items == null) {
			if ("designs stream".equals(source)) {
				items = AppState.getInstance().furnitureItems;
			} else if (!"my home mobile designs".equals(source) && !"profile home mobile designs".equals(source)) {
				if ("my home web designs".equals(source) || "profile home web designs".equals(source)) {
					items = AppState.getInstance().webDesignItems;
				}
			} else {
				items = AppState.getInstance().wallItems;
			}
			if (items == null) {
				finish();
			}
		}
	}

	private void setupPager() {
		if (items == null) {
			finish();
		} else {
			// The adapter is given the page count once, from items.size() at this moment.
			pagerAdapter = new FullScreenPagerAdapter(this, items.size());
			pager.setAdapter(pagerAdapter);
			// The current item is set before the page listener is added, so the opening page does
			// not trigger onPageChanged. Its fields therefore come from the intent extras read in
			// onCreate.
			pager.setCurrentItem(currentPosition);
			pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					FullScreenActivity.this.onPageChanged(position, true);
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

				@Override
				public void onPageScrollStateChanged(int state) {
					// ViewPager scroll states: 0 is idle, 1 is dragging and 2 is settling. Both
					// moving states count as scrolling.
					switch (state) {
						case 0: {
							FullScreenActivity.this.pagerScrolling = false;
							break;
						}
						case 1: {
							FullScreenActivity.this.pagerScrolling = true;
							break;
						}
						case 2: {
							FullScreenActivity.this.pagerScrolling = true;
							break;
						}
						default:
							break;
					}
				}
			});
		}
	}

	/**
	 * Builds the view for page i. An index outside items gives an empty layout. A null item or an
	 * unknown type gives null. Type "1" and "2" items get a zoomable image, and type "3" gets a
	 * web page padded below the action bar.
	 */
	public RelativeLayout createPage(int i) {
		RelativeLayout layout;
		if (items != null && i < items.size() && i >= 0) {
			Item item = items.get(i);
			if (item != null) {
				if ("1".equals(item.getItemType())) {
					layout = new RelativeLayout(fullScreenContainer.getContext());
					layout.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
					layout.setBackgroundResource(R.drawable.placeholder_background);
					// Pages are sized to AppCache's view width and height, not to the pager's
					// measured size.
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(AppCache.getViewWidth(), AppCache.getViewHeight());
					ImageView imageView = new ImageView(layout.getContext());
					imageView.setLayoutParams(params);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					FullscreenZoomView zoomView = new FullscreenZoomView(this, imageView);
					Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
					// Each type "1" page clears the toolbar's padding again when it is built.
					toolbar.setPadding(0, 0, 0, 0);
					View redesignLayer = findViewById(R.id.btnRedesignLayer);
					// swallow touches so they don't reach the page below
					redesignLayer.setOnTouchListener(new View.OnTouchListener() {
						@Override
						@SuppressLint("ClickableViewAccessibility")
						public boolean onTouch(View v, MotionEvent event) {
							return true;
						}
					});
					// Tapping a type "1" image toggles the toolbar and the redesign layer through
					// ConcealShowToggle. Type "2" pages have no such toggle.
					zoomView.setOnClickListener(new ConcealShowToggle(this, null, true, toolbar, redesignLayer));
					zoomView.setOnNumFingersChanged(this);
					layout.addView(zoomView);
					// The third argument is true only for the page currently selected. Neighbour
					// pages built ahead of time pass false.
					ImageLoader loader = new ImageLoader(this, item.getItemID(), currentPosition == i);
					if (item.getItemType().equals("1")) {
						loader.isDesign3d = true;
					}
					// Once an image has downloaded, this preloads three pages on each side. It
					// does so when the url matches the start item's image, or when the pager is
					// still on the start page, and the current item is not type "3". From page 5
					// it preloads 6, 4, 7, 3, 8 and 2; preloadPage ignores indices out of range.
					loader.downloadListener = new ImageDownloadListener() {
						@Override
						public void onImageDownloadComplete(ImageLoader imageDownloader, String url) {
							// once the current page is loaded, preload its neighbours (not for articles)
							if ((FullScreenActivity.this.items != null && FullScreenActivity.this.startPosition >= 0
									&& FullScreenActivity.this.startPosition < FullScreenActivity.this.items.size()
									&& FullScreenActivity.this.items.get(FullScreenActivity.this.startPosition).getUrl()
									.equals(url) || FullScreenActivity.this.currentPosition == FullScreenActivity.this.startPosition)
									&& FullScreenActivity.this.currentPosition < FullScreenActivity.this.items.size()
									&& FullScreenActivity.this.currentPosition >= 0
									&& !"3".equals(FullScreenActivity.this.items.get(FullScreenActivity.this.currentPosition).getItemType())) {
								for (int i = 1; i <= 3; i++) {
									FullScreenActivity.this.preloadPage(FullScreenActivity.this.currentPosition + i);
									FullScreenActivity.this.preloadPage(FullScreenActivity.this.currentPosition - i);
								}
							}
						}
					};
					// An id in AppState.pendingSet gets exactly one forced download that bypasses
					// the cache. The id is removed from the set first, so later builds of that
					// page use the cache again.
					if (AppState.pendingSet.contains(item.getItemID())) {
						AppState.pendingSet.remove(item.getItemID());
						loader.useCache = false;
						loader.forceDownload = true;
					}
					// Autosaved designs come from a local file named by the item url rather than
					// from the network. The overlay drawable is stretched across the saved bitmap,
					// and the dialog is dismissed right away because no download follows.
					if (item instanceof AutosaveItem) {
						Bitmap bitmap = loadLocalBitmap(item.getUrl());
						if (bitmap != null) {
							try {
								Bitmap overlay = BitmapFactory.decodeResource(getResources(), R.drawable.autosave_fullscreen);
								// The result copies the saved bitmap's size and config. Both
								// source rectangles map onto its full area, so the overlay is
								// scaled to cover the whole image.
								Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
								Canvas canvas = new Canvas(result);
								Paint paint = AppUtils.createPaint();
								canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
										new Rect(0, 0, result.getWidth(), result.getHeight()), AppUtils.createPaint());
								canvas.drawBitmap(overlay, new Rect(0, 0, overlay.getWidth(), overlay.getHeight()),
										new Rect(0, 0, result.getWidth(), result.getHeight()), paint);
								BitmapDrawable drawable = new BitmapDrawable(result);
								zoomView.fullScreenImageView.setBackgroundDrawable(drawable);
								zoomView.imageDownloaded();
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
						ServerApiManager.getInstance().dismissLoadingDialog();
					} else {
						// The zoom view is passed as the final argument of loadImage.
						loader.loadImage(item.getUrl(), zoomView.fullScreenImageView, AppCache.getViewWidth(), AppCache.getViewHeight(), true, true, zoomView);
					}
				} else if ("2".equals(item.getItemType())) {
					layout = new RelativeLayout(fullScreenContainer.getContext());
					layout.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
					layout.setBackgroundResource(R.drawable.placeholder_background);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(AppCache.getViewWidth(), AppCache.getViewHeight());
					ImageView imageView = new ImageView(layout.getContext());
					imageView.setLayoutParams(params);
					FullscreenZoomView zoomView = new FullscreenZoomView(this, imageView);
					zoomView.setOnNumFingersChanged(this);
					layout.addView(zoomView);
					(currentPosition == i ? new ImageLoader(this, item.getItemID(), true)
							: new ImageLoader(this, item.getItemID(), false))
							.loadImage(item.getUrl(), zoomView.fullScreenImageView, AppCache.getViewWidth(), AppCache.getViewHeight(), true, true, zoomView);
				} else if ("3".equals(item.getItemType())) {
					layout = createWebPage(item, i);
					layout.setPadding(0, AppUtils.getActionBarHeight(this), 0, 0);
				} else {
					layout = null;
				}
			} else {
				layout = null;
			}
			// keep web views only for pages near the current one
			if (i > lastPosition) {
				preloadPage(i + 3 + 1);
				int farPosition = i - 3 - 1;
				if (webViews.get(farPosition) != null) {
					webViews.put(farPosition, null);
				}
			} else if (i < lastPosition) {
				preloadPage(i - 3 - 1);
				int farPosition = i + 3 + 1;
				if (webViews.get(farPosition) != null) {
					webViews.put(farPosition, null);
				}
			}
			// Updated only for valid indices, so an out-of-range request leaves the direction
			// reference unchanged.
			lastPosition = i;
		} else {
			layout = new RelativeLayout(this);
		}
		return layout;
	}

	/**
	 * Reads a bitmap from the app's private files by name. It returns null when the file does not
	 * exist or cannot be decoded, and close errors are ignored.
	 */
	private Bitmap loadLocalBitmap(String fileName) {
		Bitmap bitmap = null;
		FileInputStream stream = null;
		try {
			stream = openFileInput(fileName);
			bitmap = BitmapFactory.decodeStream(stream);
		} catch (FileNotFoundException e1) {
			// no saved file, return null
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e2) {}
			}
		}
		return bitmap;
	}

	/**
	 * Warms page i without showing it. A type "3" item always gets a fresh web view that loads its
	 * url and replaces any cached one, while other types are downloaded into the image cache with
	 * no target view. items must be non-null.
	 */
	private void preloadPage(int i) {
		if (i >= 0 && i < items.size()) {
			Item item = items.get(i);
			if (item.getItemType().equals("3")) {
				webViews.put(i, createWebView(item, i));
			} else {
				ImageLoader loader = new ImageLoader(this, item.getItemID(), false);
				if (AppState.pendingSet.contains(item.getItemID())) {
					AppState.pendingSet.remove(item.getItemID());
					loader.useCache = false;
					loader.forceDownload = true;
				}
				loader.download(item.getUrl(), null, AppCache.getViewWidth(), AppCache.getViewHeight(), true, null, true, false);
			}
		}
	}

	/**
	 * Reuses the cached web view for page i, or creates and stores one. A view is detached from
	 * any previous parent first, because Android refuses to add a view that already has a parent.
	 */
	private RelativeLayout createWebPage(Item item, int i) {
		RelativeLayout layout = new RelativeLayout(fullScreenContainer.getContext());
		layout.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
		FullscreenWebView view = webViews.get(i);
		if (view == null) {
			view = createWebView(item, i);
			webViews.put(i, view);
		}
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppCache.getViewWidth(), AppCache.getViewHeight());
		layout.setPadding(0, AppUtils.getActionBarHeight(this), 0, 0);
		layout.setBackgroundResource(R.drawable.placeholder_background);
		view.setLayoutParams(params);
		layout.addView(view);
		return layout;
	}

	/**
	 * The item's content is the url the page loads. ArticleWebViewClient is given the page index
	 * so it can tell whether the finished page is the one on screen.
	 */
	private FullscreenWebView createWebView(Item item, int i) {
		FullscreenWebView view = new FullscreenWebView(this, this);
		view.loadUrl(item.getContent());
		view.getSettings().setJavaScriptEnabled(true);
		view.setWebViewClient(new ArticleWebViewClient(i));
		view.setBackgroundResource(R.drawable.placeholder_background);
		setSwipeListener(view);
		return view;
	}

	/**
	 * The post-increment passes the old count to toggleLike and then raises the field. A count of
	 * 7 passes 7 and leaves likeCount at 8. Marking the item needsUpdate, and articlesChanged for
	 * type "3", signals that shared lists hold stale counts.
	 */
	private void like(Item item, CheckedTextView view) {
		AppUtils2.toggleLike(likeCount++, view, item.getItemID(), false, this);
		item.needsUpdate = true;
		liked = "true";
		if ("3".equals(item.getItemType())) {
			AppState.getInstance().articlesChanged = true;
		}
	}

	/**
	 * Passes the old count, floored at 0, then lowers the field by one. A count of 8 passes 8 and
	 * leaves likeCount at 7.
	 */
	private void unlike(Item item, CheckedTextView view) {
		AppUtils2.toggleLike(Math.max(likeCount--, 0), view, item.getItemID(), false, this);
		item.needsUpdate = true;
		liked = "false";
		if ("3".equals(item.getItemType())) {
			AppState.getInstance().articlesChanged = true;
		}
	}

	/**
	 * Copies every per-item field from the newly selected item and recomputes liked. It then
	 * refreshes the bottom-bar labels and thumbnail and reopens the comments popup for the new
	 * item when a comments bar was present. A product tag bar is swapped back for the bottom bar.
	 */
	private void onPageChanged(int position, boolean selected) {
		currentPosition = position;
		commentsPage = 1;
		Item item = items.get(currentPosition);
		likeCount = item.getLikes();
		commentCount = item.getComments();
		title = item.getTitle();
		description = item.getDescription();
		itemType = item.getItemType();
		itemId = item.getItemID();
		userId = item.getUserID();
		userThumbUrl = item.getUserThumb();
		authorName = item.getAuthor();
		withComments = "false";
		liked = String.valueOf(AppCache.getUserDetails().getUserProfile().getMyLikedItemsIDs() != null
				&& AppCache.getUserDetails().getUserProfile().getMyLikedItemsIDs().contains(itemId));
		background = item.getUrl();
		likesButton.setChecked(AppCache.getUserDetails().getUserProfile().getMyLikedItemsIDs() != null
				&& AppCache.getUserDetails().getUserProfile().getMyLikedItemsIDs().contains(itemId));
		// The redesign button is made visible again for whichever page is selected.
		redesignButton.setVisibility(0);
		// Product counts are shown only for design-stream source "1" and the two mobile-design
		// sources. updateProductCount repeats that check.
		if ("1".equals(designStreamSource) || "my home mobile designs".equals(source) || itemId != null && source.equals("profile home mobile designs")) {
			updateProductCount();
		}
		if (commentsBar != null) {
			Logger.debug("_DEBUG_", "commentsBar is not NULL!!! and current type as " + itemType.toString());
			hideCommentsBar();
			showCommentsPopup();
			fetchComments(itemId, commentsPage);
		}
		if (productTagBar != null) {
			Logger.debug("_DEBUG_", "productTagBar is not NULL!!! and current type as " + itemType.toString());
			removeProductTagBar();
			showBottomBar();
		}
		likesButton.setText(AppUtils2.formatCount(likeCount));
		commentsButton.setText(AppUtils2.formatCount(commentCount));
		titleView.setText(title);
		designerView.setText(authorName);
		userThumb.setBackgroundResource(R.drawable.comment_profile_image);
		// The thumbnail resets to the placeholder first and is loaded only for a non-empty url.
		// The literal text "null" counts as missing.
		if (userThumbUrl != null && !userThumbUrl.equals("") && !userThumbUrl.equals("null")) {
			loadImage(userThumb, "thumb" + userId, userThumbUrl, false, false, true);
		}
	}

	/**
	 * Opens a profile only when designStreamSource is "1" and an id is known. The extra key is the
	 * package name followed by ".current_user".
	 */
	private void openProfile(String profileUserId) {
		if (profileUserId != null && "1".equals(designStreamSource)) {
			Intent intent = new Intent(this, ProfilePageActivity.class);
			intent.putExtra(getApplicationContext().getPackageName() + ".current_user", profileUserId);
			startActivity(intent);
		}
	}

	/**
	 * Two modes. forRedesign prepares a redesign from the current content, mask and room type and
	 * loads the image at a fixed 1024x768. Otherwise the image loads at the view's layout-param
	 * size, so layout params must already be set. Either way the loader becomes imageDownloader,
	 * so cancelTasks can stop the latest one.
	 */
	public void loadImage(ImageView view, String key, String url, boolean forRedesign, boolean scaleImage, boolean isThumbnail) {
		if (forRedesign) {
			ImageLoader loader = new ImageLoader(this, "redesign" + key);
			imageDownloader = loader;
			if (!"my home mobile designs".equals(source) && !"profile home mobile designs".equals(source)) {
				loader.prepareRedesign(content, source, itemId, this.title, "", "", maskUrl, true, designStreamSource, false, "false");
			} else {
				// For the mobile-design sources the design counts as published when the current
				// item's status is 1. If that lookup throws, it stays true.
				boolean published = true;
				try {
					published = items.get(currentPosition).getStatus() == 1;
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				loader.prepareRedesign(content, source, itemId, this.title, description, roomType, maskUrl, published, designStreamSource, false, "false");
			}
			loader.loadImage(url, view, 1024, 768, false);
		} else {
			ImageLoader loader;
			// Type "3" items build the loader with false as the third argument, and all other
			// types pass true.
			if ("3".equals(itemType)) {
				loader = new ImageLoader(this, key, false);
			} else {
				loader = new ImageLoader(this, key, true);
			}
			imageDownloader = loader;
			// Thumbnails skip the cache and the fade-in and are drawn with rounded corners.
			if (isThumbnail) {
				loader.useCache = false;
				loader.fadeIn = false;
				loader.isThumbnail = true;
				loader.roundCorners = true;
			}
			loader.loadImage(url, view, view.getLayoutParams().width, view.getLayoutParams().height, true, scaleImage, null);
		}
	}

	/**
	 * Only the upper bound of currentPosition is checked. A checked button means the user already
	 * likes the item, so the tap unlikes it and plays both half-heart animations, unless
	 * skipUnlike swallows this one tap. An unchecked button likes the item and clears skipUnlike.
	 */
	public void toggleLike() {
		if (items.size() > currentPosition) {
			Item item = items.get(currentPosition);
			if (likesButton.isChecked()) {
				if (skipUnlike) {
					skipUnlike = false;
				} else {
					unlike(item, likesButton);
					animateUnlikeLeft();
					animateUnlikeRight();
				}
			} else {
				like(item, likesButton);
				animateLike();
				skipUnlike = false;
			}
		}
	}

	/**
	 * lastOffset is set to -1 so the first fetchLikes(0) is not dropped as a duplicate. The list
	 * gets its adapter in setResult, once the first page of users arrives.
	 */
	private void showLikesPanel() {
		createLikesPanel();
		likesOffset = 0;
		likesPaging.lastOffset = -1;
		likedUsers = new ArrayList<>();
		likesAdapter = new UserLikesAdapter(this, likedUsers);
		fetchLikes(likesOffset);
	}

	/**
	 * A heart view is placed above the like button's screen position. Gravity 51 is top-left, so
	 * the margins count from the container's top-left corner. Tablets use a fixed 20 px instead of
	 * half the button width minus the margin dimension.
	 */
	private void animateLike() {
		final ImageView heart = new ImageView(this);
		heart.setBackgroundResource(R.drawable.like_active);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2, 51);
		int[] location = new int[2];
		likesButton.getLocationOnScreen(location);
		int topMargin = (int) getResources().getDimension(R.dimen.users_likes_animate_top_margin);
		int leftOffset = likesButton.getWidth() / 2
				- (int) getResources().getDimension(R.dimen.users_likes_animate_left_margin);
		params.leftMargin = (AppState.isTablet ? 20 : leftOffset) + location[0];
		// The heart starts 200 px above the button's top.
		params.topMargin = location[1] - 200;
		// Kept invisible until the animation starts, so it does not flash at its end position
		// before moving.
		heart.setVisibility(4);
		this.fullScreenContainer.addView(heart, params);
		AnimationSet set = new AnimationSet(false);
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				heart.setVisibility(0);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Removal is posted, so the view leaves the container after this animation
				// callback returns rather than during it.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						FullScreenActivity.this.fullScreenContainer.removeView(heart);
					}
				});
			}
		});
		set.addAnimation(AnimationUtils.loadAnimation(this, R.anim.fav));
		// setAnimation only attaches the set. It runs once the view is next drawn.
		heart.setAnimation(set);
	}

	private void animateUnlikeLeft() {
		final ImageView half = new ImageView(this);
		half.setBackgroundResource(R.drawable.unlike_left);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2, 51);
		int[] location = new int[2];
		likesButton.getLocationOnScreen(location);
		// Both halves sit above the button by the bottom-bar height plus a margin dimension plus
		// 170 px. The left and right halves are offset 20 px to either side of the button's x.
		int offset = (int) getResources().getDimension(R.dimen.designstream_bottom_bck_height)
				+ (int) getResources().getDimension(R.dimen.users_likes_design_stream_animate_top_margin);
		params.leftMargin = location[0] - 20;
		params.topMargin = location[1] - offset - 170;
		half.setVisibility(4);
		this.fullScreenContainer.addView(half, params);
		AnimationSet set = new AnimationSet(false);
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				half.setVisibility(0);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						FullScreenActivity.this.fullScreenContainer.removeView(half);
					}
				});
			}
		});
		set.addAnimation(AnimationUtils.loadAnimation(this, R.anim.comment_unlike_left));
		half.setAnimation(set);
	}

	private void animateUnlikeRight() {
		final ImageView half = new ImageView(this);
		half.setBackgroundResource(R.drawable.unlike_right);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2, 51);
		int[] location = new int[2];
		likesButton.getLocationOnScreen(location);
		int offset = (int) getResources().getDimension(R.dimen.designstream_bottom_bck_height)
				+ (int) getResources().getDimension(R.dimen.users_likes_design_stream_animate_top_margin);
		params.leftMargin = location[0] + 20;
		params.topMargin = location[1] - offset - 170;
		half.setVisibility(4);
		this.fullScreenContainer.addView(half, params);
		AnimationSet set = new AnimationSet(false);
		set.setAnimationListener(new AnimationListenerAdapter() {
			@Override
			public void onAnimationStart(Animation animation) {
				half.setVisibility(0);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						FullScreenActivity.this.fullScreenContainer.removeView(half);
					}
				});
			}
		});
		set.addAnimation(AnimationUtils.loadAnimation(this, R.anim.comment_unlike_right));
		half.setAnimation(set);
	}

	/**
	 * The redesign button takes the bottom bar's measured height, so bottomBar must already be
	 * inflated, which showBottomBar does before calling here.
	 */
	private void setupRedesignButton() {
		redesignButton = findViewById(R.id.btnRedesign);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) redesignButton.getLayoutParams();
		bottomBar.measure(Integer.MIN_VALUE, 0);
		layoutParams.height = bottomBar.getMeasuredHeight();
		redesignButton.setLayoutParams(layoutParams);
		redesignButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DebugLog.logText("redesign of design");
				if (FullScreenActivity.this.isWebDesign()) {
					showWebDesignDialog();
				} else {
					// The button is disabled until onResume, cancelTasks or ItemErrorListener
					// enable it again, so repeated taps cannot start several detail fetches.
					FullScreenActivity.this.redesignButton.setEnabled(false);
					FullScreenActivity.this.needsRefresh = true;
					// An article viewer replays the stored article response. Autosaves reopen
					// locally. Anything else fetches details under "item details", and setResult
					// then loads the redesign image.
					if ("from article".equals(FullScreenActivity.this.source)) {
						FullScreenActivity.this.setResult(AppState.getInstance().articleResponse, "item details");
					} else {
						Item item = FullScreenActivity.this.items.get(FullScreenActivity.this.currentPosition);
						if (item instanceof AutosaveItem) {
							DebugLog.logTagged("autosave fullscreen", "autosave fullscreen redesign",
									item.getItemID());
							AppUtils2.openAutosaveDesign((AutosaveItem) item);
						} else {
							FullScreenActivity.this.fetchItemDetails(FullScreenActivity.this.itemType, FullScreenActivity.this.itemId,
									"item details");
						}
					}
				}
			}

			// Web designs cannot be redesigned here. Tapping logs which gallery the tap came from
			// and shows an explanatory dialog instead.
			private void showWebDesignDialog() {
				if ("my home web designs".equals(FullScreenActivity.this.source)) {
					DebugLog.logTagged("floor plans my redesign click", "project clicked",
							FullScreenActivity.this.itemId);
				} else {
					DebugLog.logTagged("floor plans other redesign click", "project clicked",
							FullScreenActivity.this.itemId);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(FullScreenActivity.this);
				builder.setMessage(R.string.redesign_web_designs);
				builder.setPositiveButton(R.string.ok_thanks, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create();
				builder.show();
			}
		});
		// Tablets shift the button 100 px from the left.
		if (AppState.isTablet) {
			RelativeLayout.LayoutParams tabletParams = (RelativeLayout.LayoutParams) redesignButton.getLayoutParams();
			tabletParams.leftMargin = 100;
			redesignButton.setLayoutParams(tabletParams);
		}
		redesignButton.setVisibility(0);
		updateProductCount();
	}

	/**
	 * Shows the cached product count of itemId's entry in AppState.hashItems. It applies only to
	 * the mobile-design sources and to "designs stream" with designStreamSource "1", and needs
	 * productCountView and productListLayout to exist.
	 */
	private void updateProductCount() {
		if (itemId != null && (source.equals("my home mobile designs") || itemId != null && source.equals("profile home mobile designs")
				|| source.equals("designs stream") && designStreamSource != null && designStreamSource.equals("1"))) {
			Item item = AppState.hashItems.get(itemId);
			if (item != null && productCountView != null && productListLayout != null) {
				productCountView.setText(String.valueOf(item.shoppingListCount));
				if (item.shoppingListCount != 0 && !"my home web designs".equals(source)
						&& "profile home web designs".equals(source)) {}
			}
		}
	}

	@SuppressLint("NewApi")
	private void showBottomBar() {
		if (bottomBar != null) {
			if (bottomBar.getVisibility() == 4) {
				bottomBar.setVisibility(0);
			}
		} else {
			bottomBar = LayoutInflater.from(this).inflate(R.layout.fullscreen_bottombar, null);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-2, -2);
			bottomBar.setLayoutParams(params);
			bottomBar.measure(1073741824, 0);
			ViewGroup group = (ViewGroup) findViewById(R.id.btnRedesignLayer);
			if (bottomBar != null && bottomBar.getParent() == null) {
				group.addView(bottomBar, 0);
			}
			group.getLayoutParams().height = bottomBar.getMeasuredHeight();
			bottomBar.setVisibility(4);
			titleView = (TextView) findViewById(R.id.designTitle);
			designerView = (TextView) findViewById(R.id.designerName);
			likesButton = (CheckedTextView) findViewById(R.id.btnLikes);
			commentsButton = (CheckedTextView) findViewById(R.id.btnComments);
			// designStreamSource "4" hides the like and comment buttons but keeps their space.
			if ("4".equals(designStreamSource)) {
				likesButton.setVisibility(4);
				commentsButton.setVisibility(4);
			}
			userThumb = (ImageView) findViewById(R.id.userThumb);
			likesButton.setText(AppUtils2.formatCapped(likeCount));
			commentsButton.setText(AppUtils2.formatCapped(commentCount));
			titleView.setText(title);
			designerView.setText(authorName);
			userThumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FullScreenActivity.this.openProfile(FullScreenActivity.this.userId);
				}
			});
			AppUtils2.addPressFeedback(likesButton);
			AppUtils2.addPressFeedback(commentsButton);
			AppUtils2.addPressFeedback(userThumb);
			// A user who is not logged in is sent to login instead of liking, and the like is not
			// retried by this listener.
			likesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!AppUtils2.isLoggedIn(FullScreenActivity.this)) {
						ServerApiManager.getInstance().startLoginActivityForType(FullScreenActivity.this, null, 3);
					} else {
						FullScreenActivity.this.toggleLike();
					}
				}
			});
			// Three states: with no comments bar it opens the popup and fetches comments; a hidden
			// bar is shown and its input focused; a visible bar is hidden.
			commentsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (FullScreenActivity.this.commentsBar == null) {
						FullScreenActivity.this.showCommentsPopup();
						FullScreenActivity.this.fetchComments(FullScreenActivity.this.itemId, FullScreenActivity.this.commentsPage);
					} else if (FullScreenActivity.this.commentsBar.getVisibility() == 4) {
						FullScreenActivity.this.commentsBar.setVisibility(0);
						FullScreenActivity.this.commentInput.requestFocus();
					} else {
						FullScreenActivity.this.commentsBar.setVisibility(4);
					}
				}
			});
			if (userThumbUrl != null && !userThumbUrl.equals("") && !userThumbUrl.equals("null")) {
				ImageLoader loader = new ImageLoader(this, "thumb" + userId, false);
				loader.isThumbnail = true;
				loader.roundCorners = true;
				// The author thumbnail uses a key built from the user id and is drawn rounded.
				loader.loadImage(userThumbUrl, userThumb, userThumb.getLayoutParams().width, userThumb.getLayoutParams().height, true, null);
			} else {
				userThumb.setBackgroundResource(R.drawable.comment_profile_image);
			}
			((RelativeLayout) findViewById(R.id.bottomBar)).setLayoutTransition(new LayoutTransition());
			if (AppState.isTablet) {}
			setupRedesignButton();
		}
	}

	/**
	 * Logged-out users always see an unchecked button. liked must be set before this runs, which
	 * onCreate does for all sources except "GCM Item".
	 */
	private void updateLikeState() {
		if (AppUtils2.isLoggedIn(this) && liked.equals("true")) {
			likesButton.setChecked(true);
		} else {
			likesButton.setChecked(false);
		}
	}

	/**
	 * With the "item details for sl" tag it logs the open and shows a toast when the count is 0,
	 * then continues anyway. A stored details response either opens the dialog from the parsed
	 * products or is parsed now through setResult. Without one, details are fetched under the same
	 * tag.
	 */
	private void openShoppingList(Item item, String tag) {
		if (item != null) {
			if ("item details for sl".equals(tag)) {
				DebugLog.logTagged("open shopping list", "shopping list design id", item.getItemID());
				if (item.shoppingListCount == 0) {
					AppUtils.showToastResource(R.string.no_products_toast, this, false);
				}
			}
			if (item.redesignResponse != null) {
				if (item.shoppingListProducts != null) {
					ServerApiManager.getInstance().showBlockingLoadingDialog(this);
					// productListLayout was disabled by its click listener and is enabled again
					// once the dialog is shown.
					item.shoppingListCount = item.shoppingListProducts.size();
					shoppingListDialog = new ShoppingListDialog(this, itemId);
					shoppingListDialog.show();
					productListLayout.setEnabled(true);
					ServerApiManager.getInstance().dismissLoadingDialog();
				} else {
					setResult(item.redesignResponse, tag);
				}
			} else {
				fetchItemDetails(item.getItemType(), item.getItemID(), "item details for sl");
			}
		}
	}

	/**
	 * Records the new count through AppUtils2 without touching the button. The variant below also
	 * updates the label.
	 */
	public void increaseCommentCount() {
		commentCount++;
		AppUtils2.setCommentCount(commentCount, itemId);
	}

	public void increaseCommentCountAndRefresh() {
		commentCount++;
		commentsButton.setText(AppUtils2.formatCount(commentCount));
		AppUtils2.setCommentCount(commentCount, itemId);
	}

	/**
	 * Each call creates a new popup for the current item and pins it to the decor view's top-left
	 * corner (gravity 51). setResult's "comments" branch forwards to it, so it must exist before a
	 * comments result arrives.
	 */
	private void showCommentsPopup() {
		commentsPopup = new CommentsPopup(this, itemId, content, source, title, description, roomType, maskUrl, designStreamSource, itemType, items, currentPosition);
		commentsPopup.showAtLocation(getWindow().getDecorView(), 51, 0, 0);
	}

	private void showCommentsDelayed() {
		// Deferred by 200 ms, so a popup requested during onCreate is shown after the decor view
		// can anchor it.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				FullScreenActivity.this.showCommentsPopup();
				FullScreenActivity.this.fetchComments(FullScreenActivity.this.itemId, FullScreenActivity.this.commentsPage);
			}
		}, 200L);
	}

	/**
	 * Dropping these references stops the list's paging, and setResult's likes branch then ignores
	 * late replies because likesPanel is null.
	 */
	private void hideLikesPanel() {
		if (likesPanel != null) {
			fullScreenContainer.removeView(likesPanel);
			likesPanel = null;
			likesAdapter = null;
			likedUsers = null;
			likesList = null;
		}
	}

	/**
	 * Clears the bar references and hides the keyboard with flag 2 (HIDE_NOT_ALWAYS).
	 * getCurrentFocus must be non-null for the call to work.
	 */
	private void hideCommentsBar() {
		fullScreenContainer.removeView(commentsBar);
		commentsBar = null;
		commentsBarLayout = null;
		commentsAdapter = null;
		((InputMethodManager) getSystemService("input_method"))
				.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 2);
	}

	/**
	 * Guarded by replySendButton, so calling it when no reply bar exists does nothing.
	 */
	private void hideReplyBar() {
		if (replySendButton != null) {
			replySendButton.setOnClickListener(null);
			replyInput.setOnClickListener(null);
			fullScreenContainer.removeView(replyBarLayout);
			replyBarLayout = null;
			replySendButton = null;
			replyInput = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returning screen triggers a refresh on the next onResume. Result code 33 runs the
		// logout handling before the default processing.
		needsRefresh = true;
		if (resultCode == 33) {
			handleLogout();
		}
		super.onActivityResult(requestCode, resultCode, data);
		ServerApiManager.getInstance().dismissLoadingDialog();
	}

	/**
	 * The configured getComments url has "{{ID}}" replaced and then gets "limit=10&offset=" plus
	 * the page appended directly, so the template must end where a parameter can follow. Page 1
	 * adds "limit=10&offset=1".
	 */
	public void fetchComments(String id, int page) {
		CommentsFetchTask task = new CommentsFetchTask(this, this);
		String url = AppState.getInstance().getJsonConfig(this).get("urls").getAsJsonObject().get("getComments")
				.getAsString().replace("{{ID}}", id) + "limit=10&offset=" + page;
		task.executeOn(AppState.executor, url);
	}

	/**
	 * A details response already stored on the cached item is replayed at once through setResult.
	 * The mobile-design source sends the two-url private request on itemTask, and everything else
	 * sends one gallery url on articleTask. The tag becomes the task's resultKey, and setResult
	 * branches on that same string. Failures go to ItemErrorListener.
	 */
	public void fetchItemDetails(String type, String id, String tag) {
		DebugLog.logText("getItem");
		ServerApiManager.getInstance().showBlockingLoadingDialog(this);
		Item item = AppState.hashItems.get(id);
		if (item != null && item.redesignResponse != null) {
			setResult(item.redesignResponse, tag);
		} else if ("my home mobile designs".equals(source)) {
			ArrayList<String> urls = ServerApiManager.getInstance().buildPrivateGalleryItemRequest(id, type);
			itemTask = new ItemDetailsFetchTask(this, this);
			itemTask.setListener(new ItemErrorListener());
			itemTask.resultKey = tag;
			itemTask.executeOn(AppState.executor, urls.get(0), urls.get(1));
		} else {
			String url = ServerApiManager.getInstance().getGalleryItemUrl(type, id);
			articleTask = new ItemDetailsFetchTask(this, this);
			articleTask.setListener(new ItemErrorListener());
			articleTask.resultKey = tag;
			articleTask.executeOn(AppState.executor, url);
		}
	}

	@Override
	public void setResult(Object obj, String url) {
		int i = 0;
		if (obj == null) {
			AppUtils.showNoConnection(this);
		} else if (url.equals("comments")) {
			response = (String) obj;
			commentsPopup.onCommentsLoaded(response);
		} else if (url.equals("add comment")) {
			response = (String) obj;
			try {
				JSONObject object = new JSONObject(response);
				Iterator<String> iterator = object.keys();
				// nested objects arrive as strings
				while (iterator.hasNext()) {
					String key = iterator.next();
					String value = object.get(key).toString();
					if (value.startsWith("{")) {
						object.put(key, new JSONObject(value.toString()));
					}
				}
				// getInt("er") throws when the key is absent, so such a reply lands in the catch
				// and leaves pendingComment without an id.
				object.getInt("er");
				String commentId = object.getString("cid");
				object.getString("timestamp");
				pendingComment.setId(commentId);
				System.currentTimeMillis();
				DebugLog.logText("design comment send");
			} catch (Exception e1) {
				AppUtils.printError(this, e1);
			}
		} else if (!url.equals("item details for sl") && !url.equals("item details for hotspots")) {
			// Long-key product format. getJSONArray throws when "retailers" or "images" is
			// missing, which ends the whole list at that product in the catch. The short-key
			// branch further down uses the optional lookups and skips the missing arrays instead.
			if (url.equals("Update product list")) {
				response = (String) obj;
				try {
					JSONObject object = new JSONObject(response);
					Item item = AppState.hashItems.get(itemId);
					if (item != null && object.has("items")) {
						JSONArray jsonArray = object.getJSONArray("items");
						if (jsonArray != null) {
							item.shoppingListProducts = new ArrayList<>();
							for (int index = 0; index < jsonArray.length(); index++) {
								JSONObject jsonObject = jsonArray.getJSONObject(index);
								ShoppingListProduct product = new ShoppingListProduct();
								product.id = jsonObject.optString("id");
								product.vendor = jsonObject.optString("vendor");
								product.name = jsonObject.optString("name");
								product.vendorUrl = jsonObject.optString("vendorUrl");
								// The vendor name "Generic" is blanked, so such products show no
								// vendor.
								if (product.vendor.equals("Generic")) {
									product.vendor = "";
								}
								JSONArray retailers = jsonObject.getJSONArray("retailers");
								// Only the first retailer's price is kept.
								if (retailers != null && retailers.length() > 0) {
									product.price = retailers.getJSONObject(0).optString("price");
								}
								product.link = jsonObject.optString("vendorUrl");
								JSONArray images = jsonObject.getJSONArray("images");
								for (int k = 0; k < images.length(); k++) {
									product.images.add((String) images.get(k));
								}
								item.shoppingListProducts.add(product);
							}
							item.shoppingListCount = item.shoppingListProducts.size();
							shoppingListDialog = new ShoppingListDialog(this, itemId);
							shoppingListDialog.show();
							productListLayout.setEnabled(true);
							DebugLog.logMessage("Product List", new String[]{"Design ID", itemId});
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} else if (url.equals("item details")) {
				// maskUrl is cleared first, so a failed parse never reuses the previous item's
				// mask.
				response = (String) obj;
				maskUrl = null;
				boolean hideProgress;
				try {
					JSONObject object = new JSONObject(response);
					// The response is stored on the linked item while an article link is being
					// opened, and on the current item otherwise, so a later fetch for the same id
					// is answered from the cache.
					Item item = AppState.hashItems.get(openingArticle ? linkedItemId : itemId);
					if (item != null) {
						item.redesignResponse = response;
					}
					// An "er" value of "124" means the design could not be found. It stops here
					// and finishes a push-launched viewer.
					if (AppUtils2.optString(object, "er").equals("124")) {
						onDesignNotFound();
						return;
					}
					// Article links and push launches build a new Item from the reply and open it
					// in a new viewer with source "from article". The push-launched instance then
					// finishes, so only the real viewer remains.
					if (openingArticle || "GCM Item".equals(source)) {
						AppState.getInstance().articleItem = new Item(object, 0, linkedItemType, this.linkedItemId);
						AppState.getInstance().articleItem.checkIfItemAllreadyExistInCache();
						AppState.getInstance().articleResponse = response;
						Intent intent = new Intent(this, FullScreenActivity.class);
						AppUtils2.putItemExtras(intent, AppState.getInstance().articleItem, false);
						if ("GCM Item".equals(source) && getIntent().getExtras().getBoolean("goHomeOnFinish", true)) {
							intent.putExtra("startHomeOnFinish", "true");
						}
						JSONArray images = (JSONArray) object.get("images");
						// prefer the full-size image, searching from the end
						String imageUrl = null;
						for (int index = images.length() - 1; index >= 0; index--) {
							String candidate = images.getString(index);
							if (candidate.endsWith("/f.jpg")) {
								imageUrl = candidate;
								AppState.getInstance().articleItem.setUrl(imageUrl);
								break;
							}
						}
						if (imageUrl == null) {
							if (images.length() > 2) {
								imageUrl = images.getString(2);
							} else if (images.length() > 0) {
								imageUrl = images.getString(0);
							} else {
								imageUrl = "";
							}
							AppState.getInstance().articleItem.setUrl(imageUrl);
						}
						intent.putExtra("source", "from article");
						intent.putExtra("background", imageUrl);
						if ("true".equals(withComments) && source.equals("GCM Item")) {
							intent.putExtra("withComments", withComments);
						}
						openingArticle = false;
						// The linked item is registered in hashItems only if no entry exists, so
						// an existing cached entry is kept.
						if (!AppState.hashItems.containsKey(this.linkedItemId)) {
							AppState.hashItems.put(this.linkedItemId, AppState.getInstance().articleItem);
						}
						needsRefresh = true;
						startActivity(intent);
						if (source.equals("GCM Item")) {
							finish();
						}
						hideProgress = true;
					} else {
						Item cachedItem = AppState.hashItems.get(itemId);
						Iterator<String> iterator = object.keys();
						while (iterator.hasNext()) {
							String key = iterator.next();
							String value = object.get(key).toString();
							if (value.startsWith("{")) {
								object.put(key, new JSONObject(value.toString()));
							}
						}
						object.getInt("er");
						// The plain redesign path needs "content" and a cached item for itemId. A
						// missing key or entry throws into the catch, which dismisses the dialog.
						content = object.getString("content");
						cachedItem.setContent(content);
						roomType = AppUtils2.optString(object, "rt");
						// The literal text "null" for the room type becomes an empty string.
						if (roomType != null && roomType.equals("null")) {
							roomType = "";
						}
						ArrayList<String> imageUrls = new ArrayList<>();
						JSONArray jsonArray = object.getJSONArray("images");
						for (int index = 0; index < jsonArray.length(); index++) {
							// JSON nulls in the images array are skipped, because org.json's NULL
							// object equals null.
							if (!jsonArray.get(index).equals(null)) {
								imageUrls.add((String) jsonArray.get(index));
							}
						}
						maskUrl = AppUtils2.optString(object, "mask");
						// Empty or "null" mask values become a real null.
						if (maskUrl != null && (maskUrl.equals("") || maskUrl.equals("null"))) {
							maskUrl = null;
						}
						cachedItem.setImages(imageUrls);
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(AppCache.getViewWidth(), AppCache.getViewHeight());
						redesignImageView.setLayoutParams(params);
						// Image index 1 feeds the redesign, so fewer than two images throws into
						// the catch and the dialog is dismissed there.
						loadImage(redesignImageView, itemId, cachedItem.getImages().get(1), true, false, false);
						// The dialog stays up while the redesign image loads.
						hideProgress = false;
					}
				} catch (Exception e1) {
					AppUtils.printError(this, e1);
					hideProgress = true;
				}
				if (hideProgress) {
					ServerApiManager.getInstance().dismissLoadingDialog();
				}
			} else if (url.equals("fullscreen asset likes") && likesPanel != null) {
				response = (String) obj;
				ServerApiManager.getInstance().dismissLoadingDialog();
				try {
					JSONArray jsonArray = new JSONObject(response).getJSONArray("users");
					if (jsonArray.length() != 0) {
						for (; i < jsonArray.length(); i++) {
							likedUsers.add(new UserLikeDesign(jsonArray.getJSONObject(i).getString("n"),
									jsonArray.getJSONObject(i).getString("p"),
									jsonArray.getJSONObject(i).getString("id")));
						}
						likesAdapter.setUsers(likedUsers);
						if (likesOffset == 0) {
							likesList.setAdapter(likesAdapter);
						}
						loadingLikes = false;
						likesAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		} else {
			// Short-key product format for the shopping-list and hotspot tags. It reads "u", "v",
			// "n" and "vu", takes the first price from "r", and treats the "r" and "images" arrays
			// as optional. The response is stored on the item first, so the next open reuses it,
			// and the dialog is dismissed only when the cached item exists.
			response = (String) obj;
			try {
				JSONObject object = new JSONObject(response);
				Item item = AppState.hashItems.get(itemId);
				if (item != null) {
					item.redesignResponse = response;
					if (object.has("items")) {
						JSONArray jsonArray = object.getJSONArray("items");
						if (jsonArray == null) {
							return;
						}
						item.shoppingListProducts = new ArrayList<>();
						for (int index = 0; index < jsonArray.length(); index++) {
							JSONObject jsonObject = jsonArray.getJSONObject(index);
							ShoppingListProduct product = new ShoppingListProduct();
							product.id = jsonObject.optString("u");
							product.vendor = jsonObject.optString("v");
							product.name = jsonObject.optString("n");
							product.vendorUrl = jsonObject.optString("vu");
							if (product.vendor.equals("Generic")) {
								product.vendor = "";
							}
							JSONArray retailers = jsonObject.optJSONArray("r");
							if (retailers != null && retailers.length() > 0) {
								product.price = retailers.getJSONObject(0).optString("p");
							}
							product.link = jsonObject.optString("vu");
							JSONArray images = jsonObject.optJSONArray("images");
							for (int k = 0; images != null && k < images.length(); k++) {
								product.images.add((String) images.get(k));
							}
							item.shoppingListProducts.add(product);
						}
						item.shoppingListCount = item.shoppingListProducts.size();
						shoppingListDialog = new ShoppingListDialog(this, itemId);
						shoppingListDialog.show();
						productListLayout.setEnabled(true);
						DebugLog.logMessage("Product List", new String[]{"Design ID", itemId});
					}
					ServerApiManager.getInstance().dismissLoadingDialog();
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Asks for one page of users. The lock makes a repeated request for the offset already asked
	 * for return without a call. The request itself uses the likesOffset field, which both callers
	 * set to the same value just before calling.
	 */
	public void fetchLikes(int offset) {
		// ignore repeated requests for the same page
		synchronized (likesPaging) {
			if (likesPaging.lastOffset == offset) {
				return;
			}
			likesPaging.lastOffset = offset;
		}
		loadingLikes = true;
		ServerApiManager.getInstance().fetchAssetLikes(this, this, likesOffset, 20, itemId, itemType);
	}

	private void createLikesPanel() {
		DebugLog.logTagged("View User Likes", "Design ID", itemId);
		// The panel is as tall as the view height minus the action bar and sits at the
		// bottom-right (gravity 85).
		likesPanel = ((LayoutInflater) getSystemService("layout_inflater")).inflate(R.layout.users_like_design, null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, AppCache.getViewHeight() - AppUtils.getActionBarHeight(this), 85);
		fullScreenContainer.addView(likesPanel, params);
		// consume clicks so they don't reach the page below
		likesPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
		likesList = (ListView) findViewById(R.id.usersLikeDesignList);
		likesList.setSmoothScrollbarEnabled(true);
		likesList.setCacheColorHint(0);
		likesList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fetches the next 20 when the first visible row is within 10 rows of the loaded
				// count. With 20 users loaded and row 11 at the top, 20 - 11 = 9 is below 10, so
				// offset 20 is requested.
				if (FullScreenActivity.this.likesAdapter != null && FullScreenActivity.this.likesAdapter.getCount() > 0
						&& Math.abs(FullScreenActivity.this.likesAdapter.getCount() - firstVisibleItem) < 10
						&& !FullScreenActivity.this.loadingLikes) {
					FullScreenActivity.this.loadingLikes = true;
					FullScreenActivity.this.fetchLikes(FullScreenActivity.this.likesOffset = FullScreenActivity.this.likesOffset + 20);
				}
			}
		});
	}

	/**
	 * A push-launched viewer has nothing else to show, so it closes; other viewers only show a
	 * toast.
	 */
	private void onDesignNotFound() {
		ServerApiManager.getInstance().dismissLoadingDialog();
		if (source.equals("GCM Item")) {
			finish();
		} else {
			AppUtils.showToastResource(R.string.design_not_found, this, false);
		}
	}

	/**
	 * Sends the reply text under parentCommentId and shows it locally at once. The last child of
	 * commentsList is removed first and a bar for the new comment is added. The server id reaches
	 * pendingComment later through the "add comment" branch of setResult. itemType must parse as
	 * an integer.
	 */
	public void sendComment() {
		ServerApiManager.getInstance().addComment(this, this, AppState.sessionId, itemId, replyInput.getText().toString(), parentCommentId,
				Integer.valueOf(itemType).intValue(), "");
		CommentItem comment = new CommentItem(AppCache.getUserDetails().getFullName(), AppCache.getUserDetails().getUserId(), AppCache.getUserDetails().getUrlUserThumbnail(),
				replyInput.getText().toString(), AppUtils.getCurrentDateTime());
		commentsList.removeViewAt(commentsList.getChildCount() - 1);
		pendingComment = comment;
		commentsAdapter.addCommentBar(commentsList, comment);
		((InputMethodManager) getSystemService("input_method"))
				.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 2);
		hideReplyBar();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if (needsRefresh) {
			webViews.clear();
			AppCache.pendingState = ServerApiManager.getInstance().getPendingState();
			AppState.getInstance().fullscreenPaused = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (needsRefresh || firstResume) {
			firstResume = false;
			if (redesignButton != null && redesignButton.getVisibility() == 0) {
				Logger.debug("_DEBUG_", "set Redesign Button as true!");
				redesignButton.setEnabled(true);
			}
			if (source.equals("GCM Item")) {
				linkedItemType = itemType;
				linkedItemId = itemId;
				fetchItemDetails(itemType, itemId, "item details");
			} else {
				try {
					if (!firstResume && AppState.pendingSet.contains(itemId)) {
						FullscreenZoomView zoomView = (FullscreenZoomView) pagerAdapter.currentPage.getChildAt(0);
						if (AppState.pendingSet.contains(itemId)) {
							ServerApiManager.getInstance().showBlockingLoadingDialog(this);
							Item item = AppState.hashItems.get(itemId);
							ImageLoader loader = new ImageLoader(this, itemId, true);
							AppState.getInstance();
							AppState.pendingSet.remove(itemId);
							loader.useCache = false;
							loader.forceDownload = true;
							loader.isDesign3d = true;
							loader.loadImage(item.getImages().get(2), zoomView.fullScreenImageView, AppCache.getViewWidth(),
									AppCache.getViewHeight(), true, true, zoomView);
							loader.downloadListener = new ImageDownloadListener() {
								@Override
								public void onImageDownloadComplete(ImageLoader imageDownloader, String url) {}
							};
							titleView.setText(item.getTitle());
							designerView.setText(item.getAuthor());
							updateProductCount();
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		// Reset on every resume, so one navigation causes at most one reload.
		needsRefresh = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Key code 4 is the back key. It cancels running work and finishes, and all other keys
		// report unhandled.
		if (keyCode == 4) {
			needsRefresh = true;
			cancelTasks();
			finish();
		} else {
			handled = false;
		}
		return handled;
	}

	@Override
	public void onIndexSelected(int fingers) {
		numFingers = fingers;
		if (fingers != 1 && fingers != 2) {
			if (fingers == 0) {
				pager.enabled = true;
			} else if (fingers != 3 && fingers == 4 && !"my home web designs".equals(source) && !"profile home web designs".equals(source)
					&& "my home mobile designs".equals(source) && items.get(currentPosition).getStatus() != 0) {}
		} else {
			// block paging while zooming
			pager.enabled = false;
		}
	}

	/**
	 * Watches web-view touches only to note that a swipe began. It returns false so the web view
	 * still handles every event itself.
	 */
	public void setSwipeListener(FullscreenWebView webView) {
		webView.setOnTouchListener(new View.OnTouchListener() {
			private float startX;
			private float startY;
			private float endX;
			private float endY;
			private float currentX;
			private float currentY;
			private boolean swipeHandled = false;

			public final void onSwipeLeft() {
				swipeHandled = true;
			}

			public void onSwipeRight() {
				swipeHandled = true;
			}

			public void onSwipeDown() {
				swipeHandled = true;
			}

			public void onSwipeUp() {
				swipeHandled = true;
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Down, up and move share one path: down records the start and falls through,
				// up records the end and falls through into the move check.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						startX = event.getX();
						startY = event.getY();
						swipeHandled = false;
						// falls through
					case MotionEvent.ACTION_UP:
						endX = event.getX();
						endY = event.getY();
						// falls through
					case MotionEvent.ACTION_MOVE: {
						currentX = event.getX();
						currentY = event.getY();
						float deltaX = startX - currentX;
						float deltaY = startY - currentY;
						// A move of more than 3 px counts, and horizontal movement is checked
						// first. Starting at x 100 and moving to x 90 gives deltaX 10, which is a
						// left swipe. Only the first swipe of a gesture is flagged, since
						// swipeHandled blocks the rest until the next down event.
						if (Math.abs(deltaX) > 3.0F && !swipeHandled) {
							if (deltaX < 0.0F) {
								onSwipeRight();
								break;
							}
							if (deltaX > 0.0F) {
								onSwipeLeft();
								break;
							}
						}
						if (Math.abs(deltaY) > 3.0F && !swipeHandled) {
							if (deltaY < 0.0F) {
								onSwipeDown();
							} else if (deltaY > 0.0F) {
								onSwipeUp();
							}
						}
						break;
					}
					default:
						break;
				}
				return false;
			}
		});
	}

	@Override
	public void onProgress(int scrollY) {
		scrollStartY = scrollY;
		if (commentsBar != null) {
			hideCommentsBar();
			showBottomBar();
		} else if (likesPanel != null) {
			hideLikesPanel();
			showBottomBar();
		}
	}

	@Override
	public void onBoundsChanged(int left, int top, int oldLeft, int oldTop) {
		// A scroll counts once it is more than 300 px from the recorded start. Starting at 100 and
		// reaching 450 is 350 px down, which removes the top padding. Coming back up by more than
		// 300 px restores it.
		boolean scrolledFar = Math.abs(top - scrollStartY) > 300;
		boolean scrolledDown = top > scrollStartY;
		if (scrolledFar && scrolledDown && !paddingRemoved) {
			paddingRemoved = true;
			paddingRestored = false;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FullScreenActivity.this.pagerAdapter.currentPage.setPadding(0, 0, 0, 0);
				}
			});
		} else if (scrolledFar && !scrolledDown && !paddingRestored) {
			paddingRestored = true;
			paddingRemoved = false;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FullScreenActivity.this.pagerAdapter.currentPage.setPadding(0, AppUtils.getActionBarHeight(FullScreenActivity.this), 0, 0);
				}
			});
		}
	}

	/**
	 * Only tasks in the RUNNING state are cancelled, and queued ones are left alone. The redesign
	 * button is enabled again, since a cancelled fetch would otherwise leave it disabled.
	 */
	public void cancelTasks() {
		if (itemTask != null && itemTask.getStatus() == AsyncTask.Status.RUNNING) {
			itemTask.cancel(true);
			itemTask = null;
		}
		if (articleTask != null && articleTask.getStatus() == AsyncTask.Status.RUNNING) {
			articleTask.cancel(true);
			articleTask = null;
		}
		if (imageDownloader != null && imageDownloader.getStatus() == AsyncTask.Status.RUNNING) {
			imageDownloader.cancel(true);
			imageDownloader = null;
		}
		if (redesignButton != null) {
			redesignButton.setEnabled(true);
		}
	}

	@Override
	protected void onDestroy() {
		// A push-launched instance keeps the shared article item and response, so the viewer it
		// just started can still read them. Every other viewer clears them on exit.
		super.onDestroy();
		if (source != null && !source.equals("GCM Item")) {
			AppState.getInstance().articleResponse = null;
			AppState.getInstance().articleItem = null;
		}
		cancelTasks();
	}

	@Override
	public void handleLogout() {
		refreshLikedState();
		if (commentsBar != null) {
			hideCommentsBar();
			showCommentsPopup();
			fetchComments(itemId, commentsPage);
		}
	}

	@Override
	public void handleLogin() {
		refreshLikedState();
		if (commentsAdapter != null) {
			loadImage(loginUserThumb, AppCache.getUserDetails().getUserEmail(), AppCache.getUserDetails().getUrlUserThumbnail(), false, false, false);
			commentsAdapter.notifyDataSetChanged();
		}
		if (commentsPopup != null) {
			commentsPopup.restoreText();
		}
	}

	/**
	 * Derives liked from the user's liked-ids list in the same way as onCreate, then updates the
	 * button.
	 */
	private void refreshLikedState() {
		liked = String.valueOf(AppCache.getUserDetails().getUserProfile().getMyLikedItemsIDs() != null
				&& AppCache.getUserDetails().getUserProfile().getMyLikedItemsIDs().contains(itemId));
		updateLikeState();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private boolean isWebDesign() {
		return "my home web designs".equals(source) || "profile home web designs".equals(source);
	}

	@Override
	public void finish() {
		super.finish();
	}

	private void removeProductTagBar() {
		if (productTagBar != null) {
			fullScreenContainer.removeView(productTagBar);
			productTagBar = null;
		}
	}

	private void setupToolbar() {
		// Must run before showBottomBar, because the product-list layout and count view it binds
		// are used by updateProductCount. designStreamSource "4" keeps the product-list button's
		// space but removes share from the layout.
		final Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		getLayoutInflater().inflate(R.layout.actionbar_fullscreen_custom, toolbar);
		productListLayout = (LinearLayout) findViewById(R.id.prod_list_main_rl);
		LinearLayout shareLayout = (LinearLayout) findViewById(R.id.tool_share);
		AppUtils2.addPressFeedback(productListLayout);
		if ("4".equals(designStreamSource)) {
			productListLayout.setVisibility(4);
			shareLayout.setVisibility(8);
		}
		productCountView = (TextView) findViewById(R.id.product_list_count);
		AppUtils2.addPressFeedback(shareLayout);
		shareLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FullScreenActivity.this.share();
			}
		});
		productListLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Item item = AppState.hashItems.get(FullScreenActivity.this.itemId);
				// The button is disabled during the open and enabled again once a shopping-list
				// dialog is shown.
				FullScreenActivity.this.productListLayout.setEnabled(false);
				FullScreenActivity.this.openShoppingList(item, "item details for sl");
			}
		});
		ImageView settingsButton = (ImageView) findViewById(R.id.action_bar_setting);
		AppUtils2.addPressFeedback(settingsButton);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The settings dialog is given the toolbar's current height.
				new SettingsDialog(FullScreenActivity.this, toolbar.getHeight()).show();
			}
		});
	}

	/**
	 * Builds the share url and intent for the current item. A bitmap is attached only when the
	 * page shows a zoom view with a photo. The popup is centred (gravity 17) and falls back to a
	 * stock title when the item has none.
	 */
	private void share() {
		String shareUrl = AppUtils2.buildShareUrl(itemId, itemType);
		Intent intent = AppUtils2.createWeChatShareIntent(shareUrl);
		// The first child of the current page supplies the picture when it is a zoom view.
		View page = pagerAdapter.currentPage.getChildAt(0);
		Bitmap photo = page instanceof FullscreenZoomView ? ((FullscreenZoomView) page).getPhotoBitmap() : null;
		if (photo != null) {
			AppUtils2.attachBitmapToIntent(photo, itemId, intent);
		}
		new ShareMenuPopup(this, shareUrl,
				this.title == null ? getResources().getString(R.string.share_title) : this.title,
				intent.getStringExtra("android.intent.extra.SUBJECT"), photo)
				.showAtLocation(getWindow().getDecorView(), 17, 0, 0);
	}

	/**
	 * Handles a failed detail fetch. It re-enables the redesign button, hides the dialog and runs
	 * the not-found handling, which closes a push-launched viewer.
	 */
	public class ItemErrorListener implements TextListener {
		@Override
		public void onTextSubmitted(String message) {
			try {
				if (FullScreenActivity.this.redesignButton != null) {
					FullScreenActivity.this.redesignButton.setEnabled(true);
				}
				ServerApiManager.getInstance().dismissLoadingDialog();
				FullScreenActivity.this.onDesignNotFound();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	private class CommentAuthor {
		String name;
		String userId;
		String thumbnailUrl;

		public CommentAuthor(String name, String userId, String thumbnailUrl) {
			this.name = name;
			this.userId = userId;
			this.thumbnailUrl = thumbnailUrl;
		}

		public String getThumbnailUrl() {
			return thumbnailUrl;
		}

		public String getName() {
			return name;
		}

		public String getUserId() {
			return userId;
		}
	}

	/**
	 * Local comment model. id stays null until the server confirms the comment, and replies starts
	 * empty.
	 */
	private class CommentItem {
		String id;
		CommentAuthor author;
		String text;
		String timestamp;
		ArrayList<CommentItem> replies;

		public CommentItem(String name, String userId, String thumbnailUrl, String text, String timestamp) {
			author = new CommentAuthor(name, userId, thumbnailUrl);
			this.text = text;
			this.timestamp = timestamp;
			replies = new ArrayList<>();
		}

		public String getText() {
			return text;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getTimestamp() {
			return timestamp;
		}

		public CommentAuthor getAuthor() {
			return author;
		}

		public ArrayList<CommentItem> getReplies() {
			return replies;
		}
	}

	/**
	 * Renders comments with their replies nested in each row.
	 */
	public class CommentsAdapter extends ArrayAdapter<CommentItem> {
		Context context;
		FullScreenActivity activity;
		private ArrayList<CommentItem> comments;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CommentItem comment = comments.get(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = ((LayoutInflater) context.getSystemService("layout_inflater"))
						.inflate(R.layout.item_comment, null);
				holder = new ViewHolder();
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.CommentsThumbnail);
				holder.name = (TextView) convertView.findViewById(R.id.CommentName);
				holder.description = (TextView) convertView.findViewById(R.id.CommentDescription);
				holder.date = (TextView) convertView.findViewById(R.id.CommentDate);
				holder.subComments = (LinearLayout) convertView.findViewById(R.id.SubCommentsList);
				convertView.setTag(holder);
			} else {
				// A recycled row may have shown another comment. Its thumbnail, tag, click
				// listener and reply views are reset first so nothing from the old comment stays.
				holder = (ViewHolder) convertView.getTag();
				holder.thumbnail.setBackgroundDrawable(activity.getResources()
						.getDrawable(R.drawable.comment_profile_image));
				holder.thumbnail.setTag("");
				holder.thumbnail.setOnClickListener(null);
				holder.subComments.removeAllViews();
			}
			if (comment.getAuthor() != null) {
				activity.loadImage(holder.thumbnail, "thumb" + comment.getAuthor().getUserId(), comment.getAuthor().getThumbnailUrl(), false, false, true);
				holder.name.setText(comment.getAuthor().getName());
			}
			holder.description.setText(comment.getText());
			holder.date.setText(AppUtils.formatDateString(activity, comment.getTimestamp()));
			if (comment.getReplies().size() != 0) {
				for (int i = 0; i < comment.getReplies().size(); i++) {
					addReplyView(holder.subComments, comment.getReplies().get(i));
				}
			}
			setReplyClickListener(convertView, holder.subComments, comment);
			return convertView;
		}

		private void addReplyView(LinearLayout layout, CommentItem comment) {
			View view = ((LayoutInflater) context.getSystemService("layout_inflater"))
					.inflate(R.layout.item_comment, null);
			// Reply views are numbered by their position in the replies layout.
			view.setId(layout.getChildCount());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
			params.setMargins(0, 5, 0, 0);
			TextView dateView = (TextView) view.findViewById(R.id.CommentDate);
			ImageView thumbnailView = (ImageView) view.findViewById(R.id.CommentsThumbnail);
			TextView nameView = (TextView) view.findViewById(R.id.CommentName);
			TextView descriptionView = (TextView) view.findViewById(R.id.CommentDescription);
			((LinearLayout) view.findViewById(R.id.SubCommentsList)).setVisibility(8);
			if (comment.getAuthor() != null) {
				activity.loadImage(thumbnailView, "thumb" + comment.getAuthor().getUserId(), comment.getAuthor().getThumbnailUrl(), false, false, true);
				nameView.setText(comment.getAuthor().getName());
			}
			descriptionView.setText(comment.getText());
			dateView.setText(AppUtils.formatDateString(activity, comment.getTimestamp()));
			layout.addView(view, params);
		}

		/**
		 * Bars are stacked by id inside a RelativeLayout. The first one is aligned to the parent
		 * top (rule 10), and each later one is placed below the id one less than the current child
		 * count (rule 3). With two bars present, the new bar gets id 2 and sits below id 1. The
		 * child indices assume the lst_comments_bar layout order.
		 */
		private void addCommentBar(LinearLayout layout, CommentItem comment) {
			RelativeLayout commentBar = (RelativeLayout) ((LayoutInflater) context.getSystemService("layout_inflater"))
					.inflate(R.layout.lst_comments_bar, null);
			commentBar.setId(layout.getChildCount());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
			if (layout.getChildCount() == 0) {
				params.addRule(10, -1);
			} else {
				params.addRule(3, layout.getChildCount() - 1);
			}
			TextView dateView = (TextView) commentBar.getChildAt(0);
			ImageView thumbnailView = (ImageView) commentBar.getChildAt(1);
			RelativeLayout textLayout = (RelativeLayout) commentBar.getChildAt(2);
			TextView nameView = (TextView) textLayout.getChildAt(0);
			TextView descriptionView = (TextView) textLayout.getChildAt(1);
			View commentButton = commentBar.findViewById(R.id.CommentBtn);
			if (comment.getAuthor() != null) {
				activity.loadImage(thumbnailView, "thumb" + comment.getAuthor().getUserId(), comment.getAuthor().getThumbnailUrl(), false, false, true);
				nameView.setText(comment.getAuthor().getName());
			}
			descriptionView.setText(comment.getText());
			dateView.setText(AppUtils.formatDateString(activity, comment.getTimestamp()));
			commentButton.setVisibility(8);
			layout.addView(commentBar, params);
		}

		/**
		 * Tapping a comment focuses the input, opens the keyboard and records which comment and
		 * replies layout a reply belongs to.
		 */
		private void setReplyClickListener(View view, final LinearLayout repliesLayout, final CommentItem comment) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					CommentsAdapter.this.activity.commentInput.requestFocus();
					CommentsAdapter.this.activity.commentInput.setHint("@member:  ");
					((InputMethodManager) CommentsAdapter.this.context.getSystemService("input_method")).showSoftInput(CommentsAdapter.this.activity.commentInput, 0);
					CommentsAdapter.this.activity.replyTarget = comment;
					CommentsAdapter.this.activity.replyParent = repliesLayout;
				}
			});
		}

		protected CommentsAdapter() {
			super(null, 0);
		}

		class ViewHolder {
			ImageView thumbnail;
			TextView name;
			TextView description;
			TextView date;
			LinearLayout subComments;
		}
	}

	/**
	 * Lists users who liked the item.
	 */
	public class UserLikesAdapter extends ArrayAdapter<UserLikeDesign> {
		private ArrayList<UserLikeDesign> users = new ArrayList<>();
		Context context;

		public UserLikesAdapter(Context context, ArrayList<UserLikeDesign> users) {
			super(context, R.layout.lst_users_likes_design, users);
			this.context = context;
			this.users = users;
		}

		/**
		 * getView reads this list, while getCount comes from the ArrayAdapter's own list. The two
		 * agree as long as the same ArrayList is passed here as to the constructor, which is how
		 * setResult uses it.
		 */
		public void setUsers(ArrayList<UserLikeDesign> users) {
			this.users = users;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = ((LayoutInflater) context.getSystemService("layout_inflater"))
						.inflate(R.layout.lst_users_likes_design, null);
				holder = new ViewHolder();
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.usersLikeDesignThumb);
				holder.name = (TextView) convertView.findViewById(R.id.usersLikeDesignName);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				holder.thumbnail.setBackgroundDrawable(FullScreenActivity.this.getResources()
						.getDrawable(R.drawable.comment_profile_image));
				holder.thumbnail.setTag("");
				holder.thumbnail.setOnClickListener(null);
			}
			UserLikeDesign design = users.get(position);
			// Empty or "null" photo urls keep the placeholder.
			if (design.getPhotoUrl() != null && !"".equals(design.getPhotoUrl()) && !"null".equals(design.getPhotoUrl())) {
				FullScreenActivity.this.loadImage(holder.thumbnail, "thumb" + design.getId(), design.getPhotoUrl(), false, false, true);
			}
			holder.name.setText(design.getName());
			return convertView;
		}

		class ViewHolder {
			ImageView thumbnail;
			TextView name;
		}
	}

	/**
	 * Web client for article pages, tied to one page index.
	 */
	public class ArticleWebViewClient extends WebViewClient {
		boolean pageFinished = false;
		private int position;

		public ArticleWebViewClient(int position) {
			this.position = position;
		}

		@Override
		public void onPageFinished(WebView webView, String url) {
			pageFinished = true;
			// The dialog is dismissed only for the page on screen, when it is an article and no
			// redesign is in progress. Finishing the current page then preloads three pages on
			// each side.
			if (FullScreenActivity.this.redesignButton.isEnabled() && "3".equals(FullScreenActivity.this.itemType)
					&& position == FullScreenActivity.this.currentPosition) {
				ServerApiManager.getInstance().dismissLoadingDialog();
			}
			if (position == FullScreenActivity.this.currentPosition) {
				for (int i = 1; i <= 3; i++) {
					FullScreenActivity.this.preloadPage(FullScreenActivity.this.currentPosition + i);
					FullScreenActivity.this.preloadPage(FullScreenActivity.this.currentPosition - i);
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Logger.error("WEBVIEW", "Failed to load webview: " + errorCode + ", " + description);
			// Load errors replace the page with the bundled err.html asset.
			view.loadUrl("file:///android_asset/err.html");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			// mailto links become a send intent, and links containing "ptype=" are routed by that
			// parameter. Handled links return true so the web view does not load them, and any
			// other url returns false and loads normally.
			String linkedId = null;
			boolean handled = false;
			if (urlString != null) {
				if (urlString.startsWith("mailto:")) {
					try {
						MailTo mailTo = MailTo.parse(urlString);
						Intent intent = new Intent("android.intent.action.SEND");
						intent.putExtra("android.intent.extra.EMAIL", new String[]{mailTo.getTo()});
						intent.putExtra("android.intent.extra.TEXT", mailTo.getBody());
						intent.putExtra("android.intent.extra.SUBJECT", mailTo.getSubject());
						intent.putExtra("android.intent.extra.CC", mailTo.getCc());
						intent.setType("message/rfc822");
						FullScreenActivity.this.startActivity(intent);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					handled = true;
				} else if (urlString.contains("ptype=")) {
					URL url;
					try {
						url = new URL(urlString);
					} catch (Exception e1) {
						e1.printStackTrace();
						url = null;
					}
					// The query is split on "&" and each pair on "=". "hsid" gives the linked id
					// and "ptype" the page type.
					String[] params = url.getQuery().split("&");
					String pageType = null;
					for (int i = 0; i < params.length; i++) {
						String[] pair = params[i].split("=");
						String name = pair[0];
						if ("hsid".equals(name)) {
							linkedId = pair[1];
						} else if ("ptype".equals(name)) {
							pageType = pair[1];
						}
					}
					if (pageType != null) {
						// "external" opens the link with a VIEW intent, "internal" loads it in the
						// same web view, and "article", "2d" and "3d" fetch the linked item as
						// type 3, 2 or 1 with openingArticle set. Any other type clears
						// openingArticle again.
						if ("external".equals(pageType)) {
							DebugLog.logText("external link/pn action");
							FullScreenActivity.this.needsRefresh = true;
							Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(urlString));
							FullScreenActivity.this.startActivity(intent);
						} else if ("internal".equals(pageType)) {
							view.loadUrl(urlString);
						} else {
							FullScreenActivity.this.openingArticle = true;
							FullScreenActivity.this.linkedItemId = linkedId;
							if ("article".equals(pageType)) {
								FullScreenActivity.this.fetchItemDetails(String.valueOf(3), linkedId, "item details");
								FullScreenActivity.this.linkedItemType = "3";
							} else if ("2d".equals(pageType)) {
								FullScreenActivity.this.fetchItemDetails(String.valueOf(2), linkedId, "item details");
								FullScreenActivity.this.linkedItemType = "2";
							} else if ("3d".equals(pageType)) {
								FullScreenActivity.this.fetchItemDetails(String.valueOf(1), linkedId, "item details");
								FullScreenActivity.this.linkedItemType = "1";
							} else {
								FullScreenActivity.this.openingArticle = false;
							}
						}
					}
					handled = true;
				}
			}
			return handled;
		}
	}

	/**
	 * Mutable holder for the last requested likes offset that also serves as the lock in
	 * fetchLikes.
	 */
	private class LikesPaging {
		int lastOffset = 0;
	}
}
