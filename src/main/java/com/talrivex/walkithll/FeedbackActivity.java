/*
 * Shows a feedback prompt and opens an email chooser from onCreate itself, so the chooser appears
 * each time onCreate runs. The email body holds device details and the app version taken from
 * resources, built the same way as in EmailHelper but written out inline. The screen stays behind
 * the chooser with a cancel button that returns to the route spec screen.
 */
package com.talrivex.walkithll;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class FeedbackActivity extends Activity
{
	private Button cancelButton;
	private TextView promptText;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);

		cancelButton = (Button) findViewById(R.id.buttonCancelFeedback);	
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent ("com.talrivex.HLLROUTESPEC");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// CLEAR_TOP finishes the activities above the route spec screen, this one
				// included, when that screen is already in the task, instead of stacking a new
				// copy.
				startActivity(intent);
			}
		});	
		
		promptText = (TextView) findViewById(R.id.editFeedbackPrompt);
		
		String[] emailAddress = new String[] {"feedback@mail.example"};
		String[] carbonCopy = new String[] {"support@mail.example"};
		String emailBody = "\n\n\nSent from app.example for Android\n";
		emailBody += android.os.Build.MANUFACTURER+'/'+android.os.Build.MODEL+'/'+android.os.Build.BRAND+'\n';
		emailBody += "Android OS "+android.os.Build.VERSION.RELEASE+" ("+android.os.Build.DISPLAY+")"+"\n\n";
		emailBody += '('+android.os.Build.DEVICE+'/'+android.os.Build.BOARD+'/'+android.os.Build.PRODUCT+')'+"\n\n";
		// The version comes from the app_versionName string resource, the same value the menus
		// pass to EmailHelper.
		emailBody += "com.talrivex.walkithll "+getResources().getString(R.string.app_versionName)+"\n\n";
		emailBody += "Sent from my Android phone";		
		String promptString = "How are we doing?\n\nPlease give us your feedback";
		String emailSubject = "Hello";
		
		promptText.setText(promptString);
		sendEmail(emailAddress, carbonCopy, emailSubject, emailBody);
	}
	
	/**
	 * Unlike EmailHelper.sendEmail, this method starts the chooser itself rather than returning
	 * the intent.
	 */
	private void sendEmail(String[] emailAddress, String[] carbonCopy, String subject, String emailBody)
	{
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setData(Uri.parse("mailto:"));					
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailAddress);
		emailIntent.putExtra(android.content.Intent.EXTRA_CC, carbonCopy);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
		emailIntent.setType("message/rfc822");
		startActivity(Intent.createChooser(emailIntent, "Email"));		
	}
}
