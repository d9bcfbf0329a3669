/*
 * On creation, shows the profile layout with its prompt set to a fixed logged-in message, reading
 * no intent data or saved state.
 */
package com.talrivex.walkithll;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ProfileActivity extends Activity {

    private TextView promptText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.profile);

		promptText = (TextView)findViewById(R.id.profilePrompt);

		String prompt = "You are logged in";
		promptText.setText(prompt);
	}

}
