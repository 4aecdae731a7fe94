/*
 * Describes a catalog product and, once placed in a scene, its instance state: position, rotation,
 * parent and cached jPCT geometry, texture and model wrapper. Local file names for the model,
 * texture and iso preview are built from the internal id, some with the timestamp, and the web
 * model URL comes from a template in the app config. cloneMe makes a scene copy that shares the
 * texture and model wrapper but gets its own geometry objects, with the shadow object duplicated
 * apart so it can be stripped on its own. clone copies only the catalog fields and the model.
 */
package com.evrinex.homestyler.database.obj;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evrinex.homestyler.helpers.graphics3d.ModelWrapper;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils;
import com.threed.jpct.Object3D;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class Product {

	private String m_product_name;
	private String m_brand_name;
	private boolean m_isAsset;
	private String m_vendor_thumb;
	private int m_id;
	private int m_zIndex;
	private long m_timestamp = 0;
	private boolean m_isLocked = false;
	/**
	 * Final and set by both constructors, so every file name derived from it stays fixed for the
	 * life of the object.
	 */
	private final String m_internalId;
	private final boolean m_changed;
	private String m_retailName;
	private String m_brandUrlWeb;
	private String m_price;
	public ArrayList<String> images;
	public float originScale = 1f;

	private ProductModel mModel;
	private float[] mPosition = null;
	private float mRotation = 0;
	private Product mParent = null;

	private Bitmap mCachedTexture = null;
	private Object3D[] mCachedGeometry = null;
	private Object3D mDuplicatedShadow = null;
	private ModelWrapper mCachedObject = null;
	/**
	 * Creation time in milliseconds; getInternalName appends it to the internal id, e.g. id "abc"
	 * and value 1000 give "abc1000".
	 */
	private long mGlobalId = System.currentTimeMillis();

	private float xLen, yLen, zLen;

	public Product(String product_name, String brand_name, boolean isAsset,
                   String vendor_thumb, int z_order, long timestamp, String internalId, boolean changed, String retailName,
                   String brandUrlWeb, String price, ArrayList<String> images) {
		this.m_product_name = product_name;
		this.m_brand_name = brand_name;
		this.m_isAsset = isAsset;
		this.m_vendor_thumb = vendor_thumb;
		this.m_zIndex = z_order;
		this.m_timestamp = timestamp;
		this.m_internalId = internalId;
		this.m_changed = changed;
		this.m_retailName = retailName;
		this.m_brandUrlWeb = brandUrlWeb;
		this.m_price = price;
		this.images = images;
	}

	/**
	 * Leaves every catalog field at its default; cloneMe fills them afterwards through copyFrom.
	 */
	public Product(String internalId, boolean changed) {
		this.m_internalId = internalId;
		this.m_changed = changed;
	}

	public int getId() {
		return m_id;
	}

	public void setId(int id) {
		this.m_id = id;
	}

	public boolean getIsValid(Context ctx){
		return true;
	}

	public String getIsoUrl() {
        // The images list must be non-null and hold at least one entry, or this call throws.
        return images.get(0);
	  }

  public String getWebModelUrl() {
          // AppState.getInstance() is called before the static configJson is read; the template's
          // "{{ID}}" is then replaced with the internal id, e.g. ".../{{ID}}.zip" with id "42"
          // gives ".../42.zip".
          AppState.getInstance();
          String url = AppState.configJson.get("models").getAsJsonObject().get("zip_url")
                          .getAsString().replace("{{ID}}", getInternalId());
          return url;
  }

	public Bitmap getIsoImage(Context ctx) throws IOException {
		Bitmap result = null;
		// for asset objects
		if (m_isAsset) {
			result = AppUtils.loadAssetBitmap(ctx, "products/" + get_vendor_thumb() + "/iso.jpg");
		}
		// for downloaded objects
		else {
			result = getDownloadedIso(ctx);
		}

		return result;
	}
	/**
	 * Returns null when the file named by getIsoName does not exist, when opening it throws, or
	 * when BitmapFactory cannot decode it.
	 */
	private Bitmap getDownloadedIso(Context ctx) {
		Bitmap result = null;
		if (ctx.getFileStreamPath(getIsoName()).exists()) {
			try {
				result = BitmapFactory.decodeStream(ctx
						.openFileInput(getIsoName()));
			} catch (FileNotFoundException e) {
				AppUtils.printError(ctx, e);
			}
		}
		return result;
	}

	/**
	 * Keeps the internal id and changed flag, then copyFrom fills the rest; shadow must be the
	 * very object in this product's cached geometry that should become the separate shadow copy.
	 */
	public Product cloneMe(Object3D shadow) {
		Product newProduct = new Product(m_internalId, m_changed);
		newProduct.copyFrom(this, shadow);
		return newProduct;
	}

	@Override
	public Product clone () {
		Product newProduct = new Product(this.m_product_name, this.m_brand_name, this.m_isAsset, this.m_vendor_thumb, this.m_zIndex, this.m_timestamp,
				this.m_internalId, this.m_changed, this.m_retailName, this.m_brandUrlWeb, this.m_price, this.images);
		newProduct.setModel(mModel);
		return newProduct;
	}

	public String getModelName() {
		return "model_" + getInternalId() + ".ser";
	}

	public String getTextureName() {
		return "texture_" + getInternalId() + ".png";
	}

	public String getIsoName() {
		// The timestamp makes a new file name whenever it changes, e.g. id "7" and timestamp 5
		// give "iso_7_5.jpg".
		return "iso_" + getInternalId() + "_" + String.valueOf(getTimestamp()) + ".jpg";
	}

	public String get_product_name() {
		return m_product_name;
	}

	public void set_product_name(String m_product_name) {
		this.m_product_name = m_product_name;
	}

	public String get_brand_name() {
		return m_brand_name;
	}

	public void set_brand_name(String m_brand_name) {
		this.m_brand_name = m_brand_name;
	}

	public boolean getIsAsset() {
		return m_isAsset;
	}

	public void setIsAsset(boolean m_isAsset) {
		this.m_isAsset = m_isAsset;
	}

	public String get_vendor_thumb() {
		return m_vendor_thumb;
	}

	public void set_vendor_thumb(String m_vendor_thumb) {
		this.m_vendor_thumb = m_vendor_thumb;
	}

	public long getTimestamp() {
		return m_timestamp;
	}

	public void set_timestamp(long m_timestamp) {
		this.m_timestamp = m_timestamp;
	}

	public boolean isLocked() {
		return m_isLocked;
	}

	public void setIsLocked(boolean m_isLocked) {
		this.m_isLocked = m_isLocked;
	}

	public String get_retailName() {
		return m_retailName;
	}

	public void set_retailName(String m_retailName) {
		this.m_retailName = m_retailName;
	}

	public String get_brandUrlWeb() {
		return m_brandUrlWeb;
	}

	public void set_brandUrlWeb(String m_brandUrlWeb) {
		this.m_brandUrlWeb = m_brandUrlWeb;
	}

	public String get_price() {
		return m_price;
	}

	public void set_price(String m_price) {
		this.m_price = m_price;
	}

	public void setZIndex(int zIndex) {
		this.m_zIndex = zIndex;
	}

	public int getZIndex() {
		return m_zIndex;
	}

	public String getInternalId() {
		return m_internalId;
	}

	public boolean is_changed() {
		return m_changed;
	}

	public float getxLen() {
		return xLen;
	}

	public void setxLen(float xLen) {
		this.xLen = xLen;
	}

	public float getyLen() {
		return yLen;
	}

	public void setyLen(float yLen) {
		this.yLen = yLen;
	}

	public float getzLen() {
		return zLen;
	}

	public void setzLen(float zLen) {
		this.zLen = zLen;
	}

	public void setImages(ArrayList<String> images) {
		this.images = images;
	}

	public void setModel(ProductModel model) {
		this.mModel = model;
	}

	public ProductModel getModel() {
		return this.mModel;
	}

	public void setPosition(float ix, float iy, float iz) {
		// A fresh array is stored on every call, so a copy that shares the old array through
		// copyFrom keeps its own position; getPosition returns null until this runs.
		mPosition = new float[]{ix, iy, iz};
	}

	public float[] getPosition() {

		return mPosition;
	}

	public void setRotation(float rad) {
		mRotation = rad;
	}

	public float getRotation() {
		return mRotation;
	}

	public void setParent(Product parent) {
		mParent = parent;
	}

	public Product getParent() {
		return mParent;
	}
	
	public String getModelFileName() {
		// Unlike getModelName, which has no timestamp and ends in ".ser", this name changes with
		// the timestamp and ends in ".dat".
		return "model_" + m_internalId + "_" + String.valueOf(m_timestamp) + ".dat";
	}

	public void cacheTexture(Bitmap texture) {
		mCachedTexture = texture;
	}

	public void cacheGeometry(Object3D[] geom) {
		mCachedGeometry = geom;
	}

	public void cacheObject(ModelWrapper obj) {
		mCachedObject = obj;
	}

	public Bitmap getTexture() {
		return mCachedTexture;
	}

	public Object3D[] getGeometry() {
		return mCachedGeometry;
	}

	public ModelWrapper getObject() {
		return mCachedObject;
	}

	public String getInternalName() {
		return m_internalId + mGlobalId;
	}

	public void stripDuplicatedShadow() {
		// Set only by copyFrom when the shadow is found in the geometry, so products not made by
		// cloneMe skip this.
		if (mDuplicatedShadow != null) {
            mDuplicatedShadow.strip();
		}
	}

	public void stripGeometries() {
		if (mCachedGeometry != null) {
			// The duplicated shadow also sits in this array, so it is stripped here too.
			for (Object3D obj : mCachedGeometry) {
                obj.strip();
			}
		}
	}

	public Object3D getShadow() {
		return mDuplicatedShadow;
	}

	/**
	 * Copies catalog and placement fields by reference, so images, the position array, texture and
	 * model wrapper are shared with the source; mModel, mParent, the id, lock flag and sizes are
	 * not copied.
	 */
	void copyFrom(Product newProduct, Object3D shadow) {
		this.m_product_name = newProduct.m_product_name;
		this.m_brand_name = newProduct.m_brand_name;
		this.m_isAsset = newProduct.m_isAsset;
		this.m_vendor_thumb = newProduct.m_vendor_thumb;
		this.m_zIndex = newProduct.m_zIndex;
		this.m_timestamp = newProduct.m_timestamp;
		this.m_retailName = newProduct.m_retailName;
		this.m_brandUrlWeb = newProduct.m_brandUrlWeb;
		this.m_price = newProduct.m_price;
		this.images = newProduct.images;
		this.mCachedTexture = newProduct.mCachedTexture;
		this.mCachedObject = newProduct.mCachedObject;
		this.mPosition = newProduct.mPosition;
		this.mRotation = newProduct.mRotation;
		this.originScale = newProduct.originScale;

		if (newProduct.mCachedGeometry != null) {
			Object3D[] temp = new Object3D[newProduct.mCachedGeometry.length];
			for (int i = 0; i < temp.length; i++) {
				// The entry identical to shadow becomes a new Object3D kept as mDuplicatedShadow;
				// every other entry is cloned and shares the source's compiled data.
				if (newProduct.mCachedGeometry[i] == shadow) {
					temp[i] = new Object3D(shadow);
					mDuplicatedShadow = temp[i];
				}
				else {
					temp[i] = newProduct.mCachedGeometry[i].cloneObject();
					newProduct.mCachedGeometry[i].shareCompiledData(temp[i]);
				}
				// A random number is appended so each copy's objects get a distinct name, e.g.
				// "chair" becomes "chair0.734...".
				temp[i].setName(newProduct.mCachedGeometry[i].getName() + Math.random());
			}
			mCachedGeometry = temp;
		}
		else {
			mCachedGeometry = null;
		}
	}

}
