/*
 * Shows grouped location rows from parallel arrays, where header[position] marks a group heading.
 * Heading rows get the heading background and white text, and their relation and address views are
 * hidden. Other rows get the plain background and black text and show both views. Every array is
 * indexed by position, so each must hold at least size entries.
 */
package com.talrivex.walkithll;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MultiLocListAdapter extends BaseAdapter {
	private String[] location;
	private String[] relation;
	private String[] address;
	private boolean[] header;
	private int size;
	private Activity activity;
	private LayoutInflater inflater = null;
	
	public MultiLocListAdapter(Activity a, 
			                   String[] l,
			                   String[] r,
			                   String[] ad,
			                   boolean[] h,
			                   int s) {
		activity = a;
		location = l;
		relation = r;	
		address = ad;
		header = h;
		size = s;
		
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
			vi = inflater.inflate(R.layout.multiloc_list_row, null);

		RelativeLayout multiloc_list_row = (RelativeLayout)vi.findViewById(R.id.multiloc_list_row);
		TextView multiloc_locn = (TextView)vi.findViewById(R.id.multiloc_locn);
		TextView multiloc_relation = (TextView)vi.findViewById(R.id.multiloc_relation);
		TextView multiloc_address = (TextView)vi.findViewById(R.id.multiloc_address);

		Context context = vi.getContext();
		// Each branch sets background, colour and both visibilities, so a recycled row that
		// switches between heading and entry form is fully restored.
		if (header[position]) {
			multiloc_list_row.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.list_head_selector));
			multiloc_locn.setTextColor(context.getResources().getColor(R.color.white));
			multiloc_relation.setVisibility(View.GONE);
			multiloc_address.setVisibility(View.GONE);
		}
		else {
			multiloc_list_row.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.list_selector));			
			multiloc_locn.setTextColor(context.getResources().getColor(R.color.black));
			multiloc_relation.setVisibility(View.VISIBLE);
			multiloc_address.setVisibility(View.VISIBLE);					
		}
		
		// Text is set on heading rows too, where the relation and address views are hidden.
		multiloc_locn.setText(location[position]);
		multiloc_relation.setText(relation[position]);
		multiloc_address.setText(address[position]);

		return vi;
	}
}
