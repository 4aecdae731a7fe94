/*
 * Supplies the rows of the navigation list from a NavigationMenuConfig. It uses the config's
 * titles, icon glyphs, colors and state selectors. The constructor loads these arrays, puts the
 * signed-in user's name or a sign-in label into title 0, and may append an extra title. getView
 * then lays out row 0 as a tall profile or sign-in row, and every other row as an icon-plus-text
 * row. Recycled row views keep their child views in a ViewHolder.
 */
package com.evrinex.homestyler.controls;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.util.menu.NavigationMenuConfig;
import com.evrinex.homestyler.util.ErrorHandler;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.Typefaces;

public class NavigationListAdapter extends BaseAdapter {

    public static final int USER_PROFILE_ITEM_TYPE = 0;
    public static final int OTHER_ITEM_TYPE = 1;
    /**
     * The asset arrays are static, so each new adapter overwrites them for all existing instances.
     */
    private static int[] mColors;
    private LayoutInflater mInflater;
    private static char[] mIcons;
    private static StateListDrawable[] mItemBackgroundSelectors;
    private static ColorStateList[] mItemIconSelectors;
    private String[] mTitles;
    private Activity mContext;
    /**
     * Index of the appended extra title; getView hides a row at this index, and it stays -1 when
     * there is no extra item.
     */
    private int ignoreItemPosition = -1;
    private String extraItem;

    public NavigationListAdapter(Activity context, NavigationMenuConfig navigationMenuItems, int iconFont,
            String extraNavigationItem) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        /* Load Icon Assets */
        mIcons = navigationMenuItems.getIcons();

        /* Load Colors */
        mColors = navigationMenuItems.getColors();

        /* Load Titles */
        mTitles = navigationMenuItems.getTitles();
        mItemBackgroundSelectors = navigationMenuItems.getBackgroundSelectors();
        mItemIconSelectors = navigationMenuItems.getIconSelectors();

        // Row 0 is always the account row, so its config title is replaced here.
        if (AppUtils.isSignedIn()) {
            mTitles[0] = Typefaces.getCurrentUser().getFullName();
        } else {
            mTitles[0] = mContext.getString(R.string.menu_option_sign_in);
        }

        // Example: 5 config titles plus an extra item give a 6-slot array, with the extra at index
        // 5, which becomes ignoreItemPosition.
        if (extraNavigationItem != null) {
            extraItem = extraNavigationItem;
            String[] titles = new String[mTitles.length + 1];
            System.arraycopy(mTitles, 0, titles, 0, mTitles.length);
            titles[titles.length - 1] = extraItem;
            ignoreItemPosition = titles.length - 1;
            mTitles = titles;
        }
    }

    @Override
    public int getCount() {
        // With an extra item the count omits the appended slot, so the 6-slot example reports 5
        // rows.
        return extraItem == null ? mTitles.length : mTitles.length - 1;
    }

    @Override
    public Object getItem(int position) {
        return mTitles[position];
    }

    @Override
    public long getItemId(int position) {
        // Item ids come from the Typefaces singleton's id list by position, not from the titles
        // array.
        return Typefaces.getInstance().getNavigationItemIds().get(position);
    }

    static class ViewHolder {
        public ImageView image;
        public TextView icon;
        public TextView title;
        public TextView profilePageText;
        public LinearLayout wrapper;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.menu_navigation_item, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.navigation_item_image);
            holder.icon = (TextView) convertView.findViewById(R.id.navigation_item_icon);
            holder.title = (TextView) convertView.findViewById(R.id.navigation_item_text);
            holder.profilePageText = (TextView) convertView.findViewById(R.id.profile_text);
            holder.wrapper = (LinearLayout) convertView.findViewById(R.id.profileWrapper);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // Clears any tag left on the image by an earlier use of this recycled row.
            holder.image.setTag("");
        }

        if (position == ignoreItemPosition) {
            convertView.setVisibility(View.GONE);
        } else {
            convertView.setVisibility(View.VISIBLE);
            // Copies the view's current layout params so that only the height changes per row
            // type.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(convertView.getLayoutParams());
            if (position == 0) {
                params.height = (int) mContext.getResources().getDimension(R.dimen.navigation_list_sign_in_item_height);
                holder.profilePageText.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.VISIBLE);
                holder.icon.setVisibility(View.GONE);

            } else {
                holder.profilePageText.setVisibility(View.GONE);
                params.height = (int) mContext.getResources().getDimension(R.dimen.navigation_list_other_item_height);
                holder.image.setVisibility(View.GONE);
                holder.icon.setVisibility(View.VISIBLE);
                // Clears the background a recycled row-0 view may carry; the selector below
                // replaces it when one exists for this position.
                convertView.setBackgroundDrawable(null);
            }
            // Positions past the selector array keep no background, and their icon keeps its
            // previous text color.
            if (position >= 0 && position < mItemBackgroundSelectors.length) {
                convertView.setBackgroundDrawable(mItemBackgroundSelectors[position]);
                holder.icon.setTextColor(mItemIconSelectors[position]);
            }

            convertView.setLayoutParams(params);

            // Signed-in account row: wider first-item padding, the user's name, and a placeholder
            // profile drawable behind the thumbnail.
            if (position == 0 && AppUtils.isSignedIn()) {
                int padding = mContext.getResources().getDimensionPixelSize(
                        R.dimen.menu_navigation_first_item_padding);
                holder.wrapper.setPadding(padding, 0, 0, 0);

                holder.title.setText(Typefaces.getCurrentUser().getFullName());
                holder.image.setImageDrawable(null);
                holder.image.setBackgroundDrawable(mContext.getResources()
                        .getDrawable(R.drawable.comment_profile_image));
                holder.image.setVisibility(View.VISIBLE);
                holder.icon.setVisibility(View.GONE);
                // The thumbnail is loaded only when the URL is non-null, not the literal text
                // "null", and not empty; otherwise the placeholder background stays.
                if (Typefaces.getCurrentUser().getUrlUserThumbnail() != null
                        && !"null".equals(Typefaces.getCurrentUser().getUrlUserThumbnail())
                        && !"".equals(Typefaces.getCurrentUser().getUrlUserThumbnail())) {
                    ErrorHandler.loadImage(mContext, Typefaces.getCurrentUser().getUrlUserThumbnail(), holder.image, 0, null);
                }
            } else {
                int padding = mContext.getResources().getDimensionPixelSize(
                        R.dimen.menu_navigation_item_padding_left);
                holder.wrapper.setPadding(padding, 0, 0, 0);
                holder.title.setText(mTitles[position]);
                // Each icon is a single character drawn as a glyph in the icon font, indexed by
                // the same position as the titles.
                holder.icon.setText(String.valueOf(mIcons[position]));
                holder.image.setImageDrawable(null);
                holder.image.setBackgroundDrawable(null);
                holder.image.setVisibility(View.GONE);
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        mContext.getResources().getDimension(R.dimen.navigation_drawer_small_icon_size));
                /* Sign In */
                if (position == 0 && !AppUtils.isSignedIn()) {
                    holder.title.setText(mContext.getResources().getString(R.string.sign_in));
                    holder.icon.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            mContext.getResources().getDimension(R.dimen.navigation_drawer_big_icon_size));
                }
            }

        }
        return convertView;
    }
}
