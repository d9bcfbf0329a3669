/*
 * Startup screen that shows a progress bar while a background task checks a series of server URLs.
 * It then either opens the route-planning screen with the downloaded city list or shows one of
 * three error dialogs. onCreate starts asyncStartup. Its doInBackground runs the stages and
 * returns the first failing URL or a note, and its onPostExecute maps that string to a dialog or
 * to the route screen. The task writes progStatus, appFunctionality and cityListJSON on its worker
 * thread. The progress bar is updated only through runnables posted to progHandler, and the dialog
 * and onPostExecute read the other two fields afterwards.
 */
package com.talrivex.walkithll;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalkitcomActivity extends Activity {

	/**
	 * Raw city list from the list-cities stage; it stays null on a first run if that stage's
	 * response does not parse as a JSON array.
	 */
	private JSONArray cityListJSON;
	/**
	 * Parallel per-city arrays indexed like cityListJSON and refilled from it each time the route
	 * screen is opened; an entry whose JSON object lacks a key keeps null or 0 for that key and
	 * for every key read after it.
	 */
	private String[] yahooWeatherID;
	private String[] lightRailName;
	private int[] candoDirect;
	private int[] candoLessBusy;
	private int[] candoLowPollution;
	private int[] candoIncline;
	private int[] isNew;
	private int[] isPublic;
	private String[] searchNames;
	private String[] cityList;
	private ProgressBar progBar;
	/**
	 * Progress from 0 to 100; doInBackground also uses its exact value to pick the next stage, so
	 * the stage increments must keep landing on 10, 30, 50, 70 and 90.
	 */
	private int progStatus = 0;
	/**
	 * Created with the activity, so its runnables run on the UI thread and let the worker thread
	 * update progBar.
	 */
	private Handler progHandler = new Handler();
	/**
	 * Outer-activity Context for use inside asyncStartup, where this refers to the task.
	 */
	private Context myself = this;
	/**
	 * Level read from resources by the task and compared with the MINIMAL, EXTRA and MAXIMUM
	 * integer resources to pick which stages and dialogs apply.
	 */
	private int appFunctionality = 0;
		
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);       
		setContentView(R.layout.main);

		//debug start
		if (getResources().getInteger(R.integer.DRAWLIVE_DEBUG) == 1) {
			// Runs only when the DRAWLIVE_DEBUG integer resource equals 1.
			showMetrics();
		}					
		//debug end
		
		progStatus = 0;
		progBar = (ProgressBar) findViewById(R.id.progressBarMain);
		progBar.setProgress(progStatus);
		
		// Network work runs off the UI thread; the task's onPostExecute decides what this screen
		// does next.
		new asyncStartup().execute();
			
	}//end oncreate

	
	
	/**
	 * Builds the dialog for the ids that onPostExecute passes to showDialog: 0 for no network, 1
	 * for no profile, 2 for a connection problem; any other id keeps the Unknown texts. OK
	 * finishes the activity for 0, opens the route screen for 1 and only closes the dialog
	 * otherwise.
	 */
	protected Dialog onCreateDialog(int id) {
		
		View layout;
		String errorMessage = "Unknown error";
		String errorTitle = "Unknown Error";
		// Copied into a final local so the anonymous click listener can read it.
		final int localid = id;
		LayoutInflater inflater = getLayoutInflater();
		// Custom title view whose popupTitle TextView receives errorTitle once the dialog is
		// shown.
		layout = inflater.inflate(R.layout.dialog_layout, null);
		
		switch(id) 
		{
			case 0:
				errorMessage = getResources().getString(R.string.err_no_network);
				errorTitle = "No Network";
				break;
			case 1:
				errorMessage = getResources().getString(R.string.err_no_profile);
				errorTitle = "No Profile";
				 break;
			case 2:
				errorMessage = getResources().getString(R.string.err_connect);
				errorTitle = "Connection Problem";
				 break;				
			
			default:
				break;
		} 
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCustomTitle(layout);
		builder.setMessage(errorMessage);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
            	 // Dismissing the no-network dialog ends this activity.
            	 if (localid == 0) {
            		 finish();
            	 }
            	 else if (localid == 1) {
            		 // The no-profile case still goes on to the route screen and builds the same
            		 // city arrays as onPostExecute; this relies on cityListJSON having been
            		 // filled by the city-list stage.
            		 progBar.setVisibility(View.GONE);				
            		 Intent intnt = new Intent("com.talrivex.HLLROUTESPEC");
            		 	
					 int nCities = cityListJSON.length();
					     	
				     searchNames = new String[nCities];
				     cityList = new String[nCities];
				     isPublic = new int[nCities];
				     isNew = new int[nCities];
				     candoDirect = new int[nCities];
				     candoLessBusy = new int[nCities];
				     candoLowPollution = new int[nCities];
				     candoIncline = new int[nCities];
				     lightRailName = new String[nCities];
				     yahooWeatherID = new String[nCities];
				     
					 for(int i = 0; i < nCities; i++) {
				        	try {
							JSONObject jsonObject = cityListJSON.getJSONObject(i);
								
							searchNames[i] = jsonObject.getString("searchname");
							cityList[i] = jsonObject.getString("displayname");
							isPublic[i] = jsonObject.getInt("ispublic");
							isNew[i] = jsonObject.getInt("isnew");
							candoDirect[i] = jsonObject.getInt("supportsroutedirect");
							candoLessBusy[i] = jsonObject.getInt("supportsroutelessbusy");
							candoLowPollution[i] = jsonObject.getInt("supportsroutelowpollution");
							candoIncline[i] = jsonObject.getInt("supportsrouteincline");
							lightRailName[i] = jsonObject.getString("nameforlightrailsystem");
							yahooWeatherID[i] = jsonObject.getString("yahooweatherid");
							}
							catch (Exception e) {
					        	// A bad entry is logged and skipped, and later cities are still
					        	// read.
					        	e.printStackTrace();
							}
				        }
					 // Unlike the bundle in onPostExecute, this one carries no searchNames.
					 Bundle userParams = new Bundle();	                              
		        	 userParams.putStringArray("cityList", cityList);             	
		        	 userParams.putIntArray("candoLowPollution", candoLowPollution);
		        	 intnt.putExtras(userParams);       		 	
            		 startActivity(intnt);
            	 }
             }
        });
		
		
		// show() creates the dialog's views, which must exist before the message and custom title
		// TextViews can be found.
		Dialog dialog = builder.show();
		final TextView view = (TextView) dialog.findViewById(android.R.id.message);
		view.setGravity(Gravity.CENTER);
		TextView popupTitle = (TextView)dialog.findViewById(R.id.popupTitle);
		popupTitle.setText(errorTitle);
		
		return dialog;
		
	}//end onCreateDialog
	
	
	
	/**
	 * Returning to this activity after it was stopped, such as by pressing back from the route
	 * screen, closes it instead of rerunning startup.
	 */
	public void onRestart() {
		super.onRestart();
		finish();
	}
	
		
	/**
	 * Runs the startup stages off the UI thread; execute() is called with no arguments, and every
	 * address comes from string resources.
	 */
	private final class asyncStartup extends AsyncTask<String, Void, String> 
	{
		public asyncStartup() {
		}

		/**
		 * Returns errorURL: the URL of the first stage whose response failed its check, or, if
		 * none failed, a login note or the empty string. Only the first stage assigns errorURL
		 * unconditionally; later stages set it only while it is still empty, so the earliest
		 * failure wins. Example: if the city-list and API-status stages both fail, the result is
		 * the city-list URL.
		 */
		protected String doInBackground(String... urls) {
			String response = "";
			String errorURL = "";
			// Stored in the field so onPostExecute can test the same level.
			appFunctionality = getResources().getInteger(R.integer.APP_FUNCTIONALITY);
		
			try {
				NetworkHelper netReader = new NetworkHelper(myself);
				// All stages run in a single pass of this loop, because each stage adds to
				// progStatus and the next check matches at once: 0, 10, 30, 50, 70, 90, then 100
				// ends the loop. The stages at 10 and 30 still advance when not MINIMAL_TALRIVEX, so
				// later stages keep their fixed trigger values.
				while (progStatus < 100) {
					if (progStatus == 0) {
						response = netReader.readTalrivexUrlGet(getResources().getString(R.string.olleh_url));
						try {
											        		
					    	JSONObject jsonObject = new JSONObject(response);			    				    	
							// The values are read only to check that both keys exist with usable
							// types; a missing key throws and marks this URL as the error.
							jsonObject.getDouble("version");
							jsonObject.getInt("appstatus");
						}
						catch (Exception e) {
							errorURL = getResources().getString(R.string.olleh_url);
							e.printStackTrace();
						}
	        			progStatus +=10;       		
					}
																				
					// Between stages, progress is posted only at the minimal level, while the
					// posts after the 30 and 90 stages run at every level. Each runnable reads
					// progStatus when it runs, not when it is posted, so the bar can skip values.
					if (appFunctionality == getResources().getInteger(R.integer.MINIMAL_TALRIVEX)) {
							progHandler.post(new Runnable() {
					        public void run() {
					        	progBar.setProgress(progStatus);
					        	}
							});
					}
					if (progStatus == 10) {
						if (appFunctionality == getResources().getInteger(R.integer.MINIMAL_TALRIVEX)) {
							// The check is only that the response has a numeric walking key.
							response = netReader.readTalrivexUrlGet(getResources().getString(R.string.user_speeds_url));
							try {
								JSONObject jsonObject = new JSONObject(response);
				            	jsonObject.getDouble("walking");
							}
							catch (Exception e) {
								if (errorURL.equals("")) errorURL = getResources().getString(R.string.user_speeds_url);
								e.printStackTrace();
							}
							}
						progStatus +=20;
					}
					if (appFunctionality == getResources().getInteger(R.integer.MINIMAL_TALRIVEX)) {
						progHandler.post(new Runnable() {
							public void run() {
								progBar.setProgress(progStatus);
							}
						});
					}
					if (progStatus == 30) {
						if (appFunctionality == getResources().getInteger(R.integer.MINIMAL_TALRIVEX)) {
							response = netReader.readTalrivexUrlGet(getResources().getString(R.string.key_places_url));
							
							try {
								// The outer catch handles a response that is not a JSON array, and
								// the inner catch an element that is not an object; both record
								// the same URL.
								JSONArray responseArray = new JSONArray(response);           										
						   		try {
						   			for (int y = 0; y < responseArray.length(); y++) {
						   				responseArray.getJSONObject(y);
						   			}
						   		}
						   		catch (Exception e) {
									if (errorURL.equals("")) errorURL = getResources().getString(R.string.key_places_url);
									e.printStackTrace();
								}
							}
							catch (Exception e) {
								if (errorURL.equals("")) errorURL = getResources().getString(R.string.key_places_url);
								e.printStackTrace();
							}
						}
						progStatus +=20;
					}
	        		
	        		progHandler.post(new Runnable() {
	        			public void run() {
							progBar.setProgress(progStatus);
						}
					});
					
					if (progStatus == 50) {
						//fetch the list of cities
						response = netReader.readTalrivexUrlGet(getResources().getString(R.string.list_cities_url));	
						// A failed parse leaves cityListJSON null on a first run, and
						// onPostExecute then shows the connection dialog unless the result selects
						// dialog 0 or 1.
						try {
							
							cityListJSON = new JSONArray(response);
							}
							catch (Exception e) {
								if (errorURL.equals("")) errorURL = getResources().getString(R.string.list_cities_url);
								e.printStackTrace();
							}
						progStatus +=20;
					}
					if (appFunctionality == getResources().getInteger(R.integer.MINIMAL_TALRIVEX)) {
						progHandler.post(new Runnable() {
							public void run() {
								progBar.setProgress(progStatus);
							}
						});
					}
					if (progStatus == 70) {
							// Same version and appstatus check as the first stage, applied to the
							// API status URL.
							response = netReader.readTalrivexUrlGet(getResources().getString(R.string.apistatus_url));
							try {
								JSONObject jsonObject = new JSONObject(response);									    				    	
								jsonObject.getDouble("version");
								jsonObject.getInt("appstatus");
							}
							catch (Exception e) {
								if (errorURL.equals("")) errorURL = getResources().getString(R.string.apistatus_url);
								e.printStackTrace();
							}
						progStatus +=20;
					}
					if (appFunctionality == getResources().getInteger(R.integer.MINIMAL_TALRIVEX)) {
						progHandler.post(new Runnable() {
							public void run() {
								progBar.setProgress(progStatus);
							}
						});
					}
					if (progStatus == 90) {

						// Reset so that a failed or skipped POST does not leave the API status
						// response here to be parsed as the login reply.
						response = "";
						try {
							if (appFunctionality == getResources().getInteger(R.integer.EXTRA_TALRIVEX) ||
									appFunctionality == getResources().getInteger(R.integer.MAXIMUM_TALRIVEX)) {
								// Login uses POST, and runs only at the EXTRA and MAXIMUM levels.
								response = netReader.readTalrivexUrlPost(getResources().getString(R.string.loginm_url));						
							}
						}
						catch (UnsupportedEncodingException e1) {
							if (errorURL.equals("")) errorURL = getResources().getString(R.string.loginm_url);
							e1.printStackTrace();
						}
						try {
							if (appFunctionality == getResources().getInteger(R.integer.EXTRA_TALRIVEX) ||
									appFunctionality == getResources().getInteger(R.integer.MAXIMUM_TALRIVEX)) {
								if (!response.equals("")) {
									JSONObject jsonObject = new JSONObject(response);
									jsonObject.getDouble("version");
									jsonObject.getInt("appstatus");
								}
								else {
									if (errorURL.equals("")) errorURL = "No log in possible";
								}
							}
							else {
								// Set only when no stage failed, so a successful minimal-level run
								// ends with this note rather than an empty string.
								if (errorURL.equals("")) errorURL = "No log in required";
							}
						}
						catch (Exception e) {
							if (errorURL.equals("")) errorURL = getResources().getString(R.string.loginm_url);
							e.printStackTrace();
						}					
						// Adding 10 brings progStatus to 100, which ends the loop after the final
						// post.
						progStatus +=10;																		
					}
					progHandler.post(new Runnable() {
						public void run() {
							progBar.setProgress(progStatus);
						}
					});
				}//end while();	        		        	        		        
			}
			catch (Exception e) {
				// Any exception not caught inside a stage ends all stages early; the task still
				// returns errorURL as set so far, possibly empty.
				e.printStackTrace();
			}
			return errorURL;
		}

	    /**
	     * Runs on the UI thread with doInBackground's result. Example: a result equal to olleh_url
	     * shows dialog 0; loginm_url shows dialog 1 at the EXTRA or MAXIMUM level and otherwise
	     * does nothing.
	     */
	    protected void onPostExecute(String result) {					
			if (getResources().getString(R.string.olleh_url).equals(result)) {
				showDialog(0); //OLLEH
			}
			else if (getResources().getString(R.string.loginm_url).equals(result)) {
				if (appFunctionality == getResources().getInteger(R.integer.EXTRA_TALRIVEX) ||
						appFunctionality == getResources().getInteger(R.integer.MAXIMUM_TALRIVEX)) {
					showDialog(1); //LOGIN
				}
			}
			else {
				// An empty result or a missing city list shows dialog 2. Any other text, including
				// the two login notes and the other stage URLs, starts the route screen.
				if (result == null || result.length() < 1 || cityListJSON == null) {
					showDialog(2); //NOT CONNECTED!!
				}				
				else {
					// Hides the progress bar, copies each city's fields into the parallel arrays
					// and hands three of them to the route screen.
					progBar.setVisibility(View.GONE);				
					Intent intnt = new Intent("com.talrivex.HLLROUTESPEC");
					
					int nCities = cityListJSON.length();
	
					searchNames = new String[nCities];
					cityList = new String[nCities];
					isPublic = new int[nCities];
					isNew = new int[nCities];
					candoDirect = new int[nCities];
					candoLessBusy = new int[nCities];
					candoLowPollution = new int[nCities];
					candoIncline = new int[nCities];
					lightRailName = new String[nCities];
					yahooWeatherID = new String[nCities];					     
		
					//extract city details
					for(int i = 0; i < nCities; i++) {
						try {
							JSONObject jsonObject = cityListJSON.getJSONObject(i);
							
							searchNames[i] = jsonObject.getString("searchname");
							cityList[i] = jsonObject.getString("displayname");
							isPublic[i] = jsonObject.getInt("ispublic");
							isNew[i] = jsonObject.getInt("isnew");
							candoDirect[i] = jsonObject.getInt("supportsroutedirect");
							candoLessBusy[i] = jsonObject.getInt("supportsroutelessbusy");
							candoLowPollution[i] = jsonObject.getInt("supportsroutelowpollution");
							candoIncline[i] = jsonObject.getInt("supportsrouteincline");
							lightRailName[i] = jsonObject.getString("nameforlightrailsystem");
							yahooWeatherID[i] = jsonObject.getString("yahooweatherid");
						}
		    			catch (Exception e) {
		    				e.printStackTrace();	    				
		    			} 	           				    	           					    	
					}
	        	 
					// Only cityList, searchNames and candoLowPollution are passed; the other
					// arrays stay on this activity.
					Bundle userParams = new Bundle();	
					userParams.putStringArray("cityList", cityList);
					userParams.putStringArray("searchNames", searchNames);	
					userParams.putIntArray("candoLowPollution", candoLowPollution);	        	 	        	 						     	        	 

					intnt.putExtras(userParams);     
		
					startActivity(intnt);
				}
			}
	    	
	    }
	}
	
	/**
	 * Inflates action_menu; returning true makes the menu appear.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.action_menu, menu);
	    return true;
	}
	
	/**
	 * Walk opens the route screen and clears activities above it if it is already on the stack.
	 * Feedback opens a chooser for the email intent built from the app version, and About opens
	 * the text screen titled About. Unknown items go to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
			   
		switch (item.getItemId()) {
			case R.id.menu_walk:
				Intent i = new Intent("com.talrivex.HLLROUTESPEC"); 				
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				break;
			
			case R.id.menu_feedback:
				EmailHelper email = new EmailHelper();
				String app_version = getResources().getString(R.string.app_versionName);
				startActivity(Intent.createChooser(email.sendEmail(app_version), "Email"));
				break;
			case R.id.menu_about:
				String title = "About";	    				
				Intent intnt = new Intent("com.talrivex.HLLTEXTDISPLAY");
				Bundle textMessage = new Bundle();
	
				textMessage.putString("title", title);                            	
				intnt.putExtras(textMessage);
				startActivity(intnt);
				break;
	          
			default:
				retVal = super.onOptionsItemSelected(item);
				break;
		}
	
		return retVal;
	}
	
	
	/**
	 * Debug aid that toasts a warning, then the density bucket for high, medium or low (other
	 * densities get no density toast), then the screen size class.
	 */
	void showMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Toast.makeText(this, "!!!!!!Warning debug ON!!!!!!", Toast.LENGTH_SHORT).show();
		switch(metrics.densityDpi) {
			case DisplayMetrics.DENSITY_HIGH:
				Toast.makeText(this, "high density " + String.valueOf(metrics.densityDpi), Toast.LENGTH_SHORT).show();
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				Toast.makeText(this, "medium density " + String.valueOf(metrics.densityDpi), Toast.LENGTH_SHORT).show();
				break;
			case DisplayMetrics.DENSITY_LOW:
				Toast.makeText(this, "low density " + String.valueOf(metrics.densityDpi), Toast.LENGTH_SHORT).show();
				break;
		}
		
		// Masking isolates the size bits from the other screenLayout flags; sizes other than
		// large, normal or small fall to the last branch.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
		    Toast.makeText(this, "Large sized screen", Toast.LENGTH_SHORT).show();
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL){
		    Toast.makeText(this, "Normal sized screen", Toast.LENGTH_SHORT).show();
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL){
		    Toast.makeText(this, "Small sized screen", Toast.LENGTH_SHORT).show();
		} else {
		    Toast.makeText(this, "Screen size is neither large, normal or small", Toast.LENGTH_LONG).show();
		}
	}
	
}
