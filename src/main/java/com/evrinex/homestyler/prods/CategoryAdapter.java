/*
 * Shows a list of Categories rows, each with the category name and an icon that is visible only on
 * the selected row. getView inflates a row once, keeps its views in a holder stored as the row's
 * tag, and then sets the name, icon visibility and text color on every call. setSelectedPosition
 * stores the highlighted index and calls notifyDataSetChanged, so the highlight follows the most
 * recent call.
 */
package com.evrinex.homestyler.prods;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.database.obj.Categories;
import com.evrinex.homestyler.util.NoLayoutRequestImageView;

import java.util.ArrayList;

public class CategoryAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<Categories> categories;
    /**
     * Starts at -1, which matches no row because list positions start at 0, so nothing is
     * highlighted until setSelectedPosition is called.
     */
    private int selectedPosition = -1;
    private Context context;

    public CategoryAdapter(Activity context, ArrayList<Categories> categories) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.categories = categories;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        CategoryItemHolder holder;
        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.lst_catalog_categories_item_ar, parent, false);

            holder = new CategoryItemHolder();
            holder.nameView = (TextView) rowView.findViewById(R.id.txtCatName);
            holder.iconView = (NoLayoutRequestImageView) rowView.findViewById(R.id.imgIcon);
            rowView.setTag(holder);
        } else {
            holder = (CategoryItemHolder) rowView.getTag();
        }

        holder.nameView.setText(categories.get(position).getName());
        // Both branches set the icon visibility and the text color, so a recycled row that was
        // last highlighted is reset when it is bound to another position.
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
     * Any int is accepted; -1 or any value outside 0..getCount()-1 leaves no row highlighted.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    private class CategoryItemHolder {
        TextView nameView;
        NoLayoutRequestImageView iconView;
    }

}
