/*
 * Turns parallel arrays that describe route steps into list rows. Each row shows a one-based step
 * number, bearing text, road, distance, point-of-interest text and an icon, on alternating
 * backgrounds. The constructor only stores the arrays and the count and fetches the activity's
 * layout inflater. getView reads index position from every array, so each array must hold at least
 * size entries. The first and last rows use fixed wording and start and end icons in place of the
 * turn data.
 */
package com.talrivex.walkithll;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class InstructionListAdapter extends BaseAdapter {
	private String[] road;
	private int[] turn;
	private String[] turnText;
	private String[] distance;
	private String[] poi;
	private int size;
	private Activity activity;
	/**
	 * Each adapter keeps the inflater of the activity that made it.
	 */
	private LayoutInflater inflater = null;
	
	public InstructionListAdapter(Activity a, 
								  String[] r,
								  int[] t,
								  String[] tt,
								  String[] d,
								  String[] p,
								  int s) {
		activity = a;
		road = r;
		turn = t;
		turnText = tt;
		distance = d;
		poi = p;
		size = s;
		
		inflater = (LayoutInflater)activity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		// The row count is the size passed in, not any array's length, so size alone decides how
		// many positions getView is asked for.
		return size;
	}

	@Override
	public Object getItem(int position) {
		// The item is the position itself, not data from the arrays, so callers get only the index
		// back.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// A recycled row from the list is reused when one is passed, and a new row is inflated
		// only when it is null; every view below is looked up and set again on each call.
		if (convertView == null)
			vi = inflater.inflate(R.layout.instruc_list_row, null);

		RelativeLayout instruc_list_row = (RelativeLayout)vi.findViewById(R.id.instruc_list_row);
		TextView instruc_index = (TextView)vi.findViewById(R.id.instruc_index);
		TextView instruc_bearing = (TextView)vi.findViewById(R.id.instruc_bearing);
		TextView instruc_road = (TextView)vi.findViewById(R.id.instruc_road);
		TextView instruc_distance = (TextView)vi.findViewById(R.id.instruc_distance);
		TextView instruc_poi = (TextView)vi.findViewById(R.id.instruc_poi);
		ImageView instruc_image = (ImageView)vi.findViewById(R.id.instruc_image);

		instruc_index.setText(String.valueOf(position + 1));
		Context context = vi.getContext();
		// Even positions use list_selector and odd positions use list_alt_selector, so the
		// displayed step numbers 1, 3, 5 share the first style.
		if (position % 2 == 0)
			instruc_list_row.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.list_selector));
		else
			instruc_list_row.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.list_alt_selector));
		
		// When size is 1, position 0 matches the first test, so a single row reads as a start
		// rather than an arrival.
		if (position == 0)
			instruc_bearing.setText("Start out along");
		else if (position == (size-1))
			instruc_bearing.setText("You'll arrive at your destination along");
		else
			instruc_bearing.setText(turnText[position]);
		instruc_road.setText(road[position]);
		instruc_distance.setText(distance[position]);
		instruc_poi.setText(poi[position]);
		
		if (position == 0)
			instruc_image.setImageResource(R.drawable.icon_greyscale_a);
		else if (position == (size-1)) 
			instruc_image.setImageResource(R.drawable.icon_greyscale_b);
		else {
			// Only middle rows reach this switch. Codes -1 and 2 both pick the bear-left arrow,
			// and codes 3 and 8 both pick the straight arrow.
			switch (turn[position]) {
			case -1:
				instruc_image.setImageResource(R.drawable.arrow_bear_left);
				break;
			case 0:
				instruc_image.setImageResource(R.drawable.arrow_sharp_left);
				break;
			case 1:
				instruc_image.setImageResource(R.drawable.arrow_left);
				break;
			case 2:
				instruc_image.setImageResource(R.drawable.arrow_bear_left);
				break;
			case 3:
				instruc_image.setImageResource(R.drawable.arrow_straight);
				break;
			case 4:
				instruc_image.setImageResource(R.drawable.arrow_bear_right);
				break;
			case 5:
				instruc_image.setImageResource(R.drawable.arrow_right);
				break;
			case 6:
				instruc_image.setImageResource(R.drawable.arrow_sharp_right);
				break;
			case 7:
				instruc_image.setImageResource(R.drawable.arrow_back);
				break;
			case 8:
				instruc_image.setImageResource(R.drawable.arrow_straight);
				break;
			}
		}

		return vi;
	}
}
