/*
 * Shows a small untitled popup at given window coordinates, without dimming, listing choices for
 * one of three sortType values. "roomType" lists room types with an All entry first, "sort" lists
 * the editor's pick, new and popular options, and "pret" lists default and popular. Tapping a row
 * dismisses the popup, writes the choice into the passed label through a filter-by or sort-by
 * format, and passes it to the DesignsStreamActivity setter for that sortType. sortType is kept in
 * a field because the click handler branches on it again.
 */
package com.evrinex.homestyler.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrinex.homestyler.DesignsStreamActivity;
import com.evrinex.homestyler.R;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils2;

import java.util.ArrayList;

public class SortPopupDialog extends Dialog {

	private DesignsStreamActivity activity;
	private StringListAdapter adapter;
	private String sortType;

	public SortPopupDialog(final DesignsStreamActivity activity, final TextView label, float xPos, float yPos, String sortType) {
		super(activity);
		this.sortType  = sortType;
		this.activity = activity;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.dialog_design_stream_room_type, null);
		// A dim amount of 0 leaves the screen behind the popup undimmed.
		getWindow().setDimAmount(0);
		setContentView(contentView);	
		setPosition(xPos,yPos);	
		final ListView listView  = (ListView) findViewById(R.id.room_type_list);

		// Any other sortType leaves adapter null, so setAdapter receives null.
		if (sortType.equals("roomType")){
			adapter = new StringListAdapter(this.activity, buildRoomTypeOptions());
		}else if(sortType.equals("sort")){
			adapter = new StringListAdapter(this.activity, buildSortOptions());
		}else if(sortType.equals("pret")){
			adapter = new StringListAdapter(this.activity, buildPretOptions());
		};
		
		listView.setAdapter(adapter);
		bindItemClick(listView, label);
	}

	private void setPosition(float x, float y) {
		final Window window = this.getWindow();
		WindowManager.LayoutParams  wmlp = window.getAttributes();
		// With top-left gravity, x and y are pixel offsets from the top-left corner. The float
		// coordinates are truncated, so 120.7 becomes 120.
		window.setGravity(Gravity.TOP | Gravity.LEFT);
		wmlp.x = (int)x;
		wmlp.y = (int)y;
		window.setAttributes(wmlp);
	}

	private ArrayList buildSortOptions(){
		ArrayList<String> list = new ArrayList<String>();
		list.add(activity.getString(R.string.design_stream_sort_editors_pick));
		list.add(activity.getString(R.string.design_stream_sort_new));
		list.add(activity.getString(R.string.design_stream_sort_popular));
		adapter = new StringListAdapter(activity, list);
		return list;
	}
	private ArrayList buildPretOptions(){
		ArrayList<String> list = new ArrayList<String>();
		list.add(activity.getString(R.string.default___));
		list.add(activity.getString(R.string.design_stream_sort_popular));
		adapter = new StringListAdapter(activity, list);
		return list;
	}
	private void bindItemClick(final ListView listView, final TextView label ){
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dismiss();
				if (sortType.equals("roomType")){
					label.setText(activity.getResources().getString(R.string.design_stream_sort_filter_by , adapter.getItem(position)).toString());
					// The room filter id is the position minus one, because getItemId returns the
					// position and row 0 is the All entry. For example, tapping row 3 sends id 2,
					// and tapping All sends -1.
					activity.setRoomFilter((int)adapter.getItemId(position-1), adapter.getItem(position).toString());
				}else if(sortType.equals("sort")){
					label.setText(activity.getResources().getString(R.string.design_stream_sort_sort_by , adapter.getItem(position)).toString());
					activity.setSortByLabel(adapter.getItem(position).toString());
				}else if(sortType.equals("pret")){
					label.setText(activity.getResources().getString(R.string.design_stream_sort_sort_by , adapter.getItem(position)).toString());
					activity.setDefaultSort(adapter.getItem(position).toString());
				}				

			}
		});
	}

	private ArrayList buildRoomTypeOptions() {
		// pendingList is created empty when it is null so it can be read below. An empty list
		// falls back to the room types that AppUtils2 reads.
		if (AppState.getInstance().pendingList == null) {
			AppState.getInstance().pendingList = new ArrayList(); //avoid null pointer
		}
		ArrayList ret = AppState.getInstance().pendingList;

		ArrayList<String> list = new ArrayList<String>();
		if (ret.size() == 0){
			ret = AppUtils2.readRoomTypes(activity);
		}
		if ( (ret != null) && (ret.size() != 0)){
			// Cloning keeps AppState's pendingList and the list AppUtils2 returns unchanged when
			// All is prepended. All is added only when it is not already the first entry. If both
			// sources are empty or null, an empty list is returned.
			list = (ArrayList<String>)ret.clone();
			if (!list.get(0).equals(activity.getResources().getString(R.string.design_stream_sort_all))){
				list.add(0, activity.getResources().getString(R.string.design_stream_sort_all));
			}
			return list;
		}else{
			return list;
		}
	}
};
