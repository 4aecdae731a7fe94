/*
 * Adapter that shows one wallpaper texture for each path in the list, as a bare ImageView created
 * in code. Each call resets the view to the centred logo placeholder and then starts an
 * ImageLoader for the path at that position, at the wallpaper texture size.
 */
package com.evrinex.homestyler.controls.colorPicker;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.callbacks.ImageDownloadListener;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.ImageLoader;

import java.util.ArrayList;

public class TexturePickerAdapter extends BaseAdapter {

//MEMBER VARIABLES
	private final Context m_context;
	/**
	 * Texture paths, one per position; the list size is the item count.
	 */
	private ArrayList<String> m_data;

	
//CONSTRUCTORS
	public TexturePickerAdapter(final Context context, final ArrayList<String> data) {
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
    	// reuse views
    	ImageView imageView = null;
        if (convertView == null) { 
        	// new view
    		imageView = new ImageView(m_context);
        } else { 
        	// A recycled view is the ImageView itself, because no wrapper layout is used.
        	imageView = (ImageView)convertView; 
        }

    	// Reset so that a reused view does not show the earlier position's background.
    	imageView.setBackground(null);

		// Temp logo. Content can be loaded with a delay
		imageView.setImageResource(R.drawable.logo_icon_home);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    	
    	if (position >= m_data.size()) { 
    		String[] logArguments = {"Error-GetView out of bounds!", "TexturePickerAdapter", "Position: " + String.valueOf(position), "Count: " + String.valueOf(getCount())};
			DebugLog.logDebug(logArguments);
			// Out of range it logs the position and count, then returns convertView as given
			// without loading.
			return convertView;
    	} else { 
    		
            String texturePath = m_data.get(position);
			
	        // A new loader is made on each call, keyed by "wallpaper_" and the position; for
	        // example, position 2 gives "wallpaper_2".
	        ImageLoader imgLoader = new ImageLoader((Activity)m_context, "wallpaper_" + position, false);
	        imgLoader.displayMode = 0;
	        
	        // Final copy so that the anonymous listener below can capture the view.
	        final ImageView imageView1 = imageView;
	        imgLoader.loadImage(texturePath, imageView1, (int)m_context.getResources().getDimension(R.dimen.paint_wallpaper_texture_width), (int)m_context.getResources().getDimension(R.dimen.paint_wallpaper_texture_height), true, null);
	        imgLoader.downloadListener = new ImageDownloadListener(){
				@Override
				public void onImageDownloadComplete(final ImageLoader imageDownloader, final String url) {
					imageView1.setImageBitmap(null);
		        }
	        };
        }
        
        return imageView;
	}
}
