/*
 * Adapter that shows one product image for each url in the list, each inside a horizontal row
 * built in code: a spacer of product_tag_bar_spacing width followed by a square image of
 * product_tag_image_dim. getView builds the row once, finds its parts by child index when the row
 * is recycled, and then starts an ImageLoader for the url at that position.
 */
package com.evrinex.homestyler.controls.colorPicker;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.ImageLoader;

import java.util.ArrayList;

public class ProductTagAdapter extends BaseAdapter {

//MEMBER VARIABLES
	private final Context m_context;
	/**
	 * Image urls, one per position; this list also supplies getCount and getItem.
	 */
	private ArrayList<String> m_data;

	
//CONSTRUCTORS
	public ProductTagAdapter(final Context context, final ArrayList<String> data) {
		m_context = context;
		m_data = data;
	}


//SETTERS AND GETTERS
	@Override
	public int getCount() {
		return m_data.size();
	}

	@Override
	public String getItem(final int position) {
		return m_data.get(position);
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
    	ImageView tagImage;
    	LinearLayout currentView;

        if (convertView == null) { 
        	// new view
    		currentView = new LinearLayout(m_context);
    		currentView.setOrientation(LinearLayout.HORIZONTAL);
    		
    		// inner padding view
    		ImageView padding = new ImageView(currentView.getContext());    		    		
    		// Zero height, because the spacer only adds a horizontal gap before the image.
    		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) m_context.getResources().getDimension(R.dimen.product_tag_bar_spacing), 0);
    		padding.setLayoutParams(layoutParams);
            
            // tag image view
            tagImage = new ImageView(currentView.getContext());
            layoutParams = new LinearLayout.LayoutParams((int) m_context.getResources().getDimension(R.dimen.product_tag_image_dim), (int) m_context.getResources().getDimension(R.dimen.product_tag_image_dim));
            tagImage.setLayoutParams(layoutParams);
            
            //add elements to parent layout
            currentView.addView(padding);
            // Order matters, because the recycle branch reads the spacer as child 0 and the image
            // as child 1.
            currentView.addView(tagImage);

        } else { 
        	// reuse views
        	currentView = (LinearLayout)convertView; 
        	ImageView padding = (ImageView) currentView.getChildAt(0);
            tagImage = (ImageView) currentView.getChildAt(1);
        }

        // Clears any background on the image, which a recycled row may still carry.
        tagImage.setBackground(null);
    	
    	if (position >= m_data.size()) { 
    		String[] logArguments = {"Error-GetView out of bounds!", "ProductTagAdapter", "Position: " + String.valueOf(position), "Count: " + String.valueOf(getCount())};
			DebugLog.logDebug(logArguments);
			// Out of range it logs the position and count, then returns convertView as given
			// without starting a load.
			return convertView;
    	} else { 
    		
            String productUrl = m_data.get(position);
			
	        // A new loader is made on each call, keyed by "product_tag_" and the position; for
	        // example, the first item gives "product_tag_0".
	        ImageLoader imgLoader = new ImageLoader((Activity)m_context, "product_tag_" + position, false);
	        imgLoader.displayMode = 0;
	        // Requested as a square at the view's own size, with both sides equal to
	        // product_tag_image_dim in pixels.
	        imgLoader.loadImage(productUrl, tagImage, (int)m_context.getResources().getDimension(R.dimen.product_tag_image_dim), (int)m_context.getResources().getDimension(R.dimen.product_tag_image_dim), true, null);
        }
        
        return currentView;
	}
}
