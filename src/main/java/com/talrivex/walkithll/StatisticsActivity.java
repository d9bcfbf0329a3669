/*
 * Shows the statistics for a walk: distance, step count, calories, time and carbon saving, each as
 * text that the launching screen has already formatted and passed in as intent extras. onCreate
 * reads the extras, then loads four selection indexes from a private preferences file, shows the
 * chosen variant of each statistic and highlights its button. It then wires click listeners that
 * switch variants and update those same index fields, which onStop writes back so the next visit
 * opens with the same choices. Each shown string is split at its spaces so that numbers are drawn
 * large and units small.
 */
package com.talrivex.walkithll;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class StatisticsActivity extends Activity {
	/**
	 * Name of the preferences file holding the four selection indexes; onCreate reads it and
	 * onStop writes it, using the same key strings.
	 */
	public static String PREFS_FILE = "walkithllStatistics";
	private SharedPreferences m_Prefs;
	/**
	 * Code for the screen that launched this one; it is used only to choose the back button's
	 * label.
	 */
	private int whereFrom;
	private Button goBackButton;
	private Button statsMiles;
	private Button statsKilometres;
	private Button statsTimeSlow;
	private Button statsTimeMedium;	
	private Button statsTimeFast;
	private Button statsCarbonBus;
	private Button statsCarbonTaxi;
	private Button statsCarbonCar;
	private Button statsCarbonTube;
	private Button statsCalsSlow;
	private Button statsCalsMedium;	
	private Button statsCalsFast;
	private TextView statsDistMilesKms;
	private TextView statsDistSteps;
	private TextView statsValueCalories;
	private TextView statsValueTime;
	private TextView statsValueCarbon;
	/**
	 * Display strings taken from the launching intent. They are kept as fields because the click
	 * listeners set them again after onCreate has returned. The sizing code expects each one to
	 * read as a value, a space, then a unit.
	 */
	private String miles;
	private String kmetres;
	private String fastCals;
	private String mediumCals;
	private String slowCals;
	private String fastTime;
	private String mediumTime;
	private String slowTime;
	private int numSteps = 0;
	private String busCo2;
	private String taxiCo2;
	private String carCo2;
	private String tubeCo2;
	
	// Used to store the values of the button preferences when the activity stops.
	private int distStats = 0;  // miles
	/**
	 * Initial values match the preference defaults in onCreate, and onCreate overwrites all four
	 * before anything is shown, so these only matter before onCreate runs.
	 */
	private int calStats  = 1;  // medium
	private int timeStats = 1;  // medium
	private int carbonStats = 2; // car
	
	/**
	 * Text sizes in density-independent pixels, because each AbsoluteSizeSpan is built with dip
	 * set to true; valueSize is for numbers and unitSize for units.
	 */
	int valueSize = 36;
	int unitSize = 16;

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.statistics);

		goBackButton = (Button)findViewById(R.id.statsBack);
        // MULTIPLY blends light grey into the button's existing background drawable, tinting it
        // without replacing it.
        goBackButton.getBackground().setColorFilter(getResources().getColor(R.color.lightgrey), PorterDuff.Mode.MULTIPLY);
		statsDistMilesKms = (TextView)findViewById(R.id.statsDistMilesKms);
		statsDistSteps = (TextView)findViewById(R.id.statsDistSteps);
		
		statsValueCalories = (TextView)findViewById(R.id.statsValueCalories);
		statsValueTime = (TextView)findViewById(R.id.statsValueTime);
		statsValueCarbon = (TextView)findViewById(R.id.statsValueCarbon);
		statsMiles = (Button)findViewById(R.id.statsMiles);
		statsKilometres = (Button)findViewById(R.id.statsKilometres);
		statsCalsSlow = (Button)findViewById(R.id.statsCalsSlow);
		statsCalsMedium = (Button)findViewById(R.id.statsCalsMedium);	
		statsCalsFast = (Button)findViewById(R.id.statsCalsFast);
		statsTimeSlow = (Button)findViewById(R.id.statsTimeSlow);
		statsTimeMedium = (Button)findViewById(R.id.statsTimeMedium);	
		statsTimeFast = (Button)findViewById(R.id.statsTimeFast);
		statsCarbonBus = (Button)findViewById(R.id.statsCarbonBus);
		statsCarbonTaxi = (Button)findViewById(R.id.statsCarbonTaxi);	
		statsCarbonCar = (Button)findViewById(R.id.statsCarbonCar);
		statsCarbonTube = (Button)findViewById(R.id.statsCarbonTube);

		//Retrieve the values from the incoming intent.
		Bundle extras = getIntent().getExtras();	
		// The launching intent must carry extras. The origin code is compared with an integer
		// resource, so the caller and this screen share one value.
		whereFrom = extras.getInt("whereFrom");
		if (whereFrom == getResources().getInteger(R.integer.STATS_FROM_OVERVIEW)) {
			// Have been called from the overview activity.
			goBackButton.setText(getResources().getString(R.string.btn_stats_back_overview));
		} else {
			// Have been called from the directions activity.
			goBackButton.setText(getResources().getString(R.string.btn_stats_back_directions));
		}		
        
		// Keys must match the ones the launching screen uses; a missing key comes back as null
		// from getString.
		miles = extras.getString("miles");
		kmetres = extras.getString("kmetres");
		fastCals = extras.getString("fastCals");
		mediumCals = extras.getString("mediumCals");
		slowCals = extras.getString("slowCals");
		fastTime = extras.getString("fastTime");
		mediumTime = extras.getString("mediumTime");
		slowTime = extras.getString("slowTime");
		// getInt falls back to 0 when the key is absent, so a missing step count shows as zero
		// steps.
		numSteps = extras.getInt("numSteps");
		tubeCo2 = extras.getString("tubeCo2");
		busCo2 = extras.getString("busCo2");		
		carCo2 = extras.getString("carCo2");
		taxiCo2 = extras.getString("taxiCo2");
		
		// Private mode keeps the file to this app; its keys are the same four that onStop writes.
		m_Prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		// If no values to be retrieved from the preference file, set to default values;
		// 0=Miles, 1=Kilometres, 0=slow calories, 1=medium calories, 1=medium time,
		// 2=car carbon saving.
		distStats = m_Prefs.getInt("distStats",0);
		// Index meaning per group: distance 0 miles, 1 kilometres; calories and time 0 slow, 1
		// medium, 2 fast; carbon 0 bus, 1 taxi, 2 car, 3 tube.
		calStats = m_Prefs.getInt("calStats",1);
		timeStats = m_Prefs.getInt("timeStats",1);
		carbonStats = m_Prefs.getInt("carbonStats",2);

		// Set up the distance display.
		switch(distStats){
		// Only the selected button is turned white here; the other keeps its layout colour. A
		// stored index matching no case leaves the layout's text and no button highlighted.
		case 0:
			statsDistMilesKms.setText(miles);
			statsMiles.setTextColor(getResources().getColor(R.color.white));
			break;
		case 1:
			statsDistMilesKms.setText(kmetres);
			statsKilometres.setTextColor(getResources().getColor(R.color.white));
			break;
		}
		// Set the units smaller.
		Spannable span = (Spannable) statsDistMilesKms.getText();
		// The cast requires the view to hold its text as a Spannable. For "2.5 miles", pos is 3
		// and textLen is 9, so "2.5" (0 to 3) gets 36 dip and "miles" (4 to 9) gets 16 dip. The
		// space itself gets no span.
		String span_text = statsDistMilesKms.getText().toString();
		int pos = span_text.indexOf(" ");
        int textLen = span_text.length();
		span.setSpan(new AbsoluteSizeSpan(valueSize,true), 0, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new AbsoluteSizeSpan(unitSize,true), pos + 1, textLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// The step text is built here with one space, so it always splits cleanly: "1234 steps"
		// gives pos 4 and textLen 10.
		statsDistSteps.setText(String.valueOf(numSteps) + " steps");
		span = (Spannable) statsDistSteps.getText();
		span_text = statsDistSteps.getText().toString();
		pos = span_text.indexOf(" ");
		textLen = span_text.length();
		span.setSpan(new AbsoluteSizeSpan(valueSize,true), 0, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new AbsoluteSizeSpan(unitSize,true), pos + 1, textLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		// Set up the calories display.
		switch(calStats){
		// The index picks the calorie string and the button to highlight, following the same slow,
		// medium, fast order as time.
		case 0:
			statsValueCalories.setText(slowCals);
			statsCalsSlow.setTextColor(getResources().getColor(R.color.white));
			break;
		case 1:
			statsValueCalories.setText(mediumCals);
			statsCalsMedium.setTextColor(getResources().getColor(R.color.white));
			break;
		case 2:
			statsValueCalories.setText(fastCals);
			statsCalsFast.setTextColor(getResources().getColor(R.color.white));
			break;
		}
		// Set the units smaller.
		span = (Spannable) statsValueCalories.getText();
		// The same value and unit split as distance: everything before the first space is large,
		// everything after it is small.
		span_text = statsValueCalories.getText().toString();
		pos = span_text.indexOf(" ");
        textLen = span_text.length();
		span.setSpan(new AbsoluteSizeSpan(valueSize,true), 0, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new AbsoluteSizeSpan(unitSize,true), pos + 1, textLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		// Set up the time display.
		switch(timeStats){
		// The same slow, medium, fast indexes as calories, but the time text is sized by the
		// multi-space logic below.
		case 0:
			statsValueTime.setText(slowTime);
			statsTimeSlow.setTextColor(getResources().getColor(R.color.white));
			break;
		case 1:
			statsValueTime.setText(mediumTime);
			statsTimeMedium.setTextColor(getResources().getColor(R.color.white));
			break;
		case 2:
			statsValueTime.setText(fastTime);
			statsTimeFast.setTextColor(getResources().getColor(R.color.white));
			break;
		}
		// Set the units smaller. This code works on the assumption of there being two spaces
		// in the display: the end of the hours and the end of the minutes; a further space
		// between the minutes and units is added.
		span = (Spannable) statsValueTime.getText();
		span_text = statsValueTime.getText().toString();
		int pos3;
		// For "1 hr 20 mins", pos1 is 1, pos2 is 4, pos3 is 7 and the length is 12. The spans are
		// "1" large (0 to 1), "hr" small (2 to 4), "20" large (5 to 7) and "mins" small (8 to 12).
		int pos1 = span_text.indexOf(" ");
		if (pos1 == -1) {
			// A span from 0 to 0 covers no characters, so the size set in the layout stays in
			// effect for the whole text.
			span.setSpan(new AbsoluteSizeSpan(valueSize,true), 0, 0, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			int textLength = span_text.length();
			span.setSpan(new AbsoluteSizeSpan(valueSize,true), 0, pos1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			int pos2 = span_text.indexOf(" ", pos1+1);
			// With one space, as in "45 mins", pos1 is 2: "45" (0 to 2) is large and "mins" (3 to
			// 7) is small.
			if (pos2 == -1) {
				span.setSpan(new AbsoluteSizeSpan(unitSize,true), pos1 + 1, textLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {		
				span.setSpan(new AbsoluteSizeSpan(unitSize,true), pos1 + 1, pos2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The third space is searched only after the second, so two-space text must carry
				// the further space between minutes and units that the comment above describes.
				pos3 = span_text.indexOf(" ", pos2+1);
				span.setSpan(new AbsoluteSizeSpan(valueSize,true), pos2 + 1, pos3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new AbsoluteSizeSpan(unitSize,true), pos3 + 1, textLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		// Set up the carbon saving display.
		switch(carbonStats){
		// The carbon index has four cases. Each one sets the matching string and whitens only that
		// button.
		case 0:
			statsValueCarbon.setText(busCo2);
			statsCarbonBus.setTextColor(getResources().getColor(R.color.white));
			break;
		case 1:
			statsValueCarbon.setText(taxiCo2);
			statsCarbonTaxi.setTextColor(getResources().getColor(R.color.white));
			break;
		case 2:
			statsValueCarbon.setText(carCo2);
			statsCarbonCar.setTextColor(getResources().getColor(R.color.white));
			break;
		case 3:
			statsValueCarbon.setText(tubeCo2);
			statsCarbonTube.setTextColor(getResources().getColor(R.color.white));
			break;
		}
		// Set the units smaller.
		span = (Spannable) statsValueCarbon.getText();
		// The carbon text is split at its first space in the same way as distance and calories.
		span_text = statsValueCarbon.getText().toString();
		pos = span_text.indexOf(" ");
        textLen = span_text.length();
		span.setSpan(new AbsoluteSizeSpan(valueSize,true), 0, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new AbsoluteSizeSpan(unitSize,true), pos + 1, textLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		//********** Button listners ************
		goBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Finishing returns to whichever screen launched this one; onStop then runs and
				// saves the current selections.
				finish();
			}
		});	
		//********** Distance buttons ************
		statsMiles.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				// Updating the field means onStop saves this choice. setText replaces the text
				// with a new value before styling, so earlier spans do not stay in place.
				distStats = 0;
				statsDistMilesKms.setText(miles);
				Spannable span = (Spannable) statsDistMilesKms.getText();
				String span_text = statsDistMilesKms.getText().toString();
				int pos = span_text.indexOf(" ");
			    int textLen = span_text.length();
				span.setSpan(new AbsoluteSizeSpan(valueSize,true), 0, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new AbsoluteSizeSpan(unitSize,true), pos + 1, textLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Highlighting works as a pair: the chosen button is whitened and the other
				// darkened, so exactly one distance button is white after a click.
				statsMiles.setTextColor(getResources().getColor(R.color.white));
				statsKilometres.setTextColor(getResources().getColor(R.color.black));
			}
		});	
		// Mirrors the miles listener with index 1 and the kilometre string, swapping the two
		// button colours the other way.
		statsKilometres.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				distStats = 1;
				statsDistMilesKms.setText(kmetres);
				Spannable span = (Spannable) statsDistMilesKms.getText();
				String span_text = statsDistMilesKms.getText().toString();
				int pos = span_text.indexOf(" ");
			    int textLen = span_text.length();
				span.setSpan(new AbsoluteSizeSpan(valueSize,true), 0, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new AbsoluteSizeSpan(unitSize,true), pos + 1, textLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				statsKilometres.setTextColor(getResources().getColor(R.color.white));
				statsMiles.setTextColor(getResources().getColor(R.color.black));
			}
		});
		//********** Calories buttons ************
		statsCalsSlow.setOnClickListener(new View.OnClickListener(){
			// Each calorie listener stores its index, shows its string with the value and unit
			// split, then sets all three buttons so only its own is white.
			public void onClick(View v) {
				
				calStats = 0;
				statsValueCalories.setText(slowCals);
				Spannable span = (Spannable) statsValueCalories.getText();
				String span_text = statsValueCalories.getText().toString();
				int pos = span_text.indexOf(" ");
			    int textLen = span_text.length();
				span.setSpan(new AbsoluteSizeSpan(valueSize,true), 0, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new AbsoluteSizeSpan(unitSize,true), pos + 1, textLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				statsCalsSlow.setTextColor(getResources().getColor(R.color.white));
				statsCalsMedium.setTextColor(getResources().getColor(R.color.black));
				statsCalsFast.setTextColor(getResources().getColor(R.color.black));
			}
		});	
		// Medium calories, index 1; the colour pattern is black, white, black.
		statsCalsMedium.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				calStats = 1;
				statsValueCalories.setText(mediumCals);
				Spannable span = (Spannable) statsValueCalories.getText();
				String span_text = statsValueCalories.getText().toString();
				int pos = span_text.indexOf(" ");
			    int textLen = span_text.length();
				span.setSpan(new AbsoluteSizeSpan(valueSize,true), 0, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new AbsoluteSizeSpan(unitSize,true), pos + 1, textLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				statsCalsSlow.setTextColor(getResources().getColor(R.color.black));
				statsCalsMedium.setTextColor(getResources().getColor(R.color.white));
				statsCalsFast.setTextColor(getResources().getColor(R.color.black));
			}
		});	
		// Fast calories, index 2; the colour pattern is black, black, white.
		statsCalsFast.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				calStats = 2;
				statsValueCalories.setText(fastCals);
				Spannable span = (Spannable) statsValueCalories.getText();
				String span_text = statsValueCalories.getText().toString();
				int pos = span_text.indexOf(" ");
			    int textLen = span_text.length();
				span.setSpan(new AbsoluteSizeSpan(valueSize,true), 0, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new AbsoluteSizeSpan(unitSize,true), pos + 1, textLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				statsCalsSlow.setTextColor(getResources().getColor(R.color.black));
				statsCalsMedium.setTextColor(getResources().getColor(R.color.black));
				statsCalsFast.setTextColor(getResources().getColor(R.color.white));
			}
		});
		//****************** Time buttons ***************
		statsTimeSlow.setOnClickListener(new View.OnClickListener(){
			// Slow time, index 0. The spans are rebuilt on fresh text, and then all three time
			// buttons are recoloured.
			public void onClick(View v) {
				
				timeStats = 0;
				statsValueTime.setText(slowTime);
				Spannable span = (Spannable) statsValueTime.getText();
				String span_text = statsValueTime.getText().toString();
				// This repeats the time sizing from onCreate, except that pos1 is reused for the
				// third space. As in onCreate, text with no space keeps the layout's size. The
				// three time listeners must stay in step with onCreate and with each other.
				int pos1 = span_text.indexOf(" ");
			    int textLen = span_text.length();
				if (pos1 != -1) {
					span.setSpan(new AbsoluteSizeSpan(valueSize,true), 0, pos1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					int pos2 = span_text.indexOf(" ", pos1 + 1);
					if (pos2 == -1) {
						span.setSpan(new AbsoluteSizeSpan(unitSize,true), pos1 + 1, textLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						span.setSpan(new AbsoluteSizeSpan(unitSize,true), pos1 + 1, pos2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						pos1 = span_text.indexOf(" ", pos2 + 1);
						span.setSpan(new AbsoluteSizeSpan(valueSize,true), pos2 + 1, pos1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						span.setSpan(new AbsoluteSizeSpan(unitSize,true), pos1 + 1, textLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
				
				statsTimeSlow.setTextColor(getResources().getColor(R.color.white));
				statsTimeMedium.setTextColor(getResources().getColor(R.color.black));
				statsTimeFast.setTextColor(getResources().getColor(R.color.black));
			}
		});	
		// Medium time, index 1; it uses the same sizing as the slow listener, with only the middle
		// button white.
		statsTimeMedium.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				timeStats = 1;
				statsValueTime.setText(mediumTime);
				Spannable span = (Spannable) statsValueTime.getText();
				String span_text = statsValueTime.getText().toString();
				int pos1 = span_text.indexOf(" ");
			    int textLen = span_text.length();
				if (pos1 != -1) {
					span.setSpan(new AbsoluteSizeSpan(valueSize,true), 0, pos1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					int pos2 = span_text.indexOf(" ", pos1 + 1);
					if (pos2 == -1) {
						span.setSpan(new AbsoluteSizeSpan(unitSize,true), pos1 + 1, textLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						span.setSpan(new AbsoluteSizeSpan(unitSize,true), pos1 + 1, pos2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						pos1 = span_text.indexOf(" ", pos2 + 1);
						span.setSpan(new AbsoluteSizeSpan(valueSize,true), pos2 + 1, pos1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						span.setSpan(new AbsoluteSizeSpan(unitSize,true), pos1 + 1, textLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
				statsTimeSlow.setTextColor(getResources().getColor(R.color.black));
				statsTimeMedium.setTextColor(getResources().getColor(R.color.white));
				statsTimeFast.setTextColor(getResources().getColor(R.color.black));
			}
		});	
		// Fast time, index 2; it uses the same sizing, with only the fast button white.
		statsTimeFast.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				timeStats = 2;
				statsValueTime.setText(fastTime);
				Spannable span = (Spannable) statsValueTime.getText();
				String span_text = statsValueTime.getText().toString();
				int pos1 = span_text.indexOf(" ");
			    int textLen = span_text.length();
				if (pos1 != -1) {
					span.setSpan(new AbsoluteSizeSpan(valueSize,true), 0, pos1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					int pos2 = span_text.indexOf(" ", pos1 + 1);
					if (pos2 == -1) {
						span.setSpan(new AbsoluteSizeSpan(unitSize,true), pos1 + 1, textLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						span.setSpan(new AbsoluteSizeSpan(unitSize,true), pos1 + 1, pos2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						pos1 = span_text.indexOf(" ", pos2 + 1);
						span.setSpan(new AbsoluteSizeSpan(valueSize,true), pos2 + 1, pos1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						span.setSpan(new AbsoluteSizeSpan(unitSize,true), pos1 + 1, textLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
				statsTimeSlow.setTextColor(getResources().getColor(R.color.black));
				statsTimeMedium.setTextColor(getResources().getColor(R.color.black));
				statsTimeFast.setTextColor(getResources().getColor(R.color.white));
			}
		});
		//********* Carbon saving buttons ************
		statsCarbonBus.setOnClickListener(new View.OnClickListener(){
			// Each carbon listener stores its index 0 to 3, shows the matching string with its
			// unit made small, and sets all four buttons so only its own is white.
			public void onClick(View v) {
				
				carbonStats = 0;
				statsValueCarbon.setText(busCo2);
				Spannable span = (Spannable) statsValueCarbon.getText();
				String span_text = statsValueCarbon.getText().toString();
				int pos = span_text.indexOf(" ");
			    int textLen = span_text.length();
				span.setSpan(new AbsoluteSizeSpan(valueSize,true), 0, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new AbsoluteSizeSpan(unitSize,true), pos + 1, textLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				statsCarbonBus.setTextColor(getResources().getColor(R.color.white));
				statsCarbonTaxi.setTextColor(getResources().getColor(R.color.black));
				statsCarbonCar.setTextColor(getResources().getColor(R.color.black));
				statsCarbonTube.setTextColor(getResources().getColor(R.color.black));
			}
		});	
		// Taxi, index 1; the second of the four buttons is whitened.
		statsCarbonTaxi.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				carbonStats = 1;
				statsValueCarbon.setText(taxiCo2);
				Spannable span = (Spannable) statsValueCarbon.getText();
				String span_text = statsValueCarbon.getText().toString();
				int pos = span_text.indexOf(" ");
			    int textLen = span_text.length();
				span.setSpan(new AbsoluteSizeSpan(valueSize,true), 0, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new AbsoluteSizeSpan(unitSize,true), pos + 1, textLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				statsCarbonBus.setTextColor(getResources().getColor(R.color.black));
				statsCarbonTaxi.setTextColor(getResources().getColor(R.color.white));
				statsCarbonCar.setTextColor(getResources().getColor(R.color.black));
				statsCarbonTube.setTextColor(getResources().getColor(R.color.black));
			}
		});	
		// Car, index 2, which is also the default when no preference has been saved.
		statsCarbonCar.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				carbonStats = 2;
				statsValueCarbon.setText(carCo2);
				Spannable span = (Spannable) statsValueCarbon.getText();
				String span_text = statsValueCarbon.getText().toString();
				int pos = span_text.indexOf(" ");
			    int textLen = span_text.length();
				span.setSpan(new AbsoluteSizeSpan(valueSize,true), 0, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new AbsoluteSizeSpan(unitSize,true), pos + 1, textLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				statsCarbonBus.setTextColor(getResources().getColor(R.color.black));
				statsCarbonTaxi.setTextColor(getResources().getColor(R.color.black));
				statsCarbonCar.setTextColor(getResources().getColor(R.color.white));
				statsCarbonTube.setTextColor(getResources().getColor(R.color.black));
			}
		});
		// Tube, index 3; the last of the four buttons is whitened.
		statsCarbonTube.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				carbonStats = 3;
				statsValueCarbon.setText(tubeCo2);
				Spannable span = (Spannable) statsValueCarbon.getText();
				String span_text = statsValueCarbon.getText().toString();
				int pos = span_text.indexOf(" ");
			    int textLen = span_text.length();
				span.setSpan(new AbsoluteSizeSpan(valueSize,true), 0, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new AbsoluteSizeSpan(unitSize,true), pos + 1, textLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				statsCarbonBus.setTextColor(getResources().getColor(R.color.black));
				statsCarbonTaxi.setTextColor(getResources().getColor(R.color.black));
				statsCarbonCar.setTextColor(getResources().getColor(R.color.black));
				statsCarbonTube.setTextColor(getResources().getColor(R.color.white));
			}
		});	
	}	// onCreate

	/**
	 * This runs whenever the screen stops being visible, including after the back button calls
	 * finish, so the latest selections are stored each time.
	 */
	public void onStop() {
		super.onStop();
		
		// Store the values in the preference file.
		SharedPreferences.Editor ed = m_Prefs.edit();
		ed.putInt("distStats", distStats);
		ed.putInt("calStats", calStats);
		ed.putInt("timeStats", timeStats);
		ed.putInt("carbonStats", carbonStats);
		// commit writes to storage before it returns, so the values are in place before the screen
		// is opened again.
		ed.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu resource is inflated into the supplied menu; returning true makes it show.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.action_menu, menu);
		return true;
	}
	// Action bar callbacks.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {		
		// The walk item is treated as handled, with retVal still true, but does nothing on this
		// screen.
		case R.id.menu_walk:
			break;
		case R.id.menu_feedback:
			// EmailHelper builds the email intent from the app's version name string, and the
			// chooser lets the user pick which app sends it.
			EmailHelper email = new EmailHelper();
			startActivity(Intent.createChooser(email.sendEmail(getResources().getString(R.string.app_versionName)), "Email"));
			break;
		case R.id.menu_about:	
			String title = "About";
			// The about screen is started by action string, not by class, so an activity declaring
			// that action must exist or startActivity throws. Its title travels in the "title"
			// extra.
			Intent intnt = new Intent("com.talrivex.HLLTEXTDISPLAY");
			Bundle textMessage = new Bundle();
			textMessage.putString("title",title);
			intnt.putExtras(textMessage);
			startActivity(intnt);
			break;
		default:
			// Other item ids go to the framework's handling, and its result is returned unchanged.
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

}
