/*
 * Adapts an array of city names to list rows, each with a name and a tick image that is visible
 * only on the selected index.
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

public class CityListAdapter extends BaseAdapter
{
	private Activity activity;
	private String[] cityName;
	/**
	 * Each adapter keeps the inflater of the activity that made it.
	 */
	private LayoutInflater inflater = null;
	private int selectedCity;
	/**
	 * Row count comes from the caller rather than from cityName.length, so positions 0 to size-1
	 * must all be valid indices into cityName.
	 */
	private int size;
	
	public CityListAdapter(Activity parentActivity, String[] city, int count, int selectedIndex)
	{
        activity = parentActivity;
        cityName = city;
        size = count;
        selectedCity = selectedIndex;
        
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount()
	{
		return size;
	}

	public Object getItem(int position)
	{
		// Returns the position itself, boxed as an Integer, not a city name.
		return position;
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View vi = convertView;

		// Recycled rows arrive through convertView with their child views already in place; only
		// new rows are inflated.
		if (convertView == null)
        {
			vi = inflater.inflate(R.layout.city_list_row, null);
        }

        TextView citylist_name = (TextView) vi.findViewById(R.id.city_list_name);
		ImageView citylist_tick = (ImageView) vi.findViewById(R.id.city_selected_image);
        
        citylist_name.setText(cityName[position]);
        
        // Both branches set visibility because a recycled row may still show the tick from an
        // earlier position; INVISIBLE keeps the image's space so the names stay aligned.
        if (position == selectedCity)
        {
        	citylist_tick.setVisibility(View.VISIBLE);
        }
        else
        {
        	citylist_tick.setVisibility(View.INVISIBLE);
        }
        
		return vi;
	}
}
