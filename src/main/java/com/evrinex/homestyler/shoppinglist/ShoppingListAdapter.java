/*
 * Fills each row of a shopping list with a product's thumbnail, name, vendor name and vendor icon.
 * getView reuses a recycled row when it is given one and keeps that row's child views in a
 * ViewHolder stored as the row's tag. It resets the row before filling it, so nothing from an
 * earlier product stays visible. Each of the two images is requested through its own ImageLoader
 * into the holder's image views. The vendor icon and vendor name are shown only when the product
 * carries a usable value.
 */
package com.evrinex.homestyler.shoppinglist;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.ImageLoader;
import com.evrinex.homestyler.util.Logger;

import java.util.ArrayList;

public class ShoppingListAdapter extends ArrayAdapter<ShoppingListProduct> {

    final LayoutInflater inflater;
    Activity activity;

    public ShoppingListAdapter(Activity activity, ArrayList<ShoppingListProduct> items) {

        super(activity, R.layout.shopping_list_item, items);
        // The context passed to super is the activity given here, so the cast to Activity holds,
        // and this one inflater serves every row built in getView.
        inflater = ((Activity) getContext()).getLayoutInflater();

        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        ViewHolder holder;
        // A null convertView means no row is free to recycle. A new row is inflated with parent
        // supplying layout params but without attaching it, and its child views are looked up once
        // and cached in the holder.
        if (rowView == null) {

            rowView = inflater.inflate(R.layout.shopping_list_item, parent, false);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) rowView.findViewById(R.id.shoppingListThumb);
            holder.brandIcon = (ImageView) rowView.findViewById(R.id.shoppingListBrandIcon);
            holder.title = (TextView) rowView.findViewById(R.id.shoppingListTitleTv);
            holder.brand = (TextView) rowView.findViewById(R.id.shoppingListBrandTv);

            rowView.setTag(holder);
        } else {

            // A recycled row still shows the previous product's images and text, so they are
            // cleared here before the new product is bound.
            holder = (ViewHolder) rowView.getTag();
            holder.thumbnail.setBackgroundDrawable(null);
            holder.thumbnail.setImageBitmap(null);
            holder.brandIcon.setImageBitmap(null);
            holder.brandIcon.setBackgroundDrawable(null);
            holder.title.setText("");
            holder.brand.setText("");
        }

        rowView.setOnClickListener(null);

        // Tags are reset for every row, recycled or new; the brand icon's tag is set to the vendor
        // URL below only when that URL is usable.
        holder.thumbnail.setTag("");
        holder.brandIcon.setTag("");

        // These views start hidden and become visible only once the product supplies their
        // content.
        holder.thumbnail.setVisibility(View.INVISIBLE);
        holder.brandIcon.setVisibility(View.INVISIBLE);

        holder.brand.setVisibility(View.INVISIBLE);

        ShoppingListProduct product = getItem(position);
        // With no product at this position, the row is returned cleared and hidden.
        if (product != null) {


            try {
                ImageLoader imageLoader = new ImageLoader(this.activity, "null", false);
                imageLoader.useCache = false;
                Logger.debug("_TAG_", "requestUrl as " + product.getThumbnailUrl());
                // The thumbnail's layout width is passed as both target width and target height,
                // so the image is requested as a square.
                imageLoader.loadImage(product.getThumbnailUrl(), holder.thumbnail, holder.thumbnail.getLayoutParams().width, holder.thumbnail.getLayoutParams().width, true, null);
                holder.thumbnail.setVisibility(View.VISIBLE);

                holder.title.setText(product.name);
                Logger.debug("_TAG_","vendorUrl as "+product.vendorUrl);
                // A vendor URL counts as usable only when it is non-null, not the literal text
                // "null" and not empty. Without one, the icon is set to GONE so it takes no space.
                if (product.vendorUrl != null && !"null".equals(product.vendorUrl) && !"".equals(product.vendorUrl)) {
                    holder.brandIcon.setVisibility(View.VISIBLE);
                    holder.brandIcon.setTag(product.vendorUrl);
                } else {
                    holder.brandIcon.setVisibility(View.GONE);
                }

                if (product.vendor != null && !product.vendor.equals("null") && !product.vendor.equals("")) {
                    holder.brand.setVisibility(View.VISIBLE);
                    holder.brand.setText(product.vendor);
                } else {

                    // Unlike the icon, the brand text stays INVISIBLE and keeps its space in the
                    // layout.
                    holder.brand.setVisibility(View.INVISIBLE);
                }
                String VIMFolderName = product.vendor;
                final String VIMIconName = product.vendorUrl;
                // The brand icon loads from the vendor URL, cached under the vendor's name, sized from
                // the icon's layout params.
                ImageLoader brandImageLoader = new ImageLoader(this.activity, VIMFolderName, false);
                brandImageLoader.useCache = false;
                brandImageLoader.loadImage(VIMIconName, holder.brandIcon, holder.brandIcon.getLayoutParams().width, holder.brandIcon.getLayoutParams().height, true, null);

            } catch (Exception e) {
                // Any exception while binding goes to AppUtils.printError, and the row is still
                // returned with whatever was bound before the failure.
                AppUtils.printError(getContext(), e);
            }
        }
        return rowView;
    }

    /**
     * Caches the four child views of a row, so findViewById runs only when a row is first
     * inflated.
     */
    static class ViewHolder {

        ImageView thumbnail;
        TextView brand;
        ImageView brandIcon;
        TextView title;

    }
}
