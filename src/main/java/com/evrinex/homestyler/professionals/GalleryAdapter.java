/*
 * Backs a gallery view with a list of Items, one ImageView tile per position. Each tile is sized
 * from dimension resources, and its picture is loaded by ImageLoader under a name built from the
 * gallery number and the item's ID.
 */
package com.evrinex.homestyler.professionals;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.util.ImageLoader;
import com.evrinex.homestyler.util.parsedObjects.Item;

import java.util.ArrayList;

/**
 * The pictures of one gallery (project) of a professional's page, one tile per design.
 */
public class GalleryAdapter extends BaseAdapter {

	private final Context context;
	private final ArrayList<Item> items;
	private final int gallery;

	public GalleryAdapter(Context context, ArrayList<Item> items, int gallery) {
		this.context = context;
		this.items = items;
		this.gallery = gallery;
	}

	public ArrayList<Item> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so IDs change whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is an ImageView; any other view is replaced by a
		// new one.
		ImageView tile = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		// The width comes from the item-width dimension and the height from the
		// horizontal-gallery-width dimension, both truncated to whole pixels.
		int width = (int) context.getResources().getDimension(R.dimen.professionals_page_gallery_item_width);
		int height = (int) context.getResources().getDimension(R.dimen.professionals_page_horizontal_gallery_width);
		tile.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		Item item = items.get(position);
		// Joining the gallery number with the item ID gives the same design different names in
		// different galleries; the cast requires an Activity context.
		new ImageLoader((Activity) context, "ProfessionalGallery" + gallery + "_" + item.getItemID(), false)
				.loadImage(item.getUrl(), tile, width, height, true);
		return tile;
	}
}
