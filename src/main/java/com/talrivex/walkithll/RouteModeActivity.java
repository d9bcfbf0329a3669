/*
 * Lists the route modes for the user to choose from, with the mode index passed in as selectedMode
 * handed to the list adapter. The tapped row's index goes back to the caller as the result. The
 * low-pollution option is dropped when the caller reports it cannot be computed.
 */
package com.talrivex.walkithll;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

// Displays the available modes to select for route computation
public class RouteModeActivity extends Activity{

	/**
	 * Order matters: the returned index is the position here, so 0 is Direct, 1 Less Busy and 2
	 * Low Pollution.
	 */
	private String[] availableModes = new String[] {
			"Direct",
			"Less Busy",
			"Low Pollution"};

	private ListView modeList;
	private int selectedMode;
	private int candoLowPollution;
	
	private ModeListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.modelist);
		modeList = (ListView)findViewById(R.id.mode_list);

		
		// Get the data passed in to this activity
		Bundle bundle = getIntent().getExtras();
		// Missing extras leave both values at 0, which selects index 0 and, through the check
		// below, hides the low-pollution mode.
		if(bundle!=null){	    
			selectedMode = bundle.getInt("selectedMode");
			candoLowPollution = bundle.getInt("candoLowPollution");
		}
		
		if (candoLowPollution==0){ // set modes up to just two if can't do low pollution route
			// A new two-element array replaces the three-entry default, so the adapter count
			// becomes 2 and index 2 can never be returned.
			availableModes = new String[2];
			availableModes[0] = "Direct";
			availableModes[1] = "Less Busy";
		}

		
		// The length is taken from the array after any trimming, keeping the adapter count in step
		// with the names.
		adapter = new ModeListAdapter(this, availableModes,availableModes.length,selectedMode);
	    modeList.setAdapter(adapter);
	    
	    // Return the selected mode index to the caller
	    modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Intent data = new Intent();
				// Same return convention as the instruction list: the index as URI text, so
				// choosing Less Busy returns "1".
				data.setData(Uri.parse(Integer.toString(position)));
				setResult(RESULT_OK, data);
				finish();
			}
	    });
	}
	    
	/**
	 * Only the framework's default state is saved; the mode data is read again from the intent
	 * extras when the activity is recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.action_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_walk:
			Intent i = new Intent("com.talrivex.HLLROUTESPEC");
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return true;
		case R.id.menu_about:
			String message = "About";
			Intent intnt = new Intent("com.talrivex.HLLTEXTDISPLAY");
			Bundle data = new Bundle();
			data.putString("title",message);
			intnt.putExtras(data);
			startActivity(intnt); 
			return true;
		case R.id.menu_feedback:
			EmailHelper emailHelper = new EmailHelper();
			Intent emailIntent = emailHelper.sendEmail(getResources().getString(R.string.app_versionName));
			startActivity(Intent.createChooser(emailIntent, "Email"));
			
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
}
