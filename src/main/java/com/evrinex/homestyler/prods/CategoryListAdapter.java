/*
 * Adapts a list of Categories to rows that always show the name, while the icon and a separate
 * text color mark only the row at selectedPosition. Each row is inflated once and its views are
 * kept in a holder stored as the row tag, so scrolling rebinds rows without looking the views up
 * again. setSelectedPosition changes the marked row and calls notifyDataSetChanged so the visible
 * rows rebind.
 */
package com.evrinex.homestyler.prods;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.database.obj.Categories;
import com.evrinex.homestyler.util.NoLayoutRequestImageView;

import java.util.ArrayList;

public class CategoryListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<Categories> categories;
    /**
     * Starts at -1 so that no row matches until a selection is made.
     */
    private int selectedPosition = -1;

    CategoryListAdapter(Activity context, ArrayList<Categories> objects) {
        inflater = LayoutInflater.from(context);
        this.categories = objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        CategoryListViewHolder holder;
        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.lst_catalog_categories_item_ar, parent, false);

            holder = new CategoryListViewHolder();
            holder.nameView = (TextView) rowView.findViewById(R.id.txtCatName);
            holder.iconView = (NoLayoutRequestImageView) rowView.findViewById(R.id.imgIcon);

            rowView.setTag(holder);
        } else {
            holder = (CategoryListViewHolder) rowView.getTag();
        }

        holder.nameView.setText(categories.get(position).getName());
        // The else branch resets the icon and the color, which clears the mark from a reused view
        // that last showed the selected row.
        if (position == selectedPosition) {
            holder.iconView.setVisibility(View.VISIBLE);
            holder.nameView.setTextColor(0xFFFFCC00);
        } else {
            holder.iconView.setVisibility(View.INVISIBLE);
            holder.nameView.setTextColor(0xFF717171);
        }

        return rowView;
    }

    public int getCount() {
        return categories.size();
    }

    public Object getItem(int position) {
        return categories.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Passing -1 or any out-of-range index leaves no row marked.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    private class CategoryListViewHolder {
        TextView nameView;
        NoLayoutRequestImageView iconView;
    }

}
