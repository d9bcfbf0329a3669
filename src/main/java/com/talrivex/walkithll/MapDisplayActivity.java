/*
 * Shows a walking route on a tiled map with start and end markers, a summary card and buttons to
 * follow the device location, open instructions or statistics, go back to edit, or reverse.
 * onCreate reads the route and its stats from the intent extras and zooms to the whole-route box.
 * It then starts asyncDisplayMap, which builds the path and marker overlays off the UI thread and
 * posts them to the map through progHandler. Picking an instruction on the instruction screen
 * returns its index to onActivityResult, which zooms to that step's box and sets zoomed.
 * fitMapToMarkers and fitMapToZoomedMarkers reapply whichever view is current after the location
 * overlay is removed or state is restored. Location updates are requested in onCreate and onResume
 * and removed in onPause and onStop.
 */
package com.talrivex.walkithll;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

/**
 * Route data arrives once from the launching intent and is only read afterwards, by the drawing
 * task, the summary card and the zoom code.
 */
public class MapDisplayActivity extends Activity {

	private MapView mapView;
		
	private ProgressBar progBar;
	   /**
	    * Stays 0 until the drawing task finishes its pass and sets it to 100; the task's loop runs
	    * while it is below 100.
	    */
	   private int progStatus = 0;
	   /**
	    * Created with the activity on the UI thread, so Runnables that the background task posts
	    * here run on that thread, where overlays may be added to the map.
	    */
	   private Handler progHandler = new Handler();
	   
	   /**
	    * Parallel arrays of route vertices in degrees: entry n of both makes point n. Index 0
	    * places the start marker and the last index places the end marker.
	    */
	   private double[] routeLatitude;
	   private double[] routeLongitude;
	   /**
	    * Compared with TYPE_CIRCULAR to hide the reverse button and with TYPE_ATOB to decide
	    * whether an end marker is drawn.
	    */
	   private int routeStyle;

	private ItemizedOverlay<OverlayItem> iconOverlay;
	   
	// Location
    private LocationManager locMgr = null;
    /**
     * Set to null whenever its updates are removed, so each removal path knows whether anything is
     * still registered.
     */
    private MapLocListener locListener = null;
    /**
     * Created in onCreate but added to the map only while the current-position button is in the
     * following state.
     */
    private MyLocationOverlay locationOverlay;
    private LocationProvider locProvider;
    /**
     * Fix chosen between the network and GPS last-known locations; null when neither provider has
     * one.
     */
    private Location latestLoc;
	private Location gpsLoc;
    
	/**
	 * Set only to 0 in this class, which makes scaleRotatedBox's ratio exactly 1.
	 */
	private double rotationDegrees = 0;
	
	// Globals
    double currLat;
	double currLon;
	
	// Buttons	
	private ImageButton buttonFootReverse;
	/**
	 * Kept so the button can be given back the same drawable before each re-tint.
	 */
	private Drawable currPosBgnd;
	private ImageButton buttonFootCurrPos;
    private ImageButton statsButton;
    private Button instrButton;
    /**
     * Screen position handed to the location overlay every time its compass is enabled.
     */
    private float compassX;
	private float compassY;
	
	private ResourceProxy mResourceProxy;

	/**
	 * True once an instruction was picked and the map zoomed to that step's box. It decides which
	 * of the two fit methods runs last, and so which view remains.
	 */
	private boolean zoomed = false;
	
	/**
	 * Holds one of the CURR_LOCATION_* resource integers and drives the current-position button
	 * toggle.
	 */
	private int followingLocation;
	
	// Local data for display
	private String[] turnText;
	private String[] roadName;
	private String[] distance;
	/**
	 * Per-instruction bounding boxes, indexed by listIndex like turnText and roadName.
	 */
	private double [] latmax;
	private double [] lonmax;
	private double [] latmin;
	private double [] lonmin;
	/**
	 * Box around the whole route, used by fitMapToMarkers.
	 */
	private double boxminlat;
	private double boxminlon;
    private double boxmaxlat;
	private double boxmaxlon;

	private String miles;
	private String kmetres;
	private String fastTime;
	private String mediumTime;
	private String slowTime;
	private String tubeCo2;
	private String busCo2;
	private String carCo2;
	private String taxiCo2;
	private String fastCals;
	private String mediumCals;
	private String slowCals;
	private int    numSteps;
	
	/**
	 * Index of the instruction shown on the summary card, as returned by the instruction screen;
	 * never 0 after a result, because a returned 0 is raised to 1.
	 */
	private int listIndex;
	private Button editButton;
	private TextView mapDisplaySummary;
		
	/**
	 * Kept so the instruction screen is launched with the same route arrays this screen received,
	 * plus the stats.
	 */
	private Bundle extras;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
       	// Must come before setContentView, since Android rejects window feature requests once
       	// content has been set.
       	requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mapdisplay);
		
		// Progress bar
		progBar = (ProgressBar) findViewById(R.id.progressBarDisplayMap);
		progBar.setProgress(progStatus);
		// Hidden until the asyncDisplayMap constructor shows it.
		progBar.setVisibility(View.INVISIBLE);
		
		// For the compass display on the map button
		compassX = 32;
		compassY = 120;
		
		// Construct map
		mapView = (MapView) findViewById(R.id.mapview);

		DrawliveTileSource DLmap = new DrawliveTileSource (
				"Drawlive",
				null,
				8,
				17,
				256,
				"png",
				"http://tiles.example/cgi-bin/nph-DrawMap.cgi?scn=70:20&swh=75320:5320&cid=0100638&stl=638&tid=map_tiles/4&dfmt=%s&glzm=%d&gltl=8%d:%d");

		mapView.setTileSource(DLmap);
		mapView.setMultiTouchControls(true);
		mResourceProxy = mapView.getResourceProxy();
		
		editButton = (Button) findViewById(R.id.buttonMapEdit);
		// MULTIPLY tints the existing button background with the colour instead of replacing it.
		editButton.getBackground().setColorFilter(this.getResources().getColor(R.color.walkitbuttongrey), PorterDuff.Mode.MULTIPLY);

		instrButton = (Button) findViewById(R.id.buttonMapInstr);
		instrButton.getBackground().setColorFilter(this.getResources().getColor(R.color.lightgrey), PorterDuff.Mode.MULTIPLY);
		
		statsButton = (ImageButton) findViewById(R.id.buttonMapStats);
		statsButton.getBackground().setColorFilter(this.getResources().getColor(R.color.transparentblack), PorterDuff.Mode.MULTIPLY);
		
		buttonFootCurrPos = (ImageButton) findViewById(R.id.buttonFootCurrPos);
		currPosBgnd = buttonFootCurrPos.getBackground();
		buttonFootCurrPos.getBackground().setColorFilter(this.getResources().getColor(R.color.transparentblack), PorterDuff.Mode.MULTIPLY);
		
		buttonFootReverse = (ImageButton) findViewById(R.id.buttonFootReverse);
		buttonFootReverse.getBackground().setColorFilter(this.getResources().getColor(R.color.transparentblack), PorterDuff.Mode.MULTIPLY);
		
		mapDisplaySummary = (TextView) findViewById(R.id.mapDisplaySummary);

			// Get data from previous screen related to walking        
        extras = getIntent().getExtras();
		// Without extras every route field keeps its default: null arrays, null strings and zero
		// numbers.
		if (extras != null) {

			turnText = extras.getStringArray("turnText");
			roadName = extras.getStringArray("roadName");
			distance = extras.getStringArray("distance");
			latmin = extras.getDoubleArray("latmin");
			lonmin = extras.getDoubleArray("lonmin");
			latmax = extras.getDoubleArray("latmax");
			lonmax = extras.getDoubleArray("lonmax");
			boxminlat = extras.getDouble("boxminlat");
			boxminlon = extras.getDouble("boxminlon");
			boxmaxlat = extras.getDouble("boxmaxlat");
			boxmaxlon = extras.getDouble("boxmaxlon");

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

	        routeStyle = extras.getInt("style");
	        routeLatitude = extras.getDoubleArray("routelatitude");
	        routeLongitude = extras.getDoubleArray("routelongitude");
		}
		
		Spanned summaryText = Html.fromHtml("<small>" + miles + "/" + kmetres + "<br />" + mediumTime + " (medium), " + mediumCals + "</small>");
        mapDisplaySummary.setText(summaryText);

		// -----------------------------------------------------------
		// Hide Reverse Direction button for circular routes
		if (routeStyle == this.getResources().getInteger(R.integer.TYPE_CIRCULAR)) {
			buttonFootReverse.setVisibility(View.GONE);
		}

		// -----------------------------------------------------------
		// Update location
		if ( locMgr == null ) {
			locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (locListener != null)
				locMgr.removeUpdates(locListener);
			locListener = new MapLocListener();
		}
		
		// Each provider is registered only if the device reports it, with updates every 1000 ms
		// and no minimum distance.
		locProvider = locMgr.getProvider (LocationManager.NETWORK_PROVIDER);
		if (locProvider != null)
			locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000 , 0, locListener);
		locProvider = locMgr.getProvider (LocationManager.GPS_PROVIDER);
		if (locProvider != null)
			locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000 , 0, locListener);
		
		// GPS wins if its fix is no more than 60 s older than the network fix; e.g. network at
		// 100000 ms and GPS at 50000 ms gives 50000 >= 40000, so GPS is used.
		latestLoc = locMgr.getLastKnownLocation (LocationManager.NETWORK_PROVIDER);
		gpsLoc = locMgr.getLastKnownLocation (LocationManager.GPS_PROVIDER);
		if (latestLoc == null) {
			latestLoc = gpsLoc;
		}
		else if ( gpsLoc != null ) {
			// Is gps recent compared to network ?
			if ( gpsLoc.getTime() >= (latestLoc.getTime() - 60000)) {
				// yes, use gps
				latestLoc = gpsLoc;
			}
		}
		// With no fix from either provider, currLat and currLon stay 0.
		if  ( latestLoc != null ) {
			// set current location
			currLat = latestLoc.getLatitude();
			currLon = latestLoc.getLongitude();
		}
		
		// Not following the current location yet
		followingLocation = this.getResources().getInteger(R.integer.CURR_LOCATION_NONE);
		
		rotationDegrees = 0.0;
		
		// Zoom to the whole route
		fitMapToMarkers();
		
		// Draws the route and markers in the background; progBar is shown until the task's
		// onPostExecute.
		new asyncDisplayMap(this).execute();

		locationOverlay = new MyLocationOverlay(this, mapView, mResourceProxy);
		
		editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Closes without setting a result.
				finish();
			}
		});
		
		instrButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

			
				Intent i = new Intent("com.talrivex.HLLROUTEINSTRUCTIONS");

				// Sends the index shifted down by one, the opposite of the raise to 1 done in
				// onActivityResult.
				extras.putInt("listIndex", listIndex - 1);

				extras.putString("miles", miles);
				extras.putString("kmetres", kmetres);
				extras.putInt("numSteps", numSteps);
				extras.putString("fastCals", fastCals);
				extras.putString("mediumCals", mediumCals);
				extras.putString("slowCals", slowCals);
				extras.putString("fastTime", fastTime);
				extras.putString("mediumTime", mediumTime);
				extras.putString("slowTime", slowTime);
				
				extras.putString("tubeCo2", tubeCo2);
				extras.putString("busCo2", busCo2);
				extras.putString("carCo2", carCo2);
				extras.putString("taxiCo2", taxiCo2);
				
				i.putExtras(extras);

		        // The chosen instruction comes back in onActivityResult, matched on this same
		        // request code.
		        startActivityForResult(i, R.integer.REQUEST_CODE_HLLROUTEINSTRUCTIONS);
			}
		});
		
		statsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent("com.talrivex.HLLSTATISTICS");

				// A fresh bundle, unlike the instruction button, so only the stats and the origin
				// flag are sent.
				Bundle extras = new Bundle();
				
				// from which screen are stats being estimated?
				extras.putInt("whereFrom", MapDisplayActivity.this.getResources().getInteger(R.integer.STATS_FROM_OVERVIEW));
				
				extras.putString("miles", miles);
				extras.putString("kmetres", kmetres);
				extras.putInt("numSteps", numSteps);
				extras.putString("fastCals", fastCals);
				extras.putString("mediumCals", mediumCals);
				extras.putString("slowCals", slowCals);
				extras.putString("fastTime", fastTime);
				extras.putString("mediumTime", mediumTime);
				extras.putString("slowTime", slowTime);
				
				extras.putString("tubeCo2", tubeCo2);
				extras.putString("busCo2", busCo2);
				extras.putString("carCo2", carCo2);
				extras.putString("taxiCo2", taxiCo2);
				
				i.putExtras(extras);
				startActivity(i);		        
			}
		});
		
		buttonFootCurrPos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				
				// update current loc
				latestLoc = locMgr.getLastKnownLocation (LocationManager.NETWORK_PROVIDER);
				gpsLoc = locMgr.getLastKnownLocation (LocationManager.GPS_PROVIDER);
				if (latestLoc == null) {
					latestLoc = gpsLoc;
				}
				else if ( gpsLoc != null ) {
					// Is gps recent compared to network ?
					if ( gpsLoc.getTime() >= (latestLoc.getTime() - 60000)) {
						// yes, use gps
						latestLoc = gpsLoc;
					}
				}
				if  ( latestLoc != null ) {
					// set current location
					currLat = latestLoc.getLatitude();
					currLon = latestLoc.getLongitude();
				}
				else {
					return;
				}
				
				// Toggles between not following and following; each branch ends by setting the
				// other state.
				if (followingLocation == MapDisplayActivity.this.getResources().getInteger(R.integer.CURR_LOCATION_NONE)) {

					// Add marker and show, recenter map on screen
					mapView.getOverlays().add(locationOverlay);

					if ( latestLoc != null ) {
						// Box of ±0.001 degrees around the fix; e.g. a fix at 51.5000, -0.1200
						// gives latitudes 51.4990 to 51.5010 and longitudes -0.1210 to -0.1190.
						BoundingBoxE6 bounds = new BoundingBoxE6((currLat + 0.001), (currLon + 0.001), (currLat - 0.001), (currLon - 0.001));
						mapView.zoomToBoundingBox(bounds);
					}
					
					// Show and follow the current location
					locationOverlay.enableMyLocation();
					locationOverlay.enableCompass();
					locationOverlay.setCompassCenter(compassX, compassY);
					locationOverlay.enableFollowLocation();

					// Set button state
					buttonFootCurrPos.setBackgroundDrawable(currPosBgnd);
		            buttonFootCurrPos.getBackground().setColorFilter(MapDisplayActivity.this.getResources().getColor(R.color.walkitdarkblue), PorterDuff.Mode.MULTIPLY);
					
		            followingLocation = MapDisplayActivity.this.getResources().getInteger(R.integer.CURR_LOCATION_FOLLOWING);
				}
				else if (followingLocation == MapDisplayActivity.this.getResources().getInteger(R.integer.CURR_LOCATION_FOLLOWING)){
					// Remove the marker
					locationOverlay.disableMyLocation();
					locationOverlay.disableCompass();
					// Stops drawing the position marker now that following has been turned off.
					mapView.getOverlays().remove(locationOverlay);
			
					// Both views are applied, but the second call decides what remains: the whole
					// route when not zoomed, otherwise the chosen step's box.
					if (!zoomed) {
						// Reapply current map views
						fitMapToZoomedMarkers();
						mapView.invalidate();
						fitMapToMarkers();
					}
					else {
						// Reapply current map views
						fitMapToMarkers();
						mapView.invalidate();
						fitMapToZoomedMarkers();
					}

					// Set button state
					buttonFootCurrPos.setBackgroundDrawable(currPosBgnd);
		            buttonFootCurrPos.getBackground().setColorFilter(MapDisplayActivity.this.getResources().getColor(R.color.transparentblack), PorterDuff.Mode.MULTIPLY);
					
		            followingLocation = MapDisplayActivity.this.getResources().getInteger(R.integer.CURR_LOCATION_NONE);
				}
			}
		});
		
		buttonFootReverse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Stop showing the current location
				locationOverlay.disableMyLocation();
				locationOverlay.disableCompass();
				locationOverlay.setCompassCenter(compassX, compassY);
				locationOverlay.disableFollowLocation();

				// Reset my location state in case it was following location
				followingLocation = MapDisplayActivity.this.getResources().getInteger(R.integer.CURR_LOCATION_NONE);
				
				// Return to the calling screen
				Intent intent = new Intent();

		        // RESULT_OK with an empty intent is the only result this button sends.
		        setResult(RESULT_OK, intent);
		        finish();				
			}
		});

    } // end onCreate
    
    
    @Override
    public void onStop() {
        // Removes updates again in case onPause did not; both fields are then left null.
        super.onStop();

        if ( locMgr == null ) {
    		locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	}

    	// remove any location listening
    	if (locListener != null)
    		locMgr.removeUpdates(locListener);
    	locListener = null;
    	locMgr = null;
    }
    
    /**
     * Its callbacks have empty bodies, so positions are read on demand with getLastKnownLocation
     * and not from these updates.
     */
    final class MapLocListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {

			
		}

		@Override
		public void onProviderDisabled(String provider) {
			
		}

		@Override
		public void onProviderEnabled(String provider) {
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}

    }
	
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Builds the route path and the start/end marker overlay in doInBackground and hands each
	 * overlay to the UI thread through progHandler.
	 */
	private final class asyncDisplayMap extends AsyncTask <MapDisplayActivity, Void, String>
	{
		MapDisplayActivity m_parent;
		
		/**
		 * Runs on the thread that creates the task, the UI thread in onCreate, so the progress bar
		 * can be shown here.
		 */
		public asyncDisplayMap( MapDisplayActivity parent)
		{
			m_parent = parent;
			progBar.setVisibility(View.VISIBLE);
			progStatus = 0;
		}

		@Override
		protected String doInBackground(MapDisplayActivity... parent)
		{
			// The body always ends by setting progStatus to 100, even after an exception, so it
			// runs once.
			while (progStatus < 100) {
				try {
					int routeEnd = routeLatitude.length - 1;
	
					// GeoPoint takes microdegrees as ints: 51.5 becomes 51500000, and the cast
					// truncates toward zero.
					GeoPoint startPt = new GeoPoint((int) (1e6 * routeLatitude[0]), (int) (1e6 * routeLongitude[0]));
					GeoPoint endPt = new GeoPoint((int) (1e6 * routeLatitude[routeEnd]), (int) (1e6 * routeLongitude[routeEnd]));
	
					// Draw routes with paint object
					PathOverlay myPath= new PathOverlay(Color.BLUE, m_parent);
			        Paint routePaint = new Paint();
			        
			        routePaint.setColor(MapDisplayActivity.this.getResources().getColor(R.color.walkitroute));
			        routePaint.setAntiAlias(true);
			        routePaint.setStyle(Paint.Style.STROKE);
			        routePaint.setStrokeCap(Paint.Cap.ROUND);
			        routePaint.setStrokeJoin(Paint.Join.ROUND);
			        // 20-pixel round-capped, round-joined stroke, so corners of the route line
			        // stay smooth.
			        routePaint.setStrokeWidth(20);
			        
			        routePaint.setTextAlign(Paint.Align.LEFT);
			        routePaint.setTextSize(12);
			        	
			        myPath.setPaint(routePaint);
			        for (int n = 0; n < routeLatitude.length; n++) {
				        GeoPoint gPt = new GeoPoint((int) (1e6 * routeLatitude[n]), (int) (1e6 * routeLongitude[n]));
						myPath.addPoint(gPt);
			        }
					// The overlays are added on the UI thread, where the map draws them.
					progHandler.post(new Runnable() {
						public void run() {
							mapView.getOverlays().add(myPath);
						}
					});
	
					
			        // Route start point
					ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
					
					// The start marker is always added.
					OverlayItem icon = new OverlayItem ("", "Route Start", startPt);
					icon.setMarker(getResources().getDrawable(R.drawable.icon_a));
					items.add(icon);

			        // Route end point
					if ( routeStyle == MapDisplayActivity.this.getResources().getInteger(R.integer.TYPE_ATOB) ) {
				        OverlayItem endIcon = new OverlayItem ("", "Route End", endPt);
				        endIcon.setMarker(getResources().getDrawable(R.drawable.icon_b));
				        items.add(endIcon);
					}
					
					// A single tap is reported as handled by returning true; a long press returns
					// false and is left unhandled.
					iconOverlay = new ItemizedIconOverlay<OverlayItem>(items, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {

	                    @Override
	                    public boolean onItemLongPress(int index, OverlayItem item) {
	                            return false;
	                    }

	                    @Override
	                    public boolean onItemSingleTapUp(int index, OverlayItem item) {
	                            return true;
	                    }
	            }, mResourceProxy);
	           progHandler.post(new Runnable() {
	        	   public void run() {
	        		   mapView.getOverlays().add(iconOverlay);
	        	   }
	           });
		        }
		        catch (Exception e) {
		        	// A failure, such as missing route arrays, is printed, and the map is left
		        	// without the overlays that were not yet posted.
		        	e.printStackTrace();
		        }
				
		        progStatus = 100;
			}
			
			// Progress is set on the UI thread through the same handler used for the overlays.
			progHandler.post(new Runnable() {
				   public void run() {
				       progBar.setProgress(progStatus);
				   }
				});
			
			return "";
		}
		
		/**
		 * Runs on the UI thread: redraws the map and hides the bar.
		 */
		protected void onPostExecute(String result)
		{
			try {
				mapView.invalidate();
				progBar.setVisibility(View.INVISIBLE);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        if (requestCode == R.integer.REQUEST_CODE_HLLROUTEINSTRUCTIONS)
	        {
	            if (resultCode == RESULT_OK)
	            {
	            	// The returned data URI's text is parsed as the chosen instruction index.
	            	listIndex = Integer.valueOf(data.getData().toString()); 
	            	
	            	// Special case for first instruction
	            	if (listIndex == 0) {
	            		listIndex++;
	            	}
	            	
					// Update card at bottom of screen (instruction text summary)
					Spanned summaryText = Html.fromHtml("<small>" + "After " + distance[listIndex - 1]  + " " + turnText[listIndex] + "<br />" + roadName[listIndex] + "</small>");
			        mapDisplaySummary.setText(summaryText);

			        double minlat = latmin[listIndex];
					double minlon = lonmin[listIndex];
					double maxlat = latmax[listIndex];
					double maxlon = lonmax[listIndex];
					
	        		// The step box is padded, and shifted up, before zooming.
	        		BoundingBoxE6 bounds = scaleRotatedBox(maxlat, maxlon, minlat, minlon);
					
					mapView.zoomToBoundingBox(bounds);
					mapView.invalidate();
					
					// Marks the step view as current, so later refits end on this box.
					zoomed = true;
	            } //resultCode ok
	        } //request code
    } // end onActivityResult
    
    /**
     * Returns the step box grown by 30% of its size on each side, times a ratio from the screen
     * rotation, and moved up by 10% of that padding.
     */
    public BoundingBoxE6 scaleRotatedBox(double maxlat, double maxlon, double minlat, double minlon) {
    	
    	// Get screen dimensions from device
    	DisplayMetrics dm = getResources().getDisplayMetrics();
    	int widthPix = dm.widthPixels;
    	int heightPix = dm.heightPixels;
    	
    	// Size of the screen rectangle after rotation
    	double radians = rotationDegrees * 3.1415926 / 180.0;
    	double sinalpha = Math.sin(radians);
    	double cosalpha = Math.cos(radians);
    	
    	// make non-neg
    	if (sinalpha < 0) sinalpha = - sinalpha;
    	if (cosalpha < 0) cosalpha = - cosalpha;
    	
    	// calculate new width and height
    	int w = widthPix;
    	int h = heightPix;
    	
    	// e.g. at 90 degrees on a 480 by 800 screen, newWidth = 800 and newHeight = 480, so wratio
    	// = 1.667 and hratio = 0.6.
    	int newWidth = (int) (w * cosalpha + h * sinalpha);
    	int newHeight = (int) (w * sinalpha + h * cosalpha);

    	double wratio = (double) newWidth / (double) widthPix;
    	double hratio = (double) newHeight / (double) heightPix;

    	// The smaller of the two ratios is used, 0.6 in that example.
    	double ratio = wratio;
    	if (hratio < wratio) ratio = hratio;
    	
    	// calculate new diagonal
 		double latdiff = ((maxlat - minlat) * 0.3);
 		double londiff = ((maxlon - minlon) * 0.3);
 		double yshift = latdiff * 0.1;  // shift towards top in proportion to header

 		// scale latdiff/londiff bigger
 		BoundingBoxE6 newbounds = new BoundingBoxE6((maxlat + ( latdiff * ratio)+ yshift), 
				(maxlon + (londiff * ratio)), (minlat - (latdiff * ratio) + yshift), (minlon - (londiff * ratio)));
    	
    	return newbounds;
    }
	
	  @Override
	public void onSaveInstanceState (Bundle outState) {
	    
	    // Saves the view state that onRestoreInstanceState uses to rebuild the map view and
	    // button.
	    outState.putBoolean ("zoomed", zoomed);
	    outState.putInt("listIndex", listIndex);
	    outState.putInt("followingLocation", followingLocation);
	    
	    // Save latest currlat/lon
	    if (latestLoc != null ) {
		    outState.putDouble("currLat", currLat);
		    outState.putDouble("currLon", currLon);	    	
	    }
	    else {
		    outState.putDouble("currLat", 0.0);
		    outState.putDouble("currLon", 0.0);	    	
	    }
	    super.onSaveInstanceState(outState);
	  }
	  
	/**
	 * Zooms to the whole-route box read from the extras, at once if the map has been laid out, or
	 * else on the next layout pass.
	 */
	public void fitMapToMarkers () {

		final BoundingBoxE6 bounds = new BoundingBoxE6((boxmaxlat), (boxmaxlon), (boxminlat), (boxminlon));
   		// zoomToBoundingBox needs the map's pixel size, which is 0 until the first layout.
   		if (mapView.getHeight() > 0) {
			// We have height and width, so do it now
			mapView.zoomToBoundingBox(bounds);
		}
   		else {
			// No height and width yet, so zoom once the layout is established
			ViewTreeObserver vto1 = mapView.getViewTreeObserver(); 
			vto1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener () {

				@Override
				public void onGlobalLayout() {
					mapView.zoomToBoundingBox(bounds);

					ViewTreeObserver vto2 = mapView.getViewTreeObserver();
					// Removed after the first call, so the zoom runs once and later layouts do not
					// undo the user's panning.
					vto2.removeGlobalOnLayoutListener(this);
				}
			});
		}
	}

	/**
	 * Same deferral as fitMapToMarkers, but for the box of the instruction at listIndex.
	 */
	public void fitMapToZoomedMarkers () {
		
		double minlat = latmin[listIndex];
		double minlon = lonmin[listIndex];
		double maxlat = latmax[listIndex];
		double maxlon = lonmax[listIndex];

		final BoundingBoxE6 bounds = new BoundingBoxE6((maxlat), (maxlon), (minlat), (minlon));

   		if (mapView.getHeight() > 0) {
			// We have height and width, so do it now
			mapView.zoomToBoundingBox(bounds);
		}
   		else {
			// No height and width yet, so zoom once the layout is established
			ViewTreeObserver vto1 = mapView.getViewTreeObserver(); 
			vto1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener () {
				@Override
				public void onGlobalLayout() {
					mapView.zoomToBoundingBox(bounds);

					ViewTreeObserver vto2 = mapView.getViewTreeObserver();
					vto2.removeGlobalOnLayoutListener(this);
				}
			});
		}
	}
	
	  @Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    zoomed = savedInstanceState.getBoolean("zoomed");
	    listIndex = savedInstanceState.getInt("listIndex");
	    followingLocation = savedInstanceState.getInt("followingLocation");
	    currLat = savedInstanceState.getDouble("currLat");
	    currLon = savedInstanceState.getDouble("currLon");

		if (!zoomed) {
			// Reapply current map views
			fitMapToZoomedMarkers();
			mapView.invalidate();
			fitMapToMarkers();
		}
		else {
			// Reapply current map views
			fitMapToMarkers();
			mapView.invalidate();
			fitMapToZoomedMarkers();
		}
		
		// Set button state
		buttonFootCurrPos.setBackgroundDrawable(currPosBgnd);
        buttonFootCurrPos.getBackground().setColorFilter(MapDisplayActivity.this.getResources().getColor(R.color.transparentblack), PorterDuff.Mode.MULTIPLY);

	  }
	

    @Override
    public void onResume() {
    	super.onResume();
    	
        // Listen to gps and network if available
		if ( locMgr == null )
			locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Drops any listener left registered before a new one is created.
		if (locListener != null) {
			locMgr.removeUpdates(locListener);
			locListener = null;
		}
		locListener = new MapLocListener();
                   
		locProvider = locMgr.getProvider (LocationManager.NETWORK_PROVIDER);
		if (locProvider != null)
			locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000 , 0, locListener);
		locProvider = locMgr.getProvider (LocationManager.GPS_PROVIDER);
		if (locProvider != null)
			locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000 , 0, locListener);
		 
		// Turns location display back on only if followingLocation is not CURR_LOCATION_NONE; the
		// compass and follow mode come back only for CURR_LOCATION_FOLLOWING.
		if (followingLocation != MapDisplayActivity.this.getResources().getInteger(R.integer.CURR_LOCATION_NONE)) {
			if (locationOverlay != null) {
				locationOverlay.enableMyLocation();
				if (followingLocation == MapDisplayActivity.this.getResources().getInteger(R.integer.CURR_LOCATION_FOLLOWING)) {
					locationOverlay.enableCompass();
					locationOverlay.setCompassCenter(compassX, compassY);
					locationOverlay.enableFollowLocation();
				}
			}
		}
    }
    
	@Override
    public void onPause() {
    	super.onPause();

    	if ( locMgr == null )
    		locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	// remove any location listening
    	if (locListener != null)
    		locMgr.removeUpdates(locListener);
    	locListener = null;
    	locMgr = null;
    
		// The overlay is taken off the map, so the next button press starts from the not-following
		// state.
		if (locationOverlay != null) {
			locationOverlay.disableMyLocation();
			locationOverlay.disableCompass();
			locationOverlay.disableFollowLocation();
			mapView.getOverlays().remove(locationOverlay);
		}

		// Always stopped following location, and the button shows it
		buttonFootCurrPos.getBackground().setColorFilter(MapDisplayActivity.this.getResources().getColor(R.color.transparentblack), PorterDuff.Mode.MULTIPLY);
		// Keeps the flag in step with the button tint set above, so the next press starts
		// following again.
		followingLocation = MapDisplayActivity.this.getResources().getInteger(R.integer.CURR_LOCATION_NONE);
    }
	/* Menu processing */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu items are handled in onOptionsItemSelected.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.map_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_walk:
			Intent i = new Intent("com.talrivex.HLLROUTESPEC");
			// With CLEAR_TOP, if that screen is already in the back stack, the screens above it
			// are closed instead of a new copy being stacked.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(i);
			return true;
			
		case R.id.menu_feedback:
			// Lets the user pick a mail app for a message built with the app's version name.
			EmailHelper email = new EmailHelper();
			startActivity(Intent.createChooser(email.sendEmail(
					MapDisplayActivity.this.getResources().getString(R.string.app_versionName)), "Email"));
			return true;
			
		case R.id.menu_about:
			String title = "About";
			Intent intnt = new Intent("com.talrivex.HLLTEXTDISPLAY");

			// The text screen receives only a title.
			Bundle textMessage = new Bundle();
			textMessage.putString("title", title);
			intnt.putExtras(textMessage);

			this.startActivity(intnt);
			return true;

		case R.id.menu_cache:
			// Clears cached map tiles, if the map has a tile provider.
			MapTileProviderBase mpv = mapView.getTileProvider();
			if (mpv != null)
				mpv.clearTileCache();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
