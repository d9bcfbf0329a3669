/*
 * Supplies list rows that each show a mode name, with a tick image visible only on the row whose
 * position equals the selected mode index. Rows are recycled through convertView, and the count is
 * the size given at construction.
 */
package com.talrivex.walkithll;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class RouteModeAdapter extends BaseAdapter {

	private Activity activity;
	private String[] modeName;
	private int size;
	private int selectedMode;
	/**
	 * Each adapter keeps the inflater of the activity that made it.
	 */
	private LayoutInflater inflater=null;

	public RouteModeAdapter(Activity a, String[] modeNameString,  int a_size, int a_selectedMode) {
		activity = a;
		modeName = modeNameString;
		// size must not exceed modeNameString.length, or getView indexes past the array.
		size = a_size;
		selectedMode = a_selectedMode;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	public int getCount() {
		return size;
	}

	public Object getItem(int position) {
		// The item is just the boxed position, so no mode data comes back through it.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}



	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;

		// A recycled row is reused as it is, and only a new one is inflated.
		if(convertView==null)
			vi = inflater.inflate(R.layout.route_mode_list_row, null);

		TextView modelist_name = (TextView)vi.findViewById(R.id.mode_list_name); // title
		ImageView modelist_tick = (ImageView)vi.findViewById(R.id.mode_selected_image); 


		modelist_name.setText(modeName[position]);
		// tick only the currently selected mode
		if (position == selectedMode) {
			modelist_tick.setVisibility(View.VISIBLE);
		}
		else {
			// Recycled rows keep their previous tick state, so both branches are needed; INVISIBLE
			// also keeps the tick's space so names stay aligned.
			modelist_tick.setVisibility(View.INVISIBLE);
		}


		return vi;

	}

}
