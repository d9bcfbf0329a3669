/*
 * Lets the user pick one of eleven time options and one of three speed options, marking the
 * current choice in each row with a tick drawn at the right of its button. The starting choices
 * arrive as the intent extras "selectedTime" and "selectedSpeed". Every click handler clears the
 * tick from the old button, changes the index, then ticks the new button. The OK button hands both
 * indices back to the caller and finishes. The saved-state callbacks keep the indices across
 * recreation and repaint the ticks, and the options menu opens the route, feedback and about
 * screens.
 */
package com.talrivex.walkithll;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class CircularSpecActivity extends Activity
{
	private int selectedTime;
	/**
	 * Must equal the number of time buttons looked up in onCreate, because the restore loop walks
	 * times up to this count.
	 */
	private int timeCount = 11;
	private int selectedSpeed;
	/**
	 * Must likewise equal the three speed buttons, since the restore loop clears speeds up to this
	 * count.
	 */
	private int speedCount = 3;
	private Button okButton;
    private Button[] times;
    private Button[] speeds;
    /**
     * One drawable shared by every button; only the button at the selected index in each row shows
     * it.
     */
    private Drawable tick;

    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.circspec);
		
		speeds = new Button[speedCount];
		times = new Button[timeCount];

		okButton = (Button)findViewById(R.id.circOK);
		speeds[0] = (Button)findViewById(R.id.speed_button1);
		speeds[1] = (Button)findViewById(R.id.speed_button2);
		speeds[2] = (Button)findViewById(R.id.speed_button3);
		
		times[0] = (Button)findViewById(R.id.time_button1);
		times[1] = (Button)findViewById(R.id.time_button2);		
		times[2] = (Button)findViewById(R.id.time_button3);
		times[3] = (Button)findViewById(R.id.time_button4);
		times[4] = (Button)findViewById(R.id.time_button5);
		times[5] = (Button)findViewById(R.id.time_button6);
		times[6] = (Button)findViewById(R.id.time_button7);
		times[7] = (Button)findViewById(R.id.time_button8);
		times[8] = (Button)findViewById(R.id.time_button9);
		times[9] = (Button)findViewById(R.id.time_button10);
		times[10] = (Button)findViewById(R.id.time_button11);
		
		// Multiplying the background by light grey tints the OK button without replacing its
		// background drawable.
		okButton.getBackground().setColorFilter(getResources().getColor(R.color.lightgrey), PorterDuff.Mode.MULTIPLY);
		
		tick = getResources().getDrawable(R.drawable.navigation_accept);
		// setCompoundDrawables draws with the bounds already set on the drawable, so without this
		// 32 by 32 box the tick would have no size.
		tick.setBounds(0, 0, 32, 32);
		
    	final Bundle extras = getIntent().getExtras();
    	// With no extras both indices keep their default of 0, so the first time and first speed
    	// buttons start ticked.
    	if(extras != null)
    	{
    		selectedTime = extras.getInt("selectedTime");
    		timeCount = 11;
    		selectedSpeed = extras.getInt("selectedSpeed");
    		speedCount = 3;
    	}
    	// The extras must hold a speed from 0 to 2 and a time from 0 to 10; a speed of 3, for
    	// example, throws ArrayIndexOutOfBoundsException here.
    	speeds[selectedSpeed].setCompoundDrawables(null, null, tick, null);
		times[selectedTime].setCompoundDrawables(null, null, tick, null);
    	
    	// The result uses the keys "time" and "pace", not the keys read from the incoming extras,
    	// so the caller must read those names.
    	okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent data = new Intent();
				Bundle timePace = new Bundle();
				timePace.putInt("time", selectedTime);
				timePace.putInt("pace", selectedSpeed);
				data.putExtras(timePace);
				setResult(RESULT_OK, data);
				finish();	
			}
		});
    	
    	// Order matters: the old button is cleared while selectedSpeed still points to it, and
    	// only then does the index change. Clicking the button that is already chosen clears and
    	// re-adds the same tick, so it stays.
    	speeds[0].setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				speeds[selectedSpeed].setCompoundDrawables(null, null, null, null);
				selectedSpeed = 0;
				speeds[selectedSpeed].setCompoundDrawables(null, null, tick, null);
			}
		});
    	
    	speeds[1].setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				speeds[selectedSpeed].setCompoundDrawables(null, null, null, null);
				selectedSpeed = 1;
				speeds[selectedSpeed].setCompoundDrawables(null, null, tick, null);
			}
		});
    	
    	speeds[2].setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				speeds[selectedSpeed].setCompoundDrawables(null, null, null, null);
				selectedSpeed = 2;
				speeds[selectedSpeed].setCompoundDrawables(null, null, tick, null);
			}
		});
    	
    	// Time buttons follow the same clear, reassign, tick order; moving from 4 to 7, for
    	// example, removes the tick from times[4] and puts it on times[7].
    	times[0].setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				times[selectedTime].setCompoundDrawables(null, null, null, null);
				selectedTime = 0;
				times[selectedTime].setCompoundDrawables(null, null, tick, null);  
			}
		});
    	
    	times[1].setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				times[selectedTime].setCompoundDrawables(null, null, null, null);
				selectedTime = 1;
				times[selectedTime].setCompoundDrawables(null, null, tick, null);
			}
		});
    	
    	times[2].setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				times[selectedTime].setCompoundDrawables(null, null, null, null);
				selectedTime = 2;
				times[selectedTime].setCompoundDrawables(null, null, tick, null);
			}
		});
    	
    	times[3].setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				times[selectedTime].setCompoundDrawables(null, null, null, null);
				selectedTime = 3;

				times[selectedTime].setCompoundDrawables(null, null, tick, null);
			}
		});
    	
    	times[4].setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				times[selectedTime].setCompoundDrawables(null, null, null, null);
				selectedTime = 4;

				times[selectedTime].setCompoundDrawables(null, null, tick, null);
			}
		});
    	
    	times[5].setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				times[selectedTime].setCompoundDrawables(null, null, null, null);
				selectedTime = 5;
				times[selectedTime].setCompoundDrawables(null, null, tick, null);
			}
		});
    	
    	times[6].setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				times[selectedTime].setCompoundDrawables(null, null, null, null);
				selectedTime = 6;
				times[selectedTime].setCompoundDrawables(null, null, tick, null);
			}
		});
    	
    	times[7].setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				times[selectedTime].setCompoundDrawables(null, null, null, null);
				selectedTime = 7;
				times[selectedTime].setCompoundDrawables(null, null, tick, null);
			}
		});
    	
    	times[8].setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				times[selectedTime].setCompoundDrawables(null, null, null, null);
				selectedTime = 8;
				times[selectedTime].setCompoundDrawables(null, null, tick, null);
			}
		});
    	
    	times[9].setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				times[selectedTime].setCompoundDrawables(null, null, null, null);
				selectedTime = 9;
				times[selectedTime].setCompoundDrawables(null, null, tick, null);
			}
		});
    	
    	times[10].setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				times[selectedTime].setCompoundDrawables(null, null, null, null);
				selectedTime = 10;
				times[selectedTime].setCompoundDrawables(null, null, tick, null);
			}
		});
    }
    
    /**
     * The counts are saved with the indices because onRestoreInstanceState uses them as loop
     * bounds.
     */
    public void onSaveInstanceState(Bundle outState) {
    	outState.putInt("selectedTime", selectedTime);
    	outState.putInt("timeCount", timeCount);
    	outState.putInt("selectedSpeed", selectedSpeed);
    	outState.putInt("speedCount", speedCount);
    	super.onSaveInstanceState(outState);
    }
    
    /**
     * Runs after onCreate, which has already ticked the choice taken from the intent extras.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	selectedTime = savedInstanceState.getInt("selectedTime");
    	timeCount = savedInstanceState.getInt("timeCount");
    	selectedSpeed = savedInstanceState.getInt("selectedSpeed");
    	speedCount = savedInstanceState.getInt("speedCount");
		// Every tick is cleared first so that only the restored choices stay marked; otherwise the
		// tick from the extras and the restored tick could both show.
		for(int i = 0; i < timeCount; i++)
		{
			times[i].setCompoundDrawables(null, null, null, null);
		}
		for(int i = 0; i < speedCount; i++)
		{
			speeds[i].setCompoundDrawables(null, null, null, null);
		}
		speeds[selectedSpeed].setCompoundDrawables(null, null, tick, null);
		times[selectedTime].setCompoundDrawables(null, null, tick, null);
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
		// Each handled item falls through to return true below; any other item goes to the base
		// class.
		switch (item.getItemId())
		{
		case R.id.menu_walk:
			/** walk - goes to the route spec activity */
			Intent intentRouteSpec = new Intent ("com.talrivex.HLLROUTESPEC");
			// FLAG_ACTIVITY_CLEAR_TOP finishes the activities above the route spec screen when it
			// is already in the task, instead of stacking a new copy on top.
			intentRouteSpec.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentRouteSpec);
			break;
		case R.id.menu_feedback:
			/** feedback - generates an email intent */
			EmailHelper emailHelper = new EmailHelper();
		    // EmailHelper only builds the send intent; the chooser lets the user pick the mail
		    // app.
		    startActivity(Intent.createChooser(emailHelper.sendEmail(getResources().getString(R.string.app_versionName)), "Email"));		
			break;
	    case R.id.menu_about:
	    	/** about - displays the ABOUT text */
			String title = "About";
			// The text display screen receives just a title extra, "About".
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
