/*
 * Checks the screens that follow planning: the map built from the planner's route, its directions
 * and statistics screens, reversing a route, following the device location, each screen's options
 * menu and screens started directly by intent. Most tests go through map(), which plans a walk
 * with one via against the route service process and opens the map with next(), keeping the
 * planner in a field so a test can plan again or hand a result back to it. Overlays are found by
 * class among the MapView's overlays, and results pass between screens through Harness.returnTo,
 * which also runs any tasks the receiving screen starts.
 */
package com.talrivex.walkithll;

import static com.talrivex.walkithll.Harness.click;
import static com.talrivex.walkithll.Harness.fix;
import static com.talrivex.walkithll.Harness.next;
import static com.talrivex.walkithll.Harness.planner;
import static com.talrivex.walkithll.Harness.returnTo;
import static com.talrivex.walkithll.Harness.row;
import static com.talrivex.walkithll.Harness.shown;
import static com.talrivex.walkithll.Harness.text;
import static com.talrivex.walkithll.Harness.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileCache;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 9 to 13 and 15: the map and the screens that open from it or by intent. */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

	/**
	 * Set by map(); tests that reverse a route or switch to circular hand results back to this
	 * planner or click its buttons, so map() must run first.
	 */
	private RouteSpecActivity planner;

	@BeforeClass
	public static void startStandIn() throws Exception {
		Harness.start();
	}

	@AfterClass
	public static void stopStandIn() throws Exception {
		Harness.stop();
	}

	@Before
	public void setUp() {
		Harness.holdTasks();
	}

	/** Plans a walk from Hull Minster by The Deep to Paragon Interchange and opens its map. */
	private MapDisplayActivity map() throws Exception {
		// One Via click and the first via field: the plain three-place walk.
		return map(1, R.id.editTextVia1);
	}

	/** The same walk, with The Deep typed in viaText after pressing Via vias times. */
	private MapDisplayActivity map(int vias, int viaText) throws Exception {
		planner = planner();
		for (int i = 0; i < vias; i++) click(planner, R.id.buttonVia);
		type(planner, R.id.editTextFrom, "Hull Minster");
		type(planner, viaText, "The Deep");
		type(planner, R.id.editTextTo, "Paragon");
		click(planner, R.id.buttonGo);
		// With every place matched, Go starts the map, which next() opens and settles.
		return next(planner);
	}

	/**
	 * Builds the row's view and returns the resource id its image was created from, so rows
	 * compare directly against R.drawable ids.
	 */
	private static int image(ListView list, int position) {
		ImageView image = (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.instruc_image);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Returns the first overlay of the given class, or null when the map holds none; the follow-me
	 * test relies on that null.
	 */
	private static <T extends Overlay> T overlay(MapDisplayActivity map, Class<T> kind) {
		for (Overlay overlay : ((MapView) map.findViewById(R.id.mapview)).getOverlays()) {
			if (kind.isInstance(overlay)) return kind.cast(overlay);
		}
		return null;
	}

	@Test
	public void mapShowsTheRouteItsMarkersAndSummary() throws Exception {
		MapDisplayActivity map = map();
		Intent route = map.getIntent();
		// Three points for three places, but markers only at the two ends, held as latitude times
		// a million: 53.7407 is 53740700 and 53.7441 is 53744100.
		assertEquals(3, overlay(map, PathOverlay.class).getNumberOfPoints());
		ItemizedIconOverlay<?> markers = overlay(map, ItemizedIconOverlay.class);
		assertEquals(2, markers.size());
		assertEquals(53740700, markers.getItem(0).getPoint().getLatitudeE6());
		assertEquals(53744100, markers.getItem(1).getPoint().getLatitudeE6());
		// The summary is built from the route extras as miles/kilometres on one line, then the
		// medium time and medium calories.
		assertEquals(route.getStringExtra("miles") + "/" + route.getStringExtra("kmetres") + "\n"
				+ route.getStringExtra("mediumTime") + " (medium), " + route.getStringExtra("mediumCals"),
				text(map, R.id.mapDisplaySummary));
		// A walk from A to B offers reverse.
		assertTrue(shown(map, R.id.buttonFootReverse));

		// The planner still holds its places; switching it to circular and pressing Go again plans
		// a loop from From, whose map has one marker and no reverse button.
		click(planner, R.id.radioCircular);
		click(planner, R.id.buttonGo);
		MapDisplayActivity loop = next(planner);
		assertEquals(1, overlay(loop, ItemizedIconOverlay.class).size());
		assertFalse(shown(loop, R.id.buttonFootReverse));
	}

	/** Opens the map's directions, taps the row at position and returns to the map. */
	private static void tapDirection(MapDisplayActivity map, int position) throws Exception {
		// Same path as the test below: the map starts directions, next() opens it, and returnTo
		// gives the tapped row back to the map.
		click(map, R.id.buttonMapInstr);
		RouteInstructionsActivity directions = next(map);
		shadowOf((ListView) directions.findViewById(R.id.instruc_list)).performItemClick(position);
		returnTo(map, directions);
	}

	@Test
	public void directionsListTheStepsAndATapZoomsTheMapOnOne() throws Exception {
		MapDisplayActivity map = map();
		click(map, R.id.buttonMapInstr);
		RouteInstructionsActivity directions = next(map);
		ListView list = (ListView) directions.findViewById(R.id.instruc_list);
		// Three rows: the start, one turn at The Deep and the arrival, each with a bearing text,
		// road, distance, place and image.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Start out along", row(list, 0, R.id.instruc_bearing));
		assertEquals("Church Side", row(list, 0, R.id.instruc_road));
		assertEquals("150 m", row(list, 0, R.id.instruc_distance));
		assertEquals("Hull Minster", row(list, 0, R.id.instruc_poi));
		// The first and last rows show the greyscale A and B icons; turns show an arrow picked by
		// the bearing, here sharp right.
		assertEquals(R.drawable.icon_greyscale_a, image(list, 0));
		assertEquals("Turn sharp right", row(list, 1, R.id.instruc_bearing));
		assertEquals(R.drawable.arrow_sharp_right, image(list, 1));
		assertEquals("Tower Street", row(list, 1, R.id.instruc_road));
		assertEquals("The Deep", row(list, 1, R.id.instruc_poi));
		assertEquals("You'll arrive at your destination along", row(list, 2, R.id.instruc_bearing));
		assertEquals(R.drawable.icon_greyscale_b, image(list, 2));
		Intent route = map.getIntent();
		// The directions summary joins miles, medium time and medium calories on one line, unlike
		// the map's two-line form.
		assertEquals(route.getStringExtra("miles") + ", " + route.getStringExtra("mediumTime") + " (medium), "
				+ route.getStringExtra("mediumCals"), text(directions, R.id.summaryStatsText));

		// the summary gives the distance walked before the tapped step
		shadowOf(list).performItemClick(1);
		returnTo(map, directions);
		// Below the distance and the turn comes the road of the tapped step: Tower Street for row
		// 1, Ferensway for row 2.
		assertEquals("After 150 m Turn sharp right\nTower Street", text(map, R.id.mapDisplaySummary));
		tapDirection(map, 2);
		assertEquals("After 1.0 km Arrive\nFerensway", text(map, R.id.mapDisplaySummary));

		// the first row has no turn of its own: the map shows the step after it
		tapDirection(map, 0);
		assertEquals("After 150 m Turn sharp right\nTower Street", text(map, R.id.mapDisplaySummary));
	}

	@Test
	public void statisticsShowEachVariantAndRememberTheChoice() throws Exception {
		// The statistics screen is built from the map's started intent by hand rather than through
		// next(), keeping its controller so it can be paused and stopped later.
		MapDisplayActivity map = map();
		Intent route = map.getIntent();
		click(map, R.id.buttonMapStats);
		ActivityController<StatisticsActivity> fromMap = Robolectric.buildActivity(StatisticsActivity.class,
				shadowOf(map).getNextStartedActivity()).setup();
		StatisticsActivity stats = fromMap.get();
		// The Back button names the screen it came from: Map here, Directions for the screen
		// opened from the directions below.
		assertEquals("Map", text(stats, R.id.statsBack));
		assertEquals(route.getIntExtra("numSteps", 0) + " steps", text(stats, R.id.statsDistSteps));
		// Each pair is a button and the field it fills; keys lines up with it index by index, so
		// both arrays must change together.
		int[][] buttons = {{R.id.statsMiles, R.id.statsDistMilesKms}, {R.id.statsKilometres, R.id.statsDistMilesKms},
				{R.id.statsCalsSlow, R.id.statsValueCalories}, {R.id.statsCalsMedium, R.id.statsValueCalories},
				{R.id.statsCalsFast, R.id.statsValueCalories}, {R.id.statsTimeSlow, R.id.statsValueTime},
				{R.id.statsTimeFast, R.id.statsValueTime}, {R.id.statsTimeMedium, R.id.statsValueTime},
				{R.id.statsCarbonBus, R.id.statsValueCarbon}, {R.id.statsCarbonTaxi, R.id.statsValueCarbon},
				{R.id.statsCarbonCar, R.id.statsValueCarbon}, {R.id.statsCarbonTube, R.id.statsValueCarbon}};
		String[] keys = {"miles", "kmetres", "slowCals", "mediumCals", "fastCals", "slowTime", "fastTime", "mediumTime",
				"busCo2", "taxiCo2", "carCo2", "tubeCo2"};
		for (int i = 0; i < keys.length; i++) {
			click(stats, buttons[i][0]);
			// The key is the failure message, naming the variant that differed.
			assertEquals(keys[i], route.getStringExtra(keys[i]), text(stats, buttons[i][1]));
		}
		// Slow is pressed again after fast, so within each group the last button pressed is
		// kilometres, slow calories, medium time and tube; the screen opened next from the
		// directions must show exactly those.
		click(stats, R.id.statsCalsSlow);
		fromMap.pause().stop();

		click(map, R.id.buttonMapInstr);
		RouteInstructionsActivity directions = next(map);
		click(directions, R.id.buttonDirnStats);
		StatisticsActivity again = next(directions);
		assertEquals("Directions", text(again, R.id.statsBack));
		assertEquals(route.getStringExtra("kmetres"), text(again, R.id.statsDistMilesKms));
		assertEquals(route.getStringExtra("slowCals"), text(again, R.id.statsValueCalories));
		assertEquals(route.getStringExtra("mediumTime"), text(again, R.id.statsValueTime));
		assertEquals(route.getStringExtra("tubeCo2"), text(again, R.id.statsValueCarbon));

		// a time without a space keeps one size when its button is pressed
		StatisticsActivity noSpace = Robolectric.buildActivity(StatisticsActivity.class,
				new Intent(again.getIntent()).putExtra("slowTime", "25mins")).setup().get();
		// The value is shown unchanged although it has no space between number and unit.
		click(noSpace, R.id.statsTimeSlow);
		assertEquals("25mins", text(noSpace, R.id.statsValueTime));
	}

	@Test
	public void reverseShowsTheRouteBackFromTheEnd() throws Exception {
		MapDisplayActivity map = map();
		// Reverse finishes the map with a result; handed to the planner, it swaps From and To and
		// plans again, starting a map with the points in reverse order.
		click(map, R.id.buttonFootReverse);
		returnTo(planner, map);
		assertEquals("Paragon", text(planner, R.id.editTextFrom));
		assertEquals("Hull Minster", text(planner, R.id.editTextTo));
		MapDisplayActivity reverse = next(planner);
		assertArrayEquals(new double[] {53.7441, 53.7394, 53.7407},
				reverse.getIntent().getDoubleArrayExtra("routelatitude"), 1e-6);

		// Reversing the reversed map gives the original order back; that map is only started, so
		// its intent is peeked.
		click(reverse, R.id.buttonFootReverse);
		returnTo(planner, reverse);
		assertEquals("Hull Minster", text(planner, R.id.editTextFrom));
		assertArrayEquals(new double[] {53.7407, 53.7394, 53.7441},
				shadowOf(planner).peekNextStartedActivity().getDoubleArrayExtra("routelatitude"), 1e-6);

		// the route back passes the via of the second row when the first row is left empty
		map = map(2, R.id.editTextVia2);
		click(map, R.id.buttonFootReverse);
		returnTo(planner, map);
		// The blank first via row adds no point: the latitudes match the one-via reverse.
		assertArrayEquals(new double[] {53.7441, 53.7394, 53.7407},
				shadowOf(planner).peekNextStartedActivity().getDoubleArrayExtra("routelatitude"), 1e-6);
	}

	@Test
	public void followMeShowsAndFollowsTheLocationUntilPressedAgain() throws Exception {
		// The fix is in place before the map opens, yet no location overlay is on it until Follow
		// Me is pressed.
		fix(53.7450, -0.3400);
		MapDisplayActivity map = map();
		assertNull(overlay(map, MyLocationOverlay.class));
		click(map, R.id.buttonFootCurrPos);
		MyLocationOverlay me = overlay(map, MyLocationOverlay.class);
		assertTrue(me.isMyLocationEnabled());
		assertTrue(me.isFollowLocationEnabled());
		// The second press takes the overlay off the map and turns its location off, checked on
		// the instance kept from the first press.
		click(map, R.id.buttonFootCurrPos);
		assertNull(overlay(map, MyLocationOverlay.class));
		assertFalse(me.isMyLocationEnabled());
	}

	/**
	 * Clears queued intents first so each getNextStartedActivity reads what the item just clicked
	 * started; walks says whether the Walk item should start the planner, with CLEAR_TOP as its
	 * only flag.
	 */
	private static void assertMenu(Activity screen, boolean walks) {
		shadowOf(screen).clearNextStartedActivities();
		shadowOf(screen).clickMenuItem(R.id.menu_about);
		Intent about = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.talrivex.HLLTEXTDISPLAY", about.getAction());
		assertEquals("About", about.getStringExtra("title"));
		shadowOf(screen).clickMenuItem(R.id.menu_feedback);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("com.talrivex.walkithll 1.0"));
		shadowOf(screen).clickMenuItem(R.id.menu_walk);
		Intent walk = shadowOf(screen).getNextStartedActivity();
		// The message names the screen's class, so a failure shows which screen's Walk item
		// misbehaved.
		assertEquals(screen.getClass().getSimpleName(), walks, walk != null);
		if (walks) {
			assertEquals("com.talrivex.HLLROUTESPEC", walk.getAction());
			assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, walk.getFlags());
		}
	}

	@Test
	public void menusOpenWalkFeedbackAndAboutAndTheMapsClearsTheTileCache() throws Exception {
		MapDisplayActivity map = map();
		click(map, R.id.buttonMapInstr);
		RouteInstructionsActivity directions = next(map);
		click(directions, R.id.buttonDirnStats);
		StatisticsActivity stats = next(directions);
		// From the map and directions Walk starts the planner; from statistics and from the
		// planner itself it starts nothing.
		assertMenu(map, true);
		assertMenu(directions, true);
		assertMenu(stats, false);
		assertMenu(planner, false);
		assertMenu(Robolectric.buildActivity(WalkitcomActivity.class).setup().get(), true);
		assertMenu(Robolectric.buildActivity(CityListActivity.class).setup().get(), true);
		assertMenu(Robolectric.buildActivity(RouteModeActivity.class).setup().get(), true);
		assertMenu(Robolectric.buildActivity(CircularSpecActivity.class).setup().get(), true);
		assertMenu(Robolectric.buildActivity(MultiLocationActivity.class).setup().get(), true);

		shadowOf(map).clickMenuItem(R.id.menu_about);
		TextDisplayActivity about = next(map);
		assertEquals("file:///android_asset/about.html",
				shadowOf((WebView) about.findViewById(R.id.message_text)).getLastLoadedUrl());

		// A tile handed straight to the provider as completed lands in its cache, read through the
		// private mTileCache field by reflection; the map's cache item then empties that cache.
		MapTileProviderBase tiles = ((MapView) map.findViewById(R.id.mapview)).getTileProvider();
		MapTile tile = new MapTile(12, 2040, 1300);
		tiles.mapTileRequestCompleted(new MapTileRequestState(tile, new MapTileModuleProviderBase[0], tiles),
				new ColorDrawable());
		Field cache = MapTileProviderBase.class.getDeclaredField("mTileCache");
		cache.setAccessible(true);
		assertTrue(((MapTileCache) cache.get(tiles)).containsTile(tile));
		shadowOf(map).clickMenuItem(R.id.menu_cache);
		assertFalse(((MapTileCache) cache.get(tiles)).containsTile(tile));
	}

	@Test
	public void screensOpenedByIntentDoWhatTheirCodeSays() throws Exception {
		// selectedCity 1 marks York's row alone as selected; clicking row 0 finishes with
		// RESULT_OK and the position as the result's data, the string "0".
		Intent cities = new Intent("com.talrivex.HLLCITYLIST").putExtra("selectedCity", 1).putExtra("multiCount", 2)
				.putExtra("availableCities", new String[] {"Hull", "York"});
		CityListActivity cityList = Robolectric.buildActivity(CityListActivity.class, cities).setup().get();
		ListView list = (ListView) cityList.findViewById(R.id.city_list);
		assertEquals("York", row(list, 1, R.id.city_list_name));
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.city_selected_image).getVisibility());
		assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.city_selected_image).getVisibility());
		shadowOf(list).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(cityList).getResultCode());
		assertEquals("0", shadowOf(cityList).getResultIntent().getData().toString());

		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		assertTrue(text(feedback, R.id.editFeedbackPrompt).startsWith("How are we doing?"));
		// The feedback screen starts the email chooser as soon as it is set up, before any click;
		// Cancel then starts the planner.
		Intent chooser = shadowOf(feedback).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		click(feedback, R.id.buttonCancelFeedback);
		assertEquals("com.talrivex.HLLROUTESPEC", shadowOf(feedback).getNextStartedActivity().getAction());

		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		assertEquals("You are logged in", text(profile, R.id.profilePrompt));

		// The title extra sets both the screen's title and the asset it loads: Help gives
		// help.html, as About gave about.html from the menu.
		Intent help = new Intent("com.talrivex.HLLTEXTDISPLAY").putExtra("title", "Help");
		TextDisplayActivity page = Robolectric.buildActivity(TextDisplayActivity.class, help).setup().get();
		assertEquals("Help", page.getTitle().toString());
		assertEquals("file:///android_asset/help.html",
				shadowOf((WebView) page.findViewById(R.id.message_text)).getLastLoadedUrl());
		// Done finishes the screen.
		click(page, R.id.done_button);
		assertTrue(page.isFinishing());
	}
}
