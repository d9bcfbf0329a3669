/*
 * Builds, but does not start, an ACTION_SEND intent with fixed recipients, a fixed subject and a
 * body carrying device details and the caller's version string. Callers wrap it in a chooser and
 * start it themselves.
 */
package com.talrivex.walkithll;

import android.content.Intent;
import android.net.Uri;

public class EmailHelper
{	
	public Intent sendEmail(String version)
	{
		String[] emailAddress = new String[] {"feedback@mail.example"};
		String[] carbonCopy = new String[] {"support@mail.example"};
		String emailBody = "\n\n\nSent from app.example for Android\n";
		// Build fields are joined with slash separators, so manufacturer, model and brand end up
		// on a single line.
		emailBody += android.os.Build.MANUFACTURER+'/'+android.os.Build.MODEL+'/'+android.os.Build.BRAND+'\n';
		emailBody += "Android OS "+android.os.Build.VERSION.RELEASE+" ("+android.os.Build.DISPLAY+")"+"\n\n";
		emailBody += '('+android.os.Build.DEVICE+'/'+android.os.Build.BOARD+'/'+android.os.Build.PRODUCT+')'+"\n\n";
		emailBody += "com.talrivex.walkithll "+version+"\n\n";
		emailBody += "Sent from my Android phone";		
		String emailSubject = "Hello";
		
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setData(Uri.parse("mailto:"));					
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailAddress);
		emailIntent.putExtra(android.content.Intent.EXTRA_CC, carbonCopy);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
		// Intent.setType clears any data set earlier, so the returned intent carries the
		// message/rfc822 type and no URI.
		emailIntent.setType("message/rfc822");
		return emailIntent;
	}
}
