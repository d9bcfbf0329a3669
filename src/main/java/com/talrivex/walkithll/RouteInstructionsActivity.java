/*
 * Shows a walking route's instructions as a scrolling list under a one-line summary of distance,
 * medium-pace time and calories, all read from the launching intent's extras in onCreate. The
 * instruction arrays and count go to the list adapter. The distance, step, calorie, time and CO2
 * strings are kept in fields so they can be forwarded unchanged to the statistics screen. Tapping
 * an instruction hands its list position back to the caller as the result and closes the screen,
 * while the top button closes it with no result set. The options menu offers a new walk, the About
 * page and an email chooser for feedback.
 */
package com.talrivex.walkithll;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

// Displays the full instruction set in a list with streets and decisions to take and distance between
public class RouteInstructionsActivity extends Activity{

	private ListView instructionList;
	private Button goBackButton;
	private ImageButton dirnStats;
	private TextView summaryStatsText;
	private String[] road;
	private int[] turn;
	private String[] turnText;
	private String[] heading;
	private String[] distance;
	private String[] poi;
	private int[] routeNodes;
	private int listIndex;
	private int numInstrucs;
	private InstructionListAdapter adapter;
	private String miles;
	private String kmetres;
	private int numSteps;
	
	private String fastCals;
	private String mediumCals;
	private String slowCals;
	
	private String fastTime;
	private String mediumTime;
	private String slowTime;
	
	private String tubeCo2;
	private String busCo2;
	private String carCo2;
	private String taxiCo2;
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because the framework rejects window features requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.routeinstructions);

		// menu button at the top = go back to where we came from
		goBackButton = (Button)findViewById(R.id.dirnsBack);

		Drawable drawable = goBackButton.getBackground();
		// MULTIPLY blends the light grey into the existing background, darkening it while keeping
		// its shape and shading; the stats button below gets the same tint.
		drawable.setColorFilter(getResources().getColor(R.color.lightgrey), PorterDuff.Mode.MULTIPLY);

		dirnStats = (ImageButton)findViewById(R.id.buttonDirnStats);
		Drawable dirnStatsImage = dirnStats.getBackground();
		dirnStatsImage.setColorFilter(getResources().getColor(R.color.lightgrey), PorterDuff.Mode.MULTIPLY);
		
		instructionList = (ListView)findViewById(R.id.instruc_list);
		summaryStatsText = (TextView) findViewById(R.id.summaryStatsText);
		
		// get  the info passed from the walk route map
		Bundle extras = getIntent().getExtras();

		// Without extras every field keeps its Java default (null arrays and strings, zero counts
		// and index), and those defaults are passed to the adapter and summary as they are.
		if(extras != null) {
			listIndex = extras.getInt("listIndex");
			numInstrucs = extras.getInt("numInstrucs");
			
			road = extras.getStringArray("roadName");
			turn = extras.getIntArray("turnEnum");
			turnText = extras.getStringArray("turnText"); // initial instruction in full text (eg turn x onto y then walk 300m)
			heading = extras.getStringArray("heading"); // heading if walking straight on (eg 043)
			distance = extras.getStringArray("distance");
			poi = extras.getStringArray("poi");
			routeNodes = extras.getIntArray("routeNodes");
			
			miles = extras.getString("miles");
			kmetres = extras.getString("kmetres");
			numSteps = extras.getInt("numSteps");
			
			fastCals = extras.getString("fastCals");
			mediumCals = extras.getString("mediumCals");
			slowCals = extras.getString("slowCals");
			
			fastTime = extras.getString("fastTime");
			mediumTime = extras.getString("mediumTime");
			slowTime = extras.getString("slowTime");
			
			tubeCo2 = extras.getString("tubeCo2");
			busCo2 = extras.getString("busCo2");
			carCo2 = extras.getString("carCo2");
			taxiCo2 = extras.getString("taxiCo2");
			
		}

		adapter = new InstructionListAdapter(this,road, turn, turnText, distance, poi, numInstrucs);
		instructionList.setAdapter(adapter);
		// Scrolls so the entry at listIndex is in view when the screen opens; an index of 0 leaves
		// the list at its start.
		instructionList.setSelection(listIndex);

		// Set the summary stats for the route
		String baseStatsString = "<small>"
				+miles
				+ ", "
				+mediumTime
				+" (medium), "
				+mediumCals
				+"</small>";

		// The small tag makes Html.fromHtml render the summary at reduced size; for example "1.2
		// miles", "25 mins" and "110 kcal" give "1.2 miles, 25 mins (medium), 110 kcal".
		Spanned baseStatsSpanned = Html.fromHtml(baseStatsString);

		summaryStatsText.setText(baseStatsSpanned);
		
		goBackButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{
				// Finishing without setResult leaves the result code as RESULT_CANCELED, so the
				// caller can tell a plain close from a picked instruction.
				finish();
			}
		});

		dirnStats.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{
				// Launched by an action string, so whichever activity declares this action in its
				// intent filter is started.
				Intent i = new Intent("com.talrivex.HLLSTATISTICS");

				Bundle instructions = new Bundle();
				// whereFrom tells the statistics screen it was opened from the directions list,
				// using a resource integer as the code.
				instructions.putInt("whereFrom", getResources().getInteger(R.integer.STATS_FROM_DIRECTIONS));

				// The keys below are the same ones read in onCreate, and all thirteen summary
				// values are copied across unchanged.
				instructions.putString("miles", miles);
				instructions.putString("kmetres", kmetres);
				instructions.putInt("numSteps", numSteps);
				
				instructions.putString("fastCals", fastCals);
				instructions.putString("mediumCals", mediumCals);
				instructions.putString("slowCals", slowCals);
				
				instructions.putString("fastTime", fastTime);
				instructions.putString("mediumTime", mediumTime);
				instructions.putString("slowTime", slowTime);
				
				instructions.putString("tubeCo2", tubeCo2);
				instructions.putString("busCo2", busCo2);
				instructions.putString("carCo2", carCo2);
				instructions.putString("taxiCo2", taxiCo2);
				
				i.putExtras(instructions);
				startActivity(i);

			}
		});
		
		// Return the selected instruction index to the caller
		instructionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Intent data = new Intent();
				// The position travels as the data URI's text: tapping the fourth row gives
				// position 3 and data "3", which the caller can parse back to an int.
				data.setData(Uri.parse(Integer.toString(position)));
				// setResult must come before finish so the result is delivered when the activity
				// closes.
				setResult(RESULT_OK, data);
				finish();
			}


		});

	}

	/**
	 * Inflates the same action menu used by the mode screen; returning true makes the menu show.
	 */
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
			// CLEAR_TOP closes any activities above an existing route-spec screen in the task, so
			// this list is removed from the back stack instead of staying under a new copy.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return true;
		case R.id.menu_about:
			String message = "About";
			// The text display screen picks its asset page from the title, so "About" here must
			// match the string it compares against.
			Intent intnt = new Intent("com.talrivex.HLLTEXTDISPLAY");
			Bundle data = new Bundle();
			data.putString("title",message);
			intnt.putExtras(data);
			startActivity(intnt); 
			return true;
		case R.id.menu_feedback:
			EmailHelper emailHelper = new EmailHelper();
			// The version name is passed to EmailHelper.sendEmail, and the returned intent is
			// wrapped in a chooser titled Email so the user picks the sending app.
			Intent emailIntent = emailHelper.sendEmail(getResources().getString(R.string.app_versionName));
			startActivity(Intent.createChooser(emailIntent, "Email"));
			return true;
		default:
			// Unhandled items fall through to the default handling.
			return super.onOptionsItemSelected(item);
		}
	}
}
