/*
 * Adapter that shows a list of strings, one per row, in the design_stream_sort_list_item layout.
 * Recycled row views are reused through a ViewHolder kept in each row's tag, and a null list
 * counts as empty.
 */
package com.evrinex.homestyler.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrinex.homestyler.R;

import java.util.ArrayList;

public class StringListAdapter extends BaseAdapter {

	private LayoutInflater inflater;	
	private Context context;	
	private ArrayList<String> items;


	public StringListAdapter(Activity activity, ArrayList<String> items){
		inflater = LayoutInflater.from(activity);
		this.context = activity;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;		
		// A new row is inflated and its TextView cached in the tag only when no recycled view is
		// given. Otherwise the cached holder is reused, which avoids another findViewById.
		if (convertView == null){
			convertView = inflater.inflate(R.layout.design_stream_sort_list_item, parent, false);
			holder = new ViewHolder();
			holder.label = (TextView)convertView.findViewById(R.id.txt_item);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}		
		holder.label.setText(items.get(position).toString());
		return convertView;
	}

	@Override
	public int getCount() {
		return ((items==null) ? 0: items.size());
	}

	@Override
	public Object getItem(int position) {
		// A null list returns null for any position; otherwise an out-of-range position throws
		// from ArrayList.get.
		return ((items == null) ? null: items.get(position));
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, which SortPopupDialog turns into a room filter id by
		// subtracting one.
		return position;
	}	

	private class ViewHolder{
		TextView label;	
	};
}
