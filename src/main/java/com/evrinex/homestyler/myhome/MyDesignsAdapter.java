/*
 * Binds each grid cell of the profile design list to an Item: thumbnail, title, status label, like
 * and comment counters and an edit button. Local autosave thumbnails are decoded from app-private
 * files. All other thumbnails go through ImageLoader, which skips its memory cache once for ids
 * listed in AppState.pendingSet. The item's status decides which label, badge, counters and edit
 * button show. Cells are recycled through a ViewHolder kept as the view tag, so getView resets
 * shared thumbnail, badge and label state before binding.
 */
package com.evrinex.homestyler.myhome;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.ImageLoader;
import com.evrinex.homestyler.util.NoLayoutRequestImageView;
import com.evrinex.homestyler.util.parsedObjects.AutosaveItem;
import com.evrinex.homestyler.util.parsedObjects.Item;

import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * Adapter that serves the autosaves and saved designs to the grid in the profile page
 *
 */
public class MyDesignsAdapter extends ArrayAdapter<Item>{

	private ProfilePageActivity activity;
	private ProfileDesignsFragment listener;
	int viewMode;
	/**
	 * When false, the edit button stays hidden for every status, because only the editable
	 * branches ever make it visible.
	 */
	private boolean editable;
	private ArrayList<Item> items; 
	private PorterDuffColorFilter darkenFilter;

	public MyDesignsAdapter(ProfilePageActivity activity, ProfileDesignsFragment listener, int viewMode,ArrayList<Item> items,boolean editable) {
		super(activity, R.layout.grid_design_item, items);
		this.activity = activity;
		this.listener = listener;
		this.viewMode = viewMode;
		this.editable = editable;
		this.items = items;
		
		darkenFilter = new PorterDuffColorFilter(0x88202020, PorterDuff.Mode.DARKEN);
		

	}
	
	/**
	 * Builds a new list holding the saved designs in their original order, minus every
	 * AutosaveItem; the adapter's own list is left unchanged.
	 */
	public ArrayList<Item> getNonAutosaveItems() {
        ArrayList<Item> nonAutosaves = new ArrayList<Item>();
        for (int i=0; i<items.size(); i++) {
            Item item = items.get(i);
            if (!(item instanceof AutosaveItem)) {
                nonAutosaves.add(item);
            }
        }

        return nonAutosaves;
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		ViewHolder holder;
		if (rowView == null) {
			
			 // The cast holds because the context given to super is the ProfilePageActivity;
			 // inflating with no parent means the layout root's own layout_ attributes are not
			 // applied.
			 rowView=((Activity) getContext()).getLayoutInflater().inflate(R.layout.grid_design_item, null);
			holder = new ViewHolder();
			holder.editFlag = (TextView)rowView.findViewById(R.id.editFlag);
			holder.thumbnail = (NoLayoutRequestImageView)rowView.findViewById(R.id.iso);
			holder.status = (TextView)rowView.findViewById(R.id.textSavedDesignStatus);
			holder.title = (TextView)rowView.findViewById(R.id.txtDesignTitle);
			holder.likes = (CheckedTextView)rowView.findViewById(R.id.savedDesignLikes);
			holder.comments = (CheckedTextView)rowView.findViewById(R.id.savedDesignComments);
			holder.featuredBadge = (ImageView) rowView.findViewById(R.id.designFeaturedBadge);
			holder.autosaveText = rowView.findViewById(R.id.designAutosaveText);
			if(!editable)
				holder.editFlag.setVisibility(View.GONE);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
			// Clears the previous item's image and resets the tag so a recycled cell does not show
			// the old thumbnail while the new one loads.
			holder.thumbnail.setImageBitmap(null);
			holder.thumbnail.setTag("");
			holder.status.setText(null);
			holder.title.setText(null);
		}
		
		
		// Runs for fresh and recycled cells alike, and needs the thumbnail to have a background
		// drawable or getBackground() returns null here.
		holder.thumbnail.getBackground().setColorFilter(null);
		holder.thumbnail.setImageResource(0);
		holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.featuredBadge.setVisibility(View.GONE);
        holder.autosaveText.setVisibility(View.GONE);
		
		
		// An out-of-range position only logs, and the cell is returned with just the reset state.
		if(position >= getCount()){
			DebugLog.logDebug(new String[]{"Error-GetView out of bounds!","MyDesignsAdapter", "Position: "+String.valueOf(position), "Count: "+String.valueOf(getCount())});
		}
		else {
			Item tmp = getItem(position);
			if (tmp != null) {

				final String itemId = tmp.getItemID();
				final String imageUrl = tmp.getUrl();
				ImageLoader loader = null;
				Bitmap autosaveBitmap = null;
				
				// for local autosaves
				if (tmp.isLocal() && !imageUrl.startsWith("http") ) {
				    // A local item whose URL starts with http still goes to ImageLoader; otherwise
				    // the URL is treated as a private file name and must be non-null.
				    autosaveBitmap = loadLocalBitmap(imageUrl);
				}
				
				// A null bitmap from a missing or undecodable file falls through to ImageLoader
				// with the same string.
				if (autosaveBitmap != null) {
					//render autosave bitmap
					BitmapDrawable bitmapDrawable = new BitmapDrawable(autosaveBitmap);
					// The autosave is drawn as the background, so the earlier setImageResource(0)
					// leaves it visible.
					holder.thumbnail.setBackgroundDrawable(bitmapDrawable);
				} else {
    				loader = new ImageLoader(this.activity, itemId, false);
    				// The pending id is consumed here: this single load skips the memory cache but
    				// may use the disk cache, and later bindings load normally.
    				if(AppState.pendingSet.contains(tmp.getItemID())){
    					AppState.pendingSet.remove(tmp.getItemID());
    					loader.useCache = false;
    					loader.useDiskCache = true;
    				}
    			
    				loader.fadeIn = true;
					loader.loadImage(imageUrl, holder.thumbnail, holder.thumbnail.getLayoutParams().width, holder.thumbnail.getLayoutParams().height,true);
				}
				activity.updateLikeState(holder.likes, tmp);
				holder.title.setText(tmp.getTitle());
				holder.status.setVisibility(View.VISIBLE);
				// Status 0 shows a label with counters hidden and disabled, 1 hides the label and
				// shows the counters, and 3 shows the badge and label with no edit button; 2 and
				// anything else fall to default.
				switch(tmp.getStatus()){
					case 0:
					    // Autosaves share status 0 with unpublished designs and are told apart
					    // only by their type.
					    if (tmp instanceof AutosaveItem) {
					        holder.autosaveText.setVisibility(View.VISIBLE);
					        holder.status.setText(activity.getResources().getString(R.string.autosave_status));
	                        holder.status.setTextColor(activity.getResources().getColor(R.color.profile_designs_public));
	                        if (editable) {
                                holder.editFlag.setVisibility(View.VISIBLE);
                            }
					    } else {
    						holder.status.setText(activity.getResources().getString(R.string.unpublish));
    						holder.status.setTextColor(activity.getResources().getColor(R.color.profile_designs_private));

    						if(editable)
    							holder.editFlag.setVisibility(View.VISIBLE);
					    }
						hideStats(holder);
						break;
					case 1:
						
						holder.status.setVisibility(View.INVISIBLE);
						if(editable)
						    holder.editFlag.setVisibility(View.VISIBLE);
						showStats(holder);
						break;
					case 3:
					        
					        holder.featuredBadge.setVisibility(View.VISIBLE);
						holder.status.setText(activity.getResources().getString(R.string.featured));
						holder.status.setTextColor(activity.getResources().getColor(R.color.profile_designs_featured));
						// Featured designs never get the edit button, even in an editable grid.
						holder.editFlag.setVisibility(View.GONE);
						showStats(holder);
						break;
					default:
						// Counters keep the alpha and enabled state last set by hideStats or
						// showStats on this recycled cell.
						holder.status.setVisibility(View.INVISIBLE);
						holder.editFlag.setVisibility(View.INVISIBLE);
						holder.likes.setVisibility(View.GONE);
						holder.comments.setVisibility(View.GONE);
						break;
				}



				// Counts are filled in for every status, even when the counters are hidden.
				holder.likes.setText(AppUtils2.formatCapped(tmp.getLikes()));
				holder.comments.setText(AppUtils2.formatCapped( tmp.getComments()));
				final ViewHolder holderCopy = holder;
				holder.editFlag.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {

							// The item is fetched again by the captured position at click time.
							// The image slot is passed, which the local autosave path leaves
							// empty.
							AppUtils2.showItemDialog(activity, listener, getItem(position), holderCopy.thumbnail.getDrawable(),MyDesignsAdapter.this,position);
							
						
					}
												
				});
				activity.setProfileLikeListener(holder.comments, tmp, "profile design comment click");
				activity.setLikeButtonListener(holder.likes, tmp, "profile design like click");
			}
		}
		return rowView;
	}
	
	/**
	 * Hides both counters and also dims them to half opacity and disables them; showStats undoes
	 * all three.
	 */
	private void hideStats(ViewHolder holder) {
	    holder.likes.setVisibility(View.GONE);
        holder.comments.setVisibility(View.GONE);
        holder.likes.setAlpha(0.5f);
        holder.comments.setAlpha(0.5f);
        holder.likes.setEnabled(false);
        holder.comments.setEnabled(false);
	}
	
	private void showStats(ViewHolder holder) {
       holder.likes.setVisibility(View.VISIBLE);
        holder.comments.setVisibility(View.VISIBLE);
        holder.likes.setAlpha(1.0f);
        holder.comments.setAlpha(1.0f);
        holder.likes.setEnabled(true);
        holder.comments.setEnabled(true);
    }

	
	/**
	 * Opens the name in the activity's private file storage and returns null on any failure,
	 * closing the stream whether or not decoding succeeded.
	 */
	private Bitmap loadLocalBitmap(String localAutosaveFilename) {
		FileInputStream localAutosaveStream = null;
		Bitmap localAutosaveBmp = null;
		try {
			//load bitmap from local storage
		    localAutosaveStream =  activity.openFileInput(localAutosaveFilename);
		    localAutosaveBmp = BitmapFactory.decodeStream(localAutosaveStream);
		} catch (Exception e) {
		} finally {
		    if (localAutosaveStream != null) {
		        try {
		            localAutosaveStream.close();
		        } catch (Exception e) {
		        }
		    }
		}
		
		return localAutosaveBmp;
	}
    
    /**
     * Child views are looked up once per inflated cell and stored as its tag.
     */
    static class ViewHolder{
    	TextView editFlag;
    	NoLayoutRequestImageView thumbnail;
    	TextView status;
    	TextView title;
    	View autosaveText;
    	CheckedTextView likes;
    	CheckedTextView comments;
    	ImageView featuredBadge;
    	
    }
    
	/**
	 * With a single view type, every recycled view is a grid_design_item carrying a ViewHolder
	 * tag.
	 */
	@Override
	public int getViewTypeCount(){return 1;}
	@Override
	public int getItemViewType(int position){return 0;}
	
	

}
