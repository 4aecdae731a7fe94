/*
 * Fills the product grid for one category, either from the last cached server response or by
 * fetching it in a CallbackAsyncTask that calls back into this adapter. onPreExecute shows a
 * blocking loading dialog, and doInBackground builds the request URL and parses the reply into the
 * response field. onPostExecute then reads that field, stores it in AppCache, swaps in its items
 * and dismisses the dialog. Each item list that is loaded is also converted into Product objects
 * and appended to the products list. getView sizes every cell from a width computed in the
 * constructor and loads the thumbnail and vendor icon with Glide.
 */
package com.evrinex.homestyler.prods;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrinex.gson.ResponseGridviewItems;
import com.evrinex.homestyler.R;
import com.evrinex.homestyler.database.obj.GridviewItem;
import com.evrinex.homestyler.database.obj.Product;
import com.evrinex.homestyler.database.obj.ProductAssembly;
import com.evrinex.homestyler.helpers.debug.DebugLog;
import com.evrinex.homestyler.helpers.OssUrlHelper;
import com.evrinex.homestyler.helpers.callback.TaskCallback;
import com.evrinex.homestyler.helpers.task.CallbackAsyncTask;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.GlideRoundTransform;
import com.evrinex.homestyler.util.Logger;
import com.evrinex.homestyler.util.ServerApiManager;
import com.evrinex.homestyler.util.net.HttpGetter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

public class ProductGridAdapter extends BaseAdapter implements TaskCallback{
	private GridView gridView;
	private int columnWidth;
    private int rowHeight;
	private ArrayList<GridviewItem> gridItems = new ArrayList<GridviewItem>();
	private static final String TAG = ProductGridAdapter.class.getName();
	/**
	 * Seeded from the shared cache when the adapter is created; the constructor uses it only when
	 * loadFromCache is true, and doInBackground overwrites it.
	 */
	private ResponseGridviewItems response = AppCache.gridItems;
	private TextView emptyView;
	private String categoryId = "";
	private String title=null;

	ProductGridAdapter(Activity context, String categoryId, String title, boolean loadFromCache) {
		this.categoryId = categoryId;
		this.title=title;
		gridView = (GridView) context.findViewById(R.id.grid_list);
		emptyView = (TextView) context.findViewById(R.id.grid_list_no_data);
		// The empty view starts hidden and detached so the no-data message does not show during
		// loading; onPostExecute attaches it only when the server returns no items.
		emptyView.setVisibility(View.INVISIBLE);
		gridView.setEmptyView(null);
		// A cache hit skips the network and shows no loading dialog; otherwise the task starts
		// with categoryId as its parameter, although doInBackground reads the field instead.
		if(loadFromCache && response != null){
			gridItems = response.getItems();	
			if(gridItems!=null)
				addProducts(gridItems);
			notifyDataSetChanged();	
		}else{
			new CallbackAsyncTask(this).executeOnExecutor(AppState.executor, categoryId);
		}
		
		Resources r = context.getResources();
		// The available width is the screen width minus the catalog_categories_width dimension
		// minus 50 dp converted to pixels and rounded by adding 0.5. For example, on a 1080 px
		// screen at density 3 with a 300 px dimension: 1080 - 300 - 150 = 630.
		columnWidth = r.getDisplayMetrics().widthPixels - r.getDimensionPixelSize(R.dimen.catalog_categories_width) - (int) (50 * r.getDisplayMetrics().density + 0.5);
		// A row is one third of that width plus 35 dp, so in the example above it is 630 / 3 + 105
		// = 315 px.
		rowHeight = columnWidth/3 + (int) (35 * r.getDisplayMetrics().density + 0.5);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		final Context context = gridView.getContext();

		GridItemHolder holder;
		if (rowView == null) {
			rowView = LayoutInflater.from(context).inflate(R.layout.girdview_list_item_ar, parent, false);
			holder = new GridItemHolder();
			holder.thumbnail = (ImageView) rowView.findViewById(R.id.product_icon);
			holder.nameView = (TextView) rowView.findViewById(R.id.product_name);
			holder.brandIcon = (ImageView) rowView.findViewById(R.id.brand_icon);
			RelativeLayout layer = (RelativeLayout) rowView.findViewById(R.id.layer);
			// Sizes are set only when a row is first inflated, and recycled rows keep them. The
			// cell container gets one third of the available width and the thumbnail is made
			// square at that width, 210 x 210 px in the example.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layer.getLayoutParams();
			lp.width = columnWidth/3;
			lp.height = rowHeight;
			layer.setLayoutParams(lp);
			
			android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();
			params.width = columnWidth/3;
			params.height = params.width;	
			
			holder.thumbnail.setLayoutParams(params);
			rowView.setTag(holder);
		} else {
			holder = (GridItemHolder) rowView.getTag();
		}
		
		// Binding needs a position in range and an item with at least one image; a row that fails
		// these checks is returned as it is, with no new text or images.
		if (position < getCount() && gridItems != null && getCount() > 0 && getItem(position) != null && ((GridviewItem)getItem(position)).getImages().length > 0){
			GridviewItem gridItem = gridItems.get(position);
			// The first image is used as the thumbnail, with the style suffix from OssUrlHelper
			// added to the URL.
			String thumbnail = gridItem.getImages()[0] + OssUrlHelper.getImageStyleSuffix();
			String brandIcon = gridItem.getVendorUrl();
			String productName = gridItem.getName();
			holder.nameView.setText(productName);
			
			Glide.with(context).load(thumbnail).transform(new BitmapTransformation[]{new GlideRoundTransform(context, 2)}).into(holder.thumbnail);
			Glide.with(context).load(brandIcon).into(holder.brandIcon);
		}
		return rowView;
	}

	public int getCount() {
		return gridItems != null ? gridItems.size() : 0;
	}

	public Object getItem(int position) {
		return gridItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	private class GridItemHolder {
		ImageView thumbnail;
		TextView nameView;
		ImageView brandIcon;
	}

	@Override
	public void onPreExecute() {
		// Casts the grid's context, so the grid must be hosted in an Activity.
		ServerApiManager.getInstance().showBlockingLoadingDialog((Activity) gridView.getContext());
	}

	@Override
	public Object doInBackground(Object... params) {
		String categoryId=this.categoryId;
		final Context context = gridView.getContext();
		// The URL template comes from urls.get_products_by_category_url in the app's JSON config,
		// with {{categoriesIds}} replaced by this adapter's category id.
		String url = AppState.getInstance().getJsonConfig(context).get("urls").getAsJsonObject().get("get_products_by_category_url").getAsString().replace("{{categoriesIds}}", categoryId);
		
		//encode the title so symbols such as #, / and $ don't break the query
		try {
			// The encoded value is written back into the title field; for example, "Sofas & Beds"
			// becomes "Sofas+%26+Beds".
			title = URLEncoder.encode(title, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String urlRequestCatgory = url+"&t="+title;
		Logger.debug("_DEBUG_", "urlRequestCatgory as " + urlRequestCatgory);
		// TextUtils.isEmpty below treats a null body the same as an empty one.
		final String fetchedData = HttpGetter.downloadText(urlRequestCatgory);
		
		// An empty body or malformed JSON leaves response null, so the grid shows nothing.
		response = null;
		if (!TextUtils.isEmpty(fetchedData)){
			Gson gson = new Gson();
			try {
				response = gson.fromJson(fetchedData, ResponseGridviewItems.class);
			} catch (JsonSyntaxException e){
				e.printStackTrace();
				DebugLog.logDefault();
			}
		} 
		// The return value is unused; onPostExecute reads the response field instead.
		return null;
	}

	@Override
	public void onPostExecute(Object result) {
		// A null response leaves the current items and AppCache unchanged, but the dialog is still
		// dismissed below.
		if(response!= null){
			AppCache.gridItems = response;
			gridItems = response.getItems();
			// Only a non-empty list is converted into products; an empty or missing list shows the
			// no-data view instead.
			if ( gridItems != null && gridItems.size() > 0){
				addProducts(gridItems);
			} else {
				gridView.setEmptyView(emptyView);
				emptyView.setVisibility(View.VISIBLE);
			}
			notifyDataSetChanged();
		}
		ServerApiManager.getInstance().dismissLoadingDialog();
		Logger.debug(TAG, "onPostExecute Done!");
	}
	/**
	 * Collects Product objects from every call to addProducts and is never cleared, so a second
	 * load appends to it rather than replacing it.
	 */
	ArrayList<Product> products = new ArrayList<Product>();
	/**
	 * Maps each grid item to a Product, using ProductAssembly when the product type equals
	 * "Assembly" ignoring case. zIndex is read with Integer.parseInt, which throws
	 * NumberFormatException on a non-numeric value, and the bounding box lengths are copied one
	 * axis at a time.
	 */
	private void addProducts(ArrayList<GridviewItem> gridItems){
		for (int i = 0; i < gridItems.size(); ++i) {

			GridviewItem gridItem = gridItems.get(i);
			ArrayList<String> imageArray = new ArrayList<String>();
			Collections.addAll(imageArray, gridItem.getImages());
			Product p;
			if (gridItem.getProductType().equalsIgnoreCase("Assembly")) {
				p = new ProductAssembly(gridItem.getId(), true);
			}
			else {
				p = new Product(gridItem.getId(), true);
			}
			p.set_product_name(gridItem.getName());
			p.set_brand_name(gridItem.getVendor());
			p.setIsAsset(false);
			p.set_vendor_thumb(gridItem.getVendorUrl());
			p.setZIndex(Integer.parseInt(gridItem.getzIndex()));
			p.set_timestamp(0L);
			p.set_retailName(gridItem.getVendor());
			p.set_brandUrlWeb(gridItem.getVendorUrl());
			p.set_price(null);
			p.setImages(imageArray);
			p.setModel(gridItem.getModel());
			GridviewItem.BoundingBox bb = gridItem.getBoundingBox();
			p.setxLen(bb.getxLen());
			p.setyLen(bb.getyLen());
			p.setzLen(bb.getzLen());
			products.add(p);
		}
	}


}
