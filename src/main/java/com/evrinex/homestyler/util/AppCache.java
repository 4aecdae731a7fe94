/*
 * Keeps the app's shared runtime state in static fields and accessors, so screens and the renderer
 * read the same values without passing them around: fonts, the scene's camera fields of view,
 * alignment matrix and geometry, selected and hovered products, user details, catalog position and
 * display sizes. Nothing is instantiated, and each value lives as long as the process. Apart from
 * the lazy creation of user details, no access here is synchronized. resetState clears the
 * per-scene geometry before another scene. Scene's JSON constructor writes the matrix, camera
 * angle and online flag here and rotates the cached start and end vectors in place, so those
 * vectors must be non-null by then.
 */
package com.evrinex.homestyler.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.SparseArray;

import com.evrinex.gson.ResponseGridviewItems;
import com.evrinex.gson.SimpleCat;
import com.evrinex.homestyler.database.obj.Product;
import com.evrinex.homestyler.room3d.AnalyzeSceneRenderer;
import com.evrinex.homestyler.util.parsedObjects.Item;
import com.evrinex.homestyler.util.parsedObjects.UserDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.threed.jpct.Matrix;
import com.threed.jpct.SimpleVector;

import java.util.ArrayList;
import java.util.HashMap;

public class AppCache {

	public static AnalyzeSceneRenderer sceneRenderer;
	public static Typeface boldFont = null;
	public static Typeface iconFont = null;
	public static Typeface regularFont = null;

	public static CustomTypefaceSpan boldFontFile = null;
	public static CustomTypefaceSpan iconFontFile = null;
	public static CustomTypefaceSpan regularFontFile = null;

	public static CustomTypefaceSpan saveIconFontFile = null;

	public static Dialog loadingDialog = null;

	/**
	 * Must run before any font field is read, because those fields stay null until then. Each face
	 * is loaded twice: once as a Typeface from the assets' fonts folder, and once as a
	 * CustomTypefaceSpan given the same path without the fonts/ prefix. The save icon font gets
	 * only a span, and resetState leaves all of these fields alone.
	 */
	public static void loadFonts(Context context) {
		regularFont = Typeface.createFromAsset(context.getAssets(), "fonts/default/regular.otf");
		regularFontFile = new CustomTypefaceSpan(context,"default/regular.otf");
		
		boldFont = Typeface.createFromAsset(context.getAssets(), "fonts/default/bold.otf");
		boldFontFile = new CustomTypefaceSpan(context,"default/bold.otf");
		
		iconFont = Typeface.createFromAsset(context.getAssets(), "fonts/font-icons/homestylermainicons.ttf");
		iconFontFile = new CustomTypefaceSpan(context,"font-icons/homestylermainicons.ttf");
		
		saveIconFontFile = new CustomTypefaceSpan(context,"font-icons/saveiconfont.ttf");
	}

	public static enum RoomType {
		Undefined,
		EmptyRoom,
		DesignStream
	}

	/**
	 * Holds the x, y, z of the anchor point and starts at the origin. resetState sets it to null,
	 * so callers of getAnchorPoint must handle null until setAnchorPoint runs again.
	 */
	private static float[] anchorPoint = new float[] { 0, 0, 0 };
	/**
	 * Both fields of view are in radians, and PI/4 is 45 degrees; resetState restores this value
	 * to both.
	 */
	public static float cameraFovX = (float) Math.PI / 4;
	public static float cameraFovY = (float) Math.PI / 4;
	private static CachedBitmap snapshot;
	/**
	 * Only getUserDetails uses this monitor, for its lazy creation.
	 */
	private static Object lock = new Object();
	private static Product selectedProduct;
	private static Product hoveredProduct;
	private static String sessionToken = null;
	private static String lastSceneId;

	private static boolean sceneLocked = false;
	/**
	 * This flag is public, and resetState also clears it.
	 */
	public static boolean sceneReady = false;
	private static SimpleVector startVector = null;
	private static SimpleVector endVector = null;
	private static SimpleVector[] roomCorners = null;
	private static SimpleVector[] roomBounds = null;

	public static String sceneVersion = "1";


	
	/**
	 * Selects the environment id depending on the given status.
	 * 
	 * @param status
	 *            chooses which of the two environment ids is used
	 */
	public static void selectEnvironment(boolean status) {
		// The flag only chooses between two fixed ids. environmentId stays "" until this has been
		// called. The deployment's own environment ids go here, in a form a URL carries.
		if (status) {
			environmentId = "environment-id-1";
		} else {
			environmentId = "environment-id-2";
		}
	}

	public static boolean onlineMode = true;

	/**
	 * Starts at 1.0, and resetState puts it back to 1.0.
	 */
	private static float zoomLevel = 1.0f;

	public static Scene scene = null;
	private static int primaryIndex = 1;
	private static int secondaryIndex = 1;
	public static float renderScale = 1;
	/**
	 * The five corner indices start at -1 and have only setters here; resetState does not reset
	 * them.
	 */
	private static int cornerIndexA = -1;
	private static int cornerIndexB = -1;
	private static int cornerIndexC = -1;
	private static int cornerIndexD = -1;
	private static int cornerIndexE = -1;

	private static ArrayList<SimpleCat> categories;

	public static boolean scaleLock = false;
	private static HashMap<String, String> idLookup = new HashMap<String, String>();
	public static ArrayList<String> recentIds = null;
	
	public static boolean renderEnabled = false;

	public static int selectedTabIndex = -1;
	public static int selectedSubTabIndex = -1;
	/**
	 * Product lists keyed by an int category key; this starts empty rather than null, unlike
	 * categories.
	 */
	public static SparseArray<ArrayList<Product>> productsByCategory = new SparseArray<ArrayList<Product>>();

	public static HashMap<String, String> stringSettings = new HashMap<String, String>();

	static int counter = 0;

	private static UserDetails userDetails = null;

	private static Item currentItem = null;

	public static long lastSyncTime = 0;

	private static Matrix sceneMatrix = new Matrix();
	private static float cameraAngle = 0;

	public static boolean debugMode = false;

	public static boolean trackingEnabled = false;

	public static int wallCount = 0;
	public static int viewWidth = 0;
	public static int viewHeight = 0;
	public static int gridSize = 0;
	public static int gridStep = 0;
	public static int gridOffset = 0;
	public static boolean gridEnabled = false;
	public static boolean snapEnabled = false;
	public static RoomType roomType = RoomType.Undefined;
	public static int categoryIndex = 0;
	public static int subcategoryIndex = 0;
	public static int catalogLevel = 0;

	public static String environmentId = "";
	
	public static String appVersion = "";

	public static float getCameraAngle() {
		return cameraAngle;
	}

	public static void setCameraAngle(float angle) {
		cameraAngle = angle;
	}

	/**
	 * Returns the stored instance itself, so a caller that changes it changes the cached matrix.
	 * Scene's static alignment helpers build their own Matrix from it before rotating.
	 */
	public static Matrix getSceneMatrix() {
		return sceneMatrix;
	}

	public static void setSceneMatrix(Matrix sceneMatrix) {
		// Stores a new Matrix built from the argument rather than the argument reference.
		AppCache.sceneMatrix = new Matrix(sceneMatrix);
	}

	public static Item getCurrentItem() {
		return currentItem;
	}

	public static void setCurrentItem(Item item) {
		currentItem = item;
	}

	/**
	 * Creates a default UserDetails on the first call and checks again inside the lock, so two
	 * threads racing here make just one. Later calls return that object until setUserDetails
	 * replaces it.
	 */
	public static UserDetails getUserDetails() {
		if (userDetails == null) {
			synchronized (lock) {
				if (userDetails == null) {
					userDetails = new UserDetails();
				}
			}
		}

		return userDetails;
	}

	/**
	 * Does not take the lock; passing null makes the next getUserDetails build a fresh default.
	 */
	public static void setUserDetails(UserDetails details) {
		userDetails = details;
	}

	public static void setZoomLevel(float level) {
		zoomLevel = level;
	}

	public static float getZoomLevel() {
		return zoomLevel;
	}

	/**
	 * Clears per-scene geometry and camera values before another scene is loaded. It leaves the
	 * scene matrix, camera angle, selection, corner indices and grid fields as they were. It also
	 * nulls the start and end vectors that Scene's JSON constructor later rotates.
	 */
	public static void resetState() {
		sceneReady = false;
		anchorPoint = null;
		startVector = null;
		endVector = null;
		roomCorners = null;
		roomBounds = null;
		zoomLevel = 1.0f;
		snapshot = null;
		cameraFovX = (float) Math.PI / 4;
		cameraFovY = (float) Math.PI / 4;
	}

	public static void setSceneLocked(boolean locked) {
		sceneLocked = locked;
	}

	public static int getViewWidth() {
		return viewWidth;
	}

	public static void setViewWidth(int width) {
		viewWidth = width;
	}

	public static int getViewHeight() {
		return viewHeight;
	}

	public static void setViewHeight(int height) {
		viewHeight = height;
	}

	public static void setCornerIndexA(int index) {
		cornerIndexA = index;
	}

	public static void setCornerIndexB(int index) {
		cornerIndexB = index;
	}

	public static void setCornerIndexC(int index) {
		cornerIndexC = index;
	}

	public static void setCornerIndexD(int index) {
		cornerIndexD = index;
	}

	public static void setCornerIndexE(int index) {
		cornerIndexE = index;
	}

	public static void setGridSize(int size) {
		gridSize = size;
	}

	public static void setGridStep(int step) {
		gridStep = step;
	}

	public static void setSnapshot(CachedBitmap snapshot) {
		AppCache.snapshot = snapshot;
	}

	public static CachedBitmap getSnapshot() {
		return AppCache.snapshot;
	}

	/**
	 * Returns null when no snapshot is cached, for example after resetState, instead of throwing.
	 */
	public static Bitmap getSnapshotBitmap() {
		return snapshot == null ? null : snapshot.getImage();
	}

	public static void setSelectedProduct(Product product) {
		selectedProduct = product;
	}

	public static Product getSelectedProduct() {
		return selectedProduct;
	}

	public static void setHoveredProduct(Product product) {
		hoveredProduct = product;
	}

	public static Product getHoveredProduct() {
		return hoveredProduct;
	}

	public static void setLastSceneId(String sceneId) {
		lastSceneId = sceneId;
	}

	/**
	 * @return float array representing the x,y,z values of the anchor point
	 */
	public static float[] getAnchorPoint() {
		// Returns the stored array itself, so writing into it changes the cached point.
		return anchorPoint;
	}

	/**
	 * @param anchorPoint
	 *            float array representing the x,y,z values of the anchor point
	 */
	public static void setAnchorPoint(float[] anchorPoint) {
		AppCache.anchorPoint = anchorPoint;
	}

	/**
	 * True only when the Play services check reports SUCCESS; any other result, such as services
	 * missing or needing an update, gives false.
	 */
	public static boolean isGooglePlayAvailable(Context context) {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

	public static SimpleVector getStartVector() {
		return startVector;
	}

	public static void setStartVector(SimpleVector vector) {
		startVector = vector;
	}

	public static SimpleVector getEndVector() {
		return endVector;
	}

	public static void setEndVector(SimpleVector vector) {
		endVector = vector;
	}

	public static SimpleVector[] getRoomCorners() {
		return roomCorners;
	}

	public static void setRoomCorners(SimpleVector[] roomCorners) {
		AppCache.roomCorners = roomCorners;
	}

	public static SimpleVector[] getRoomBounds() {
		return roomBounds;
	}

	public static void setRoomBounds(SimpleVector[] bounds) {
		AppCache.roomBounds = bounds;
	}

	/**
	 * The argument is unboxed into the primitive field, so passing null throws
	 * NullPointerException.
	 */
	public static void setOnlineMode(Boolean onlineMode) {
		AppCache.onlineMode = onlineMode;
	}

	public static Boolean getOnlineMode() {
		return AppCache.onlineMode;
	}

	public static void setCategories(ArrayList<SimpleCat> categories) {
		AppCache.categories = categories;
	}

	public static ArrayList<SimpleCat> getCategories() {
		return AppCache.categories;
	}
	
	public static ResponseGridviewItems gridItems = null;
	
	public static String userToken = null;
	
	public static String deviceToken = null;
	public static int totalCount = 0;
	public static int pageSize = 0;

	// Another name the callers use for getUserDetails.
	public static UserDetails getMyUserDetails() {
		return getUserDetails();
	}

	/**
	 * Full display size including system decorations, as DisplayMetrics from getRealMetrics gives
	 * it.
	 */
	private static int realWidth = 0;
	private static int realHeight = 0;

	public static int getRealWidth() {
		return realWidth;
	}

	public static void setRealWidth(int width) {
		realWidth = width;
	}

	public static void setRealHeight(int height) {
		realHeight = height;
	}

	public static boolean isSmallScreen = false;
	public static boolean isLowDensity720 = false;
	public static long openCount = 0;

	private static boolean networkAvailable = false;

	public static void setNetworkAvailable(boolean available) {
		networkAvailable = available;
	}

	public static String bannerUrl = null;
	public static String bannerImageUrl = null;

	public static boolean videoPlayerLaunched = false;
	public static int buttonLabelMode = 0;

	public static Object pendingToolData = null;
	public static Object pendingState = null;
	public static int MAIN_HOME_TOUCHED;
	public static int MAIN_HOME_ONCREATE;

}
