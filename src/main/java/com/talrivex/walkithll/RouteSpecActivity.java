/*
 * Collects a walking-route request: a city, then either a From place, up to four Via places and a
 * To place, or a From place with a duration and pace for a circular walk. Six index-aligned slot
 * arrays (0 From, 1–4 Via, 5 To) hold each box's text, chosen candidate, uid and flags, and any
 * edit resets that slot. Go starts a chain: asyncGetLocation validates one slot, then getLocation
 * moves on to the next slot. The chain pauses for chooser screens that onActivityResult answers,
 * until getRoute builds forward and reverse queries for asyncGetRouteUrl, which opens the map.
 * onStop saves the form to preferences and onCreate restores it.
 */
package com.talrivex.walkithll;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Via text boxes register this activity as their click listener, so clicks on them reach the
 * onClick below. onKey is implemented below as well. Every other control gets its own anonymous
 * listener in onCreate.
 */
public class RouteSpecActivity extends Activity implements OnClickListener, OnKeyListener {

	/**
	 * Swipe limits are given in density-independent units against the 160 dpi baseline. onCreate
	 * scales each one into the matching REL_ field in pixels, and ViaBoxGestureDetector compares a
	 * fling against those pixel values.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	/**
	 * The REL_ fields are static, so every instance of the activity shares the pixel values
	 * computed by the most recent onCreate.
	 */
	private static int REL_SWIPE_MIN_DISTANCE;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static int REL_SWIPE_MAX_OFF_PATH;
    /**
     * A fling whose horizontal velocity does not exceed the scaled value neither hides nor shows a
     * Via delete button, however far it travels.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private static int REL_SWIPE_THRESHOLD_VELOCITY;
	
	/**
	 * The shared-preferences file that onStop writes and onCreate reads. The key names used in
	 * those two methods must match exactly, or restored fields fall back to their defaults.
	 */
	public static String PREFS_FILE = "walkithllRouteSpec";
	
	/**
	 * Opened in onCreate before any read. onStop relies on it already being set when it saves the
	 * form.
	 */
	private SharedPreferences m_Prefs;  	
	
	/**
	 * The location listener and manager are created lazily by getLocationCity and makeValidateUrl.
	 * onPause and onStop unregister the listener and null both references, so the next lookup
	 * builds them again.
	 */
	private DispLocListener locListener = null;
	private LocationProvider locProvider;
	private LocationManager locMgr = null;
	
	private TextView specTitle;
	private Button editButton;
	private Button atobButton;
	private Button circButton;
	private Button viaButton;
	private RelativeLayout topBar;

	private Button cityButton;
	
	private LinearLayout groupFrom;
	private Button buttonEditFrom;
	private EditText fromText;
	private ImageButton buttonCurrLocFrom;
	private Button delFromButton;
	
	private LinearLayout groupVia1;
	private Button buttonEditVia1;	
	private EditText via1Text;
	private ImageButton buttonCurrLocVia1;
	private Button delVia1Button;
	
	private LinearLayout groupVia2;
	private Button buttonEditVia2;	
	private EditText via2Text;
	private ImageButton buttonCurrLocVia2;
	private Button delVia2Button;

	private LinearLayout groupVia3;
	private Button buttonEditVia3;	
	private EditText via3Text;
	private ImageButton buttonCurrLocVia3;
	private Button delVia3Button;

	private LinearLayout groupVia4;
	private Button buttonEditVia4;	
	private EditText via4Text;
	private ImageButton buttonCurrLocVia4;
	private Button delVia4Button;
	
	private LinearLayout groupTo;
	private Button buttonEditTo;	
	private EditText toText;
	private ImageButton buttonCurrLocTo;
	private Button delToButton;
	
	private Button modeButton;
	private Button goButton;
	
    /**
     * Candidate lists from the latest validation response handled by getUserLocationChoice. They
     * are shared by all six slots. While a chooser screen is open, onActivityResult indexes these
     * arrays with the position it returns, so they must still hold that slot's candidates when the
     * answer arrives.
     */
    private String [] multiOptions; 
    private String [] locationCity;
    private JSONArray multiUid;
    private JSONArray multiUserreadable;
    private JSONArray multiCity;
    private JSONArray multiCoord;
    
    private Drawable tick;

	/**
	 * Both hold values of resource integers: TYPE_ATOB or TYPE_CIRCULAR for the type, and
	 * MODE_DIRECT, MODE_LESS_BUSY or MODE_LOW_POLLUTION for the mode. They are compared against
	 * getResources().getInteger. routeMode is also used directly as an index into availableModes
	 * after the mode chooser answers.
	 */
	private int routeType;
	private int routeMode;
	/**
	 * Index into availableCities, searchNames and candoLowPollution. A value of -1 means no city
	 * index has been set, and modeButton then reports low pollution as unavailable.
	 */
	private int routeCityPos = -1;

	/**
	 * displayCity is the name shown on cityButton and stays equal to the pick_city placeholder
	 * until a city is known. searchCity is the matching searchNames entry that every query URL
	 * carries after its base.
	 */
	private String displayCity;
	private String searchCity;
	
	/**
	 * Parallel arrays indexed by routeCityPos. The defaults describe one city, and the int array
	 * starts as a single zero entry. Tiers that receive Intent extras replace all three arrays in
	 * onCreate.
	 */
	private String [] availableCities = {"Hull"};
	private String [] searchNames = {"kingstonuponhull"};
	private int [] candoLowPollution = new int[1];
	/**
	 * Button labels, indexed directly by the mode position the mode chooser returns, so their
	 * order must follow that chooser's list.
	 */
	private String [] availableModes = {"Direct", "Less Busy", "Low Pollution",};
	/**
	 * mins and speed are indexed by circTime and circPace and become the distance and pace values
	 * in getCircularRoute. timeStr and paceStr hold the matching button labels, so each pair must
	 * keep the same order and length. Example: circTime 1 and circPace 1 send distance=30 and
	 * pace=3.0 and show the medium pace label.
	 */
	private String [] mins = {"15", "30", "45", "60", "75", "90", "120", "150", "180", "210", "240",};
	private String [] speed = {"4.0", "3.0", "2.0",};
	private String [] timeStr;
	private String [] paceStr = {", fast", ", medium", ", slow",};
	private int circTime;
	private int circPace;
	private String modeLabel;
	
	/**
	 * Query URL bases read from string resources in onCreate. Each builder appends its values by
	 * plain concatenation directly after the base, so a base must end exactly where the first
	 * appended text belongs.
	 */
	private String findCityUrl = "";
	private String validateUrl = "";
	private String walkRouteUrl = "";
	private String routeUidUrl = "";

	/**
	 * Six-slot state: index 0 is From, 1 to 4 are Via and 5 is To. locationUserText mirrors the
	 * box text. locChosen and uidChosen hold the candidate picked from validation.
	 * locationValidated marks that a validation reply for the current text was accepted.
	 * recognisedLoc marks that the service matched the text.
	 */
	private String [] locationUserText = new String [6];
	private String [] locChosen = new String [6];
	private String [] uidChosen = new String [6];
	private boolean [] locationValidated = new boolean [6];
	private boolean [] recognisedLoc = new boolean [6];
	/**
	 * False while the box shows the italic current-location marker. The next edit of that box
	 * restores normal styling and sets the flag back to true.
	 */
	private boolean [] normalTextStyle = new boolean [6];

	/**
	 * Filled from the last recognised validation match: candidate count, its validated flag and
	 * the rta value. Both route builders append that rta value as the rta parameter.
	 */
	private int multiCount = 0;
	private boolean isTopquality = false;
	private String routeRta = "";
	
	/**
	 * Progress bar, value and handler shared by asyncGetLocation and asyncGetRouteUrl. progHandler
	 * is created with the activity on the main thread, so runnables posted to it from
	 * doInBackground update the bar on that thread.
	 */
	private ProgressBar progBar;
	private int progStatus = 0;
	private Handler progHandler = new Handler();

    /**
     * The last validation reply for each slot. asyncUrlGetFromTo writes it when a focus change
     * finds matches, asyncGetLocation writes it after Go, and getLocation reads it to decide what
     * happens next.
     */
    private JSONObject validateResults0;
    private JSONObject validateResults1;
    private JSONObject validateResults2;
    private JSONObject validateResults3;
    private JSONObject validateResults4;
    private JSONObject validateResults5;
    /**
     * Counts Via rows opened with viaButton, which stops counting at 4, and each Via delete button
     * subtracts 1. editButton uses the count to decide how many Via rows to show again.
     */
    private int numVias = 0;
    
    /**
     * One detector per Via row, each bound to that row's delete button. The paired touch listener
     * feeds it every touch on the row's text box.
     */
    private GestureDetector gesture1Detector;
    OnTouchListener gesture1Listener;
    private GestureDetector gesture2Detector;
    OnTouchListener gesture2Listener;
    private GestureDetector gesture3Detector;
    OnTouchListener gesture3Listener;
    private GestureDetector gesture4Detector;
    OnTouchListener gesture4Listener;
    
    /**
     * URLs for the last route request in each direction. currRouteUrl holds whichever one the map
     * screen is showing, so a reverse request from that screen can fetch the other one.
     */
    private String currRouteUrl;
    private String forwardRouteUrl;
    private String reverseRouteUrl;

	/**
	 * Per-instruction arrays written in asyncGetRouteUrl.doInBackground and passed to the map
	 * screen in its onPostExecute. Each has one entry per step of leg 0, and numInstrucs says how
	 * many leading entries hold instructions. statistics keeps the route totals read in the same
	 * pass.
	 */
	String [] road = null;
	int [] turn = null;
	String [] turnText = null;
	String [] heading = null;
	String [] distance = null;
	String [] poi = null;
	int [] nodes = null;
	double [] latmin = null;
	double [] lonmin = null;
	double [] latmax = null;
	double [] lonmax = null;
	int numInstrucs;
	JSONObject statistics;
	
	/**
	 * Tier read from the APP_FUNCTIONALITY resource. onCreate and several click handlers compare
	 * it with the tier integers to decide which controls show and which clicks take effect.
	 */
	private int appFunctionality = 0;

	/**
	 * Turns horizontal flings on a Via text box into toggling that row's delete button. A fling
	 * whose end lies left of its start hides the button, and one ending to the right shows it.
	 */
	class ViaBoxGestureDetector extends SimpleOnGestureListener {
		
		private Button victim;
		
		/**
		 * victim is the single delete button this detector shows and hides. Each Via row gets its
		 * own detector instance.
		 */
		public ViaBoxGestureDetector(Button delViaButton)
		{
			victim = delViaButton;
		}
		
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        	    	
	        // Example at 240 dpi, where the limits scale by 1.5. A fling counts only if it travels
	        // more than 180 px sideways, drifts no more than 375 px vertically and is faster than
	        // 300 px per second. Any exception, such as a missing first event, is swallowed and
	        // the gesture is ignored.
	        try {
	            if (Math.abs(e1.getY() - e2.getY()) > REL_SWIPE_MAX_OFF_PATH)
	                return false;
	            if(e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
	            	victim.setVisibility(View.GONE);
	            } else if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
	            	victim.setVisibility(View.VISIBLE);
	            }
	        } catch (Exception e) {
	        }
	        // Returns false whatever happened, so the fling is reported as unhandled and the text
	        // box still receives the touch as ordinary input.
	        return false;
	    }
	}

    /**
     * Order matters here. Resource defaults are set before the layout is shown. Views are bound
     * before the listeners that use them. The city arrays from the Intent are read before
     * getLocationCity and restoreInstanceState index them. Saved preferences are applied before
     * routeType chooses the button colours and the From box's keyboard action.
     */
    public void onCreate(Bundle savedInstanceState) {

		appFunctionality = getResources().getInteger(R.integer.APP_FUNCTIONALITY);

		DisplayMetrics dm = getResources().getDisplayMetrics();

		// Each threshold is scaled by densityDpi divided by 160 and truncated to an int. Example:
		// at 320 dpi the 120 minimum distance becomes 240 px and the 200 velocity becomes 400 px
		// per second.
		REL_SWIPE_MIN_DISTANCE = (int)(SWIPE_MIN_DISTANCE * dm.densityDpi / 160.0f);
		REL_SWIPE_MAX_OFF_PATH = (int)(SWIPE_MAX_OFF_PATH * dm.densityDpi / 160.0f);
		REL_SWIPE_THRESHOLD_VELOCITY = (int)(SWIPE_THRESHOLD_VELOCITY * dm.densityDpi / 160.0f);

		// Defaults for a fresh form: A-to-B, direct mode, no city chosen, and index 1 of both
		// circular tables. Saved preferences read later may replace the type, mode and city.
		routeType = getResources().getInteger(R.integer.TYPE_ATOB);
    	routeMode = getResources().getInteger(R.integer.MODE_DIRECT);
    	displayCity = getResources().getString(R.string.pick_city);
    	circTime = 1;
    	circPace = 1;
    	timeStr = getResources().getStringArray(R.array.circ_times);
    	
    	findCityUrl = getResources().getString(R.string.findcity_url_base);
    	validateUrl = getResources().getString(R.string.validate_url_base);
    	walkRouteUrl = getResources().getString(R.string.walk_url_base);
    	routeUidUrl = getResources().getString(R.string.route_url_base);
    	
    	modeLabel = getResources().getString(R.string.mode_direct);
    	
		super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the framework throws when the
        // feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.routespec);
        
        specTitle = (TextView) findViewById(R.id.specTitle);
        editButton = (Button) findViewById(R.id.buttonEdit);
        atobButton = (Button) findViewById(R.id.radioAtoB);
        circButton = (Button) findViewById(R.id.radioCircular);
        viaButton = (Button) findViewById(R.id.buttonVia);
        topBar = (RelativeLayout) findViewById(R.id.layoutTopBar);

		// The MULTIPLY filter tints each button's existing background drawable, keeping its shape
		// and pressed states.
		editButton.getBackground().setColorFilter(getResources().getColor(R.color.lightgrey), PorterDuff.Mode.MULTIPLY);
        atobButton.getBackground().setColorFilter(getResources().getColor(R.color.lightgrey), PorterDuff.Mode.MULTIPLY);
        circButton.getBackground().setColorFilter(getResources().getColor(R.color.lightgrey), PorterDuff.Mode.MULTIPLY);
        viaButton.getBackground().setColorFilter(getResources().getColor(R.color.lightgrey), PorterDuff.Mode.MULTIPLY);
        
        tick = getResources().getDrawable(R.drawable.navigation_accept);
        tick.setBounds(0, 0, 32, 32);
        
        // The bar starts hidden at 0. Each background task shows it in its constructor and hides
        // it again in onPostExecute.
        progBar =  (ProgressBar) findViewById(R.id.progressBarGetRoute);
        progBar.setProgress(progStatus);
        progBar.setVisibility(View.INVISIBLE);
        
        // The top bar depends on the tier. The minimal free tier and any unmatched value hide all
        // four controls. The tiers in the second test hide the title, leave Edit invisible but
        // still taking space and unclickable, and remove Via. The tiers in the third test only
        // drop the title.
        if (appFunctionality == getResources().getInteger(R.integer.MINIMAL_FREE)) {

            editButton.setVisibility(View.GONE);
            atobButton.setVisibility(View.GONE);
            circButton.setVisibility(View.GONE);
            viaButton.setVisibility(View.GONE);

		} else if ((appFunctionality == getResources().getInteger(R.integer.STANDARD_FREE)) ||
				(appFunctionality == getResources().getInteger(R.integer.MINIMAL_TALRIVEX))) {

			specTitle.setVisibility(View.GONE);

            editButton.setVisibility(View.INVISIBLE);
        	editButton.setClickable(false);
            
            viaButton.setVisibility(View.GONE);
            viaButton.setClickable(false);

		} else if ((appFunctionality == getResources().getInteger(R.integer.FULL_FREE)) ||
				(appFunctionality == getResources().getInteger(R.integer.STANDARD_TALRIVEX)) ||
				(appFunctionality == getResources().getInteger(R.integer.EXTRA_TALRIVEX)) ||
				(appFunctionality == getResources().getInteger(R.integer.MAXIMUM_TALRIVEX))) {
        	
        	specTitle.setVisibility(View.GONE);

        } else {

            editButton.setVisibility(View.GONE);
            atobButton.setVisibility(View.GONE);
            circButton.setVisibility(View.GONE);
            viaButton.setVisibility(View.GONE);
            
        }

        // Each location row binds the same group of views: an edit button, a text box, a
        // current-location button and a delete button inside a row layout, repeated for From, four
        // Vias and To.
        cityButton = (Button) findViewById(R.id.buttonCity);

        groupFrom = (LinearLayout) findViewById(R.id.groupFrom);
        buttonEditFrom = (Button) findViewById(R.id.buttonEditFrom);
        buttonCurrLocFrom = (ImageButton) findViewById(R.id.buttonCurrLocFrom);
        fromText = (EditText) findViewById(R.id.editTextFrom);
        delFromButton = (Button) findViewById(R.id.buttonDelFrom);

        groupVia1 = (LinearLayout) findViewById(R.id.groupVia1);
        buttonEditVia1 = (Button) findViewById(R.id.buttonEditVia1);
        via1Text = (EditText) findViewById(R.id.editTextVia1);
        buttonCurrLocVia1 = (ImageButton) findViewById(R.id.buttonCurrLocVia1);
        delVia1Button = (Button) findViewById(R.id.buttonDelVia1);
        
        groupVia2 = (LinearLayout) findViewById(R.id.groupVia2);
        buttonEditVia2 = (Button) findViewById(R.id.buttonEditVia2);
        via2Text = (EditText) findViewById(R.id.editTextVia2);
        buttonCurrLocVia2 = (ImageButton) findViewById(R.id.buttonCurrLocVia2);
        delVia2Button = (Button) findViewById(R.id.buttonDelVia2);

        groupVia3 = (LinearLayout) findViewById(R.id.groupVia3);
        buttonEditVia3 = (Button) findViewById(R.id.buttonEditVia3);
        via3Text = (EditText) findViewById(R.id.editTextVia3);
        buttonCurrLocVia3 = (ImageButton) findViewById(R.id.buttonCurrLocVia3);
        delVia3Button = (Button) findViewById(R.id.buttonDelVia3);

        groupVia4 = (LinearLayout) findViewById(R.id.groupVia4);
        buttonEditVia4 = (Button) findViewById(R.id.buttonEditVia4);
        via4Text = (EditText) findViewById(R.id.editTextVia4);
        buttonCurrLocVia4 = (ImageButton) findViewById(R.id.buttonCurrLocVia4);
        delVia4Button = (Button) findViewById(R.id.buttonDelVia4);

        groupTo = (LinearLayout) findViewById(R.id.groupTo);
        buttonEditTo = (Button) findViewById(R.id.buttonEditTo);
        toText = (EditText) findViewById(R.id.editTextTo);
        buttonCurrLocTo = (ImageButton) findViewById(R.id.buttonCurrLocTo);
        delToButton = (Button) findViewById(R.id.buttonDelTo);
        
        modeButton = (Button) findViewById(R.id.buttonMode);
        
        goButton = (Button) findViewById(R.id.buttonGo);
        
        // Row edit and delete buttons share the red tint, and the delete buttons get white text so
        // it stays readable. Go is tinted dark grey.
        buttonEditFrom.getBackground().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.MULTIPLY);
        delFromButton.getBackground().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.MULTIPLY);
        delFromButton.setTextColor(getResources().getColor(R.color.white));
        buttonEditVia1.getBackground().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.MULTIPLY);
        delVia1Button.getBackground().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.MULTIPLY);
        delVia1Button.setTextColor(getResources().getColor(R.color.white));
        buttonEditVia2.getBackground().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.MULTIPLY);
        delVia2Button.getBackground().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.MULTIPLY);
        delVia2Button.setTextColor(getResources().getColor(R.color.white));
        buttonEditVia3.getBackground().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.MULTIPLY);
        delVia3Button.getBackground().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.MULTIPLY);
        delVia3Button.setTextColor(getResources().getColor(R.color.white));
        buttonEditVia4.getBackground().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.MULTIPLY);
        delVia4Button.getBackground().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.MULTIPLY);
        delVia4Button.setTextColor(getResources().getColor(R.color.white));
        buttonEditTo.getBackground().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.MULTIPLY);
        delToButton.getBackground().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.MULTIPLY);
        delToButton.setTextColor(getResources().getColor(R.color.white));
        goButton.getBackground().setColorFilter(getResources().getColor(R.color.darkgrey), PorterDuff.Mode.MULTIPLY);
        
		// Each detector is built before the touch listener that wraps it. Both exist before the
		// Via boxes attach the listeners further down in onCreate.
		gesture1Detector = new GestureDetector(new ViaBoxGestureDetector(delVia1Button));
		
        // Gesture detection
        gesture1Listener = new OnTouchListener() { 
		    public boolean onTouch(View v, MotionEvent event) {
		        return gesture1Detector.onTouchEvent(event);
		    }
		};

		gesture2Detector = new GestureDetector(new ViaBoxGestureDetector(delVia2Button));
		
        // Gesture detection
        gesture2Listener = new OnTouchListener() { 
		    public boolean onTouch(View v, MotionEvent event) {
		        return gesture2Detector.onTouchEvent(event);
		    }
		};

		gesture3Detector = new GestureDetector(new ViaBoxGestureDetector(delVia3Button));
		
        // Gesture detection
        gesture3Listener = new OnTouchListener() { 
		    public boolean onTouch(View v, MotionEvent event) {
		        return gesture3Detector.onTouchEvent(event);
		    }
		};

		gesture4Detector = new GestureDetector(new ViaBoxGestureDetector(delVia4Button));
		
        // Gesture detection
        gesture4Listener = new OnTouchListener() { 
		    public boolean onTouch(View v, MotionEvent event) {
		        return gesture4Detector.onTouchEvent(event);
		    }
		};

        // Talrivex tiers take the city arrays from the caller. The three arrays must stay
        // index-aligned and equal in length.
        Bundle extras = getIntent().getExtras();
        
        // Without extras, or for a tier outside this list, the single default city and its zero
        // low-pollution flag stay in place.
        if (extras != null) {
    		if ((appFunctionality == getResources().getInteger(R.integer.MINIMAL_TALRIVEX)) || 
    				(appFunctionality == getResources().getInteger(R.integer.STANDARD_TALRIVEX)) ||
    				(appFunctionality == getResources().getInteger(R.integer.EXTRA_TALRIVEX)) ||
    				(appFunctionality == getResources().getInteger(R.integer.MAXIMUM_TALRIVEX))) {
            	// Talrivex variants take the city list from the caller
            	availableCities = extras.getStringArray("cityList");
            	searchNames = extras.getStringArray("searchNames");
            	candoLowPollution = extras.getIntArray("candoLowPollution");
    		}
        }

    	// Work out the current city
        searchCity = getLocationCity();        
    	// getLocationCity also sets displayCity, and routeCityPos on a match, when it resolves a
    	// city, so cityButton is labelled only after it returns. The city lookup request runs here
    	// during onCreate. The button starts disabled.
    	cityButton.setText(displayCity);
    	cityButton.setEnabled(false);

        // Initially hide all the elements for A-to-B vs Circular distance/duration elements
    	buttonEditFrom.setVisibility(View.GONE);
    	delFromButton.setVisibility(View.GONE);
    	buttonEditVia1.setVisibility(View.GONE);
    	groupVia1.setVisibility(View.GONE);
    	buttonEditVia2.setVisibility(View.GONE);
    	groupVia2.setVisibility(View.GONE);
    	buttonEditVia3.setVisibility(View.GONE);
    	groupVia3.setVisibility(View.GONE);
    	buttonEditVia4.setVisibility(View.GONE);
    	groupVia4.setVisibility(View.GONE);
    	buttonEditTo.setVisibility(View.GONE);
    	delToButton.setVisibility(View.GONE);

    	// Every slot starts unvalidated, unrecognised and in normal text style before any saved
    	// state is applied.
    	for (int n = 0; n < 6; n += 1) {
        	locationValidated[n] = false;
        	recognisedLoc[n] = false;
    		normalTextStyle[n] = true;
    	}
    	
		m_Prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		
		// validValues is 0 when nothing has been saved yet, and onStop always writes 2. Only a
		// value above 1 puts searchCity into the restore bundle. Otherwise restoreInstanceState
		// reads the missing key as null.
		int validValues = m_Prefs.getInt("validValues", 0);
		
		if (validValues > 0) {
			
			Bundle curState = new Bundle();
	    	
			// The restore bundle uses the same keys that onSaveInstanceState writes, so one
			// restoreInstanceState method serves both the preference path and the framework's
			// saved state.
			curState.putInt("routeType", m_Prefs.getInt("routeType", getResources().getInteger(R.integer.TYPE_ATOB)));
			curState.putInt("routeMode", m_Prefs.getInt("routeMode", getResources().getInteger(R.integer.MODE_DIRECT)));
			curState.putString("displayCity", m_Prefs.getString("displayCity", ""));
			curState.putInt("routeCityPos", m_Prefs.getInt("routeCityPos", -1));
			
			if (validValues > 1) {
				curState.putString("searchCity", m_Prefs.getString("searchCity", ""));
			}

			locationUserText[0] = m_Prefs.getString("locationUserText0", "");
			locationUserText[1] = m_Prefs.getString("locationUserText1", "");
			locationUserText[2] = m_Prefs.getString("locationUserText2", "");
			locationUserText[3] = m_Prefs.getString("locationUserText3", "");
			locationUserText[4] = m_Prefs.getString("locationUserText4", "");
			locationUserText[5] = m_Prefs.getString("locationUserText5", "");
			curState.putStringArray("locationUserText", locationUserText);
			
			// The saved validation flags are read and then overwritten with false for every slot.
			// After a restart each location is therefore validated again when Go is pressed.
			locationValidated[0] = m_Prefs.getBoolean("locationValidated0", true);
			locationValidated[1] = m_Prefs.getBoolean("locationValidated1", true);
			locationValidated[2] = m_Prefs.getBoolean("locationValidated2", true);
			locationValidated[3] = m_Prefs.getBoolean("locationValidated3", true);
			locationValidated[4] = m_Prefs.getBoolean("locationValidated4", true);
			locationValidated[5] = m_Prefs.getBoolean("locationValidated5", true);
			
			for (int n = 0; n < 6; n += 1) {
				locationValidated[n] = false;
			}
			
			curState.putBooleanArray("locationValidated", locationValidated);
			
			locChosen[0] = m_Prefs.getString("locChosen0", "");
			locChosen[1] = m_Prefs.getString("locChosen1", "");
			locChosen[2] = m_Prefs.getString("locChosen2", "");
			locChosen[3] = m_Prefs.getString("locChosen3", "");
			locChosen[4] = m_Prefs.getString("locChosen4", "");
			locChosen[5] = m_Prefs.getString("locChosen5", "");
			curState.putStringArray("locChosen", locChosen);
			
			uidChosen[0] = m_Prefs.getString("uidChosen0", "");
			uidChosen[1] = m_Prefs.getString("uidChosen1", "");
			uidChosen[2] = m_Prefs.getString("uidChosen2", "");
			uidChosen[3] = m_Prefs.getString("uidChosen3", "");
			uidChosen[4] = m_Prefs.getString("uidChosen4", "");
			uidChosen[5] = m_Prefs.getString("uidChosen5", "");
			curState.putStringArray("uidChosen", uidChosen);
			
			recognisedLoc[0] = m_Prefs.getBoolean("recognisedLoc0", false);
			recognisedLoc[1] = m_Prefs.getBoolean("recognisedLoc1", false);
			recognisedLoc[2] = m_Prefs.getBoolean("recognisedLoc2", false);
			recognisedLoc[3] = m_Prefs.getBoolean("recognisedLoc3", false);
			recognisedLoc[4] = m_Prefs.getBoolean("recognisedLoc4", false);
			recognisedLoc[5] = m_Prefs.getBoolean("recognisedLoc5", false);
			curState.putBooleanArray("recognisedLoc", recognisedLoc);
			
			curState.putString("routeRta", m_Prefs.getString("routeRta", ""));
			
			// Reset the UI fields
			restoreInstanceState(curState);
		}
        
        // The selected route type is shown in black text and the other one in white.
        if (routeType == getResources().getInteger(R.integer.TYPE_ATOB)) {
            atobButton.setTextColor(getResources().getColor(R.color.black));
            circButton.setTextColor(getResources().getColor(R.color.white));
        } else {
            atobButton.setTextColor(getResources().getColor(R.color.white));
            circButton.setTextColor(getResources().getColor(R.color.black));
        }

        // Takes effect only in the tiers listed. It shows the From and To rows and as many Via
        // rows as numVias counts, clearing the delete buttons' labels. Example: with numVias 2,
        // Via 1 and Via 2 reappear and Via 3 and 4 stay hidden.
        editButton.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
        		if ((appFunctionality == getResources().getInteger(R.integer.FULL_FREE)) ||
        				appFunctionality == getResources().getInteger(R.integer.MINIMAL_TALRIVEX) ||
        				appFunctionality == getResources().getInteger(R.integer.STANDARD_TALRIVEX) ||
        				appFunctionality == getResources().getInteger(R.integer.EXTRA_TALRIVEX) ||
        				appFunctionality == getResources().getInteger(R.integer.MAXIMUM_TALRIVEX)) {
                    delFromButton.setText("");
                    groupFrom.setVisibility(View.VISIBLE);
                    if (numVias > 0) {
                    	groupVia1.setVisibility(View.VISIBLE);
                        delVia1Button.setText("");
                    }
                    if (numVias > 1) {
                    	groupVia2.setVisibility(View.VISIBLE);
                        delVia2Button.setText("");
                    }
                    if (numVias > 2) {
                    	groupVia3.setVisibility(View.VISIBLE);
                        delVia3Button.setText("");
                    }
                    if (numVias > 3) {
                    	groupVia4.setVisibility(View.VISIBLE);
                        delVia4Button.setText("");
                    }
                    delToButton.setText("");
                    groupTo.setVisibility(View.VISIBLE);
        		}
            }
        });

        // Takes effect only for the two tiers in the condition. It brings back the To row and sets
        // the keyboard actions so Next walks through the boxes and To ends with Done. It relabels
        // modeButton from routeMode. Via rows hidden by Circular are not reopened here.
        atobButton.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
        		if ((appFunctionality == getResources().getInteger(R.integer.STANDARD_FREE)) ||
        				appFunctionality == getResources().getInteger(R.integer.MINIMAL_TALRIVEX)) {
		            atobButton.setTextColor(getResources().getColor(R.color.black));
		            circButton.setTextColor(getResources().getColor(R.color.white));
		
		            groupTo.setVisibility(View.VISIBLE);
		
		            routeType = getResources().getInteger(R.integer.TYPE_ATOB);
		            
		            // Text box - change return key to 'next'
	    			fromText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
	    			via1Text.setImeOptions(EditorInfo.IME_ACTION_NEXT);
	    			via2Text.setImeOptions(EditorInfo.IME_ACTION_NEXT);
	    			via3Text.setImeOptions(EditorInfo.IME_ACTION_NEXT);
	    			via4Text.setImeOptions(EditorInfo.IME_ACTION_NEXT);
	    			toText.setImeOptions(EditorInfo.IME_ACTION_DONE);
	
		            // If routeMode matches none of the three mode integers, modeLabel keeps the
		            // text it had before.
		            if (routeMode == getResources().getInteger(R.integer.MODE_DIRECT)) {
		            	modeLabel = getResources().getString(R.string.mode_direct);
		            } else if (routeMode == getResources().getInteger(R.integer.MODE_LESS_BUSY)) {
		            	modeLabel = getResources().getString(R.string.mode_lessbusy);
		            } else if (routeMode == getResources().getInteger(R.integer.MODE_LOW_POLLUTION)) {
		            	modeLabel = getResources().getString(R.string.mode_lowpollution);
		            }
		            
		            modeButton.setText(modeLabel.toCharArray(), 0, modeLabel.length());
		        }
            }
        });

        // A circular walk uses only the From box, so the Via and To rows are hidden while their
        // text and choices stay in the slot arrays. getCircularRoute reads slot 0 only. modeButton
        // shows the time and pace labels, for example timeStr[1] followed by the medium pace label
        // for the defaults.
        circButton.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                atobButton.setTextColor(getResources().getColor(R.color.white));
                circButton.setTextColor(getResources().getColor(R.color.black));
                
                groupVia1.setVisibility(View.GONE);
                groupVia2.setVisibility(View.GONE);
                groupVia3.setVisibility(View.GONE);
                groupVia4.setVisibility(View.GONE);
                groupTo.setVisibility(View.GONE);
                
                routeType = getResources().getInteger(R.integer.TYPE_CIRCULAR);
                
                // Text box - change return key to 'done'
    			fromText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    			via1Text.setImeOptions(EditorInfo.IME_ACTION_DONE);
    			via2Text.setImeOptions(EditorInfo.IME_ACTION_DONE);
    			via3Text.setImeOptions(EditorInfo.IME_ACTION_DONE);
    			via4Text.setImeOptions(EditorInfo.IME_ACTION_DONE);
    			toText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                
                modeButton.setText(timeStr[circTime] + paceStr[circPace]);
            }

        });

       	// numVias counts clicks rather than rows. It rises only from 0 to 4, so a click when the
       	// count is already 4 opens a hidden row, if any, without counting it.
       	viaButton.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                // Each click opens the first hidden Via row with its delete button hidden until a
                // rightward swipe shows it.
                if (groupVia1.getVisibility() != View.VISIBLE) {
                	groupVia1.setVisibility(View.VISIBLE);
                    delVia1Button.setVisibility(View.GONE);
                } else if (groupVia2.getVisibility() != View.VISIBLE) {
                	groupVia2.setVisibility(View.VISIBLE);
                    delVia2Button.setVisibility(View.GONE);
                } else if (groupVia3.getVisibility() != View.VISIBLE) {
                	groupVia3.setVisibility(View.VISIBLE);
                    delVia3Button.setVisibility(View.GONE);
                } else if (groupVia4.getVisibility() != View.VISIBLE) {
                	groupVia4.setVisibility(View.VISIBLE);
                    delVia4Button.setVisibility(View.GONE);
                }
                if (numVias <= 3) {
                	numVias++;
                }
            }
        });        

        // Every slot's choice and flags are cleared first. The clearing happens even with a single
        // city, when no chooser is started. The chosen index comes back through onActivityResult
        // under REQUEST_CODE_HLLGETCITY.
        cityButton.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
        		// Force set of city - i.e. pretend we had not found a match previously
            	for (int n = 0; n < 6; n += 1) {
            		locationValidated[n] = false;
                	locChosen[n] = "";
                	uidChosen[n] = "";
                	recognisedLoc[n] = false;
            	}
            	
                // Invoke the city selection activity
                Intent intnt = new Intent("com.talrivex.HLLCITYLIST");
                Bundle cities = new Bundle();
    			cities.putInt("selectedCity", routeCityPos);
    			cities.putInt("multiCount", availableCities.length);
    			cities.putStringArray("availableCities", availableCities);
    			intnt.putExtras(cities);

    			if (availableCities.length > 1) {
    				startActivityForResult(intnt, getResources().getInteger(R.integer.REQUEST_CODE_HLLGETCITY));
    			}
            }

	    });

		// The From box's keyboard action follows the restored routeType: Next moves on to the
		// following box for A-to-B, and Done ends input for a circular walk.
		if (routeType == getResources().getInteger(R.integer.TYPE_ATOB)) {
	        fromText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		} else {
	        fromText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}

		// Any change to the box runs this watcher, including setText during restore and the
		// reverse-route swap. It copies the text into slot 0 and discards the slot's earlier
		// validation and choice.
		fromText.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// Mark as unvalidated - user has changed text
				locationUserText[0] = s.toString();
				locationValidated[0] = false;
				locChosen[0] = "";
				uidChosen[0] = "";
				recognisedLoc[0] = false;
			}

			// The first edit after the current-location marker was shown returns the box to normal
			// black text and clears the marker style flag.
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (!normalTextStyle[0]) {
					fromText.setTypeface(null, Typeface.NORMAL);
					fromText.setTextColor(getResources().getColor(R.color.black));
					normalTextStyle[0] = true;
				}
			}

			// Italic dark-blue styling applies only when the whole content is replaced at once by
			// exactly the current-location marker, as the current-location button and restore do.
			public void onTextChanged(CharSequence s, int start, int count, int after) {
				if (start==0 && count==getString(R.string.curr_locn).length() && s.toString().equals(getResources().getString(R.string.curr_locn))) {
			    	fromText.setTypeface(null, Typeface.ITALIC);
					fromText.setTextColor(getResources().getColor(R.color.walkitdarkblue));
				}
			}
		});

		// Leaving the box with unvalidated text builds a validation URL and starts
		// asyncUrlGetFromTo. When that reply has matches, it stores the reply in validateResults0
		// and marks the slot validated, so the Go chain can skip the network call for this slot.
		fromText.setOnFocusChangeListener(new OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					if (!locationValidated[0]) {
						String url = makeValidateUrl(0);
						if (url != getResources().getString(R.string.empty_string)) {
							
							new asyncUrlGetFromTo(url, 0).execute();
						}
					}
				}
			}

        });

		// Puts the current-location marker in the box and then looks up the device's city. found
		// becomes true when that city is one of searchNames, or whenever a city has already been
		// picked. Otherwise dialog 100 asks for a manual choice. searchCity is replaced only when
		// the lookup returned a real name rather than the pick_city placeholder.
		buttonCurrLocFrom.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {

            	fromText.setTypeface(null, Typeface.ITALIC);
				fromText.setTextColor(getResources().getColor(R.color.walkitdarkblue));
				fromText.setText(getResources().getString(R.string.curr_locn), null);
				normalTextStyle[0] = false;

            	// Example: with displayCity already set to a chosen city, the first loop pass sets
            	// found whatever the lookup returned. With an empty searchNames array the loop
            	// never runs and the dialog is shown.
            	boolean found = false;
				String city = getLocationCity();
            	for (int n=0; n<searchNames.length; n+=1) {
            		if (city.equals(searchNames[n]) || ( !displayCity.equals(getResources().getString(R.string.pick_city)))) {
            			found = true;
            			break;
            		}
            	}
            	if (found == false) {
            		showDialog(100);	// can't find city
            	} else if ( !city.equals(getResources().getString(R.string.pick_city))) {
            		searchCity = city;
            		cityButton.setText(displayCity);
            	}
            }

        });

		// Via rows repeat the From wiring for their own slot index and add a swipe detector and a
		// delete button. They keep Next as the keyboard action, since a later box always follows.
		via1Text.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		via1Text.addTextChangedListener(new TextWatcher() {
			
			public void afterTextChanged(Editable s) {
				locationUserText[1] = s.toString();
				// Mark as unvalidated - user has changed text
            	locationValidated[1] = false;
            	locChosen[1] = "";
            	uidChosen[1] = "";
            	recognisedLoc[1] = false;
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (!normalTextStyle[1]) {
					via1Text.setTypeface(null, Typeface.NORMAL);
					via1Text.setTextColor(getResources().getColor(R.color.black));
					normalTextStyle[1] = true;
				}
			}

			public void onTextChanged(CharSequence s, int start, int count, int after) {
				if (start==0 && count==getString(R.string.curr_locn).length() && s.toString().equals(getResources().getString(R.string.curr_locn))) {
			    	via1Text.setTypeface(null, Typeface.ITALIC);
					via1Text.setTextColor(getResources().getColor(R.color.walkitdarkblue));
				}
			}
		});

		via1Text.setOnFocusChangeListener(new OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					if (!locationValidated[1]) {
						String url = makeValidateUrl(1);
						if (url != getResources().getString(R.string.empty_string)) {

							new asyncUrlGetFromTo(url, 1).execute();
						}
					}
				}
			}

        });

		// Clicks on the box go to this activity's onClick. Touches also pass through the row's
		// gesture detector, so a sideways fling on the text toggles the delete button.
		via1Text.setOnClickListener(this);
		via1Text.setOnTouchListener(gesture1Listener);

		buttonCurrLocVia1.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {

            	via1Text.setTypeface(null, Typeface.ITALIC);
				via1Text.setTextColor(getResources().getColor(R.color.walkitdarkblue));
				via1Text.setText(getResources().getString(R.string.curr_locn), null);
				normalTextStyle[1] = false;

            	boolean found = false;
				String city = getLocationCity();
            	for (int n=0; n<searchNames.length; n+=1) {
            		if (city.equals(searchNames[n]) || ( !displayCity.equals(getResources().getString(R.string.pick_city)))) {
            			found = true;
            			break;
            		}
            	}
            	if (found == false) {
            		showDialog(100);	// can't find city
            	} else if ( !city.equals(getResources().getString(R.string.pick_city))) {
            		searchCity = city;
            		cityButton.setText(displayCity);
            	}
            }

        });

		// Hides the row and its button and sets the slot's text and chosen place to the
		// empty_string resource. It decrements numVias. The text box contents, uidChosen and the
		// slot's flags are left unchanged.
		delVia1Button.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				delVia1Button.setVisibility(View.GONE);
				groupVia1.setVisibility(View.GONE);
				locationUserText[1] = getResources().getString(R.string.empty_string);
            	locChosen[1] = getResources().getString(R.string.empty_string);
				numVias--;
			}
		});

		// Slot 2 wiring: text watcher, focus prefetch into validateResults2, gesture listener 2,
		// current-location button and delete button, matching Via 1 index for index.
		via2Text.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		via2Text.addTextChangedListener(new TextWatcher() {
			
			public void afterTextChanged(Editable s) {
				locationUserText[2] = s.toString();
				// Mark as unvalidated - user has changed text
            	locationValidated[2] = false;
            	locChosen[2] = "";
            	uidChosen[2] = "";
            	recognisedLoc[2] = false;
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (!normalTextStyle[2]) {
					via2Text.setTypeface(null, Typeface.NORMAL);
					via2Text.setTextColor(getResources().getColor(R.color.black));
					normalTextStyle[2] = true;
				}
			}

			public void onTextChanged(CharSequence s, int start, int count, int after) {
				if (start==0 && count==getString(R.string.curr_locn).length() && s.toString().equals(getResources().getString(R.string.curr_locn))) {
			    	via2Text.setTypeface(null, Typeface.ITALIC);
					via2Text.setTextColor(getResources().getColor(R.color.walkitdarkblue));
				}
			}
		});

		via2Text.setOnFocusChangeListener(new OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					if (!locationValidated[2]) {
						String url = makeValidateUrl(2);
						if (url != getResources().getString(R.string.empty_string)) {

							new asyncUrlGetFromTo(url, 2).execute();
						}
					}
				}
			}

        });

		via2Text.setOnClickListener(this);
		via2Text.setOnTouchListener(gesture2Listener);

		buttonCurrLocVia2.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {

            	via2Text.setTypeface(null, Typeface.ITALIC);
				via2Text.setTextColor(getResources().getColor(R.color.walkitdarkblue));
				via2Text.setText(getResources().getString(R.string.curr_locn), null);
				normalTextStyle[2] = false;

            	boolean found = false;
				String city = getLocationCity();
            	for (int n=0; n<searchNames.length; n+=1) {
            		if (city.equals(searchNames[n]) || ( !displayCity.equals(getResources().getString(R.string.pick_city)))) {
            			found = true;
            			break;
            		}
            	}
            	if (found == false) {
            		showDialog(100);	// can't find city
            	} else if ( !city.equals(getResources().getString(R.string.pick_city))) {
            		searchCity = city;
            		cityButton.setText(displayCity);
            	}
            }

        });

		delVia2Button.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				delVia2Button.setVisibility(View.GONE);
				groupVia2.setVisibility(View.GONE);
				locationUserText[2] = getResources().getString(R.string.empty_string);
            	locChosen[2] = getResources().getString(R.string.empty_string);
				numVias--;
			}
		});

		// Slot 3 wiring, identical in shape to Via 1 and Via 2 but bound to index 3,
		// validateResults3 and gesture listener 3.
		via3Text.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		via3Text.addTextChangedListener(new TextWatcher() {
			
			public void afterTextChanged(Editable s) {
				locationUserText[3] = s.toString();
				// Mark as unvalidated - user has changed text
            	locationValidated[3] = false;
            	locChosen[3] = "";
            	uidChosen[3] = "";
            	recognisedLoc[3] = false;
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (!normalTextStyle[3]) {
					via3Text.setTypeface(null, Typeface.NORMAL);
					via3Text.setTextColor(getResources().getColor(R.color.black));
					normalTextStyle[3] = true;
				}
			}

			public void onTextChanged(CharSequence s, int start, int count, int after) {
				if (start==0 && count==getString(R.string.curr_locn).length() && s.toString().equals(getResources().getString(R.string.curr_locn))) {
			    	via3Text.setTypeface(null, Typeface.ITALIC);
					via3Text.setTextColor(getResources().getColor(R.color.walkitdarkblue));
				}
			}
		});

		via3Text.setOnFocusChangeListener(new OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					if (!locationValidated[3]) {
						String url = makeValidateUrl(3);
						if (url != getResources().getString(R.string.empty_string)) {

							new asyncUrlGetFromTo(url, 3).execute();
						}
					}
				}
			}

        });

		via3Text.setOnClickListener(this);
		via3Text.setOnTouchListener(gesture3Listener);

		buttonCurrLocVia3.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {

            	via3Text.setTypeface(null, Typeface.ITALIC);
				via3Text.setTextColor(getResources().getColor(R.color.walkitdarkblue));
				via3Text.setText(getResources().getString(R.string.curr_locn), null);
				normalTextStyle[3] = false;

            	boolean found = false;
				String city = getLocationCity();
            	for (int n=0; n<searchNames.length; n+=1) {
            		if (city.equals(searchNames[n]) || ( !displayCity.equals(getResources().getString(R.string.pick_city)))) {
            			found = true;
            			break;
            		}
            	}
            	if (found == false) {
            		showDialog(100);	// can't find city
            	} else if ( !city.equals(getResources().getString(R.string.pick_city))) {
            		searchCity = city;
            		cityButton.setText(displayCity);
            	}
            }

        });

		delVia3Button.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				delVia3Button.setVisibility(View.GONE);
				groupVia3.setVisibility(View.GONE);
				locationUserText[3] = getResources().getString(R.string.empty_string);
            	locChosen[3] = getResources().getString(R.string.empty_string);
				numVias--;
			}
		});   

		// Slot 4 wiring, the last Via row, bound to index 4, validateResults4 and gesture listener
		// 4.
		via4Text.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		via4Text.addTextChangedListener(new TextWatcher() {
			
			public void afterTextChanged(Editable s) {
				locationUserText[4] = s.toString();
				// Mark as unvalidated - user has changed text
            	locationValidated[4] = false;
            	locChosen[4] = "";
            	uidChosen[4] = "";
            	recognisedLoc[4] = false;
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (!normalTextStyle[4]) {
					via4Text.setTypeface(null, Typeface.NORMAL);
					via4Text.setTextColor(getResources().getColor(R.color.black));
					normalTextStyle[4] = true;
				}
			}

			public void onTextChanged(CharSequence s, int start, int count, int after) {
				if (start==0 && count==getString(R.string.curr_locn).length() && s.toString().equals(getResources().getString(R.string.curr_locn))) {
			    	via4Text.setTypeface(null, Typeface.ITALIC);
					via4Text.setTextColor(getResources().getColor(R.color.walkitdarkblue));
				}
			}
		});

		via4Text.setOnFocusChangeListener(new OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					if (!locationValidated[4]) {
						String url = makeValidateUrl(4);
						if (url != getResources().getString(R.string.empty_string)) {

							new asyncUrlGetFromTo(url, 4).execute();
						}
					}
				}
			}

        });

		via4Text.setOnClickListener(this);
		via4Text.setOnTouchListener(gesture4Listener);

		buttonCurrLocVia4.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {

            	via4Text.setTypeface(null, Typeface.ITALIC);
				via4Text.setTextColor(getResources().getColor(R.color.walkitdarkblue));
				via4Text.setText(getResources().getString(R.string.curr_locn), null);
				normalTextStyle[4] = false;

            	boolean found = false;
				String city = getLocationCity();
            	for (int n=0; n<searchNames.length; n+=1) {
            		if (city.equals(searchNames[n]) || ( !displayCity.equals(getResources().getString(R.string.pick_city)))) {
            			found = true;
            			break;
            		}
            	}
            	if (found == false) {
            		showDialog(100);	// can't find city
            	} else if ( !city.equals(getResources().getString(R.string.pick_city))) {
            		searchCity = city;
            		cityButton.setText(displayCity);
            	}
            }

        });

		delVia4Button.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				delVia4Button.setVisibility(View.GONE);
				groupVia4.setVisibility(View.GONE);
				locationUserText[4] = getResources().getString(R.string.empty_string);
            	locChosen[4] = getResources().getString(R.string.empty_string);
				numVias--;
			}
		});

        // The To box always ends input with Done, since it is the last box whatever the route
        // type.
        toText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		toText.addTextChangedListener(new TextWatcher() {
			
			public void afterTextChanged(Editable s) {
				locationUserText[5] = s.toString();
				// Mark as unvalidated - user has changed text
            	locationValidated[5] = false;
            	locChosen[5] = "";
            	uidChosen[5] = "";
            	recognisedLoc[5] = false;
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (!normalTextStyle[5]) {
					toText.setTypeface(null, Typeface.NORMAL);
					toText.setTextColor(getResources().getColor(R.color.black));
					normalTextStyle[5] = true;
				}
			}

			public void onTextChanged(CharSequence s, int start, int count, int after) {
				if (start==0 && count==getString(R.string.curr_locn).length() && s.toString().equals(getResources().getString(R.string.curr_locn))) {
			    	toText.setTypeface(null, Typeface.ITALIC);
					toText.setTextColor(getResources().getColor(R.color.walkitdarkblue));
				}
			}
		});

		toText.setOnFocusChangeListener(new OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					if (!locationValidated[5]) {
						String url = makeValidateUrl(5);
						if (url != getResources().getString(R.string.empty_string)) {

							new asyncUrlGetFromTo(url, 5).execute();
						}
					}
				}
			}

        });

		buttonCurrLocTo.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {

            	toText.setTypeface(null, Typeface.ITALIC);
				toText.setTextColor(getResources().getColor(R.color.walkitdarkblue));
				toText.setText(getResources().getString(R.string.curr_locn), null);
				normalTextStyle[5] = false;

            	boolean found = false;
				String city = getLocationCity();
            	for (int n=0; n<searchNames.length; n+=1) {
            		if (city.equals(searchNames[n]) || ( !displayCity.equals(getResources().getString(R.string.pick_city)))) {
            			found = true;
            			break;
            		}
            	}
            	if (found == false) {
            		showDialog(100);	// can't find city
            	} else if ( !city.equals(getResources().getString(R.string.pick_city))) {
            		searchCity = city;
            		cityButton.setText(displayCity);
            	}
            }

        });

        // Until a city is known, the mode screen is refused with dialog 10. Otherwise A-to-B opens
        // the mode chooser with the current mode and the chosen city's low-pollution flag, and
        // Circular opens the time and pace chooser. Both answer in onActivityResult.
        modeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
            	if (displayCity == getResources().getString(R.string.pick_city)) {
            		showDialog(10);
            	} else if (routeType == getResources().getInteger(R.integer.TYPE_ATOB)) {
            		// Invoke the mode selection activity
            		Bundle modes = new Bundle();
    				modes.putInt("selectedMode", routeMode);
    				// With no city index set, low pollution is reported as unavailable instead of
    				// indexing candoLowPollution with -1.
    				if (routeCityPos < 0) {
        				modes.putInt("candoLowPollution", 0);
    				} else {
        				modes.putInt("candoLowPollution", candoLowPollution[routeCityPos]);
    				}
    				Intent i = new Intent("com.talrivex.HLLROUTEMODE");
    				i.putExtras(modes);
    				startActivityForResult(i, getResources().getInteger(R.integer.REQUEST_CODE_HLLROUTEMODE));
    			} else if (routeType == getResources().getInteger(R.integer.TYPE_CIRCULAR)) {
    				// Invoke the circular route spec activity
    				Bundle vals = new Bundle();
    				vals.putInt("selectedTime", circTime);
    				vals.putInt("selectedSpeed", circPace);
    				Intent i = new Intent("com.talrivex.HLLCIRCULARSPEC");
    				i.putExtras(vals);
    				startActivityForResult(i, getResources().getInteger(R.integer.REQUEST_CODE_HLLCIRCULARSPEC));
    			}
            }

	    });
        
		// Go needs a city, some From text and, for A-to-B, some To text. Otherwise dialog 11
		// explains what is missing. Valid input starts the validation chain, and each slot's reply
		// decides whether the chain moves on, waits for a chooser or stops with an error dialog.
		goButton.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
            	if (displayCity == getResources().getString(R.string.pick_city) || TextUtils.isEmpty(locationUserText[0]) ||
            			(routeType == getResources().getInteger(R.integer.TYPE_ATOB) && TextUtils.isEmpty(locationUserText[5]))) {
            		showDialog(11);
            	} else {
            		// The slot number is passed as text, and 0 starts the chain at From.
            		new asyncGetLocation("0").execute();
            	}
            }

        });

    }

    public void onStart() {
        super.onStart();
    }

    public void onRestart() {
        super.onRestart();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Stops the location updates that getLocationCity registered. The manager is fetched again
     * from the system before removeUpdates, and both references are nulled, so the next lookup
     * registers a fresh listener.
     */
    public void onPause() {
        super.onPause();
        if (locMgr != null) {
        	locMgr = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
        	if (locListener != null) {
        		locMgr.removeUpdates(locListener);
        	}
        	locListener = null;
        	locMgr = null;
        }
    }

    /**
     * Saves the form so onCreate can restore it after the activity is recreated. validValues 2
     * tells onCreate that searchCity is present. Null slot strings are written as empty strings
     * because the arrays hold null entries until a box is edited or restored.
     */
    public void onStop() {
        super.onStop();

        // Save the current states
		SharedPreferences.Editor ed = m_Prefs.edit();

		// User selected options and current locations
		ed.putInt("validValues", 2);

		ed.putInt("routeType", routeType);
		ed.putInt("routeMode", routeMode);
		ed.putString("displayCity", displayCity);
		// No chosen city (-1) is saved as 0, the first city's index, so a restored form points at
		// the first city.
		if (routeCityPos < 0) {
			ed.putInt("routeCityPos", 0);
		} else {
			ed.putInt("routeCityPos", routeCityPos);
		}
		ed.putString("searchCity", searchCity);

		if (locationUserText[0] == null) {
    	    ed.putString("locationUserText0", "");
		} else {
			ed.putString("locationUserText0", locationUserText[0]);
		}
		if (locationUserText[1] == null) {
    	    ed.putString("locationUserText1", "");
		} else {
			ed.putString("locationUserText1", locationUserText[1]);
		}
		if (locationUserText[2] == null) {
    	    ed.putString("locationUserText2", "");
		} else {
			ed.putString("locationUserText2", locationUserText[2]);
		}
		if (locationUserText[3] == null) {
    	    ed.putString("locationUserText3", "");
		} else {
			ed.putString("locationUserText3", locationUserText[3]);
		}
		if (locationUserText[4] == null) {
    	    ed.putString("locationUserText4", "");
		} else {
			ed.putString("locationUserText4", locationUserText[4]);
		}
		if (locationUserText[5] == null) {
    	    ed.putString("locationUserText5", "");
		} else {
			ed.putString("locationUserText5", locationUserText[5]);
		}

		ed.putBoolean("locationValidated0", locationValidated[0]);
		ed.putBoolean("locationValidated1", locationValidated[1]);
		ed.putBoolean("locationValidated2", locationValidated[2]);
		ed.putBoolean("locationValidated3", locationValidated[3]);
		ed.putBoolean("locationValidated4", locationValidated[4]);
		ed.putBoolean("locationValidated5", locationValidated[5]);

		if (locChosen[0] == null) {
    	    ed.putString("locChosen0", "");
		} else {
			ed.putString("locChosen0", locChosen[0]);
		}
		if (locChosen[1] == null) {
    	    ed.putString("locChosen1", "");
		} else {
			ed.putString("locChosen1", locChosen[1]);
		}
		if (locChosen[2] == null) {
    	    ed.putString("locChosen2", "");
		} else {
			ed.putString("locChosen2", locChosen[2]);
		}
		if (locChosen[3] == null) {
    	    ed.putString("locChosen3", "");
		} else {
			ed.putString("locChosen3", locChosen[3]);
		}
		if (locChosen[4] == null) {
    	    ed.putString("locChosen4", "");
		} else {
			ed.putString("locChosen4", locChosen[4]);
		}
		if (locChosen[5] == null) {
    	    ed.putString("locChosen5", "");
		} else {
			ed.putString("locChosen5", locChosen[5]);
		}

		if (uidChosen[0] == null) {
    	    ed.putString("uidChosen0", "");
		} else {
			ed.putString("uidChosen0", uidChosen[0]);
		}
		if (uidChosen[1] == null) {
    	    ed.putString("uidChosen1", "");
		} else {
			ed.putString("uidChosen1", uidChosen[1]);
		}
		if (uidChosen[2] == null) {
    	    ed.putString("uidChosen2", "");
		} else {
			ed.putString("uidChosen2", uidChosen[2]);
		}
		if (uidChosen[3] == null) {
    	    ed.putString("uidChosen3", "");
		} else {
			ed.putString("uidChosen3", uidChosen[3]);
		}
		if (uidChosen[4] == null) {
    	    ed.putString("uidChosen4", "");
		} else {
			ed.putString("uidChosen4", uidChosen[4]);
		}
		if (uidChosen[5] == null) {
    	    ed.putString("uidChosen5", "");
		} else {
			ed.putString("uidChosen5", uidChosen[5]);
		}

		ed.putBoolean("recognisedLoc0", recognisedLoc[0]);
		ed.putBoolean("recognisedLoc1", recognisedLoc[1]);
		ed.putBoolean("recognisedLoc2", recognisedLoc[2]);
		ed.putBoolean("recognisedLoc3", recognisedLoc[3]);
		ed.putBoolean("recognisedLoc4", recognisedLoc[4]);
		ed.putBoolean("recognisedLoc5", recognisedLoc[5]);

		if (routeRta == null) {
    	    ed.putString("routeRta", "");
		} else {
			ed.putString("routeRta", routeRta);
		}
		
		// commit writes synchronously and finishes before the location cleanup below runs.
		ed.commit();

        // Repeats onPause's location cleanup, and acts only if locMgr has been set again since
        // onPause.
        if (locMgr != null) {
        	locMgr = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
        	if (locListener != null) {
        		locMgr.removeUpdates(locListener);
        	}
        	locListener = null;
        	locMgr = null;
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Writes the same keys and the same routeCityPos clamping as onStop, but to the framework
     * bundle. Unlike onStop, null entries in the arrays are stored as they are.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

		outState.putInt("routeType", routeType);
		outState.putInt("routeMode", routeMode);
		outState.putString("displayCity", displayCity);
		if (routeCityPos < 0) {
			outState.putInt("routeCityPos", 0);
		} else {
			outState.putInt("routeCityPos", routeCityPos);
		}
		outState.putString("searchCity", searchCity);
		outState.putStringArray("locationUserText", locationUserText);
		outState.putBooleanArray("locationValidated", locationValidated);
		outState.putBooleanArray("recognisedLoc", recognisedLoc);
		outState.putStringArray("locChosen", locChosen);
		outState.putStringArray("uidChosen", uidChosen);
		outState.putString("routeRta", routeRta);

    	super.onSaveInstanceState(outState);
    }
	
    /**
     * The framework calls this after onStart, so the saved bundle overrides whatever onCreate
     * loaded from preferences.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
		
    	super.onRestoreInstanceState(savedInstanceState);
		restoreInstanceState(savedInstanceState);
    }
    
    /**
     * Applies a saved-state bundle to fields and views. With one available city, the saved city is
     * ignored and index 0 is forced. Filling a non-empty box with setText fires its text watcher,
     * which clears that slot's choice, uid and flags, so only the typed text survives. Empty slots
     * get a hint instead.
     */
    public void restoreInstanceState(Bundle savedInstanceState) {

		routeType = savedInstanceState.getInt("routeType");
		routeMode = savedInstanceState.getInt("routeMode");
		displayCity = savedInstanceState.getString("displayCity");
		routeCityPos = savedInstanceState.getInt("routeCityPos");
		searchCity = savedInstanceState.getString("searchCity");
		
    	if (availableCities.length == 1) {
    		// i.e. generic city walking - force city to be fixed
    		displayCity = availableCities[0];
    		searchCity = searchNames[0];
    		routeCityPos = 0;
    	}

		locationUserText = savedInstanceState.getStringArray("locationUserText");
		locationValidated = savedInstanceState.getBooleanArray("locationValidated");
		recognisedLoc = savedInstanceState.getBooleanArray("recognisedLoc");
		locChosen = savedInstanceState.getStringArray("locChosen");
		uidChosen = savedInstanceState.getStringArray("uidChosen");
		routeRta = savedInstanceState.getString("routeRta");
        
        // If circular set 'from' and 'from title' only
        // Otherwise display everything
        if (routeType == getResources().getInteger(R.integer.TYPE_CIRCULAR)) {
            groupVia1.setVisibility(View.GONE);
            groupVia2.setVisibility(View.GONE);
            groupVia3.setVisibility(View.GONE);
            groupVia4.setVisibility(View.GONE);
            groupTo.setVisibility(View.GONE);
            modeButton.setText(timeStr[circTime] + paceStr[circPace]);
        } else {
	        if (routeMode == getResources().getInteger(R.integer.MODE_DIRECT)) {
	        	modeLabel = getResources().getString(R.string.mode_direct);
	        } else if (routeMode == getResources().getInteger(R.integer.MODE_LESS_BUSY)) {
	        	modeLabel = getResources().getString(R.string.mode_lessbusy);
	        } else if (routeMode == getResources().getInteger(R.integer.MODE_LOW_POLLUTION)) {
	        	modeLabel = getResources().getString(R.string.mode_lowpollution);
	        }
	        
	        modeButton.setText(modeLabel.toCharArray(), 0, modeLabel.length());
        }
    	cityButton.setText(displayCity);
    	// A box holding exactly the current-location marker gets the italic style and a false
    	// normalTextStyle, matching what the current-location buttons do.
    	if (locationUserText[0] == null || locationUserText[0].length() == 0) {
	    	fromText.setHint(getResources().getString(R.string.text_from));
    	} else {
    		fromText.setText(locationUserText[0].toCharArray(), 0, locationUserText[0].length());
        	if (locationUserText[0].equals(getResources().getString(R.string.curr_locn))) {
    	    	fromText.setTypeface(null, Typeface.ITALIC);
    			fromText.setTextColor(getResources().getColor(R.color.walkitdarkblue));
    			normalTextStyle[0] = false;
        	}
    	}

    	if (locationUserText[1] == null || locationUserText[1].length() == 0) {
	    	via1Text.setHint(getResources().getString(R.string.text_via));
    	} else {
    		via1Text.setText(locationUserText[1].toCharArray(), 0, locationUserText[1].length());
        	if (locationUserText[1].equals(getResources().getString(R.string.curr_locn))) {
    	    	via1Text.setTypeface(null, Typeface.ITALIC);
    			via1Text.setTextColor(getResources().getColor(R.color.walkitdarkblue));
    			normalTextStyle[1] = false;
        	}
    	}
    	
    	if (locationUserText[2] == null || locationUserText[2].length() == 0) {
	    	via2Text.setHint(getResources().getString(R.string.text_via));
    	} else {
    		via2Text.setText(locationUserText[2].toCharArray(), 0, locationUserText[2].length());
        	if (locationUserText[2].equals(getResources().getString(R.string.curr_locn))) {
    	    	via2Text.setTypeface(null, Typeface.ITALIC);
    			via2Text.setTextColor(getResources().getColor(R.color.walkitdarkblue));
    			normalTextStyle[2] = false;
        	}
    	}

    	if (locationUserText[3] == null || locationUserText[3].length() == 0) {
	    	via3Text.setHint(getResources().getString(R.string.text_via));
    	} else {
    		via3Text.setText(locationUserText[3].toCharArray(), 0, locationUserText[3].length());
        	if (locationUserText[3].equals(getResources().getString(R.string.curr_locn))) {
    	    	via3Text.setTypeface(null, Typeface.ITALIC);
    			via3Text.setTextColor(getResources().getColor(R.color.walkitdarkblue));
    			normalTextStyle[3] = false;
        	}
    	}

    	if (locationUserText[4] == null || locationUserText[4].length() == 0) {
	    	via4Text.setHint(getResources().getString(R.string.text_via));
    	} else {
    		via4Text.setText(locationUserText[4].toCharArray(), 0, locationUserText[4].length());
        	if (locationUserText[4].equals(getResources().getString(R.string.curr_locn))) {
    	    	via4Text.setTypeface(null, Typeface.ITALIC);
    			via4Text.setTextColor(getResources().getColor(R.color.walkitdarkblue));
    			normalTextStyle[4] = false;
        	}
    	}

    	if (locationUserText[5] == null || locationUserText[5].length() == 0) {
	    	toText.setHint(getResources().getString(R.string.text_to));
    	} else {
    		toText.setText(locationUserText[5].toCharArray(), 0, locationUserText[5].length());
        	if (locationUserText[5].equals(getResources().getString(R.string.curr_locn))) {
    	    	toText.setTypeface(null, Typeface.ITALIC);
    			toText.setTextColor(getResources().getColor(R.color.walkitdarkblue));
    			normalTextStyle[5] = false;
        	}
    	}

    }

    /**
     * Each request code belongs to one launched screen: the city list, mode list, six location
     * choosers, map and circular settings. A location chooser returns its chosen position as the
     * Intent's data string. The handler then resumes the Go chain at the next slot whose text is
     * longer than one character.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == getResources().getInteger(R.integer.REQUEST_CODE_HLLGETCITY)) {
			if (resultCode == RESULT_OK) {
				// The chosen city index arrives as the text of the data Uri and indexes all three
				// city arrays. Example: "1" selects the second city and its search name.
				String tmp = data.getData().toString();
				routeCityPos = Integer.parseInt(tmp);
              	displayCity = availableCities[routeCityPos];
              	searchCity = searchNames[routeCityPos];
              	cityButton.setText(displayCity);
			}
        } else if (requestCode == getResources().getInteger(R.integer.REQUEST_CODE_HLLROUTEMODE)) {
        	if (resultCode == RESULT_OK) {
            	String tmp = data.getData().toString();
				// The mode index from the chooser is stored as routeMode and also used directly as
				// an index into availableModes for the label.
				routeMode = Integer.parseInt(tmp);
            	modeButton.setText(availableModes[routeMode]);
			}
        } else if (requestCode == getResources().getInteger(R.integer.REQUEST_CODE_HLLFROMLOCATION)) {
        	if (resultCode == RESULT_OK) {
        		// Deal with any selected From choice
            	try {
            		// pos indexes the candidate lists saved by the latest getUserLocationChoice. A
            		// bad or missing value is caught and leaves the slot unvalidated, and the
            		// chain still continues below.
            		int pos = Integer.valueOf(data.getData().toString());
                   	locChosen[0] = multiOptions[pos];
                   	uidChosen[0] = multiUid.getString(pos);
                   	locationValidated[0] = true;
            	} catch (Exception e) {
                	e.printStackTrace();
            	}
            	// If A-to-B then move to validate the other locations
            	if (routeType == getResources().getInteger(R.integer.TYPE_ATOB)) {
                	// Move onto validating next locations
            		if (locationUserText[1] != null && locationUserText[1].length() > 1) {
            			new asyncGetLocation("1").execute();
            		} else if (locationUserText[2] != null && locationUserText[2].length() > 1) {
            			new asyncGetLocation("2").execute();
            		} else if (locationUserText[3] != null && locationUserText[3].length() > 1) {
            			new asyncGetLocation("3").execute();
            		} else if (locationUserText[4] != null && locationUserText[4].length() > 1) {
            			new asyncGetLocation("4").execute();
            		} else if (locationUserText[5] != null && locationUserText[5].length() > 1) {
            			new asyncGetLocation("5").execute();
            		}
    			} else if (routeType == getResources().getInteger(R.integer.TYPE_CIRCULAR)) {
    				// Get the route url
            		getRoute();
    			}
			}
        } else if (requestCode == getResources().getInteger(R.integer.REQUEST_CODE_HLLVIALOCATION1)) {
        	if (resultCode == RESULT_OK) {
        		// Deal with any selected Via choice
            	try {
            		int pos = Integer.valueOf(data.getData().toString());
                 	locChosen[1] = multiOptions[pos];
                 	uidChosen[1] = multiUid.getString(pos);
                  	locationValidated[1] = true;
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
			}
        	// For the Via choosers this check sits outside the RESULT_OK test. The A-to-B chain
        	// therefore continues even after a cancelled chooser, and that slot keeps no choice.
        	if (routeType == getResources().getInteger(R.integer.TYPE_ATOB)) {
            	// Move onto validating next locations
        		if (locationUserText[2] != null && locationUserText[2].length() > 1) {
        			new asyncGetLocation("2").execute();
        		} else if (locationUserText[3] != null && locationUserText[3].length() > 1) {
        			new asyncGetLocation("3").execute();
        		} else if (locationUserText[4] != null && locationUserText[4].length() > 1) {
        			new asyncGetLocation("4").execute();
        		} else if (locationUserText[5] != null && locationUserText[5].length() > 1) {
        			new asyncGetLocation("5").execute();
        		}
        	}
        } else if (requestCode == getResources().getInteger(R.integer.REQUEST_CODE_HLLVIALOCATION2)) {
        	if (resultCode == RESULT_OK) {
        		// Deal with any selected Via choice
            	try {
            		int pos = Integer.valueOf(data.getData().toString());
            		locChosen[2] = multiOptions[pos];
                  	uidChosen[2] = multiUid.getString(pos);
                  	locationValidated[2] = true;
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
			}
        	if (routeType == getResources().getInteger(R.integer.TYPE_ATOB)) {
            	// Move onto validating next locations
        		if (locationUserText[3] != null && locationUserText[3].length() > 1) {
        			new asyncGetLocation("3").execute();
        		} else if (locationUserText[4] != null && locationUserText[4].length() > 1) {
        			new asyncGetLocation("4").execute();
        		} else if (locationUserText[5] != null && locationUserText[5].length() > 1) {
        			new asyncGetLocation("5").execute();
        		}
        	}
        } else if (requestCode == getResources().getInteger(R.integer.REQUEST_CODE_HLLVIALOCATION3)) {
        	if (resultCode == RESULT_OK) {
        		// Deal with any selected Via choice
            	try {
            		int pos = Integer.valueOf(data.getData().toString());
            		locChosen[3] = multiOptions[pos];
                  	uidChosen[3] = multiUid.getString(pos);
                     locationValidated[3] = true;
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
			}
        	if (routeType == getResources().getInteger(R.integer.TYPE_ATOB)) {
            	// Move onto validating next locations
        		if (locationUserText[4] != null && locationUserText[4].length() > 1) {
        			new asyncGetLocation("4").execute();
        		} else if (locationUserText[5] != null && locationUserText[5].length() > 1) {
        			new asyncGetLocation("5").execute();
        		}
        	}
        } else if (requestCode == getResources().getInteger(R.integer.REQUEST_CODE_HLLVIALOCATION4)) {
        	if (resultCode == RESULT_OK) {
        		// Deal with any selected Via choice
            	try {
            		int pos = Integer.valueOf(data.getData().toString());
            		locChosen[4] = multiOptions[pos];
                  	uidChosen[4] = multiUid.getString(pos);
                     locationValidated[4] = true;
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
			}
        	if (routeType == getResources().getInteger(R.integer.TYPE_ATOB)) {
            	// Move onto validating next locations
        		if (locationUserText[5] != null && locationUserText[5].length() > 1) {
        			new asyncGetLocation("5").execute();
        		}
        	}
        } else if (requestCode == getResources().getInteger(R.integer.REQUEST_CODE_HLLTOLOCATION)) {
        	if (resultCode == RESULT_OK) {
        		// Deal with any selected To choice
               	try {
            		int pos = Integer.valueOf(data.getData().toString());
            		locChosen[5] = multiOptions[pos];
                  	uidChosen[5] = multiUid.getString(pos);
                  	locationValidated[5] = true;
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
        		// The To chooser is the last step for A-to-B, so a choice here requests the route,
        		// while a cancel ends the chain with no route.
        		if (routeType == getResources().getInteger(R.integer.TYPE_ATOB)) {
            		getRoute();
        		}
			}
        } else if (requestCode == getResources().getInteger(R.integer.REQUEST_CODE_HLLDISPLAYMAP)) {
        	if (resultCode == RESULT_OK) {
        		// 'Reverse route' option selected - redo A-to-B for the reverse route query
        		if (currRouteUrl == forwardRouteUrl) {
        			String tmp0 = locationUserText[0];
                	String tmp5 = locationUserText[5];
        			fromText.setText(tmp5);
        	    	toText.setText(tmp0);
        	    	new asyncGetRouteUrl(reverseRouteUrl).execute();
        		} else {
        			String tmp0 = locationUserText[0];
                	String tmp5 = locationUserText[5];
        			fromText.setText(tmp5);
        	    	toText.setText(tmp0);
        	    	
        	    	new asyncGetRouteUrl(forwardRouteUrl).execute();
        		}
			}
        } else if (requestCode == getResources().getInteger(R.integer.REQUEST_CODE_HLLCIRCULARSPEC)) {
        	if (resultCode == RESULT_OK) {
                // The settings screen returns indices named time and pace. They pick the label
                // from timeStr and paceStr here, and the mins and speed values for the next
                // circular query.
                try {
                	Bundle extras = data.getExtras();
                	if (extras != null) {
    					circTime = extras.getInt("time");
    					circPace = extras.getInt("pace");
    	            	modeButton.setText(timeStr[circTime] + paceStr[circPace]);
                	}
                } catch (Exception e) {
                	e.printStackTrace();
                }
        	}
        }
    }

	/**
	 * The Via boxes are registered with this handler. It takes no action, so a tap only focuses
	 * the box.
	 */
	public void onClick(View arg0) {
	}

	public int getRouteMode() {
		return routeMode;
	}
	
	public int getRouteType() {
		return routeType;
	}
	
	public void setRouteMode(int _mode) {
		routeMode = _mode;
	}
	
	public void setRouteType(int _type) {
		routeType = _type;
	}
	
	// Find out where we currently are
	public String getLocationCity() {

		// Returns the searchNames entry for the device's city. When the lookup fails and several
		// cities exist, it returns the pick_city placeholder. It reads a last-known fix, sends the
		// point to the city service on the calling thread, and sets displayCity and routeCityPos
		// when the answer matches.
		String cityStr = getResources().getString(R.string.pick_city);

		if (locMgr == null) {
			locMgr = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
		}

		if (locListener == null) {
			locListener = new DispLocListener();
		}

		// Updates are requested only from providers the device has. If no fix is found, they stay
		// registered until onPause or onStop removes them.
		locProvider = locMgr.getProvider(LocationManager.NETWORK_PROVIDER);
		if (locProvider != null) {
			locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locListener);
		}

		locProvider = locMgr.getProvider(LocationManager.GPS_PROVIDER);
		if (locProvider != null) {
			locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locListener);
		}

		// Find gps and network locations - need to pick latest
		Location latestLoc = locMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		Location gpsLoc = locMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// The network fix is preferred, and GPS stands in when there is no network fix at all.
		if (latestLoc == null) {
			latestLoc = gpsLoc;
		}
    	
    	if (latestLoc == null) {
    		// Can't find Location - pick first one available - i.e. Hull in this case
    		cityStr = searchNames[0];
    		displayCity = availableCities[0];
    	} else {
        	// GPS replaces the network fix unless it is more than ten minutes (600000 ms) older.
        	// Example: network at 1,000,000 ms and GPS at 500,000 ms gives 500,000 >= 400,000, so
        	// the GPS fix is used.
        	if (gpsLoc != null && gpsLoc.getTime() >= latestLoc.getTime() - 600000) {
        		latestLoc = gpsLoc;
        	}

    		if (latestLoc == null) {
    			;
    		} else {
    			locMgr.removeUpdates(locListener);

    			// Find city from lat lon
    			String findCity = findCityUrl;
    			// The debug resource swaps fixed coordinates in for the device's position.
    			if (getResources().getInteger(R.integer.DRAWLIVE_DEBUG) == 1) {
    				findCity = findCity.concat("52.62677&lon=1.30686");
    			} else {
    				findCity = findCity.concat(Double.toString(latestLoc.getLatitude())).concat("&lon=");
    				findCity = findCity.concat(Double.toString(latestLoc.getLongitude()));
    			}

    			NetworkHelper netReader = new NetworkHelper(this.getBaseContext());
    			// The reply is JSON. A result key marks a failed lookup, and otherwise the city
    			// field holds a search name.
    			String talrivexResponse = netReader.readTalrivexUrlGet(findCity);
    			    			
    			try {
    				JSONObject cityResult = new JSONObject(talrivexResponse);
    				boolean cityError = cityResult.has("result");
    				if (!cityError) {
    					// Found the current city
    					cityStr = cityResult.getString("city");
        		    	// A returned name that is not in searchNames is still returned, but
        		    	// displayCity and routeCityPos keep their previous values.
        		    	for (int n=0; n<searchNames.length; n+=1) {
        		    		if (cityStr.equals(searchNames[n])) {
        		    			displayCity = availableCities[n];
        		    			routeCityPos = n;
        		    			break;
        		    		}
        		    	}
    				} else if (availableCities.length == 1) {
    					// Can't find city, use the first available - i.e. Hull in this case
    		    		displayCity = availableCities[0];
    		    		cityStr = searchNames[0];
    		    		routeCityPos = 0;
    				}
    			} catch (Exception e) {
    				e.printStackTrace();
    			}

    		}

    		if (locMgr == null) {
    			locMgr = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
    			if (locListener != null) {
    				locMgr.removeUpdates(locListener);
    			}
    			locListener = null;
    			locMgr = null;
    		}
    	}

		return cityStr;
	}

	// Find out if the From / Via / To is valid 
	public String makeValidateUrl(int which) {
		// Builds the validation query for slot which. It returns the empty_string resource when no
		// city is chosen or when the slot's text is null or at most one character long. Every
		// slot, whether From, Via or To, is sent in the from parameter after searchCity.
		String floc;
		
		if (displayCity == getResources().getString(R.string.pick_city)) {
			floc = getResources().getString(R.string.empty_string);
		} else if (locationUserText[which] == null || locationUserText[which].length() <= 1) {
			floc = getResources().getString(R.string.empty_string);
		} else {
			floc = validateUrl;
			floc = floc.concat(searchCity).concat("&from=");
	
			String tmp = "";
			// If the text is the current-location marker we need the lat lon from the current location
			if (locationUserText[which].equals(getResources().getString(R.string.curr_locn))) {
				if (locMgr == null) {
					locMgr = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
				}
				
				if (locListener != null) {
					locMgr.removeUpdates(locListener);
				    locListener = null;
				}
				
				locListener = new DispLocListener();
				Location latestLoc = locMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		    	
				Location gpsLoc = locMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				// Here GPS replaces the network fix unless it is more than one minute (60000 ms)
				// older, a tighter window than getLocationCity uses. With no fix at all, the from
				// value is left empty.
				if (latestLoc == null || (gpsLoc != null && (gpsLoc.getTime() >= (latestLoc.getTime() - 60000)))) {
					latestLoc = gpsLoc;
				}
				
		    	if (latestLoc == null) {
					;
		    	} else {
		    		locMgr.removeUpdates(locListener);
	
		    		if (getResources().getInteger(R.integer.DRAWLIVE_DEBUG) == 1) {
		    			tmp = "52.62677%2C1.30686";
		    		} else {
		    			// %2C is the URL-encoded comma between latitude and longitude.
		    			tmp = Double.toString(latestLoc.getLatitude()).concat("%2C");
		    			tmp = tmp.concat(Double.toString(latestLoc.getLongitude()));
		    		}
		    	}
			} else {
				// The one-argument URLEncoder.encode uses the platform default charset. Example:
				// "Queen St" becomes "Queen+St".
				tmp = java.net.URLEncoder.encode(locationUserText[which]);
			}
			floc = floc.concat(tmp);
		}
		return floc;
	}

	/**
	 * Reads a validation reply for one slot. When the slot is recognised, it keeps the candidate
	 * lists in the shared multi fields and in routeRta. With more than one candidate it opens the
	 * chooser under the slot's request code and returns true so getLocation waits. Otherwise it
	 * takes candidate 0 and returns false.
	 */
	public boolean getUserLocationChoice(int which, JSONObject validateResults) {

        Intent i;
        boolean multipleChoice = false;

    	try {
			JSONObject match = validateResults.getJSONObject("match");

			if (match.getString("validated") == "true") {
				recognisedLoc[which] = true;
			}

			if (recognisedLoc[which] == true) {
				multiCount = match.getInt("count");
				isTopquality = match.getBoolean("validated");
                multiUid = validateResults.getJSONArray("uid");
                multiUserreadable = validateResults.getJSONArray("userreadable");
	    		multiCity = validateResults.getJSONArray("city");
	    		multiCoord = validateResults.getJSONArray("coord");
	   			// routeRta is overwritten by every recognised slot, so the route queries carry the
	   			// rta of whichever slot was handled last.
	   			routeRta = validateResults.getString("rta");

	   			// Example: a count of 3 for slot 2 fills multiOptions and locationCity with three
	   			// names and cities. It clears locChosen[2] and opens the chooser with
	   			// REQUEST_CODE_HLLVIALOCATION2. onActivityResult later fills the slot from the
	   			// chosen position.
	   			if (multiCount > 1) {
               		// Deal with multiple choices in a new activity and force resolution of all choices before moving on
	    			locChosen[which] = "";
               		multiOptions = new String[multiCount];
               		locationCity = new String[multiCount];
               		for (int n=0; n<multiCount; n+=1) {
               			multiOptions[n] = multiUserreadable.getString(n);
               			locationCity[n] = multiCity.getString(n);
               		}
               		i = new Intent("com.talrivex.HLLMULTILOCATION");
               		Bundle instructions = new Bundle();
                	instructions.putInt("listIndex", 0);
                	instructions.putInt("multiCount", multiCount);
                	instructions.putStringArray("locationCity", locationCity);
                	instructions.putStringArray("fromtoOptions", multiOptions);
         			i.putExtras(instructions);
               		int requestCode = getResources().getInteger(R.integer.REQUEST_CODE_HLLFROMLOCATION);
        			switch (which) {
        			case 0:
	    				requestCode = getResources().getInteger(R.integer.REQUEST_CODE_HLLFROMLOCATION);
	    				break;
        			case 1:
	    				requestCode = getResources().getInteger(R.integer.REQUEST_CODE_HLLVIALOCATION1);
	    				break;
        			case 2:
	    				requestCode = getResources().getInteger(R.integer.REQUEST_CODE_HLLVIALOCATION2);
	    				break;
        			case 3:
	    				requestCode = getResources().getInteger(R.integer.REQUEST_CODE_HLLVIALOCATION3);
	    				break;
        			case 4:
	    				requestCode = getResources().getInteger(R.integer.REQUEST_CODE_HLLVIALOCATION4);
	    				break;
        			case 5:
	    				requestCode = getResources().getInteger(R.integer.REQUEST_CODE_HLLTOLOCATION);
	    				break;
        			default:
        				break;
        			}
   					startActivityForResult(i, requestCode);
               		multipleChoice = true;
           		} else {
					// A single candidate is taken without asking. locationValidated is not changed
					// here.
					locChosen[which] = multiUserreadable.getString(0);
					uidChosen[which] = multiUid.getString(0);
               		multipleChoice = false;
               	}
			}
		} catch (Exception e) {
        	e.printStackTrace();
        }
    	
    	return multipleChoice;

	}
	
	/**
	 * Advances the Go chain after slot which has a reply. If a chooser opened, the chain stops
	 * here and onActivityResult resumes it. An unrecognised place shows the dialog whose id is the
	 * slot number. Otherwise the next slot with more than one character of text is validated, or
	 * the route is requested. The return value is always -1.
	 */
	public int getLocation(int which) {

		int result = -1;
        boolean multipleChoice = false;

        switch (which) {
        case 0:
        	multipleChoice = getUserLocationChoice(which, validateResults0);
        	break;
        case 1:
        	multipleChoice = getUserLocationChoice(which, validateResults1);
        	break;
        case 2:
        	multipleChoice = getUserLocationChoice(which, validateResults2);
        	break;
        case 3:
        	multipleChoice = getUserLocationChoice(which, validateResults3);
        	break;
        case 4:
        	multipleChoice = getUserLocationChoice(which, validateResults4);
        	break;
        case 5:
        	multipleChoice = getUserLocationChoice(which, validateResults5);
        	break;
        default:
        	break;
        }
        
        if (multipleChoice == false) {
			if (!recognisedLoc[which]) {
				// Location wasn't recognised - user error mark the issue and let them fix
				showDialog(which);
			} else {		
        		// If a-to-b move onto the next location, otherwise get the route
        		switch (which) {
        		case 0:
        			// A circular route needs only From, so a recognised slot 0 goes straight to
        			// getRoute.
        			if (routeType == getResources().getInteger(R.integer.TYPE_CIRCULAR)) {
                		// Get the route url
                		getRoute();
            		} else {
    	        		// Move onto validating next locations
                		if (locationUserText[1] != null && locationUserText[1].length() > 1) {
                			new asyncGetLocation("1").execute();
                		} else if (locationUserText[2] != null && locationUserText[2].length() > 1) {
                			new asyncGetLocation("2").execute();
                		} else if (locationUserText[3] != null && locationUserText[3].length() > 1) {
                			new asyncGetLocation("3").execute();
                		} else if (locationUserText[4] != null && locationUserText[4].length() > 1) {
                			new asyncGetLocation("4").execute();
                		} else if (locationUserText[5] != null && locationUserText[5].length() > 1) {
                			new asyncGetLocation("5").execute();
                		}
            		}
        			break;
				case 1:
    	        	// Move onto validating next locations
            		if (locationUserText[2] != null && locationUserText[2].length() > 1) {
            			new asyncGetLocation("2").execute();
            		} else if (locationUserText[3] != null && locationUserText[3].length() > 1) {
            			new asyncGetLocation("3").execute();
            		} else if (locationUserText[4] != null && locationUserText[4].length() > 1) {
            			new asyncGetLocation("4").execute();
            		} else if (locationUserText[5] != null && locationUserText[5].length() > 1) {
            			new asyncGetLocation("5").execute();
            		}
					break;
				case 2:
    	        	// Move onto validating next locations
            		if (locationUserText[3] != null && locationUserText[3].length() > 1) {
            			new asyncGetLocation("3").execute();
            		} else if (locationUserText[4] != null && locationUserText[4].length() > 1) {
            			new asyncGetLocation("4").execute();
            		} else if (locationUserText[5] != null && locationUserText[5].length() > 1) {
            			new asyncGetLocation("5").execute();
            		}
					break;
				case 3:
    	        	// Move onto validating next locations
            		if (locationUserText[4] != null && locationUserText[4].length() > 1) {
            			new asyncGetLocation("4").execute();
            		} else if (locationUserText[5] != null && locationUserText[5].length() > 1) {
            			new asyncGetLocation("5").execute();
            		}
					break;
				case 4:
    	        	// Move onto validating next locations
            		if (locationUserText[5] != null && locationUserText[5].length() > 1) {
            			new asyncGetLocation("5").execute();
            		}
					break;
				// Reaching slot 5 means every earlier non-empty slot has been handled, so the
				// route is requested.
				case 5:
					// Got From and To locations - get the route
					getRoute();
					break;
				default:
					break;
				}
			}

        }

		return result;  
	}
	
	/**
	 * Dispatches on routeType. Any value other than TYPE_ATOB builds a circular query.
	 */
	public void getRoute() {

		if (routeType == getResources().getInteger(R.integer.TYPE_ATOB)) {
			getAtoBRoute();
		} else {
			getCircularRoute();
		}
	}
	
	/**
	 * Builds forward and reverse route queries from the slots that hold a chosen place, then
	 * fetches the forward one. The first chosen slot is the start and the last is the end. The
	 * slots between become numbered via parameters, in slot order for the forward query and in
	 * reverse order for the reverse query.
	 */
	public void getAtoBRoute() {
		String routeUrl = walkRouteUrl;
		routeUrl = routeUrl.concat(searchCity);
		
		reverseRouteUrl = routeUrl;

		int totalLocs = 0;
		int firstLoc = -1;
		int lastLoc = 0;
		// The chosen slots in order, so that the reverse query can count back from the end.
		int [] chosenLocs = new int [6];
		// Each chosen place is URL-encoded in place, so locChosen holds the encoded form after
		// this runs.
		for (int n=0; n<6; n+=1) {
			if (locChosen[n] != null && locChosen[n].length() > 0) {
				if (firstLoc == -1) {
					firstLoc = n;
				}
				lastLoc = n;
				locChosen[n] = java.net.URLEncoder.encode(locChosen[n]);
				chosenLocs[totalLocs] = n;
				totalLocs++;
			}
		}

		// With fewer than two chosen slots neither query gets this pair. Both queries still
		// receive the lastLoc pair further down.
		if (totalLocs > 1) {
			// 'From' is actually the destination, add to the start of reverse route query
			reverseRouteUrl = reverseRouteUrl.concat("&to=");
			reverseRouteUrl = reverseRouteUrl.concat(locChosen[firstLoc]);
			reverseRouteUrl = reverseRouteUrl.concat("&tuid=");
			reverseRouteUrl = reverseRouteUrl.concat(uidChosen[firstLoc]);
			// Now set up the forward route from the first ie. 'from' parameter
			routeUrl = routeUrl.concat("&from=");
			routeUrl = routeUrl.concat(locChosen[firstLoc]).concat("&fuid=");
			routeUrl = routeUrl.concat(uidChosen[firstLoc]);
		}
		// Example: chosen slots 0, 1, 3 and 5 give chosenLocs {0,1,3,5} and totalLocs 4. Slot 1
		// becomes forward via 1, and reverse via 1 is slot 3, taken from chosenLocs[2]. Slot 2 is
		// empty and skipped. Slot 3 becomes forward via 2, and reverse via 2 is slot 1, taken from
		// chosenLocs[1].
		if (totalLocs > 2) {
			// Vias are added in forward order to the forward query and counted back from the end for the reverse query
			int nextVia = 1;
			// No lastLoc test is needed here: with three or more chosen slots, the slot right
			// after the first cannot also be the last chosen one.
			if (locChosen[firstLoc + 1] != null && locChosen[firstLoc + 1].length() > 0) {
				reverseRouteUrl = reverseRouteUrl.concat("&via=");
				reverseRouteUrl = reverseRouteUrl.concat(locChosen[chosenLocs[totalLocs - 1 - nextVia]]);
				reverseRouteUrl = reverseRouteUrl.concat("&v");
				reverseRouteUrl = reverseRouteUrl.concat(Integer.toString(nextVia));
				reverseRouteUrl = reverseRouteUrl.concat("uid=");
				reverseRouteUrl = reverseRouteUrl.concat(uidChosen[chosenLocs[totalLocs - 1 - nextVia]]);
				
				routeUrl = routeUrl.concat("&via=");
				routeUrl = routeUrl.concat(locChosen[firstLoc + 1]).concat("&v");
				routeUrl = routeUrl.concat(Integer.toString(nextVia)).concat("uid=");
				routeUrl = routeUrl.concat(uidChosen[firstLoc + 1]);
				nextVia = nextVia + 1;
			}
			// The lastLoc test keeps the end point out of the via list, because the end point goes
			// into the to parameter instead.
			if (locChosen[firstLoc + 2] != null && locChosen[firstLoc + 2].length() > 0 && (firstLoc + 2 != lastLoc)) {
				reverseRouteUrl = reverseRouteUrl.concat("&via=");
				reverseRouteUrl = reverseRouteUrl.concat(locChosen[chosenLocs[totalLocs - 1 - nextVia]]);
				reverseRouteUrl = reverseRouteUrl.concat("&v");
				reverseRouteUrl = reverseRouteUrl.concat(Integer.toString(nextVia));
				reverseRouteUrl = reverseRouteUrl.concat("uid=");
				reverseRouteUrl = reverseRouteUrl.concat(uidChosen[chosenLocs[totalLocs - 1 - nextVia]]);
				
				routeUrl = routeUrl.concat("&via=");
				routeUrl = routeUrl.concat(locChosen[firstLoc + 2]).concat("&v");
				routeUrl = routeUrl.concat(Integer.toString(nextVia)).concat("uid=");
				routeUrl = routeUrl.concat(uidChosen[firstLoc + 2]);
				nextVia = nextVia + 1;
			}
			if (locChosen[firstLoc + 3] != null && locChosen[firstLoc + 3].length() > 0 && (firstLoc + 3 != lastLoc)) {
				reverseRouteUrl = reverseRouteUrl.concat("&via=");
				reverseRouteUrl = reverseRouteUrl.concat(locChosen[chosenLocs[totalLocs - 1 - nextVia]]);
				reverseRouteUrl = reverseRouteUrl.concat("&v");
				reverseRouteUrl = reverseRouteUrl.concat(Integer.toString(nextVia));
				reverseRouteUrl = reverseRouteUrl.concat("uid=");
				reverseRouteUrl = reverseRouteUrl.concat(uidChosen[chosenLocs[totalLocs - 1 - nextVia]]);
				
				routeUrl = routeUrl.concat("&via=");
				routeUrl = routeUrl.concat(locChosen[firstLoc + 3]).concat("&v");
				routeUrl = routeUrl.concat(Integer.toString(nextVia)).concat("uid=");
				routeUrl = routeUrl.concat(uidChosen[firstLoc + 3]);
				nextVia = nextVia + 1;
			}
			if (locChosen[firstLoc + 4] != null && locChosen[firstLoc + 4].length() > 0 && (firstLoc + 4 != lastLoc)) {
				reverseRouteUrl = reverseRouteUrl.concat("&via=");
				reverseRouteUrl = reverseRouteUrl.concat(locChosen[chosenLocs[totalLocs - 1 - nextVia]]);
				reverseRouteUrl = reverseRouteUrl.concat("&v");
				reverseRouteUrl = reverseRouteUrl.concat(Integer.toString(nextVia));
				reverseRouteUrl = reverseRouteUrl.concat("uid=");
				reverseRouteUrl = reverseRouteUrl.concat(uidChosen[chosenLocs[totalLocs - 1 - nextVia]]);
				
				routeUrl = routeUrl.concat("&via=");
				routeUrl = routeUrl.concat(locChosen[firstLoc + 4]).concat("&v");
				routeUrl = routeUrl.concat(Integer.toString(nextVia)).concat("uid=");
				routeUrl = routeUrl.concat(uidChosen[firstLoc + 4]);
				nextVia = nextVia + 1;
			}
		}
		
		// Last location is the origin for the reverse route query
		reverseRouteUrl = reverseRouteUrl.concat("&from=");
		// Both queries end at the lastLoc place: it is the from value in the reverse query and the
		// to value in the forward query.
		reverseRouteUrl = reverseRouteUrl.concat(locChosen[lastLoc]);
		reverseRouteUrl = reverseRouteUrl.concat("&fuid=");
		reverseRouteUrl = reverseRouteUrl.concat(uidChosen[lastLoc]);
		// Forward route ends at the last location
		routeUrl = routeUrl.concat("&to=");
		routeUrl = routeUrl.concat(locChosen[lastLoc]).concat("&tuid=");
		routeUrl = routeUrl.concat(uidChosen[lastLoc]);

		// Both directions share this tail: the rta value from validation and the direct value for
		// the current routeMode. If routeMode matches no mode integer, the direct parameter is
		// left without a value.
		String urlEnd = "&rta=";
		urlEnd = urlEnd.concat(routeRta).concat("&direct=");
		if (routeMode == getResources().getInteger(R.integer.MODE_DIRECT)) {
			urlEnd = urlEnd.concat(getResources().getString(R.string.direct_val));
		} else if (routeMode == getResources().getInteger(R.integer.MODE_LESS_BUSY)) {
			urlEnd = urlEnd.concat(getResources().getString(R.string.lessbusy_val));
		} else if (routeMode == getResources().getInteger(R.integer.MODE_LOW_POLLUTION)) {
			urlEnd = urlEnd.concat(getResources().getString(R.string.lowpollution_val));
		}
		reverseRouteUrl = reverseRouteUrl.concat(urlEnd);
		routeUrl = routeUrl.concat(urlEnd);
		
		// forwardRouteUrl is stored before the fetch so that a reverse request from the map screen
		// can compare it with currRouteUrl.
		forwardRouteUrl = routeUrl; 
		
	    new asyncGetRouteUrl(forwardRouteUrl).execute();
	}

	/**
	 * Builds a circular query from slot 0 only: from and fuid, rta, distance from mins[circTime],
	 * pace from speed[circPace], and style circular. Example with the defaults: distance=30 and
	 * pace=3.0. reverseRouteUrl is set to the base and city only.
	 */
	public void getCircularRoute() {
		String routeUrl = walkRouteUrl;
		routeUrl = routeUrl.concat(searchCity);
		
		reverseRouteUrl = routeUrl;

		int totalLocs = 0;
		int firstLoc = -1;
		// Without a chosen From place the query is sent with no from or fuid parameter.
		if (locChosen[0] != null && locChosen[0].length() > 0) {
			if (firstLoc == -1) {
				firstLoc = 0;
			}
			locChosen[0] = java.net.URLEncoder.encode(locChosen[0]);
			totalLocs++;
		}
		if (totalLocs > 0) {
			// Just set up the 'from' parameter
			routeUrl = routeUrl.concat("&from=");
			routeUrl = routeUrl.concat(locChosen[firstLoc]).concat("&fuid=");
			routeUrl = routeUrl.concat(uidChosen[firstLoc]);
		}

		String urlEnd = "&rta=";
		urlEnd = urlEnd.concat(routeRta).concat("&distance=");
		urlEnd = urlEnd.concat(mins[circTime]).concat("&pace=");
		urlEnd = urlEnd.concat(speed[circPace]).concat("&style=circular");
		routeUrl = routeUrl.concat(urlEnd);
		
		forwardRouteUrl = routeUrl;
		
	    new asyncGetRouteUrl(forwardRouteUrl).execute();
	}

	/**
	 * Builds the alert for each showDialog id. Ids 0, 1–4 and 5 are From, Via and To, and since
	 * the id is also the slot index, its typed text goes into the message. Ids 9–11 report a
	 * missing city or missing locations, and 100 reports a location outside the supported cities.
	 * Other ids get a generic error.
	 */
	protected Dialog onCreateDialog(int id) {

		String errorMessage = "Unknown error";
		String title = "Unknown Error";

	    LayoutInflater inflater = getLayoutInflater();
	    View dialogLayout = inflater.inflate(R.layout.dialog_layout, null);

	    switch(id) {
		case 0:
			title = "Unrecognised From Location";
			errorMessage = "We're sorry, but we do not recognise the From location <" + locationUserText[id] + "> " +
					"Please check the spelling or try an alternative";
			break;
		case 1:
		case 2:
		case 3:
		case 4:
			title = "Unrecognised Via Location";
			errorMessage = "We're sorry, but we do not recognise the Via location <" + locationUserText[id] + "> " +
					"Please check the spelling or try an alternative";
	        break;
        case 5:
        	title = "Unrecognised To Location";
	        errorMessage = "We're sorry, but we do not recognise the To location <" + locationUserText[id] + "> " +
	        		"Please check the spelling or try an alternative";
	        break;
        case 9:
        	title = "No City Selected";
	        errorMessage = "Please choose a city before specifying locations";
	        break;
        case 10:
        	title = "No City Selected";
	        errorMessage = "Please choose a city before selecting a mode";
	        break;
        case 11:
        	title = "Insufficient Locations Specified";
	        errorMessage = "You must choose a city, start and end points before calculating a route";
	        break;
        case 100:
        	title = "Current Location Outside Supported Areas";
	        errorMessage = "The current location does not appear to be in a town or city that is currently covered by talrivex.com." +
	        		"  Please select the town or city manually.";
	        break;
        default:
	        break;
	    }
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCustomTitle(dialogLayout);
		builder.setMessage(errorMessage);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
	
		// The message view can only be found on the dialog after show has created its content,
		// which is why the alert is shown here before it is returned.
		AlertDialog alert = builder.show();
		
		TextView messageText = (TextView)alert.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);

		// popupTitle belongs to the inflated dialog_layout that was set as the custom title.
		TextView popupTitle = (TextView) alert.findViewById(R.id.popupTitle);  
		popupTitle.setText(title);

	    return alert;
	}

    /**
     * Returns false so key events continue to the view's own handling.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
    	return false;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.action_menu, menu);
    	return true;
    }

    /**
     * menu_walk is consumed with no action. Feedback opens a chooser for the intent that
     * EmailHelper builds from the version name. About starts the text display screen with the
     * title About.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	switch (item.getItemId()) {
    		case R.id.menu_walk:
    		    break;
    		case R.id.menu_feedback:
    			String versionName = getResources().getString(R.string.app_versionName);
    			EmailHelper email = new EmailHelper();
    			Intent mailIntent = email.sendEmail(versionName);
    			startActivity(Intent.createChooser(mailIntent, "Email"));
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
    			result = super.onOptionsItemSelected(item);
    	}
		return result;
    }

    /**
     * Prefetches validation for one slot after its box loses focus. The constructor clears the
     * slot's validated flag at once. onPostExecute keeps the reply in the slot's validateResults
     * field and marks the slot validated only when nResults, read from the match count, ends above
     * zero.
     */
    private final class asyncUrlGetFromTo extends AsyncTask<String, Void, JSONObject> {
        private String talrivexResponse;
        private String m_url;
    	private int m_which;

        public asyncUrlGetFromTo(String url, int which) {
            m_url = url;
            m_which = which;
        	locationValidated[m_which] = false;
       }
        
        protected JSONObject doInBackground(String... url) {
            JSONObject jsonObject = null;

            // A URL of one character or less is not fetched, and onPostExecute then receives null.
            if (m_url != null && m_url.length() > 1) {
	        	NetworkHelper netReader = new NetworkHelper(getBaseContext());
    			talrivexResponse = netReader.readTalrivexUrlGet(m_url);
    			try {
    				jsonObject = new JSONObject(talrivexResponse);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
            }
            
            return jsonObject;
        }

        protected void onPostExecute(JSONObject result) {

        	int nResults = 0;
        	
    		try {
    			// A null result throws here and is caught, leaving nResults at 0, so neither the
    			// reply nor the flag is kept.
    			JSONObject match = result.getJSONObject("match");

    			if (match.getString("validated") == "true") {
    				nResults = match.getInt("count");
    			}

    			if (nResults > 0) {
    		        switch (m_which) {
    		        case 0:
    		        	validateResults0 = result;
    		        	break;
    		        case 1:
    		        	validateResults1 = result;
    		        	break;
    		        case 2:
    		        	validateResults2 = result;
    		        	break;
    		        case 3:
    		        	validateResults3 = result;
    		        	break;
    		        case 4:
    		        	validateResults4 = result;
    		        	break;
    		        case 5:
    		        	validateResults5 = result;
    		        	break;
    		        default:
    		        	break;
    		        }
    			}

    		} catch (Exception e) {
            	e.printStackTrace();
            }

    		if (nResults > 0) {
	        	locationValidated[m_which] = true;
    		}

        }
    }

    /**
     * Validates one slot as a step of the Go chain. The constructor runs on the creating thread,
     * shows the progress bar and builds the URL there. doInBackground fetches only when the slot
     * is not yet validated. onPostExecute stores the parsed reply for the slot and then always
     * calls getLocation.
     */
    private final class asyncGetLocation extends AsyncTask<String, Void, String> {

    	private int m_which;
        private String floc;

    	public asyncGetLocation(String which) {
    		// which arrives as the slot number in text, for example "3" for Via 3.
    		m_which = Integer.valueOf(which);
    		progBar.setVisibility(View.VISIBLE);
        	progStatus = 0;
        	floc = makeValidateUrl(m_which);
       }
        
        protected String doInBackground(String... which) {

        	String talrivexResponse = getResources().getString(R.string.empty_string);
        	
        	// The loop body runs once, since progStatus is set to 100 at its end.
        	while (progStatus < 100) {
        		try {
        			// A slot already validated by the focus prefetch skips the request and returns
        			// the initial response value. If that value does not parse, the earlier
        			// validateResults entry for the slot stays in use.
        			if (!locationValidated[m_which]) {
        	        	NetworkHelper netReader = new NetworkHelper(getBaseContext());
        				talrivexResponse = netReader.readTalrivexUrlGet(floc);
        			}
        		} catch (Exception e) {
        			talrivexResponse = null;
        			e.printStackTrace();
        		}

        		progStatus = 100;
        	}

       		// Update the progress after the get's return - can't update UI in background thread...        	
    		progHandler.post(new Runnable() {
    			public void run() {
    				progBar.setProgress(progStatus);
    			}
    		});

    		return talrivexResponse;
        }

        protected void onPostExecute(String result) {

        	// Parse failures are caught inside this block, so getLocation still runs with whatever
        	// reply the slot last held.
        	try {
                progBar.setVisibility(View.INVISIBLE);

                try {
                    switch (m_which) {
                    case 0:
                    	validateResults0 = new JSONObject(result);
                    	break;
                    case 1:
                    	validateResults1 = new JSONObject(result);
                    	break;
                    case 2:
                    	validateResults2 = new JSONObject(result);
                    	break;
                    case 3:
                    	validateResults3 = new JSONObject(result);
                    	break;
                    case 4:
                    	validateResults4 = new JSONObject(result);
                    	break;
                    case 5:
                    	validateResults5 = new JSONObject(result);
                    	break;
                    default:
                    	break;
                    }
                } catch (Exception e) {
                	e.printStackTrace();
                }

                getLocation(m_which);

        	} catch (Exception e) {
            	e.printStackTrace();
            }

        }
    }

    /**
     * Fetches a route with two requests. The route query gives leg 0's steps, bounding boxes,
     * route id and statistics. A second request by route id returns the path points. onPostExecute
     * computes the path's bounding box and opens the map screen with everything. Any failure ends
     * in the connection error toast.
     */
    private final class asyncGetRouteUrl extends AsyncTask<String, Void, JSONObject> {
    	
        private String talrivexResponse;
        private String m_url;
        
    	public asyncGetRouteUrl(String url) {
            m_url = url;
            progBar.setVisibility(View.VISIBLE);
        	progStatus = 0;
		}
    	
		protected JSONObject doInBackground(String... url) {
			JSONObject routeVecs = null;
        	
            // A null or one-character URL returns null at once, and onPostExecute turns that into
            // the connection error toast.
            if (m_url == null || m_url.length() <= 1) {
				return routeVecs;
			}
			
        	// Runs once, since progStatus becomes 100 at the end of the body. A failure anywhere
        	// inside is caught and leaves routeVecs null.
        	while (progStatus < 100) {

	        	NetworkHelper netReader = new NetworkHelper(getBaseContext());
    			talrivexResponse = netReader.readTalrivexUrlGet(m_url);
    			
				try {
					JSONObject routeResults = new JSONObject(talrivexResponse);
					
					JSONObject leg0 = null;
					try {
						leg0 = routeResults.getJSONObject("0");
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					JSONObject leg1 = null;
					try {
						leg1 = routeResults.getJSONObject("1");
					} catch (Exception e) {
						;
					}

					JSONObject leg2 = null;
					try {
						leg2 = routeResults.getJSONObject("2");
					} catch (Exception e) {
						;
					}

					JSONObject leg3 = null;
					try {
						leg3 = routeResults.getJSONObject("3");
					} catch (Exception e) {
						;
					}

					JSONObject leg4 = null;
					try {
						leg4 = routeResults.getJSONObject("4");
					} catch (Exception e) {
						;
					}
					
					int routeID0 = 0;
					int routeID1 = 0;
					int routeID2 = 0;
					int routeID3 = 0;
					int routeID4 = 0;

					numInstrucs = 0;

					// statistics is kept in a field because onPostExecute reads the totals from it
					// after this background method has returned.
					statistics = routeResults.getJSONObject("statistics");

					if (leg0 != null) {
						JSONObject result0 = leg0.getJSONObject("result");
		
						int distance0 = result0.getInt("distance");
						int time0 = result0.getInt("time");
						routeID0 = result0.getInt("route_id");
						
						JSONObject boxes = result0.getJSONObject("boxes");
						JSONArray steps = result0.getJSONArray("steps");
						int nsteps0 = steps.length();
						
						// The instruction arrays are sized to the step count, so their tails may
						// be unused. numInstrucs tells the map screen how many leading entries are
						// real instructions.
						road = new String[nsteps0];
						turn = new int[nsteps0];
						turnText = new String[nsteps0];
						heading = new String[nsteps0];
						distance = new String[nsteps0];
						poi = new String[nsteps0];
						nodes = new int[nsteps0];
						latmin = new double[nsteps0];
						lonmin = new double[nsteps0];
						latmax = new double[nsteps0];
						lonmax = new double[nsteps0];
						
						JSONObject stepn;
						JSONObject partn;
						String stepType;

						if (nsteps0 > 1) {

							int indx = 0;

							// A POI step with raw text attaches that text to the previous
							// instruction. indx steps back, poi is written, and the increment
							// below restores indx, so the next step overwrites this entry.
							// Example: steps start, poi, turn give instructions 0 and 1, the POI
							// text in poi[0], and numInstrucs 2.
							for (int n=0; n<nsteps0; n+=1) {

								stepn = steps.getJSONObject(n);
								partn = stepn.getJSONObject("parts");
								
								stepType = stepn.getString("type");
								nodes[indx] = partn.getInt("node");
								
								// A step whose node has no box entry gets an all-zero box, which
								// the passes after the loop fill in.
								if (boxes.has(Integer.toString(nodes[indx]))) {
									JSONObject box = boxes.getJSONObject(Integer.toString(nodes[indx]));
									JSONObject minpt = box.getJSONObject("min");
									latmin[indx] = Double.valueOf(minpt.getString("lat"));
									lonmin[indx] = Double.valueOf(minpt.getString("lon"));
									JSONObject maxpt = box.getJSONObject("max");
									latmax[indx] = Double.valueOf(maxpt.getString("lat"));
									lonmax[indx] = Double.valueOf(maxpt.getString("lon"));
								} else {
									latmin[indx] = 0.0;
									lonmin[indx] = 0.0;
									latmax[indx] = 0.0;
									lonmax[indx] = 0.0;
								}

								if (stepType.contains("step")) {
									if (partn.has("turn_readable")) {
										turn[indx] = partn.getInt("turn");
										turnText[indx] = partn.getString("turn_readable");
									}
									if (partn.has("road_name")) {
										road[indx] = partn.getString("road_name");
									}
									// A step's readable distance is stored against the previous
									// instruction, so distance[k] comes from step k+1, and the
									// first step's distance is not kept.
									if (partn.has("distance_readable") && (indx > 0)) {
										distance[indx-1] = partn.getString("distance_readable");
									}
									poi[indx] = "";
								} else if (stepn.getString("type").contains("poi")) {
									if (stepn.has("raw")) {
										indx--;
										poi[indx] = stepn.getString("raw");
									}
								}
								
								indx++;
							}
							
							numInstrucs = indx;
							
							// An all-zero box takes the following step's box. Afterwards, an
							// all-zero last box takes the box of the step before it.
							for (int n=0; n<nsteps0-1; n+=1) {
								if (latmin[n] == 0.0 && lonmin[n] == 0.0 && latmax[n] == 0.0 && lonmax[n] == 0.0) {
									latmin[n] = latmin[n+1];
									lonmin[n] = lonmin[n+1];
									latmax[n] = latmax[n+1];
									lonmax[n] = lonmax[n+1];
								}
							}
							if (latmin[nsteps0 - 1] == 0.0 && lonmin[nsteps0-1] == 0.0 && latmax[nsteps0-1] == 0.0 && lonmax[nsteps0-1] == 0.0) {
								latmin[nsteps0 - 1] = latmin[nsteps0 - 2];
								lonmin[nsteps0-1] = lonmin[nsteps0 - 2];
								latmax[nsteps0-1] = latmax[nsteps0 - 2];
								lonmax[nsteps0-1] = lonmax[nsteps0 - 2];
							}
						} else {
							turnText[0] = "You have reached your destination";
							nodes[0] = 0;
							latmin[0] = 0.0;
							lonmin[0] = 0.0;
							latmax[0] = 0.0;
							lonmax[0] = 0.0;
						}
						
					}

					// The second request names the route by its id. routeID0 stays 0 when leg 0 is
					// missing.
					String getRouteVecs = routeUidUrl;
					getRouteVecs = getRouteVecs.concat(String.valueOf(routeID0));
					if (routeID1 > 0) {
						getRouteVecs = getRouteVecs.concat(",");
						getRouteVecs = getRouteVecs.concat(String.valueOf(routeID1));
					}
					if (routeID2 > 0) {
						getRouteVecs = getRouteVecs.concat(",");
						getRouteVecs = getRouteVecs.concat(String.valueOf(routeID2));
					}
					if (routeID3 > 0) {
						getRouteVecs = getRouteVecs.concat(",");
						getRouteVecs = getRouteVecs.concat(String.valueOf(routeID3));
					}
					if (routeID4 > 0) {
						getRouteVecs = getRouteVecs.concat(",");
						getRouteVecs = getRouteVecs.concat(String.valueOf(routeID4));
					}
				
		        	
					// Make the next query...
		        	NetworkHelper netReader1 = new NetworkHelper(getBaseContext());
	    			talrivexResponse = netReader1.readTalrivexUrlGet(getRouteVecs);
				
	        		routeVecs = new JSONObject(talrivexResponse);
	        		
				} catch (Exception e) {
					e.printStackTrace();
				}
        		
        		progStatus = 100;
        		
        	}

       		// Update the progress after the get's return - can't update UI in background thread...        	
    		progHandler.post(new Runnable() {
    			public void run() {
    				progBar.setProgress(progStatus);
    			}
    		});

    		return routeVecs;
        	
        }

        /**
         * Runs on the main thread with the path reply. A null reply or a missing field throws and
         * is caught at the end, which shows the connection error toast.
         */
        protected void onPostExecute(JSONObject routeVecs) {

        	try {
                JSONArray routePath = routeVecs.getJSONArray("results");
        		
                int nVecs = routePath.length();
                
                double [] latitude = new double[nVecs];
                double [] longitude = new double[nVecs];

        		// The ±1000 starting values lie outside any latitude or longitude, so the first
        		// point replaces all four. Example: points (10, 20) and (12, 18) give a minimum of
        		// 10/18 and a maximum of 12/20.
        		double boxminlat = 1000.0;
        		double boxminlon = 1000.0;
        		double boxmaxlat = -1000.0;
        		double boxmaxlon = -1000.0;

                for (int n=0; n<nVecs; n+=1) {
                	JSONObject posn = routePath.getJSONObject(n);
                	
                	latitude[n] = posn.getDouble("lat");
                	longitude[n] = posn.getDouble("lon");
                	
                	if (latitude[n] < boxminlat) {
                		boxminlat = latitude[n];
                	}
                	if (longitude[n] < boxminlon) {
                		boxminlon = longitude[n];
                	}
                	if (latitude[n] > boxmaxlat) {
                		boxmaxlat = latitude[n];
                	}
                	if (longitude[n] > boxmaxlon) {
                		boxmaxlon = longitude[n];
                	}
                }

                // Route totals are read as strings and passed on unchanged: distance, calories and
                // time for each pace, step count, and carbon figures for four transport types.
                JSONObject distStats = statistics.getJSONObject("distance");
                String miles = distStats.getString("miles");
                String kmetres = distStats.getString("kilometres");
                JSONObject calStats = statistics.getJSONObject("calories");
                String fastCals = calStats.getString("fast");
                String mediumCals = calStats.getString("medium");
                String slowCals = calStats.getString("slow");
                JSONObject timeStats = statistics.getJSONObject("time");
                String fastTime = timeStats.getString("fast");
                String mediumTime = timeStats.getString("medium");
                String slowTime = timeStats.getString("slow");

                int numSteps = statistics.getInt("steps");
                
                JSONObject co2Stats = statistics.getJSONObject("carbon");
                String tubeCo2 = co2Stats.getString("tube");
                String busCo2 = co2Stats.getString("bus");
                String carCo2 = co2Stats.getString("car");
                String taxiCo2 = co2Stats.getString("taxi");

        		// Invoke the Map display activity and pass up all the data
        		Intent i = new Intent("com.talrivex.HLLMAPDISPLAY");
        		Bundle instructions = new Bundle();
        		instructions.putInt("numInstrucs", numInstrucs);
        		instructions.putStringArray("roadName", road);
        		instructions.putIntArray("turnEnum", turn);
        		instructions.putStringArray("turnText", turnText);
        		instructions.putStringArray("heading", heading);
        		instructions.putStringArray("distance", distance);
                instructions.putStringArray("poi", poi);
        		instructions.putIntArray("routeNodes", nodes);
        		instructions.putDoubleArray("latmin", latmin);
        		instructions.putDoubleArray("lonmin", lonmin);
        		instructions.putDoubleArray("latmax", latmax);
        		instructions.putDoubleArray("lonmax", lonmax);
        		instructions.putDoubleArray("routelatitude", latitude);
        		instructions.putDoubleArray("routelongitude", longitude);
        		
        		instructions.putDouble("boxminlat", boxminlat);
        		instructions.putDouble("boxminlon", boxminlon);
        		instructions.putDouble("boxmaxlat", boxmaxlat);
        		instructions.putDouble("boxmaxlon", boxmaxlon);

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

        		// style tells the map screen whether the route is A-to-B or circular.
        		if (routeType == getResources().getInteger(R.integer.TYPE_ATOB)) {
        			instructions.putInt("style", getResources().getInteger(R.integer.TYPE_ATOB));
				} else {
        			instructions.putInt("style", getResources().getInteger(R.integer.TYPE_CIRCULAR));
				}
        		
        		i.putExtras(instructions);
        		// currRouteUrl records which direction is on screen, for the reverse request
        		// handled in onActivityResult.
        		currRouteUrl = m_url;
           		startActivityForResult(i, getResources().getInteger(R.integer.REQUEST_CODE_HLLDISPLAYMAP));
        		
                progBar.setVisibility(View.INVISIBLE);

        	} catch (Exception e) {
            	e.printStackTrace();
                progBar.setVisibility(View.INVISIBLE);
                Toast.makeText(RouteSpecActivity.this, R.string.err_connect, Toast.LENGTH_LONG).show();
            }

        }
    }
    
    /**
     * Ignores every callback. It is the listener that requestLocationUpdates requires, while
     * positions are read through getLastKnownLocation.
     */
    final class DispLocListener implements LocationListener {
		public void onLocationChanged(Location location) {
		}
		
		public void onProviderDisabled(String provider) {
		}
		
		public void onProviderEnabled(String provider) {
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
    
}
