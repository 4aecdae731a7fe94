/*
 * Lists SimpleCat categories by name, and each row's icon is fetched through Glide from a URL
 * built from the JSON config and the category id. Rows are inflated once and reused through a
 * holder kept in the view tag, and the text color marks the row set by setSelectedPosition.
 * getCount and getItem treat a null category list as empty.
 */
package com.evrinex.homestyler.prods;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrinex.gson.SimpleCat;
import com.evrinex.homestyler.R;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.NoLayoutRequestImageView;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class SimpleCategoryAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<SimpleCat> categories;
    /**
     * -1 means no row is marked.
     */
    private int selectedPosition = -1;
    private Context context;

    public SimpleCategoryAdapter(Activity context, ArrayList<SimpleCat> objects) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.categories = objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        SimpleCategoryViewHolder holder;
        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.lst_catalog_categories_item, parent, false);

            holder = new SimpleCategoryViewHolder();
            holder.nameView = (TextView) rowView.findViewById(R.id.txtCatName);
            holder.iconView = (NoLayoutRequestImageView) rowView.findViewById(R.id.imgIcon);

            rowView.setTag(holder); // remember holder pointers to optimize scrolling
        } else {
            holder = (SimpleCategoryViewHolder) rowView.getTag(); // retrieve cached holder pointers.
        }

        holder.nameView.setText(categories.get(position).name);

        // The icon URL comes from models.categoryRetina_url in the JSON config with {{ID}}
        // replaced by the category id; it is rebuilt and loaded again on every bind, including for
        // recycled rows.
        String url = AppState.getInstance().getJsonConfig(context).get("models").getAsJsonObject().get("categoryRetina_url").getAsString().replace("{{ID}}", categories.get(position).getId());
        Glide.with(context).load(url).into(holder.iconView);

        // Here selection changes only the text color; the icon is shown on every row.
        if (position == selectedPosition)
            holder.nameView.setTextColor(0xFFFFCC00);
        else {
            holder.nameView.setTextColor(0xFF717171);
        }

        return rowView;
    }

    public int getCount() {
        return categories != null ? categories.size() : 0;
    }

    public Object getItem(int position) {

        // Returns null rather than throwing when there is no list, consistent with getCount
        // reporting 0.
        return categories != null ? categories.get(position) : null;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Calls notifyDataSetChanged so the visible rows rebind with the new colors.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    private class SimpleCategoryViewHolder { // Create a holder inner class to optimize the rendering of categories list
        TextView nameView;
        NoLayoutRequestImageView iconView;
    }

}
