/*
 * Binds Product rows that show a thumbnail, a name, a vendor logo and a website link, with both
 * images loaded by ImageLoader with its disk cache turned off. getView reads from the static
 * products list rather than from the ArrayAdapter's own storage, and a position past the end of
 * that list only logs a debug message. A tap on the vendor details area goes to one shared
 * BrandSiteClickListener, which reads the Product stored in that view's tag and opens
 * BrowserActivity for a result with the vendor URL and product details.
 */
package com.evrinex.homestyler.prods;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrinex.homestyler.BrowserActivity;
import com.evrinex.homestyler.R;
import com.evrinex.homestyler.database.obj.Product;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.ImageLoader;

import java.util.ArrayList;

public class ProductsAdapter extends ArrayAdapter<Product> {

    private BrandSiteClickListener itemClickListener;
    /**
     * Static, so every instance of this adapter reads the same list.
     */
    private static ArrayList<Product> products = new ArrayList<Product>();
    private String source;
    LayoutInflater inflater;
    Activity activity;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProductViewHolder holder;
        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.lst_products_item, parent, false);

            holder = new ProductViewHolder();
            holder.thumbnail = (ImageView) rowView.findViewById(R.id.productsCatalogThumbnail);
            holder.titleView = (TextView) rowView.findViewById(R.id.productsCatalogTitle);
            holder.logoView = (ImageView) rowView.findViewById(R.id.productsCatalogLogo);
            holder.websiteView = (TextView) rowView.findViewById(R.id.productsCatalogWebsite);
            holder.vendorDetails = rowView.findViewById(R.id.productsCatalogVendorDetails);
            holder.detailsLayout = (RelativeLayout) rowView.findViewById(R.id.productsCatalogDetails);
            holder.requestButton = (TextView) rowView.findViewById(R.id.btn_catalog_request_product);
            rowView.setTag(holder);
        } else {
            holder = (ProductViewHolder) rowView.getTag();
            // A recycled row is cleared first so that its old images and text do not show for the
            // new position.
            holder.thumbnail.setBackgroundDrawable(null);
            holder.thumbnail.setImageBitmap(null);
            holder.logoView.setImageBitmap(null);
            holder.logoView.setBackgroundDrawable(null);
            holder.titleView.setText("");
            holder.websiteView.setText("");
        }

        // The vendor details tag is reset to null on every bind, and the click listener returns
        // early on a null tag, so a reused row without a website ignores taps.
        holder.thumbnail.setTag("");
        holder.logoView.setTag("");

        // The request button starts gone and is shown only for rows that have a website while
        // brandRequired is set.
        holder.thumbnail.setVisibility(View.INVISIBLE);
        holder.logoView.setVisibility(View.INVISIBLE);
        holder.requestButton.setVisibility(View.GONE);
        holder.vendorDetails.setTag(null);

        // Divides AppCache.getViewHeight() by the display density; below 360 the thumbnail is
        // fixed at 270 x 270 px. For example, 1000 at density 3 gives about 333, so the fixed size
        // is used.
        float width = AppCache.getViewHeight() / activity.getResources().getDisplayMetrics().density;
        if (width < 360)
            holder.thumbnail.setLayoutParams(new RelativeLayout.LayoutParams(270, 270));

        // For an out-of-range position the row is returned blank after logging the position and
        // getCount().
        if (position >= products.size()) {
            DebugLog.logDebug(new String[]{"Error-GetView out of bounds!", "ProductsAdapter", "Position: " + String.valueOf(position), "Count: " + String.valueOf(getCount())});
        } else {
            Product product = products.get(position);
            if (product != null) {
                try {
                    // ------- Load product image, name, website ---------------
                    ImageLoader imageLoader = new ImageLoader(activity, product.getIsoName(), false);
                    imageLoader.useDiskCache = false;
                    // The thumbnail is requested square, using the layout width for both
                    // dimensions.
                    imageLoader.loadImage(product.getIsoUrl(), holder.thumbnail, holder.thumbnail.getLayoutParams().width, holder.thumbnail.getLayoutParams().width, true, null);
                    holder.titleView.setText(product.get_product_name());

                    // Both null and the literal string "null" are treated as having no website.
                    if (product.get_brandUrlWeb() != null && !"null".equals(product.get_brandUrlWeb())) {
                        holder.websiteView.setText(activity.getString(R.string.goto_website));
                        holder.vendorDetails.setTag(product);
                        holder.vendorDetails.setOnClickListener(itemClickListener);

                        // The activity must be a ProductsCatalogActivity for this cast to succeed.
                        if (((ProductsCatalogActivity) activity).brandRequired)
                            holder.requestButton.setVisibility(View.VISIBLE);
                    }

                    // ---------- Load vendor logo --------------
                    String id = product.getInternalId();
                    String brandIcon = product.get_vendor_thumb();
                    ImageLoader imageLoader2 = new ImageLoader(activity, id, false);
                    imageLoader2.useDiskCache = false;
                    imageLoader2.loadImage(brandIcon, holder.logoView, holder.logoView.getLayoutParams().width, holder.logoView.getLayoutParams().height, true, null);
                } catch (Exception e2) {
                    AppUtils.printError(getContext(), e2);
                }
            }

        }

        return rowView;
    }

    public static class ProductViewHolder {
        ImageView thumbnail;
        TextView titleView;
        ImageView logoView;
        TextView websiteView;
        View vendorDetails;
        RelativeLayout detailsLayout;
        TextView requestButton;
    }

    protected ProductsAdapter(Activity activity) {
        // Rows are inflated in getView, so no row resource is passed.
        super(activity, 0);
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        // One listener serves every row and holds a reference back to this adapter for the
        // activity and source values.
        itemClickListener = new BrandSiteClickListener();
        itemClickListener.adapter = this;
    }

    class BrandSiteClickListener implements View.OnClickListener {

        ProductsAdapter adapter;

        @Override
        public void onClick(View v) {
            // Rows without a website have a null tag, so taps on them are ignored.
            if (v.getTag() == null)
                return;
            Product p = (Product) v.getTag();
            DebugLog.logTagged("catalog brand site visit", "product_id", p.getInternalId());
            Intent webViewIntent = new Intent(adapter.activity, BrowserActivity.class);
            webViewIntent.putExtra("site", p.get_brandUrlWeb());
            webViewIntent.putExtra("source", adapter.source);
            webViewIntent.putExtra("product_id", p.getInternalId());
            webViewIntent.putExtra("vendor", p.get_brand_name());
            webViewIntent.putExtra("removeContextExitItems", true);
            // Started with request code 99, so the activity's onActivityResult receives the
            // browser's result under that code.
            adapter.activity.startActivityForResult(webViewIntent, 99);
        }
    }
}
