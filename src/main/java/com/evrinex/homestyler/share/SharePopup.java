/*
 * Lists in a grid the apps that can handle a share intent, leaving out WeChat, which has its own
 * menu. queryShareTargets turns each matching activity into a map keyed by imageKey, titleKey and
 * activityInfoKey; ShareAdapter draws icon and label from those maps, and the item click listener
 * reads the same list to launch the tapped app with a copy of the intent and close the popup.
 */
package com.evrinex.homestyler.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.util.AppUtils2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharePopup extends PopupWindow {
	
	private Context context;
	
	private static String imageKey = "image";
	private static String titleKey = "title";
	private static String activityInfoKey = "activityInfo";
	
	private static String wechatPackageName = "com.tencent.mm";
	
	private List<Map<String, Object>> items;
	
	public SharePopup(Context context, final Intent intent) {
		super(context);
		this.context = context;
		
		//be sure this intent doesn't exist in specified component
		intent.setComponent(null);
		
		LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.popwindow_share_more, null);
		
		GridView gridView = (GridView) view.findViewById(R.id.gridview);
		// This local list is the same object queryShareTargets stores in the field; when nothing
		// matches it is the field's current value, null on first use, and the adapter then shows
		// an empty grid.
		List<Map<String, Object>> items = this.queryShareTargets(intent);
		ShareAdapter adapter = new ShareAdapter(items, inflater);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            	// The position indexes the same list the adapter draws, so this map holds the
            	// ActivityInfo of the tapped cell.
            	ActivityInfo info = (ActivityInfo)items.get(position).get(activityInfoKey);
            	launchTarget(info, intent);
            	dismiss();
            }
		});

		setContentView(view);

		setWidth(AppUtils2.dpToPx(context, 324));
		setHeight(AppUtils2.dpToPx(context, 284));
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0x00000000));
		setOutsideTouchable(true);
		setAnimationStyle(R.style.AnimBottom);
	}
	
	/**
	 * Queries with flags 0 and skips WeChat entries, so the list can be shorter than the match
	 * count, e.g. 5 matches with 2 from WeChat packages give 3 items.
	 */
	private List<Map<String, Object>> queryShareTargets(Intent intent) {
		List<ResolveInfo> appInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
        if(appInfoList.isEmpty()) {
        	return items;
        }
        final int n = appInfoList.size();
		items = new ArrayList<Map<String, Object>>(n);
		
		for (int i = 0; i < n; ++i) {
            Map<String, Object> map = new HashMap<String, Object>();
            ResolveInfo info = appInfoList.get(i);
            
            //remove the wechat share since there is a separate menu for the wechat already
            if (info.activityInfo.packageName.contains(wechatPackageName)) {
            	continue;
            }
            
            String name = info.loadLabel(context.getPackageManager()).toString();
    		Drawable drawable = info.loadIcon(context.getPackageManager());
            
            map.put(imageKey, drawable);
            map.put(titleKey, name);
            map.put(activityInfoKey, info.activityInfo);
            items.add(map);
		}
		
		return items;
	}
	
	private void launchTarget(ActivityInfo info, Intent intent) {
		// Package plus activity class name pin the launch to the single app the user tapped.
		final ComponentName name = new ComponentName(info.packageName, info.name);
        // A copy is changed so the shared intent keeps its null component for later use.
        final Intent launchIntent = new Intent(intent);
        launchIntent.setComponent(name);
        context.startActivity(launchIntent);
	}
	
	/**
	 * Holds the popup's list by reference; a null list counts as empty.
	 */
	private static class ShareAdapter extends BaseAdapter {
		
		private List<Map<String, Object>> items;
		private LayoutInflater inflater;
		
		public ShareAdapter(List<Map<String, Object>> items, LayoutInflater inflater) {
			this.items = items;
			this.inflater = inflater;
		}
		
		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}
		
		@Override
		public Object getItem(int position) {
			return items == null ? null : items.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
	        // A new cell is inflated and its views looked up once, then kept in the tag, so
	        // recycled cells take them from the tag instead.
	        if (convertView == null) {
	        	holder = new ViewHolder();
	        	convertView = inflater.inflate(R.layout.popwindow_share_gridview_item, null);
	        	holder.icon = (ImageView)convertView.findViewById(R.id.image);
	        	holder.title = (TextView)convertView.findViewById(R.id.title);
	            convertView.setTag(holder);
	        } 
	        else {
	        	holder = (ViewHolder)convertView.getTag();
	        }
	        
	        // The casts match what queryShareTargets stored: a Drawable under imageKey and a
	        // String under titleKey.
	        holder.icon.setImageDrawable((Drawable)items.get(position).get(imageKey));
	        holder.title.setText((String)items.get(position).get(titleKey));
	        
	        return convertView;
		}
		
		private static class ViewHolder {
            public ImageView icon;
            public TextView title;
		}
	}
}
