/*
 * Shows the city names passed in the intent extras, ticks the one at "selectedCity", and returns
 * the position of the tapped row to the caller. The options menu behaves as on the time and speed
 * screen.
 */
package com.talrivex.walkithll;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

public class CityListActivity extends Activity
{
	private Button backButton;
	private String[] availableCities;
	/**
	 * Number of rows to show; the adapter relies on it, so it must not exceed the length of
	 * availableCities.
	 */
	private int multiCount;
	private ListView cityList;
	private int selectedCity;
	private CityListAdapter adapter;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.citylist);

		backButton = (Button) findViewById(R.id.cityWalk);
		backButton.getBackground().setColorFilter(getResources().getColor(R.color.lightgrey), PorterDuff.Mode.MULTIPLY);	
		cityList = (ListView) findViewById(R.id.city_list);

		final Bundle extras = getIntent().getExtras();
		// Without extras, availableCities stays null and multiCount stays 0, so the adapter
		// reports no rows and never reads the null array.
		if(extras != null)
		{
			selectedCity = extras.getInt("selectedCity");
			multiCount = extras.getInt("multiCount");
			availableCities = extras.getStringArray("availableCities");
		}

		adapter = new CityListAdapter(this, availableCities, multiCount, selectedCity);
		cityList.setAdapter(adapter);

		backButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				// No setResult is called on this path, so the caller receives RESULT_CANCELED.
				finish();
			}
		});

		cityList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent data = new Intent();
				// The position travels as the text of the data URI, so row 2 comes back as "2" and
				// the caller must parse the string back to an int.
				data.setData(Uri.parse(Integer.toString(position)));
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	/**
	 * Create the actionbar menu items
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();						// Get a MenuInflater
		menuInflater.inflate(R.menu.action_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.menu_walk:
			/** walk - goes to the route spec activity */
			Intent intentRouteSpec = new Intent ("com.talrivex.HLLROUTESPEC");
			// Clears the activities above an existing route spec screen rather than adding another
			// one.
			intentRouteSpec.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentRouteSpec);
			break;
		case R.id.menu_feedback:
			/** feedback - generates an email intent */
			EmailHelper emailHelper = new EmailHelper();
			startActivity(Intent.createChooser(emailHelper.sendEmail(getResources().getString(R.string.app_versionName)), "Email"));		
			break;
		case R.id.menu_about:
			/** about - displays the ABOUT text */
			String title = "About";
			Intent intnt = new Intent ("com.talrivex.HLLTEXTDISPLAY");
			final Bundle text = new Bundle();
			text.putString("title", title);
			intnt.putExtras(text);
			startActivity(intnt);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
}
