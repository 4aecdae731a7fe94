/*
 * Drives an OpenGL surface that draws placed 3D products (jPCT World) over a room photo, and keeps
 * per-product meshes, shadows, rotations and selection in name-keyed tables. loadScene parses
 * saved JSON and hands each product to ModelCacheLoader on AppState.executor; loaded products come
 * back through onProductPicked, which queues loadProduct on the render thread, where placeObject
 * registers them. UI threads do not touch GL directly: they set flags or pending values
 * (translations, removal id, snapshot index, label and clear requests), and onDrawFrame consumes
 * them once per frame before and after drawing. The pendingLoads counter, guarded by lock, tracks
 * outstanding models; when it reaches zero, loading state is cleared and the loading dialog is
 * dismissed on a later frame.
 */
package com.evrinex.homestyler.room3d;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.evrinex.homestyler.ToolActivity;
import com.evrinex.homestyler.callbacks.BitmapListener;
import com.evrinex.homestyler.callbacks.ProductSelectListener;
import com.evrinex.homestyler.callbacks.RefreshListener;
import com.evrinex.homestyler.database.obj.Product;
import com.evrinex.homestyler.database.obj.ProductAssembly;
import com.evrinex.homestyler.helpers.graphics3d.ModelWrapper;
import com.evrinex.homestyler.helpers.graphics3d.Object3DAssembly;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.CachedBitmap;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.Logger;
import com.evrinex.homestyler.util.ModelCacheLoader;
import com.evrinex.homestyler.util.Scene;
import com.evrinex.homestyler.util.Scene.SceneModel;
import com.evrinex.homestyler.util.parsedObjects.JsonGenerator;
import com.threed.jpct.Camera;
import com.threed.jpct.Config;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.GLSLShader;
import com.threed.jpct.Interact2D;
import com.threed.jpct.Loader;
import com.threed.jpct.Matrix;
import com.threed.jpct.Object3D;
import com.threed.jpct.RGBColor;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.Texture;
import com.threed.jpct.World;
import com.threed.jpct.TextureManager;
import com.threed.jpct.util.MemoryHelper;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renderer for the design surface and listener for products delivered by ModelCacheLoader; its
 * tables are all keyed by the model wrapper's name, which addObjectToWorld sets to the product's
 * internal name.
 */
public class SceneRenderer implements GLSurfaceView.Renderer, ProductSelectListener {

	/**
	 * Owning activity; used for shaders, loader calls and the UI button and dialog callbacks made
	 * from the render thread.
	 */
	private final ToolActivity activity;
	private final World world;
	private GLSLShader plantShader;
	private GLSLShader highlightShader;
	/**
	 * Model currently edited by the per-frame scale, rotation and translation steps in
	 * onDrawFrame; currentProduct is its product.
	 */
	private ModelWrapper selectedObject;
	/**
	 * Models still expected from the current load; set to the model count in loadScene and
	 * decremented once per model in loadProduct's finally or in onLoadFailed.
	 */
	public int pendingLoads;
	/**
	 * Translations queued by the UI and applied once, then zeroed, in the next drawn frame;
	 * cameraDistance is derived in updateCamera and used when placing new products.
	 */
	private float pendingTranslateX, pendingTranslateZ, pendingTranslateY, cameraDistance;
	private boolean restorePending, renderEnabled;
	/**
	 * scale is the value enforced on the selected model every frame; originalFloorHeight is the
	 * saved corner height that version "1" scenes subtract from model y on load.
	 */
	private float scale, rotationDelta, floorHeight, originalFloorHeight;
	private Scene scene;
	private final RGBColor backgroundColor;
	
	/**
	 * Wrappers of placed models by name; iterated under its own monitor when stripping, tinting or
	 * resetting shaders.
	 */
	private Hashtable<String, ModelWrapper> loadedObjects;
	/**
	 * shadows holds each model's shadow mesh and geometries the mesh picked by the wrapper's
	 * geometry index; removeGeometries and assignBrandColors take these out of and put them back
	 * into the world.
	 */
	private Hashtable<String, Object3D> shadows, geometries;
	/**
	 * Monitor for pendingLoads and the end-of-load cleanup shared by loadProduct and onLoadFailed.
	 */
	final private Object lock = new Object();
	/**
	 * Models that contain a mesh named with "plant"; refreshObjectShader gives these the plant
	 * shader again instead of clearing it.
	 */
	private Hashtable<String, ModelWrapper> plantObjects;
	private Hashtable<String, Product> productsById;
	private Product currentProduct;
	/**
	 * Current absolute Y rotation per model name; saved into scenes and accumulated by
	 * rotationDelta each frame.
	 */
	private Hashtable<String, Float> rotations;
	/**
	 * Internal ids already sent to the loader during loadScene, so repeated ids are queued rather
	 * than downloaded again.
	 */
	private HashSet<String> loadingIds;
	/**
	 * Placements waiting for the first copy of an id to load; loadClones turns each into a clone,
	 * and onLoadFailed subtracts them from pendingLoads.
	 */
	private Hashtable<String, List<SceneModel>> pendingPlacements;
	private BitmapListener resultCallback;
	private FrameBuffer frameBuffer;
	private Dialog loadingDialog;
	private boolean busy, sceneInitialized;
	final private TextureManager textureCache;
	private int totalObjects;
	private RefreshListener loadingListener;
	/**
	 * Index passed back with a composited capture; -1 means no capture is pending.
	 */
	private int pendingSnapshotIndex;
	/**
	 * Label number to product internal id, filled by assignBrandColors; label numbers start at 1.
	 */
	private SparseArray<String> brandLabels;
	private boolean hasPendingRemoval;
	private String pendingRemovalId;
	/**
	 * Boxed Boolean set by requestReload and consumed by the next onDrawFrame.
	 */
	private Boolean reloadRequested;
	public boolean captureRequested;
	/**
	 * Tracks the two-frame composited capture: false means shaders still have to be reset, true
	 * means the next frame is read back.
	 */
	private boolean captureStage;
	public boolean refreshRequested;
	public boolean clearRequested; 
	public boolean labelsPending; 
	public boolean modelLoadFailed;
	public int reloadCount;
	private boolean snapshotPending;
	public boolean loadComplete; 
	private final ModelCacheLoader productLoader;
	/**
	 * Products drained by initScene, last first, into productLoader once the scene is first
	 * initialised.
	 */
	private final ArrayList<Product> queuedProducts; 
	private boolean surfaceReady;
	/**
	 * GL handle saved in onSurfaceCreated; readPixels and the blend calls in onDrawFrame use it.
	 */
	private GL10 gl;

	/**
	 * Every table starts empty and scale at 1; the loader reports back to this renderer through
	 * setListener(this).
	 */
	public SceneRenderer(ToolActivity activity) {
		queuedProducts = new ArrayList<Product>();
		backgroundColor = new RGBColor(0, 0, 0, 1);
		scene = null;
		rotationDelta = 0;
		selectedObject = null;
		busy = false;
		pendingLoads = 0;
		totalObjects = 0;
		loadedObjects = new Hashtable<String, ModelWrapper>();
		geometries = new Hashtable<String, Object3D>();
		shadows = new Hashtable<String, Object3D>();
		plantObjects = new Hashtable<String, ModelWrapper>();
		productsById = new Hashtable<String, Product>();
		rotations = new Hashtable<String, Float>();
		loadingIds = new HashSet<String>();
		pendingPlacements = new Hashtable<String, List<SceneModel>>();
		frameBuffer = null;
		sceneInitialized = false;
		pendingTranslateX = 0;
		pendingTranslateZ = 0;
		pendingTranslateY = 0;
		scale = 1;
		floorHeight = 0;
		originalFloorHeight = 0;
		pendingSnapshotIndex = -1;
		brandLabels = new SparseArray<String>();
		world = new World();
		this.activity = activity;
		textureCache = TextureManager.getInstance();
		hasPendingRemoval = false;
		pendingRemovalId = "";

		reloadRequested = false;
		reloadCount = 0;
		loadComplete = false;
		snapshotPending = false;
		refreshRequested = false;
		clearRequested = false;
		labelsPending = false;
		modelLoadFailed = false;
		captureRequested = false;
		captureStage = false;

		productLoader = new ModelCacheLoader();
		productLoader.setListener(this);
		renderEnabled = true;
	}

	public Hashtable<String, Product> getProducts() {
		return productsById;
	}

	public void setResultCallback(BitmapListener callback) {
		this.resultCallback = callback;
	}

	public void setLoadingListener(RefreshListener loadingListener) {
		this.loadingListener = loadingListener;
	}

	public void setPendingSnapshotIndex(int index) {
		this.pendingSnapshotIndex = index;
	}

	public World getWorld() {
		return world;
	}

	/**
	 * Removes every object and then disposes the world, which is final here, so the renderer
	 * cannot draw a scene afterwards.
	 */
	public void clearWorld() {
		if (world != null) {
			world.removeAllObjects();
			world.dispose();
		}
	}

	/**
	 * Reads the current frame at frame buffer size and lays it over the cached room snapshot, so
	 * the capture shows products over the photo; any exception is logged and null is returned.
	 */
	private Bitmap captureComposited() {
		Bitmap imageBitmap = null;
		try {
			final Bitmap bitmap = AppCache.getSnapshotBitmap();
			final Bitmap pixels = readPixels(getFrameBuffer().getWidth(), getFrameBuffer().getHeight(), gl);
			imageBitmap = overlayCentered(bitmap, pixels);
		} catch (Exception e) {
			AppUtils.printError(null, e);
		}
		return imageBitmap;
	}

	/**
	 * Same readback as captureComposited but over a black base at view size, so only the rendered
	 * models show; returns null when there is no cached snapshot or on any exception.
	 */
	private Bitmap captureScreenshot() {
		Bitmap imageBitmap = null;
		try {
			final Bitmap baseLayer = AppCache.getSnapshotBitmap();

			if (baseLayer != null) {
				// The snapshot is only used for its bitmap config; the base is a fresh view-sized
				// bitmap painted opaque black.
				Bitmap base = Bitmap.createBitmap(AppCache.getViewWidth(), AppCache.getViewHeight(), baseLayer.getConfig());
				Canvas test = new Canvas(base);
				test.drawColor(0xff000000);
				final Bitmap pixels = readPixels(AppCache.getViewWidth(), AppCache.getViewHeight(), gl);
				imageBitmap = overlayCentered(base, pixels);
			}
		} catch (Exception e) {
			AppUtils.printError(null, e);
		}
		return imageBitmap;
	}

	/**
	 * Must run on the GL thread with a live context; reads the color buffer and turns it into an
	 * ARGB Android bitmap.
	 */
	private static Bitmap readPixels(int width, int height, GL10 gl) {
		int[] pixelsBuffer = new int[width * height];
		int[] bitmapSource = new int[width * height];
		final IntBuffer imageBuffer = IntBuffer.wrap(pixelsBuffer);
		imageBuffer.position(0);
		// glReadPixels fills rows from the bottom of the framebuffer, which the loop turns upside
		// down via offset2.
		gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, imageBuffer);
		int offset1, offset2;
		for (int i = 0, k = 0; i < height; i++, k++) {// remember, that OpenGL bitmap is incompatible with Android bitmap
			// and so, some correction need.
			for (int j = 0; j < width; j++) {
				offset1 = k * width + j;
				offset2 = (height - i - 1) * width + j;
				int pix = pixelsBuffer[offset1];
				// Keeps alpha and green and swaps the red and blue bytes; for example 0x11223344
				// becomes 0x11443322.
				pix = pix & 0xFF00FF00 | ((pix & 0x00FF0000) >> 16) | ((pix & 0x000000FF) << 16);
				bitmapSource[offset2] = pix;
			}
		}
		return Bitmap.createBitmap(bitmapSource, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Crops the base to the overlay's aspect ratio around its center and stretches the overlay
	 * over the crop; example: base 1000x500 (ratio 2) against overlay 800x600 (ratio 1.33) takes
	 * the height branch, computed = round(500/600*800) = 667, growthX = (1000-667)/2 = 166, so the
	 * result is 668x500 taken from x 166 to 834.
	 */
	private Bitmap overlayCentered(Bitmap base, Bitmap overlay) {
		final int growthX;
		final int growthY;
		if ((float) base.getWidth() / (float) base.getHeight() >= (float) overlay.getWidth() / (float) overlay.getHeight()) {
			// use height.
			growthY = 0;
			final int computed = Math.round((float) base.getHeight() / (float) overlay.getHeight() * (float) overlay.getWidth());
			growthX = (base.getWidth() - computed) / 2;
		} else {
			// use width.
			final int computed = Math.round((float) base.getWidth() / (float) overlay.getWidth() * (float) overlay.getHeight());
			growthY = (base.getHeight() - computed) / 2;
			growthX = 0;
		}

		// The crop is symmetric, so the result loses growthX or growthY pixels on each side.
		final Bitmap combinedImage = Bitmap.createBitmap(base.getWidth() - growthX * 2, base.getHeight() - growthY * 2, base.getConfig());
		Canvas canvas = new Canvas(combinedImage);
		Paint paint = AppUtils.createPaint();
		canvas.drawBitmap(base, new Rect(growthX, growthY, base.getWidth() - growthX, base.getHeight() - growthY), new Rect(0, 0, combinedImage.getWidth(), combinedImage.getHeight()), AppUtils.createPaint());
		canvas.drawBitmap(overlay, new Rect(0, 0, overlay.getWidth(), overlay.getHeight()), new Rect(0, 0, combinedImage.getWidth(), combinedImage.getHeight()), paint);

		return combinedImage;
	}

	/**
	 * Serialises the current placement to JSON without touching the world.
	 */
	public String serializeScene(String sceneName) {
		return buildScene(false, sceneName).toJson();
	}

	/**
	 * Snapshots camera vectors, room corners, zoom, field of view and every placed model into a
	 * Scene; returns a Scene with only vectors when no snapshot bitmap is cached, and null when
	 * any step throws.
	 */
	public Scene buildScene(boolean deleteObjects, String default_name) {
		Scene result = new Scene();
		try {
			result.cubeCorners = AppCache.getRoomCorners() == null ? null : AppCache.getRoomCorners().clone();
			if (AppCache.getEndVector() != null) {
				result.endVector = new SimpleVector(AppCache.getEndVector());
			}
			result.version = AppCache.sceneVersion;

			result.startVector = new SimpleVector(AppCache.getStartVector());
			final Bitmap snapshotBitmap = AppCache.getSnapshotBitmap();
			if (snapshotBitmap == null) {
				com.evrinex.homestyler.helpers.debug.DebugLog.log("invalid cache");
				return result;
			}

			result.width = snapshotBitmap.getWidth();
			result.height = snapshotBitmap.getHeight();

			// Both angles are recomputed for the snapshot's size from the live frame buffer size
			// and the cached vertical field of view, so getFrameBuffer must already exist.
			result.cameraYFov = Scene.fitHeightAngle(AppCache.cameraFovY, getFrameBuffer().getWidth(), getFrameBuffer().getHeight(), result.width, result.height, result.version);
			result.cameraXFov = Scene.fitFovHeight(AppCache.cameraFovY, getFrameBuffer().getWidth(), getFrameBuffer().getHeight(), result.width, result.height, result.version);
			result.globalScale = AppCache.getZoomLevel();
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			result.timeStamp = cal.getTime();
			result.sceneName = default_name;

			List<SceneModel> arr = new ArrayList<SceneModel>();

			// One SceneModel per product id; the same key reads the wrapper, shadow, geometry,
			// plant wrapper and rotation from the parallel tables.
			Iterator<String> iterator = productsById.keySet().iterator();
			while (iterator.hasNext()) {
				final SceneModel save = new SceneModel();

				final String key = iterator.next();
				ModelWrapper obj = loadedObjects.get(key);

				save.mesh = obj.getObject();
				save.meshParts = obj.getParts();
				// rootMesh takes the shadows entry and shadowMesh the geometries entry;
				// restoreScene maps them back the same way, so the pair round-trips.
				save.rootMesh = shadows.get(key);
				save.product = productsById.get(key);
				save.shadowMesh = geometries.get(key);
				ModelWrapper highlight = plantObjects.get(key);
				save.highlightMesh = highlight != null ? highlight.getObject() : null;
				save.productId = productsById.get(key).getInternalId();
				final SimpleVector position = obj.getPosition();
				save.posX = position.x;
				save.posY = position.y;
				save.posZ = position.z;
				// Every saved model gets z-index 200 here, whatever its product's own z-index.
				save.zIndex = 200;
				save.scale = (obj.getScale());
				save.yRotation = rotations.get(key);
				arr.add(save);
			}
			result.models = new SceneModel[arr.size()];
			result.models = arr.toArray(result.models);

			// initScene only clears the tables here, because sceneInitialized is already true
			// after the first init.
			if (deleteObjects) {
				world.removeAllObjects();
				initScene();
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	@SuppressLint("NewApi")
	public void loadScene(String infoJSON, String jsonString, Dialog dialog, int viewWidth, int viewHeght, String loadItem) {
		try {
			JSONArray metaData;
			loadingDialog = dialog;
			loadingDialog.setCancelable(false);
			busy = false;
			try {
				scene = new Scene(jsonString, loadItem);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			selectedObject = null;
			currentProduct = null;
			shadows.clear();
			productsById.clear();
			geometries.clear();
			rotations.clear();
			loadedObjects.clear();
			plantObjects.clear();
			world.removeAllObjects();
			world.newCamera();
			AppCache.setStartVector(scene.startVector);
			AppCache.setEndVector(scene.endVector);
			AppCache.sceneVersion = (scene.version); 
			AppCache.cameraFovX = scene.computeWidthFov(viewWidth, viewHeght);
			AppCache.cameraFovY = scene.computeHeightFov(viewWidth, viewHeght);
			AppCache.setZoomLevel(scene.globalScale);
			AppCache.renderScale = AppCache.getZoomLevel();
			AppCache.scaleLock = scene.scaleLocked;
			
			// Version "1" scenes store half the corner heights of corners 2 and 3; the original
			// height is kept so placeObject can lower raised models by it.
			if (scene.cubeCorners != null && scene.version.equals("1")){
				originalFloorHeight = scene.cubeCorners[3].y;
				scene.cubeCorners[3].y *= 2;
				scene.cubeCorners[2].y *= 2;
			}
			if(scene.cubeCorners != null)
			{
				AppCache.setRoomCorners(Arrays.copyOf(scene.cubeCorners, scene.cubeCorners.length));
			}
			// Clearing the flag makes initScene redo ambient light, floor height and camera from
			// the new AppCache values.
			sceneInitialized = false;
			initScene();
			pendingLoads = scene.models.length;
			totalObjects = pendingLoads;
			Texture.defaultToMipmapping(true);
			if (scene.models == null || scene.models.length == 0) {
				loadComplete = true;
			}
			// Metadata items keyed by their "u" value, which is matched against each model's
			// productId; a model without an entry gets generic values from
			// createDefaultProductJson.
			final HashMap<String, JSONObject> objects = new HashMap<String, JSONObject>();
			JSONObject jObject = new JSONObject(infoJSON);
			if (jObject.has("items")) {
				metaData = jObject.getJSONArray("items");
				if (metaData != null) {
					for (int i = 0; i < metaData.length(); i++) {
						final JSONObject current = metaData.getJSONObject(i);
						objects.put(current.optString("u"), current);
					}
				}
			}
			for (final SceneModel item : scene.models) {
				JSONObject objectDetails = objects.get(item.productId);
				
				if (objectDetails == null){
					objectDetails = createDefaultProductJson(item);						
				} 
				// "r" holds a JSON object wrapped in square brackets as a string; stripping every
				// bracket lets it parse as an object with "n", "u" and "p".
				final String parsable = objectDetails.getString("r").replace("[", "").replace("]", "");
				final JSONObject parsableDetails = new JSONObject(parsable);
				final JSONArray images = objectDetails.getJSONArray("images");
				final ArrayList<String> backgroundList = new ArrayList<String>();
				for (int i = 0; i < images.length(); i++) {
					final String urlpix = (String) images.get(i);
					backgroundList.add(urlpix);
				}
				final Product product;
				// Models with children become ProductAssembly so loadProduct later adds every
				// child under one assembly header.
				if (item.children.isEmpty()) {
					product = new Product(item.productId, false);
				} else {
					product = new ProductAssembly(item.productId, false);
				}
				product.set_product_name(objectDetails.getString("n"));
				product.set_brand_name(objectDetails.getString("v"));
				product.setIsAsset(false);
				product.set_vendor_thumb(objectDetails.getString("vu"));
				product.setZIndex(item.zIndex);
				product.set_timestamp(System.currentTimeMillis());

				product.set_retailName(parsableDetails.get("n").toString());
				product.set_brandUrlWeb(parsableDetails.get("u").toString());
				product.set_price(parsableDetails.get("p").toString());
				product.setImages(backgroundList);
				// Raw metadata is cached by id only once; a later duplicate keeps the first stored
				// string.
				if (!AppCache.stringSettings.containsKey(objectDetails.getString("u"))) {
					AppCache.stringSettings.put(objectDetails.getString("u"), objectDetails.toString());
				}
				// Only the first instance of a product id is downloaded; later instances are
				// queued in pendingPlacements and become clones in loadClones. Ids in AppState
				// duplicateFixIds are always loaded separately.
				if (loadingIds.contains(product.getInternalId()) && !AppState.getInstance().duplicateFixIds.contains(product.getInternalId())) {
					List<SceneModel> arr = pendingPlacements.get(product.getInternalId());
					if (arr == null) {
						arr = new ArrayList<SceneModel>();
						pendingPlacements.put(product.getInternalId(), arr);
					}
					arr.add(item);
				} else {
					loadingIds.add(product.getInternalId());
					final Product productCopy = product;
					// Loads run off the render thread; the result returns through the
					// ProductSelectListener callback onProductPicked.
					AppState.executor.execute(new Runnable() {
						@Override
						public void run() {
							// Free memory first when it runs low.
							if (Runtime.getRuntime().freeMemory() < 16 * 1024 * 1024) {
								Loader.clearCache();

								System.gc();
								System.runFinalization();
								System.gc();

								try {
									Thread.sleep(750);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							loadProductSafely(productCopy, item);
						}
					});
				}

			}
			objects.clear();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Metadata used when infoJSON has no entry for the model: price 0, the model's own z-index and
	 * "Generic" names, with no images.
	 */
	private JSONObject createDefaultProductJson(SceneModel item) {
		return JsonGenerator.generateProductJson(item.productId, 0.0f, item.zIndex, "", "Generic", "", "", "Generic", "", "", new ArrayList<String>());
	}

	/**
	 * Rebuilds the tables from an in-memory Scene, for example one made by buildScene, reusing its
	 * meshes instead of reloading products; entries are keyed by each rebuilt wrapper's name.
	 */
	public void restoreScene(Scene scene, Dialog loadingDialog) {

		this.loadingDialog = loadingDialog;
		busy = false;
		world.newCamera();
		sceneInitialized = false;
		initScene();
		Logger.error("_DEBUG_", "Scene Load " + scene.models.length);
		for (SceneModel object : scene.models) {
			ModelWrapper obj = new ModelWrapper(object.mesh, object.meshParts);
			obj.addToWorld(world);
			obj.setRenderMode(1);
			String name = obj.getName();
			loadedObjects.put(name, obj);
			productsById.put(name, object.product);
			rotations.put(name, object.yRotation);
			if (object.rootMesh != null) {
				shadows.put(name, object.rootMesh);
			}
			if (object.shadowMesh != null) {
				geometries.put(name, object.shadowMesh);
			}
			if (object.highlightMesh != null) {
				// Plant entries are rebuilt from the single stored mesh, so they hold a wrapper
				// without parts.
				plantObjects.put(name, new ModelWrapper(object.highlightMesh, null));
			}

		}
		if (!reloadRequested) {
			busy = false;
		}
		Logger.error("_DEBUG_", "Scene Loaded actually " + loadedObjects.size());

	}

	public void setScale(float newScale) {

		this.scale = newScale;
	}

	public float getScale() {
		return this.scale;
	}

	/**
	 * Stores a delta that onDrawFrame adds to the selected model and to its recorded rotation,
	 * then resets to 0.
	 */
	public void addRotation(float delta) {
		rotationDelta = delta;
	}

	/**
	 * Rebuilds the selected model's orientation from scratch, scaled by scale, flipped by PI about
	 * X, then turned about Y, and records the value as its absolute rotation; requires a selected
	 * object.
	 */
	public void applyRotation(float degrees) {
		rotationDelta = 0;
		Matrix rotation = new Matrix();
		rotation.scalarMul(scale);
		rotation.rotateX((float) Math.PI);
		rotation.rotateY(degrees);
		selectedObject.applyMatrix(rotation);
		rotations.put(selectedObject.getName(), degrees);
	}

	/**
	 * Selecting a model copies its scale into scale, so the per-frame scale check in onDrawFrame
	 * does not resize it; passing null also clears currentProduct.
	 */
	public synchronized void setSelectedObject(ModelWrapper object) {
		try {
			if (object != selectedObject) {
				if (object != null) {
					selectedObject = null;
					scale = object.getScale();
					currentProduct = productsById.get(object.getName());
				} else {
					currentProduct = null;
				}
				selectedObject = object;
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public Product getCurrentProduct() {
		return currentProduct;
	}

	public ModelWrapper getSelectedObject() {
		return selectedObject;
	}

	public FrameBuffer getFrameBuffer() {
		return this.frameBuffer;
	}

	/**
	 * Always empties the model tables and selection; only the first call after sceneInitialized is
	 * cleared also sets lighting, drains queued products and rebuilds the camera, and it finishes
	 * the activity when neither a cached snapshot nor the activity's design bitmap exists.
	 */
	private void initScene() {
		productsById.clear();
		rotations = new Hashtable<String, Float>();
		shadows.clear();
		loadedObjects.clear();
		selectedObject = null;
		currentProduct = null;

		world.setClippingPlanes(1.0f, 10000.0f);
		if (!sceneInitialized) {
			Bitmap cache_bitmap = AppCache.getSnapshotBitmap();
			if (cache_bitmap == null) {
				if (activity.designBitmap == null) {
					activity.finish();
					return;
				}
				cache_bitmap = activity.designBitmap;
				AppCache.setSnapshot(new CachedBitmap(activity.designBitmap));
			}

			try {
				// Ambient light is tinted toward the photo color: the color is scaled so its
				// largest channel is 1 and blended 30% into white; for example (100, 50, 25)
				// becomes (1, 0.5, 0.25), then (1.0, 0.85, 0.775), then ambient 255, 216, 197.
				SimpleVector vector = ColorAnalyzer.Sampler.averageColor(cache_bitmap);
				float length = Math.max(vector.x, Math.max(vector.y, vector.z));
				if (length <= 0) {
					vector = new SimpleVector(1, 1, 1);
					length = 1;
				}
				final float normalizeLength = 1.0f / length;
				vector.scalarMul(normalizeLength);
				final float ambient = 0.3f;
				final float mins = 1.0f - ambient;
				vector = new SimpleVector(mins + vector.x * ambient, mins + vector.y * ambient, mins + vector.z * ambient);
				vector.scalarMul(255);
				world.setAmbientLight((int) vector.x, (int) vector.y, (int) vector.z);

			} catch (Exception e) {
				world.setAmbientLight(255, 255, 255);
			}

			sceneInitialized = true;

			if (queuedProducts.size() != 0) {

				// Walks backwards so removing index i does not shift the entries still to be
				// visited.
				for (int i = queuedProducts.size() - 1; i >= 0; i--) {
					final Product product = queuedProducts.get(i);
					productLoader.loadProductTree(activity, product, null);
					queuedProducts.remove(i);
				}
			}
			updateFloorHeight();
			updateCamera();

		}
	}

	public boolean isAvailable() {

		return true;
	}

	/**
	 * True only when the current product has z-index 400 and room corners are known, the same case
	 * updateCameraPosition handles with the corners.
	 */
	public boolean isFloorSelected() {
		return currentProduct != null && currentProduct.getZIndex() == 400 && AppCache.getRoomCorners() != null;
	}

	/**
	 * Floor height is the y of room corner 3, or 0 when no corners are cached; updateCamera uses
	 * it for version "1.2" online scenes.
	 */
	public void updateFloorHeight() {

		if (AppCache.getRoomCorners() != null) {
			floorHeight = AppCache.getRoomCorners()[3].y;
			Logger.error("newFloor", String.valueOf(floorHeight));
		} else {
			floorHeight = 0;
		}
		return;
	}

	public void onTick() {

	}
	
	/**
	 * Replaces the camera, lifts it by 10 units (plus floorHeight for version "1.2" online
	 * scenes), orients it and sets cameraDistance; requires AppCache.getStartVector to be non-null
	 * for the final step.
	 */
	public void updateCamera() {

		world.newCamera();
		final Camera cam = world.getCamera();
		cam.setFOVLimits(cam.convertDEGAngleIntoFOV(10), cam.convertDEGAngleIntoFOV(170));
		cam.setBack(new Matrix());
		if (AppCache.sceneVersion.equals("1.2") && AppCache.onlineMode) {
			cam.moveCamera(Camera.CAMERA_MOVEUP, floorHeight + 10f);
		} else {
			cam.moveCamera(Camera.CAMERA_MOVEUP, 10.0f);

		}

		// Reads as (start and end known) or sceneReady, because && binds tighter than ||.
		if (AppCache.getStartVector() != null && AppCache.getEndVector() != null || AppCache.sceneReady) {
			cam.setOrientation(AppCache.getStartVector(), AppCache.getEndVector());
			cam.setYFOV(cam.convertRADAngleIntoFOV(AppCache.cameraFovY));
			cam.setFOV(cam.convertRADAngleIntoFOV(AppCache.cameraFovX));			
		} else {
			// Without saved vectors, anchor point entries 1 and 2 tilt the camera about X and Z
			// and the resulting up vector becomes the stored end vector.
			if (AppCache.getAnchorPoint() != null) {
				final float heightAngle = AppCache.getAnchorPoint()[1];
				final float widthAngle = AppCache.getAnchorPoint()[2];
				cam.rotateAxis(new SimpleVector(1, 0, 0), heightAngle);
				cam.rotateAxis(new SimpleVector(0, 0, 1), -widthAngle);
			}

			AppCache.setSceneMatrix(cam.getBack());
			AppCache.setEndVector(cam.getUpVector());
			cam.setYFOV(-1);
			cam.setFOV(cam.convertRADAngleIntoFOV(AppCache.cameraFovX));
			AppCache.setSceneMatrix(Scene.buildAlignMatrix(AppCache.getStartVector(), AppCache.getEndVector()));

		}

		// Distance is tan(max(0, PI/2 - a - PI/4)) * 2 * 20, with a the angle between the start
		// vector and +Z; a = 0 gives tan(PI/4) * 40 = 40, and any a of PI/4 or more gives 0.
		cameraDistance = (float) (Math.tan((float) Math.max(0.0, Math.PI / 2 - AppCache.getStartVector().calcAngle(new SimpleVector(0, 0, 1)) - Math.PI / 4)) * 2.0) * 20.0f;

	}

	public void requestReload() {
		reloadRequested = true;
	}

	/**
	 * Loader callback, which may arrive off the render thread; the actual load is queued through
	 * activity.queueRenderEvent so it runs with the GL context.
	 */
	@Override
	public void onProductPicked(final Product product, final SceneModel item) {
		activity.queueRenderEvent(new Runnable() {
			@Override
			public void run() {
				loadProduct(product, item, true);

			}
		});
	}

	/**
	 * Turns a loaded product, or each child of an assembly, into wrappers in the world and places
	 * the result; registerChild is true for loader results and false for clones, which skip clone
	 * creation and mesh stripping. Every call, failed or not, accounts for one model in
	 * pendingLoads.
	 */
	private void loadProduct(final Product product, SceneModel item, final boolean registerChild) {

		LinkedList<Product> productList;
		if (product instanceof ProductAssembly) {
			productList = ((ProductAssembly) product).getChildren();
			if (productList == null) {
				productList = new LinkedList<Product>();
			}
		} else {
			productList = new LinkedList<Product>();
			productList.add(product);
		}
		// Once modelLoadFailed is set by an out-of-memory case, every later product is treated as
		// a failure.
		if (productList.isEmpty() || productList.get(0) == null || productList.get(0).getGeometry() == null || modelLoadFailed) {
			onLoadFailed(productList);
			return;
		}
		try {
			// A single product is placed on its own wrapper; two or more are grouped as children
			// of an empty assembly header, which then becomes the placed object.
			ModelWrapper header = productList.size() == 1 ? null : new ModelWrapper(new Object3DAssembly(0), null);

			Object3D shadow;
			ModelWrapper base = null;
			for (final Product next : productList) {
				if (next.getTexture() != null) {
					cacheTexture(next.getTexture(), next);
				}
				shadow = next.getShadow();
				Object3D[] geometry = next.getGeometry();
				// Without a declared shadow, a shadow mesh is only searched for when there are at
				// least two meshes.
				if (shadow == null && geometry.length >= 2) {
					shadow = findShadow(geometry);
				}
				if (registerChild) {
					// Clones are made before this product's geometries and shadow are stripped
					// below; for an assembly only the first child's call finds queued placements,
					// because loadClones empties the queue.
					loadClones(product, shadow);
				}
				base = addObjectToWorld(next, geometry, shadow);
				if (registerChild) {
					synchronized (textureCache) {
						next.stripGeometries();
						if (shadow != null) {
							shadow.strip();
						}

					}
				}
				if (header != null && base != null) {
					header.getObject().addChild(base.getObject());
				}
				next.cacheObject(base);
			}
			if (header != null) {
				base = header;
			}
			if (base != null && base.getName().isEmpty()) {
				base.setName(product.getInternalName());
			}
			placeObject(product, base, item);
		} catch (OutOfMemoryError e) {
			handleOutOfMemory();
		} catch (Exception e) {
			AppUtils.printError(activity, e);
		} finally {
			synchronized (lock) {
				// Example of the counter: a reload sets pendingLoads to -1, this decrement makes
				// it -2, and the negative branch resets it to 0, re-enables rendering and marks
				// the load complete.
				pendingLoads--;
				loadingListener.onRefresh();

				// At zero the duplicate bookkeeping is dropped and textures and every loaded
				// object are compressed and stripped once for the whole load.
				if (pendingLoads == 0) {

					loadingIds.clear();
					pendingPlacements.clear();
					synchronized (textureCache) {
						try {
							textureCache.compress();
						} catch (Exception e) {

							e.printStackTrace();
						}
					}
					synchronized (loadedObjects) {
						try {
							Enumeration<ModelWrapper> models = loadedObjects.elements();
							while (models.hasMoreElements()) {
								ModelWrapper model = models.nextElement();
								model.getObject().strip();
							}
						} catch (Exception e) {

							e.printStackTrace();
						}
					}
					busy = false;
				} else if (pendingLoads < 0)
				{
					pendingLoads = 0;
					busy = false;
					renderEnabled = true;
				}
				if (pendingLoads <= 0) {
					loadComplete = true;
				}

			}
			AppCache.setSelectedProduct((Product) null);
		}

	}

	/**
	 * Gives the plant shader to the first mesh whose name contains "plant", ignoring case, and
	 * reports whether one was found; only that mesh gets the shader.
	 */
	private boolean highlightPlant(Object3D[] models) {
		if (models.length == 0) {
			return false;
		}

		for (Object3D model : models) {
			if (model.getName().toLowerCase().contains("plant")) {
				applyPlantShader(new ModelWrapper(model, null));
				return true;
			}
		}
		return false;
	}

	/**
	 * Wraps the meshes, records shadow and geometry meshes under the product's internal name,
	 * applies any stored position and rotation, and adds all meshes to the world; returns null for
	 * no meshes, after modelLoadFailed, or on any exception.
	 */
	private ModelWrapper addObjectToWorld(final Product product, Object3D[] meshes, Object3D shadow) {
		ModelWrapper result = null;
		try {
			if (meshes.length == 0 || modelLoadFailed) {
				return null;
			}
			result = new ModelWrapper(null, meshes);
			result.attachShadow(shadow, product.getInternalId());
			if (result.getGeometryIndex() > -1) {
				geometries.put(product.getInternalName(), meshes[result.getGeometryIndex()]);
			} else {
				// In this branch the geometry index is not above -1, so only the alternate index
				// can register a mesh, and each later write replaces the earlier one.
				for (int i = 0; i < meshes.length; i++) {
					if (result.getBaseIndex() != i) {
						if (result.getGeometryIndex() > -1) {
							geometries.put(product.getInternalName(), meshes[result.getGeometryIndex()]);
						}
						if (result.getAltGeometryIndex() > -1) {
							geometries.put(product.getInternalName(), meshes[result.getAltGeometryIndex()]);
						}
					}

				}
			}
			if (product.getPosition() != null) {
				// Stored positions are multiplied by originScale, the scale placeObject recorded
				// for the product.
				result.rotateY(-product.getRotation());
				result.setPosition(product.getPosition()[0] * product.originScale, product.getPosition()[1] * product.originScale, product.getPosition()[2] * product.originScale);
			}
			result.setName(product.getInternalName());
			world.addObjects(meshes);
			if (shadow != null) {
				shadows.put(result.getName(), shadow);
			}
			if (highlightPlant(meshes)) {
				plantObjects.put(result.getName(), result);
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	// Last mesh named as a shadow, otherwise the last mesh.
	private Object3D findShadow(Object3D[] models) {
		Object3D shadow = null;
		if (models != null) {
			for (Object3D model : models) {
				if (model.getName().toLowerCase().contains("shadow")) {
					shadow = model;
				}
			}
			if (shadow == null) {
				shadow = models[models.length - 1];
			}
		}
		return shadow;
	}

	public SparseArray<String> getBrandLabels() {
		return brandLabels;
	}

	public void clearBrandLabels() {
		brandLabels.clear();
	}

	/**
	 * Marks a model with the highlight shader, turning lighting off and adding a yellow tint; the
	 * shader is created once and reused.
	 */
	private void applyHoverShader(ModelWrapper model) {
		if (model == null) {
			return;
		}
		synchronized (world) {
			try {
				if (highlightShader == null) {
					highlightShader = new HighlightShader(activity);
				}
				model.setLighting(0);
				model.setAdditionalColor(new RGBColor(100, 100, 0));
				model.setShader(highlightShader);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Undoes highlight and tint: plant models get the plant shader back and others have their
	 * shader removed.
	 */
	private void refreshObjectShader(ModelWrapper model) {
		synchronized (world) {
			try {
				if (plantObjects.containsKey(model.getName())) {
					applyPlantShader(model);

				} else {
					model.setShader((GLSLShader) null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private void applyPlantShader(ModelWrapper object) {
		if (object == null) {
			return;
		}
		synchronized (world) {
			try {
				if (plantShader == null) {
					plantShader = new PlantShader(activity);
				}
				object.setLighting(0);
				object.setAdditionalColor(new RGBColor(100, 100, 0));
				object.setShader(plantShader);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Takes every shadow and geometry mesh out of the world while leaving the tables intact, so
	 * assignBrandColors can add them back.
	 */
	private void removeGeometries() {
		synchronized (shadows) {
			if (shadows.size() > 0) {
				Iterator<String> shadowKeys = shadows.keySet().iterator();
				while (shadowKeys.hasNext()) {
					final String key = shadowKeys.next();
					world.removeObject(shadows.get(key));
				}
			}
		}

		synchronized (geometries) {
			if (geometries.size() > 0) {
				Iterator<String> geometryKeys = geometries.keySet().iterator();
				while (geometryKeys.hasNext()) {
					final String key = geometryKeys.next();
					world.removeObject(geometries.get(key));
				}

			}
		}

	}

	/**
	 * Builds a new shader per call whose grey level encodes the label number; label 0 gives black
	 * and label 1 gives 1/255.
	 */
	private void applyColorTint(ModelWrapper model, float color) {
		if (model == null) {
			return;
		}
		synchronized (world) {
			try {
				ColorTintShader mShader = new ColorTintShader(activity);
				mShader.setUniform("iColor", new float[] { color / 255f, color / 255f, color / 255f, 1f });

				model.setShader(mShader);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Prepares the label pass: shadows and geometries go back into the world, each branded product
	 * id gets a number from 1 upward (null or "Generic" brands get 0), and every model is tinted
	 * with its number so the next frame's screenshot can tell products apart.
	 */
	private void assignBrandColors() {
		if (loadedObjects == null) {
			return;
		}
		synchronized (loadedObjects) {
			if (loadedObjects.size() > 0) {
				if (shadows != null && shadows.size() > 0) {
					Iterator<String> shadowKeys = shadows.keySet().iterator();
					while (shadowKeys.hasNext()) {
						final String key = shadowKeys.next();
						world.addObject(shadows.get(key));
					}
				}
				if (geometries.size() > 0) {
					Iterator<String> geometryKeys = geometries.keySet().iterator();
					while (geometryKeys.hasNext()) {
						final String key = geometryKeys.next();
						world.addObject(geometries.get(key));
					}

				}
				Set<String> objectKeys = loadedObjects.keySet();
				HashMap<String, Integer> brandKeys = new HashMap<String, Integer>();
				brandLabels.clear();
				int labelCount = 1;

				for (String key : objectKeys) {
					ModelWrapper model = loadedObjects.get(key);
					Product info = productsById.get(model.getName());
					// Several models of the same id share one number, so brandLabels has one entry
					// per branded id.
					if (!brandKeys.containsKey(info.getInternalId())) {
						if (info.get_brand_name() == null || "Generic".equalsIgnoreCase(info.get_brand_name())) {
							brandKeys.put(info.getInternalId(), 0);
						} else {
							brandKeys.put(info.getInternalId(), labelCount);
							brandLabels.put(labelCount++, info.getInternalId());
						}
					}
					applyColorTint(loadedObjects.get(key), brandKeys.get(info.getInternalId()));
				}
			}
		}
	}

	/**
	 * Moves the selected model into view according to its product's z-index after resetting it;
	 * requires selectedObject and currentProduct, and logs any exception instead of moving.
	 */
	public synchronized void updateCameraPosition() {

		try {
			applyRotation(0.0001f);
			selectedObject.reset();
			SimpleVector cameraPosition;
			SimpleVector cameraVector;
			if (currentProduct.getZIndex() == 100) {
				cameraPosition = new SimpleVector(0, 1, cameraDistance);
			} else if (currentProduct.getZIndex() == 500) {
				cameraPosition = new SimpleVector(0.0, world.getCamera().getPosition().y * 1.5, 30.0);
			} else if (currentProduct.getZIndex() == 400 && AppCache.getRoomCorners() != null) {
				DisplayMetrics metrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

				int screenHeight = metrics.heightPixels;
				int screenWidth = metrics.widthPixels;
				SimpleVector temp = new SimpleVector(AppCache.getRoomCorners()[2]);
				temp.sub(AppCache.getRoomCorners()[3]);
				temp = temp.normalize();
				temp.scalarMul(1);
				SimpleVector av = Interact2D.project3D2D(world.getCamera(), frameBuffer, AppCache.getRoomCorners()[3]);

				if (av == null || av.x < 0 || av.y < 0 || av.x >= screenWidth || av.y >= screenHeight) {
					av = Interact2D.project3D2D(world.getCamera(), frameBuffer, AppCache.getRoomCorners()[2]);
					if (av == null || av.x < 0 || av.y < 0 || av.x >= screenWidth || av.y >= screenHeight) {
				
						cameraPosition = new SimpleVector(AppCache.getRoomCorners()[3]);
						cameraPosition.add(AppCache.getRoomCorners()[0]);
						cameraPosition.add(AppCache.getRoomCorners()[1]);
						cameraPosition.add(AppCache.getRoomCorners()[2]);
						cameraPosition.scalarMul(0.25f);
					} else {

						cameraPosition = new SimpleVector(AppCache.getRoomCorners()[2]);
						cameraPosition.add(AppCache.getRoomCorners()[1]);
						cameraPosition.scalarMul(0.5f);
						temp.scalarMul(-1);
						cameraPosition.add(temp);
					}
				} else {

					cameraPosition = new SimpleVector(AppCache.getRoomCorners()[3]);
					cameraPosition.add(AppCache.getRoomCorners()[0]);
					cameraPosition.scalarMul(0.5f);
					cameraPosition.add(temp);
				}
				// The model is turned to face along the corner direction measured against +Z.
				applyRotation(temp.calcAngle(new SimpleVector(0, 0, 1)) + ((float) Math.PI / 2) + (float) Math.PI);
			} else {

				cameraPosition = new SimpleVector(0, 0, cameraDistance);
				// Casts a ray through the point at half width and three quarters height and finds
				// where it meets the y = 0 plane; example: camera y 10 and ray y component -0.5
				// give distance 20.
				cameraVector = Interact2D.reproject2D3DWS(world.getCamera(), getFrameBuffer(), getFrameBuffer().getWidth() >> 1, (int) (getFrameBuffer().getHeight() * .75f)).normalize();
				SimpleVector groundNormal = new SimpleVector(0, 1, 0);

				// A ray almost parallel to the plane keeps cameraPosition at (0, 0,
				// cameraDistance).
				if (Math.abs(cameraVector.calcDot(groundNormal)) > 1e-4) {
					float normalDot = Math.abs(world.getCamera().getPosition().calcDot(groundNormal) / cameraVector.calcDot(groundNormal));

					// computeFitDistance(0.02) is larger than computeFitDistance(0.38), so the
					// distance is clamped between them.
					if (normalDot > this.computeFitDistance(0.02f)) {
						normalDot = this.computeFitDistance(0.02f);
					} else if (normalDot < this.computeFitDistance(0.38f)) {
						normalDot = this.computeFitDistance(0.38f);
					}

					cameraVector.scalarMul(normalDot);
					SimpleVector temp = new SimpleVector(world.getCamera().getPosition());
					temp.add(cameraVector);
					cameraPosition.set(temp);
				}
			}
			selectedObject.setPosition(cameraPosition.x, cameraPosition.y, cameraPosition.z);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Flips the model by PI about X, then either restores a saved scale, position and rotation or
	 * gives a new product a zoom-based scale and lets updateCameraPosition place it; the model is
	 * then registered and selected.
	 */
	private void placeObject(final Product product, ModelWrapper result, SceneModel save) {
		result.rotateX((float) Math.PI);

		result.applyTransform();
		if (save != null) {
			result.setScale(save.scale);
			// Only version "1" scenes with room corners shift models above z-index 200 down by
			// originalFloorHeight, the height loadScene saved before doubling.
			if (product.getZIndex() > 200 && AppCache.sceneVersion.equals("1") && AppCache.getRoomCorners() != null) {
				result.setPosition(save.posX, save.posY - originalFloorHeight, save.posZ);
			} else {
				result.setPosition(save.posX, save.posY, save.posZ);
			}
			result.rotateY(save.yRotation);
			rotations.put(result.getName(), save.yRotation);
		} else {
			// Example: zoom 1 gives 0.01 / 0.15 = 0.0667, and zoom 2 halves it.
			result.setScale(0.01f / (0.15f * AppCache.getZoomLevel()));
		}
		product.originScale = result.getScale();

		loadedObjects.put(result.getName(), result);
		productsById.put(result.getName(), product);
		// With a model already selected, the new model takes the current scale instead.
		if (activity.needsSaveReminder) {
			if (selectedObject != null) {
				result.setScale(scale);
			}
		}
		setSelectedObject(result);

		if (save == null) {
			updateCameraPosition();
		}

	}

	private void loadProductSafely(final Product product, SceneModel item) {
		try {
			productLoader.loadProductTree(activity, product, item);
		} catch (Exception e) {
			AppUtils.printError(activity, e);
		}
	}

	/**
	 * Screen positions per name: assemblies project their center point through the camera, other
	 * models project their object's center.
	 */
	public HashMap<String, SimpleVector> getObjectPositions() {
		HashMap<String, SimpleVector> result = new HashMap<String, SimpleVector>();

		for (String key : loadedObjects.keySet()) {
			ModelWrapper model = loadedObjects.get(key);
			if (model.getObject() instanceof Object3DAssembly) {
				result.put(key, Interact2D.project3D2D(world.getCamera(), frameBuffer, model.getCenter()));
			} else {
				result.put(key, Interact2D.projectCenter3D2D(frameBuffer, model.getObject()));
			}
		}

		return result;
	}

	/**
	 * Drops the model from the world and from the shadow, geometry, wrapper, product and rotation
	 * tables; called from onDrawFrame so the world changes on the render thread.
	 */
	private synchronized void removeObject(String id) {
		try {
			if (loadedObjects.get(id).equals(selectedObject)) {
				selectedObject = null;
				currentProduct = null;
			}
			if (shadows.containsKey(id)) {
				shadows.remove(id);
			}
			if (geometries.containsKey(id)) {
				geometries.remove(id);
			}
			ModelWrapper model = loadedObjects.get(id);
			if (model != null) {

				model.removeFromWorld(world);
			}
			loadedObjects.remove(id);
			productsById.remove(id);
			rotations.remove(id);

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Each frame first consumes removal, reload and shader requests, then returns early while busy
	 * or rendering is off; otherwise it applies pending edits to the selected model, draws, and
	 * runs the capture and label steps, each spread over several frames.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		if (hasPendingRemoval) {
			synchronized (this) {
				if (!"".equals(pendingRemovalId)) {
					removeObject(pendingRemovalId);
					pendingRemovalId = "";
					hasPendingRemoval = false;
				}
			}
		}
		if (reloadRequested) {
			reloadRequested = false;
			reloadCount++;
			// -1 lets the reloaded product's single decrement go negative, which loadProduct
			// treats as done.
			pendingLoads = -1;

			productLoader.loadProductTree(activity, AppCache.getSelectedProduct(), null);
		}
		if (clearRequested) {
			if (loadedObjects != null) {
				synchronized (loadedObjects) {
					if (loadedObjects.size() > 0) {
						Iterator<String> objectKeys = loadedObjects.keySet().iterator();
						while (objectKeys.hasNext()) {
							final String key = objectKeys.next();
							refreshObjectShader(loadedObjects.get(key));
						}
					}
				}
			}
			clearRequested = false;
		} else if (refreshRequested) {
			if (selectedObject != null) {
				synchronized (this) {
					applyHoverShader(selectedObject);
				}
			}
			refreshRequested = false;
		}
		if (busy || !renderEnabled) {
			return;
		}
		try {
			// 0x8000 is the coverage buffer bit used with coverage multisampling
			gl.glClear(AppCache.pageSize == 3 ? (0x8000 | GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_STENCIL_BUFFER_BIT) : (GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_STENCIL_BUFFER_BIT));
			frameBuffer.clear(backgroundColor);

			// Locked products ignore scale, rotation and translation requests.
			if (selectedObject != null && !currentProduct.isLocked()) {
				if (selectedObject.getScale() != scale) {
					selectedObject.setScale(scale);
				}

				if (rotationDelta != 0) {
					selectedObject.rotateY(rotationDelta);
					rotations.put(selectedObject.getName(), rotations.get(selectedObject.getName()) + rotationDelta);
					rotationDelta = 0;
				}
				// A vertical move takes the whole frame; X and Z requests wait until no Y request
				// is pending.
				if (pendingTranslateY != 0) {
					selectedObject.setPosition(0, pendingTranslateY, 0);
					pendingTranslateY = 0;
				} else {
					if (pendingTranslateX != 0) {
						selectedObject.setPosition(pendingTranslateX, 0, 0);
						pendingTranslateX = 0;
					}
					if (pendingTranslateZ != 0) {
						selectedObject.setPosition(0, 0, pendingTranslateZ);
						pendingTranslateZ = 0;
					}
				}
			}
			this.gl.glEnable(GL10.GL_BLEND);
			this.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			world.renderScene(frameBuffer);
			world.draw(frameBuffer);

			frameBuffer.display();

			if (captureRequested) {
				activity.autosave();
				captureRequested = false;
			}
			if (restorePending) {
				activity.removeOverlayFrame();
				restorePending = false;
			}
			// Checked before labelsPending, so the tinted models set up below are drawn once
			// before this readback on the next frame; afterwards geometries are removed, shaders
			// reset next frame, and the overlay removed the frame after.
			if (snapshotPending) {
				Bitmap imageBitmap = null;
				imageBitmap = captureScreenshot();
				resultCallback.onBitmapLoaded(imageBitmap, 5);
				removeGeometries();
				clearRequested = true;
				snapshotPending = false;
				restorePending = true;
			}

			if (labelsPending) {
				assignBrandColors();
				snapshotPending = true;
				labelsPending = false;
			}
			// First frame resets every shader so highlights are not captured; the next frame reads
			// that clean frame back, composites it and reports it with pendingSnapshotIndex.
			if (pendingSnapshotIndex != -1) {

				if (!captureStage) {
					synchronized (this) {
						if (loadedObjects != null) {
							Enumeration<ModelWrapper> models = loadedObjects.elements();
							while (models.hasMoreElements()) {
								ModelWrapper model = models.nextElement();
								refreshObjectShader(model);
							}
						}
					}
					captureStage = true;
				} else {

					final Bitmap imageBitmap = captureComposited();
					activity.showOverlayFrame(imageBitmap);
					resultCallback.onBitmapLoaded(imageBitmap, pendingSnapshotIndex);
					captureStage = false;
					pendingSnapshotIndex = -1;
				}
			}

			this.gl.glDisable(GL10.GL_BLEND);
			// The dialog closes only after a completed load with no models outstanding and an
			// initialised scene.
			if (loadComplete && loadingDialog != null && pendingLoads == 0 && sceneInitialized) {
				loadComplete = false;
				loadingDialog.dismiss();
				loadingDialog = null;
				activity.startAutosaveTimer();
			}
			if (activity.lowQualityExport) {
				activity.startAutosaveTimer();
			}

			if (selectedObject != null) {
				activity.updateProductButton();
				activity.updateLiftButton();
			} else {
				activity.hideProductButton();
				activity.hideLiftButton();
			}
		} catch (RuntimeException e) {

			// Only GL errors whose message contains this text are treated like running out of
			// memory; other runtime exceptions are dropped.
			if (e.getMessage() != null && e.getMessage().contains("ERROR: before: glError")) {
				handleOutOfMemory();
			}
		} catch (OutOfMemoryError e) {
			handleOutOfMemory();
		} catch (Exception e) {
			AppUtils.printError(activity, e);
			resetRenderState();
		}
	}

	/**
	 * The activity is asked to release memory only on the first failure; modelLoadFailed then
	 * makes later loads fail at once.
	 */
	private void handleOutOfMemory() {
		resetRenderState();
		busy = false;
		if (!modelLoadFailed) {
			activity.releaseMemory();
		}
		modelLoadFailed = true;
	}

	/**
	 * Drops the selection and every pending edit and capture, sets scale to 0.08, and compacts
	 * memory.
	 */
	private synchronized void resetRenderState() {
		selectedObject = null;
		pendingTranslateY = 0;
		scale = 0.08f;
		rotationDelta = 0;
		pendingTranslateX = 0;
		pendingTranslateZ = 0;
		pendingSnapshotIndex = -1;
		MemoryHelper.compact();

	}

	public boolean isSurfaceReady() {
		return surfaceReady;
	}

	/**
	 * Recreates the frame buffer for the new size; the first call initialises the scene, later
	 * ones refit the field of view from the loaded scene and rebuild the camera.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		synchronized (world) {
			if (frameBuffer != null) {
				frameBuffer.dispose();
			}

			MemoryHelper.compact();
			// pageSize 1 builds the frame buffer from the GL handle; other values use the
			// size-only constructor.
			if (AppCache.pageSize == 1) {
				frameBuffer = new FrameBuffer(gl, w, h);

			} else {
				frameBuffer = new FrameBuffer(w, h);
			}

			final Date debugDate = new Date();

			if (!sceneInitialized) {
				initScene();
			} else if (scene != null) {
				AppCache.cameraFovX = scene.computeWidthFov(w, h);
				AppCache.cameraFovY = scene.computeHeightFov(w, h);
				updateCamera();

			}
			Logger.debug("_DEBUG_", "Time passed: " + (new Date().getTime() - debugDate.getTime()));
			surfaceReady = true;
		}
	}

	public void setPendingTranslateX(float translate) {
		this.pendingTranslateX = translate;
	}

	public SimpleVector getSelectedPosition() {
		return selectedObject.getPosition();
	}

	/**
	 * Applies position as a translation matrix, not an absolute placement; requires a selected
	 * object.
	 */
	public void moveSelectedTo(SimpleVector position) {
		float oldHeight = selectedObject.getPosition().y;
		// newHeight equals position.y. A positive target height is flattened to 0, which keeps the
		// object from rising above y = 0.
		float newHeight = oldHeight + (position.y - oldHeight);
		if (newHeight > 0) {
			position.y = 0;
		}

		Matrix moveMatrix = new Matrix();
		moveMatrix.translate(position);
		selectedObject.applyTranslation(moveMatrix);

	}

	public void setPendingTranslateZ(float translate) {
		pendingTranslateZ = translate;
	}

	/**
	 * A move that would end above 0 is replaced by minus the old height; example: old -3 and delta
	 * 5 sum to 2, so pendingTranslateY becomes 3, the distance from -3 up to 0.
	 */
	public void moveSelectedVertical(float delta) {
		float oldHeight = selectedObject.getPosition().y;
		pendingTranslateY = oldHeight + delta > 0 ? -oldHeight : delta;
	}

	public int getPendingLoads() {

		return pendingLoads;
	}

	public int getTotalObjects() {

		return totalObjects;
	}

	public void resetPendingLoads() {
		pendingLoads = 0;

	}

	public void setLoadingDialog(Dialog loadingDialog) {

		this.loadingDialog = loadingDialog;
	}

	/**
	 * Only one removal can wait at a time; a second call before the next frame replaces the id.
	 */
	public void requestRemoval(String id) {
		synchronized (this) {
			pendingRemovalId = id;
			hasPendingRemoval = true;
		}

	}

	/**
	 * Multiplies every model's scale and the tracked scale together, so the per-frame scale check
	 * keeps the selected model in step.
	 */
	public synchronized void scaleAll(float delta) {
		Collection<ModelWrapper> objects = loadedObjects.values();

		for (ModelWrapper obj : objects) {
			obj.scaleBy(delta);
		}
		scale *= delta;
	}

	/**
	 * Turns off trilinear filtering and has textures unloaded immediately, and saves the GL handle
	 * for readback and blending.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig arg1) {
		Config.glTrilinear = false;
		Config.unloadImmediately = true;
		this.gl = gl;
		Logger.error("vendor", GLES10.glGetString(GLES10.GL_VENDOR));
		Logger.error("vendor", GLES10.glGetString(GLES10.GL_RENDERER));
	}

	/**
	 * Accounts for a failed model and every placement queued for the same id, looking the id up on
	 * the parent product when the first child has one, so pendingLoads still reaches zero.
	 */
	private void onLoadFailed(LinkedList<Product> productList) {
		Logger.error("_TESTING_", "Error loading object!!");
		Product product = null;
		if(!productList.isEmpty()){
			product = productList.getFirst();
			if(product != null && product.getParent() != null){
				product = product.getParent();
			}
		}
		DebugLog.logDebug(new String[] { "failed to load model", "Model", product == null ? "null" : product.getInternalId()});
		synchronized (lock) {
			pendingLoads--;
			if (pendingPlacements != null && product != null) {
				List<SceneModel> objects = pendingPlacements.get(product.getInternalId());
				if (objects != null) {
					pendingLoads -= objects.size();
					objects.clear();
				}

			}
			loadingListener.onRefresh();

			if (pendingLoads == 0) {
				busy = false;

			} else if (pendingLoads < 0)
			{
				pendingLoads = 0;
				busy = false;
				renderEnabled = true;
			}
			if (pendingLoads <= 0) {
				loadComplete = true;
			}
		}

	}

	/**
	 * Uploads one texture per internal id and recycles the source bitmap after building it, so
	 * that bitmap cannot be drawn again; later products with the same id reuse the stored texture.
	 */
	private void cacheTexture(Bitmap bitmap, final Product product) {

		synchronized (textureCache) {
			if (!textureCache.containsTexture(product.getInternalId())) {
				Texture texture = new Texture(bitmap, true);
				texture.setMipmap(true);
				textureCache.addTexture(product.getInternalId(), texture);
				bitmap.recycle();

				if (Runtime.getRuntime().freeMemory() < 16 * 1024 * 1024) {
					MemoryHelper.compact();
				}
			}
		}

	}

	/**
	 * Each queued placement becomes a clone sharing the given shadow mesh and is loaded on the
	 * spot, counting down pendingLoads like any model; the queue is emptied afterwards.
	 */
	private void loadClones(final Product product, Object3D mesh) {

		List<SceneModel> requestQueue = pendingPlacements.get(product.getInternalId());
		if (requestQueue != null && !requestQueue.isEmpty()) {
			for (SceneModel item : requestQueue) {

				Product productClone = product.cloneMe(mesh);
				loadProduct(productClone, item, false);
				productClone.stripDuplicatedShadow();
			}
			requestQueue.clear();
		}
	}

	/**
	 * Distance at which the selected model spans the given fraction of the screen, taking the
	 * larger of the width and height fits; example: width 1000, height 500, scale 1, FOV 1 and
	 * fraction 0.02 give focal 1000 and width factor 0.01, so a bounds span of 2 needs distance
	 * 100.
	 */
	private float computeFitDistance(float fraction) {
		float focal = getFrameBuffer().getWidth() * selectedObject.getScale() / world.getCamera().getFOV();
		float widthFactor = getFrameBuffer().getWidth() * fraction * 0.5f / focal;
		float[] bounds = selectedObject.getBounds();
		float widthDistance = Math.abs(bounds[1] - bounds[0]) * 0.5f / widthFactor;
		float heightFactor = getFrameBuffer().getHeight() * fraction * 0.5f / focal;
		return Math.max(widthDistance, Math.abs(bounds[3] - bounds[2]) * 0.5f / heightFactor);
	}

}
