/*
 * Adapter for one flooring vendor that shows a texture image for each entry in m_flooringList,
 * with a name label from m_titleList that becomes a link when m_flooringUrls has an entry for it.
 * getView inflates or reuses a row, resets every property an earlier position may have set, and
 * then fills the row from the three lists by the same index. Tapping a link opens BrowserActivity
 * from the activity AppState reports as current.
 */
package com.evrinex.homestyler.controls.colorPicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrinex.homestyler.BrowserActivity;
import com.evrinex.homestyler.R;
import com.evrinex.homestyler.callbacks.ImageDownloadListener;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.ImageLoader;
import com.evrinex.homestyler.util.parsedObjects.FlooringParser;

/**
 * Adapter that shows the floor textures of a flooring vendor, each with an optional name label.
 */
public class FloorPickerAdapter extends BaseAdapter {

//MEMBER VARIABLES
	private final Context m_context;
	/**
	 * Vendor whose three parallel lists drive the items; m_flooringList sets the count, so
	 * m_titleList and m_flooringUrls must be at least as long.
	 */
	private FlooringParser.F_Vendor m_data;
	private final ColorPickerDialog m_ColorPickerDialog;

	
//CONSTRUCTORS
	public FloorPickerAdapter(final Context context, final ColorPickerDialog dlg, final FlooringParser.F_Vendor data) {
		m_context = context;
		m_data = data;
		m_ColorPickerDialog = dlg;
	}


//SETTERS AND GETTERS
	@Override
	public int getCount() {
		// Only the texture list sets the count; titles and urls are read at the same positions.
		return m_data.m_flooringList.size();
	}

	@Override
	public FlooringParser.F_Vendor getItem(final int position) {
		// Every position returns the same vendor object, not one texture entry.
		return m_data;
	}

	@Override
	public long getItemId(final int position) {
		// All items share id 0, so ids cannot tell items apart.
		return 0;
	}
	
	/**
	 * metadata view isn't used
	 */
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * metadata view isn't used
	 */
	@Override
	public int getItemViewType(int position) {
		return 0;
	}


//ADAPTER METHODS
    @Override
	public View getView(final int position, final View convertView, final ViewGroup parent) { 
    	// reuse views
    	RelativeLayout currentView;
    	ImageView flooringImage;
    	TextView flooringName;
    	
    	if (convertView == null) {
    		// Inflated with no parent, so any layout parameters on the XML root are not applied
    		// here.
    		currentView = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.flooring_with_name_item, null);
    		flooringImage = (ImageView) currentView.findViewById(R.id.flooringImage);
    		flooringName = (TextView) currentView.findViewById(R.id.flooringName);
    	} else {
    		currentView = (RelativeLayout)convertView;
    		// A recycled row is read by child order, so the layout must keep the image as child 0
    		// and the label as child 1.
    		flooringImage = (ImageView) currentView.getChildAt(0);
    		flooringName = (TextView) currentView.getChildAt(1);
    	}
    	
    	// Each property set below is reset first, because a recycled row still has the earlier
    	// position's background, label visibility, colour and click listener.
    	flooringImage.setBackground(null);

		// Temp logo. Content can be loaded with a delay
		flooringImage.setImageResource(R.drawable.logo_icon_home);
		flooringImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		// reset vendor name label
		flooringName.setBackgroundColor(Color.WHITE);
		flooringName.setTextColor(Color.BLACK);
		flooringName.setGravity(Gravity.CENTER);
		// Hidden by default; it is shown only when the title at this position is not empty.
		flooringName.setVisibility(View.GONE);
		flooringName.setOnClickListener(null);	

    	// Past the end of the list it logs the position and count and returns convertView as
    	// given; the try only guards the logging.
    	if (position >= m_data.m_flooringList.size()) {
        	try {
    			String[] logArguments = new String[] {"Error-GetView out of bounds!", "FloorPickerAdapter", "Position: " + String.valueOf(position), "Count: " + String.valueOf(getCount())};
				DebugLog.logDebug(logArguments);
				return convertView;
			} catch (Exception e) {
				e.printStackTrace();
			} 
    	}
    		            		
        //load vendor information
        if(!"".equals(m_data.m_titleList.get(position))){
            // show the name label
			flooringName.setVisibility(View.VISIBLE);	
        }
            	            
        //create url and listener for vendor name
        final String flooringUrl = m_data.m_flooringUrls.get(position);
        // An empty url leaves the label black and not clickable, as the reset above set it.
        if(!"".equals(flooringUrl)){	            	
            flooringName.setTextColor(m_context.getResources().getColor(R.color.C3a80a3));
            flooringName.setOnClickListener(new View.OnClickListener(){
            	@Override
            	public void onClick(final View v) {
            		// Disabling the view stops a second tap from opening another browser before
            		// the first returns; the view is enabled again when its window regains focus.
            		v.setClickable(false);
            		v.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener(){
            			@Override
            			public void onWindowFocusChanged(final boolean hasFocus) {
            				if (hasFocus) {
            					v.setClickable(true);
            					// The listener removes itself the first time focus returns, so
            					// each tap adds at most one listener and clickability comes back
            					// once.
            					v.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
            				}
            			}
            		});
            		DebugLog.logTagged("flooring brand visit",  "visit_url", flooringUrl);
					Intent intent = new Intent(m_context, BrowserActivity.class);
					intent.putExtra("site", flooringUrl);
					intent.putExtra("removeContextExitItems", true);
					// Started for a result with request code 0 from AppState's current activity,
					// not from m_context.
					AppState.getCurrentActivity().startActivityForResult(intent, 0);
            	}
            });
        }
				
		flooringName.setText(m_data.m_titleList.get(position));	
			
		String flooringPath = m_data.m_flooringList.get(position);
        // A new loader is made on each call, keyed by "floor_" and the position; for example,
        // position 3 gives "floor_3".
        ImageLoader imgLoader = new ImageLoader((Activity)m_context, "floor_" + position, false);
        imgLoader.displayMode = 0;
        // The requested size comes from the wallpaper texture dimensions, truncated to whole
        // pixels by the int casts.
        imgLoader.loadImage(flooringPath, flooringImage, (int)m_context.getResources().getDimension(R.dimen.paint_wallpaper_texture_width), (int)m_context.getResources().getDimension(R.dimen.paint_wallpaper_texture_height), true, null);
        imgLoader.downloadListener = new ImageDownloadListener(){
			@Override
			public void onImageDownloadComplete(final ImageLoader imageDownloader, final String url) {
				 flooringImage.setImageBitmap(null);
	        }
        };
        
        return currentView;
	}
}
