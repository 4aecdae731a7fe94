/*
 * List adapter for the vendors of a ColorPickerDialog. Each row loads its vendor icon, and a tap
 * on the icon or on the row sends the row's position to the dialog's setOnListVendorsItemSelected.
 * The row at pressedRow is drawn in light gray, and when that vendor has a url it also shows a
 * more info link that opens the url in BrowserActivity. setPressedRow moves the highlight and
 * redraws the list.
 */
package com.evrinex.homestyler.controls.colorPicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrinex.homestyler.BrowserActivity;
import com.evrinex.homestyler.R;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.ImageLoader;

import java.util.ArrayList;

public class VendorsAdapter extends ArrayAdapter<ColorPickerDialog.VendorData> {

	//MEMBER VARIABLES
	Context context;
	/**
	 * The same list object that is passed to the ArrayAdapter constructor, so getCount and getData
	 * see the same items.
	 */
	private ArrayList<ColorPickerDialog.VendorData> m_data = new ArrayList<ColorPickerDialog.VendorData>();
	ColorPickerDialog dialog;
	/**
	 * Position of the highlighted row; it starts at 0, so the first row is highlighted until
	 * setPressedRow is called.
	 */
	int pressedRow = 0;

	/**
	 * Holds the row's child views in the row tag, so recycled rows skip findViewById.
	 */
	static class VendorsViewHolder {
		RelativeLayout vendorsItem;
		ImageButton vendorIcon;
		TextView vendorMoreInfo;
	}
	
	//CONSTRUCTERS
	public VendorsAdapter(final Context context, final ArrayList<ColorPickerDialog.VendorData> list, ColorPickerDialog dialog) {
		super(context, R.layout.lst_vendors_item, list);
		this.context = context;
		m_data = list;
		this.dialog = dialog;
		notifyDataSetChanged();
	}

	public ArrayList<ColorPickerDialog.VendorData> getData() {
		return m_data;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
	
		View rowView = convertView;
		VendorsViewHolder viewHolder;
		if (convertView == null) {
			// inflate the layout
			LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
			rowView = inflater.inflate(R.layout.lst_vendors_item, null);
			// configure view holder
			viewHolder = new VendorsViewHolder();
			viewHolder.vendorIcon = (ImageButton) rowView.findViewById(R.id.vendorIcon);
			viewHolder.vendorsItem = (RelativeLayout) rowView.findViewById(R.id.vendorsItem);	
			viewHolder.vendorMoreInfo = (TextView) rowView.findViewById(R.id.vendorMoreInfo);
			rowView.setTag(viewHolder);
		} else {
			// recycle viewholder
			viewHolder = (VendorsViewHolder) rowView.getTag();
		}

		// reset image and background
		rowView.setOnClickListener(null);
		viewHolder.vendorIcon.setBackground(null);
		viewHolder.vendorsItem.setBackground(null);
		// Every row starts with bottom spacing and no background; only the pressed row with a url
		// later has its padding set to zero.
		viewHolder.vendorsItem.setPadding(0, 0, 0, (int)context.getResources().getDimension(R.dimen.homestyler_base_dialog_spacing));	

		// Out of range it logs the position and count and returns the reset row with no content or
		// listeners.
		if (position >= m_data.size()) {
			String[] logArguments = { "Error-GetView out of bounds!", "VendorsAdapter", "Position: " + String.valueOf(position), "Count: " + String.valueOf(getCount()) };
			DebugLog.logDebug(logArguments);
		} else {
			
			final ColorPickerDialog.VendorData vendorData = m_data.get(position);
			
			//load vendor icon
			String vendorUrl = vendorData.icon;
			// A new loader is made on each call, keyed by "vendor_" and the position; for example,
			// position 1 gives "vendor_1".
			ImageLoader imgLoader = new ImageLoader((Activity)context, "vendor_" + position, false);
			imgLoader.displayMode = 1;
			// getDimensionPixelSize gives whole pixels, and the icon is requested as a square of
			// that size.
			int dimen = context.getResources().getDimensionPixelSize(R.dimen.paint_dialog_col2_image_width);
			imgLoader.loadImage(vendorUrl, viewHolder.vendorIcon, dimen, dimen, true, null);
			
			//set onClick Listeners
			final ImageButton manualVendorIcon = viewHolder.vendorIcon;
			manualVendorIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// The icon and the row report the same position, because the image button
					// takes its own clicks and a tap on it would not reach the row's listener.
					dialog.setOnListVendorsItemSelected(position);					
				}
			});
			final RelativeLayout manualVendorRow = viewHolder.vendorsItem;
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					dialog.setOnListVendorsItemSelected(position);					
				}
			});
									
			//if it is the last pressed row
			if(position == pressedRow) {
				
				//vendor with a site: drop the item padding and show the more info link
				if(vendorData.url != null) {
					manualVendorRow.setPadding(0, 0, 0, 0);
					viewHolder.vendorMoreInfo.setVisibility(View.VISIBLE);
					// The listener reads vendorData.url when tapped and starts BrowserActivity for
					// a result with request code 0 from AppState's current activity.
					viewHolder.vendorMoreInfo.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String site = vendorData.url;
							DebugLog.logTagged("vendor link", "site", site);
							
							Activity currentActivity = AppState.getCurrentActivity();
							Intent intent = new Intent(currentActivity, BrowserActivity.class);
							intent.putExtra("site", site);
							intent.putExtra("removeContextExitItems", true);
							currentActivity.startActivityForResult(intent, 0);
						}
					});
				}				
				// The highlight applies whether or not the vendor has a url; the background reset
				// above clears it when the row is reused for another position.
				manualVendorRow.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
			}
								
			// Together with the next check, the link shows only on the pressed row and only when
			// its url is not null; for example, pressedRow 2 with a null url shows no link on any
			// row.
			if(vendorData.url == null) {
				viewHolder.vendorMoreInfo.setVisibility(View.GONE);
			}
			
			//the more info link is hidden on every row but the pressed one
			if(position != pressedRow) {
				viewHolder.vendorMoreInfo.setVisibility(View.GONE);
			}
		}
		
		return rowView;
	}

	public void setPressedRow(int position) {
		pressedRow = position;
		// Redraws the visible rows, so the old highlight is cleared and the new one is drawn.
		notifyDataSetChanged();
	}

	/**
	 * header view isn't used
	 */
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * header view isn't used
	 */
	@Override
	public int getItemViewType(int position) {
		return 0;
	}
}
