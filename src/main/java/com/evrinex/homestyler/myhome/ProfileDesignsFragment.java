/*
 * Shows a profile's designs in a three-column grid, or an empty-state message and picture when
 * there are none. The host activity must call setDesigns before the view is built, because
 * onCreateView reads the activity and the design list that call stores. The fragment arguments
 * must also carry an int "position". onCreateView builds or refills the adapter, then either asks
 * the activity to reload the profile or fills the grid, and tapping a cell opens the item viewer
 * at that index.
 */
package com.evrinex.homestyler.myhome;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.ServerApiManager;
import com.evrinex.homestyler.util.parsedObjects.Item;

import java.util.ArrayList;

public class ProfileDesignsFragment extends Fragment {

    private int position;
    private GridView designsGrid;
    private MyDesignsAdapter designsAdapter;
    private ArrayList<Item> designs;
    private boolean ownProfile = false;
    private ProfilePageActivity profileActivity;
    private TextView emptyText;
    private ImageView emptyImage;

    /**
     * Each call builds a new list, so earlier contents are dropped. For the owner, autosaved items
     * come first and rawDesigns follow: two autosaves and three raw designs give five entries,
     * with the autosaves at 0 and 1. Null or empty inputs add nothing.
     */
    public void setDesigns(ProfilePageActivity act, boolean own, ArrayList<Item> rawDesigns) {
        ownProfile = own;
        profileActivity = act;
        designs = new ArrayList<Item>();
        if (ownProfile) {//get saved designs
            ArrayList<? extends Item> savedDesigns = AppUtils2
                    .getSortedAutosaveItems(ServerApiManager.getInstance());
            if (savedDesigns != null && savedDesigns.size() > 0) {
                // append in new list
                if (Build.VERSION.SDK_INT >= 11) {
                    // Both branches append the same elements in the same order; the loop is only
                    // the path taken below API level 11.
                    designs.addAll(savedDesigns);
                } else {
                    for (int i = 0; i < savedDesigns.size(); i++) {
                        designs.add(savedDesigns.get(i));
                    }
                }
            }
        }
        if (rawDesigns != null && rawDesigns.size() > 0) {
            //append in new list
            if (Build.VERSION.SDK_INT >= 11) {
                designs.addAll(rawDesigns);
            } else {
                for (int i = 0; i < rawDesigns.size(); i++) {
                    designs.add(rawDesigns.get(i));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get this page's position from the fragment arguments
        Bundle args = getArguments();
        // getArguments returns null when no arguments were set, so this line needs a Bundle
        // holding "position".
        position = args.getInt("position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout newLayout = new FrameLayout(getActivity());
        newLayout.setLayoutParams(layoutParams);

        // Converts 8 dp to pixels with the activity's display density, for example 16 px at
        // density 2.0. The result becomes the left and right margins of the grid layout.
        int hPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                8, profileActivity.getResources().getDisplayMetrics());

        View gridLayout = inflater.inflate(R.layout.profile_grid_view, null);
        emptyText = (TextView) gridLayout
                .findViewById(R.id.profile_empty_grid);
        emptyImage = (ImageView) gridLayout.findViewById(R.id.empty_pic);
        designsGrid = (GridView) gridLayout.findViewById(R.id.grid_list);
        // The adapter field outlives a destroyed view, so a rebuilt view empties it and refills it
        // from designs to reflect the latest setDesigns call.
        if (designsAdapter != null) {
            designsAdapter.clear();
            if (Build.VERSION.SDK_INT >= 11) {
                designsAdapter.addAll(designs);
            } else {
                for (int i = 0; i < designs.size(); i++) {
                    designsAdapter.add(designs.get(i));
                }
            }
        } else {
            // designs is null only when setDesigns was never called, and the adapter then starts
            // with an empty list.
            if (designs == null) {
                designsAdapter = new MyDesignsAdapter(profileActivity, this, AppCache.getViewWidth(),
                        new ArrayList<Item>(), ownProfile);
            } else {
                designsAdapter = new MyDesignsAdapter(profileActivity, this, AppCache.getViewWidth(), designs,
                        ownProfile);
            }
        }
        // For the owner with a pending refresh, the grid is not filled here; the activity reloads
        // the profile with "profile_update" instead.
        if (ownProfile && AppState.getInstance().refreshUserDesigns) { //reload saved designs
            DebugLog.logDebug("user designs refresh");
            profileActivity.loadProfile("profile_update");
        } else {
            populateGrid();
        }
        // This changes the params object already set on newLayout, so both views share the same
        // margins.
        layoutParams.setMargins(hPadding, 0, hPadding, 0);
        gridLayout.setLayoutParams(layoutParams);
        gridLayout.setBackgroundColor(Color.TRANSPARENT);

        newLayout.addView(gridLayout);

        return newLayout;
    }

    private void populateGrid() {
        // The empty state needs the activity's dataLoaded flag. While loading, an empty adapter
        // still takes the grid branch, so the "no designs" text does not show before data arrives.
        if ((designsAdapter == null || designsAdapter.getCount() == 0) && profileActivity.dataLoaded == true) {
            //show empty text row
            int emptyTextID = ownProfile ? R.string.profile_page_no_my_designs
                    : R.string.profile_page_no_designs;
            showEmptyState(emptyTextID);

        } else {
            showGrid();
            designsGrid.setNumColumns(3);
            designsGrid.setHorizontalSpacing((int) profileActivity.getResources().getDimension(R.dimen.profile_page_designs_grid_horizontal_spacing));
            designsGrid.setVerticalSpacing((int) profileActivity.getResources().getDimension(R.dimen.profile_page_designs_grid_vertical_spacing));
            // Left and right padding both use the left-padding dimension, while the bottom padding
            // is a raw 4 px that does not scale with density.
            designsGrid.setPadding((int) profileActivity.getResources().getDimension(R.dimen.profile_page_designs_grid_left_padding), (int) profileActivity.getResources().getDimension(R.dimen.profile_page_designs_grid_top_padding), (int) profileActivity.getResources().getDimension(R.dimen.profile_page_designs_grid_left_padding), 4);
            designsGrid.setAdapter(designsAdapter);
            designsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View v,
                                        int position, long id) {
                    // Here position is the tapped cell's adapter index, which hides the page
                    // position field.
                    openDesign(position);
                }
            });
        }
    }

    private void showGrid() {
        designsGrid.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        emptyImage.setVisibility(View.GONE);
    }

    private void showEmptyState(int stringId) {
        designsGrid.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
        emptyImage.setVisibility(View.VISIBLE);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Caps the message at 60% of screen width, for example 648 px on a 1080 px screen.
        emptyText.setWidth((int) (dm.widthPixels * 0.60));
        emptyText.setText(stringId);
    }

    public void openDesign(int position) {
        Item item = designsAdapter.getItem(position);
        // The viewer gets designs and the same index, so the tapped item's index in designs
        // matches as long as the adapter keeps designs' order. The source label tells the owner's
        // profile apart from another user's.
        AppState.getInstance().wallItems = designs;
        String source = ownProfile ? "my home mobile designs" : "profile home mobile designs";
        AppUtils2.openItemViewer(profileActivity, item, false, source, designs, position);
    }
}
