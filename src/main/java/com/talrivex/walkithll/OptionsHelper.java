/*
 * Holds the same options-menu handling as the activities. Walk opens route search with the
 * activities above it cleared, feedback opens a chooser for an email built from the app version
 * name, and about opens the text display titled "About". startActivity and getResources are called
 * on this instance itself.
 */
package com.talrivex.walkithll;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

public class OptionsHelper extends Activity {
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

	public boolean optionsItemSelected(MenuItem item) {
		boolean returnBool = true;
	    switch (item.getItemId()) {
		    case R.id.menu_walk:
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
	    // Handled items return true, and other items return the superclass's result.
	    return returnBool;
	}
}
