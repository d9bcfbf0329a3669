/*
 * Shows candidate locations passed in the launching intent, grouped under a heading row for each
 * run of one city, and returns the chosen option's index. onCreate reads the options and their
 * cities and builds header-interleaved arrays for MultiLocListAdapter. It also splits each option
 * string into a name, a bracketed relation and an address. Tapping a non-heading row sets
 * RESULT_OK with the index as the intent data and finishes, while Back finishes without setting a
 * result. The options menu opens route search, a feedback email or the About text.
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

public class MultiLocationActivity extends Activity {
	private String location[];
	private String relation[];
	private String address[];
	private boolean header[];
	private String locationResult[];
	private String locationCity[];
	private boolean newCity[];

    private Button backButton;
    private ListView locationList;
    private MultiLocListAdapter adapter;

    private int listIndex;
    private int multiCount;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.multilocation);
		
		backButton = (Button)findViewById(R.id.multiBack);
		locationList = (ListView)findViewById(R.id.multiloc_list);
		
		backButton.getBackground().setColorFilter(
				getResources().getColor(R.color.lightgrey), PorterDuff.Mode.MULTIPLY);
		
		Bundle extras = getIntent().getExtras(); 
    	if (extras != null) {
    		listIndex = extras.getInt("listIndex");
    		multiCount = extras.getInt("multiCount");
    		locationResult = extras.getStringArray("fromtoOptions");
    		locationCity = extras.getStringArray("locationCity");
 		}
    	
    	// each new city gets its own header row in the list
    	int nCity = 0;
    	int nLocns = multiCount;
    	String currCity = "";
    	newCity = new boolean[multiCount];
    	// Only a change from the previous option's city starts a new heading, so a city that
    	// reappears after another gets a second heading. For example, cities A, A, B, A give
    	// newCity true, false, true, true and three headings.
    	for (int i = 0; i < multiCount; i++)
    		if (currCity.equals(locationCity[i]))
    			newCity[i] = false;
    		else {
    			newCity[i] = true;
    			currCity = locationCity[i];
    			nCity++;
    		}
    	
    	// Total rows are the options plus one heading per city run; for example, 4 options in 2
    	// runs give 6 rows.
    	nLocns += nCity;
    	location = new String[nLocns];
    	address = new String[nLocns];
    	relation = new String[nLocns];
    	header = new boolean[nLocns];
		StringBuilder tmp;
		int lp, rp, cp;
		int strlen;
		int l = 0;
		for (int i = 0; i < multiCount; i++) {
			// A heading takes slot l first and the option then goes in the next slot. The else
			// branch marks the slot the option will fill as a plain row.
			if (newCity[i]) {
				location[l] = locationCity[i];
				address[l] = "";
				relation[l] = "";
				header[l] = true;
				l++;
			}
			else
				header[l] = false;
			
			tmp = new StringBuilder(locationResult[i]);
			strlen = tmp.length();
			lp = tmp.indexOf("(");
			rp = tmp.indexOf(")");
			cp = tmp.indexOf(",");

			// Without both brackets the relation stays empty. If a comma has at least two
			// characters after it, the text before the comma becomes the name and the text from
			// two past the comma becomes the address, so "Park, North Road" gives "Park" and
			// "North Road".
			if ((lp == -1) || (rp == -1)) {
				relation[l] = "";
				if ((cp != -1) && ((cp+2) < strlen)) {
					location[l] = tmp.substring(0, cp); // remove comma
					address[l] = tmp.substring(cp+2);
				}
				else {
					location[l] = locationResult[i];
					address[l] = "";
				}
			}
			else {
				// For example, "Hall (Library), Main St" gives relation "Library", name "Hall "
				// ending in the space before the bracket, and address "Main St".
				relation[l] = tmp.substring(lp+1, rp); // remove brackets
				if ((cp != -1) && ((cp+2) < strlen)) {
					// Here the name ends at the opening bracket, not at the comma.
					location[l] = tmp.substring(0, lp); // remove comma + following brackets
					address[l] = tmp.substring(cp+2);
				}
				else {
					location[l] = locationResult[i];
					address[l] = "";
				}				
			}
			l++;
		}
		
        adapter = new MultiLocListAdapter(this,
				                          location,
				                          relation,
				                          address,
				                          header,
				                          nLocns);
        locationList.setAdapter(adapter);
        // listIndex is used as a row position in the header-interleaved list.
        locationList.setSelection(listIndex);

        backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
	        }
        });
        
        locationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Heading rows ignore taps.
				if (header[position] == false) {
					// index of the chosen location, not counting header rows
					int count = 0;
					// Counting starts at 1, skipping the first row. For example, with headings at
					// rows 0 and 3, tapping row 4 counts rows 1 and 2 and returns 2, the third
					// option.
					for (int i = 1; i < position; i++)
						if (header[i] == false) count++;
					
					Intent multi_returned = new Intent();
    				// The index travels as decimal text in the intent's data Uri, so the caller
    				// has to parse it back to a number.
    				multi_returned.setData(Uri.parse(Integer.toString(count)));
    				setResult(RESULT_OK, multi_returned);
    				finish();
				}
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.action_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnBool = true;
	    // Handled items return true, and any other item returns the superclass's answer.
	    switch (item.getItemId()) {
		    case R.id.menu_walk:
		        // FLAG_ACTIVITY_CLEAR_TOP brings an existing route-spec activity forward and
		        // removes the activities above it in the task.
		        Intent intentWalk = new Intent("com.talrivex.HLLROUTESPEC");
		        intentWalk.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intentWalk);
		        break;
		    case R.id.menu_feedback:
				EmailHelper email = new EmailHelper();
				startActivity(Intent.createChooser(email.sendEmail(getResources().getString(R.string.app_versionName)), "Email"));
		        break;
		    case R.id.menu_about:
				Intent intentTextDisplay = new Intent("com.talrivex.HLLTEXTDISPLAY");
				String textTitle = "About";
				Bundle textBundle = new Bundle();
				textBundle.putString("title", textTitle);
				intentTextDisplay.putExtras(textBundle);
				startActivity(intentTextDisplay);
		    break;
		    default:
                returnBool = super.onOptionsItemSelected(item);            
	    }
 
	    return returnBool;
	}
}
