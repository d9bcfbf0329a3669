/*
 * Lists mode names, one per row, and shows a tick image only on the row whose position equals the
 * selected index given to the constructor. getView reads modeName at each position, so the array
 * must hold at least size names, and a selected index outside 0 to size-1 leaves every tick
 * hidden.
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

public class ModeListAdapter extends BaseAdapter {
	private String[] modeName;
	private int size;
	private int selectedMode;
	private Activity activity;
	private LayoutInflater inflater = null;
	
	public ModeListAdapter(Activity a, 
			               String[] n,
			               int s,
			               int m) {
		activity = a;
		modeName = n;
		size = s;
		selectedMode = m;
		
		inflater = (LayoutInflater)activity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return size;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null)
			vi = inflater.inflate(R.layout.route_mode_list_row, null);

		TextView modelist_name = (TextView)vi.findViewById(R.id.mode_list_name);
		ImageView modelist_tick = (ImageView)vi.findViewById(R.id.mode_selected_image);

		modelist_name.setText(modeName[position]);
		// Both branches set visibility, so a recycled row that showed a tick before is cleared.
		// INVISIBLE keeps the tick's space in the layout, where GONE would not.
		if (position == selectedMode)
			modelist_tick.setVisibility(View.VISIBLE);
		else
			modelist_tick.setVisibility(View.INVISIBLE);
		
		return vi;
	}
}
