/*
 * Shows a bundled HTML page, About or Help, inside a WebView chosen by the title extra, with a
 * done button that closes the screen.
 */
package com.talrivex.walkithll;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

// Displays a text page in a webview
public class TextDisplayActivity extends Activity{

	private Button doneButton;
	private WebView messageText;
	private String title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(getResources().getString(R.string.default_title));
		setContentView(R.layout.textdisplay);
		doneButton = (Button)findViewById(R.id.done_button);
		messageText = (WebView)findViewById(R.id.message_text);
		
		Bundle extras = getIntent().getExtras();
		
		if(extras != null ) {
			title = extras.getString("title");
		}

		// The passed title replaces the default set above; calling equals on the literal keeps a
		// null title from throwing, and any other title loads no page.
		this.setTitle(title);
		if ("About".equals(title)) {
			messageText.loadUrl("file:///android_asset/about.html");
		    }
		else if ("Help".equals(title)) {
			messageText.loadUrl("file:///android_asset/help.html");
			}
		
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
	}
}
