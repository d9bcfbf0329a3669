/*
 * Drives the route planner screen under Robolectric against the route service process that Harness
 * starts once per class, checking what the planner sends and what it hands to the map. Each test
 * builds a planner with Harness.planner(), types into its fields and clicks Go; each click runs
 * Harness.settle(), which drains the app's held AsyncTasks and the main looper, so the request and
 * its reply are done before the assertions run. Two things are inspected: the last /walk request
 * line the service logged, through Harness.lastRequest, and the extras of the intent the planner
 * started for the map, through map(). holdTasks must run before each test so the tasks wait on the
 * paused executor that settle() drains.
 */
package com.talrivex.walkithll;

import static com.talrivex.walkithll.Harness.click;
import static com.talrivex.walkithll.Harness.fix;
import static com.talrivex.walkithll.Harness.lastRequest;
import static com.talrivex.walkithll.Harness.next;
import static com.talrivex.walkithll.Harness.pickCircular;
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 2 to 8 and 14: the planner validates the places, fetches the route and opens the map. */
@RunWith(RobolectricTestRunner.class)
public class PlanningTest {

	/**
	 * Harness.start returns at once if a process is already running; otherwise it launches one and
	 * waits, for up to a minute, until its port accepts a connection.
	 */
	@BeforeClass
	public static void startStandIn() throws Exception {
		Harness.start();
	}

	/**
	 * Destroys the process and waits for it to end, so the next test class that calls
	 * Harness.start launches its own.
	 */
	@AfterClass
	public static void stopStandIn() throws Exception {
		Harness.stop();
	}

	/**
	 * Each test gets a new paused executor before any screen is built, so every task the app
	 * starts waits until a click, next() or returnTo() calls settle().
	 */
	@Before
	public void setUp() {
		Harness.holdTasks();
	}

	/** The intent with which the planner opened the map. */
	private static Intent map(Activity planner) {
		// peekNextStartedActivity leaves the intent queued, so the same test can read it again
		// afterwards.
		Intent map = shadowOf(planner).peekNextStartedActivity();
		assertEquals("com.talrivex.HLLMAPDISPLAY", map.getAction());
		return map;
	}

	/**
	 * Reads the title view of the most recent alert dialog, so after a second failed Go it shows
	 * the second error, not the first.
	 */
	private static String dialogTitle() {
		return ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.popupTitle)).getText().toString();
	}

	@Test
	public void aToBWalkWithAChoiceAmongSeveralMatches() throws Exception {
		// The To text matches more than one place, so Go opens the chooser screen instead of the
		// map; next() builds that screen from the intent the planner started.
		RouteSpecActivity planner = planner();
		type(planner, R.id.editTextFrom, "Hull Minster");
		type(planner, R.id.editTextTo, "Park");
		click(planner, R.id.buttonGo);

		MultiLocationActivity chooser = next(planner);
		ListView list = (ListView) chooser.findViewById(R.id.multiloc_list);
		// Four matches are listed; row 1 keeps a trailing space, and the comparison is exact, so
		// the space must stay.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Hull", row(list, 0, R.id.multiloc_locn));
		assertEquals("East Park ", row(list, 1, R.id.multiloc_locn));
		assertEquals("park", row(list, 2, R.id.multiloc_relation));
		assertEquals("Anlaby Road", row(list, 2, R.id.multiloc_address));
		// Picking row 2, the park on Anlaby Road, and returning the chooser's result lets the
		// planner fetch the route and start the map, named West Park in the poi extra below.
		shadowOf(list).performItemClick(2);
		returnTo(planner, chooser);

		Intent map = map(planner);
		assertArrayEquals(new double[] {53.7407, 53.7431}, map.getDoubleArrayExtra("routelatitude"), 1e-6);
		assertArrayEquals(new double[] {-0.3326, -0.3722}, map.getDoubleArrayExtra("routelongitude"), 1e-6);
		assertEquals(2, map.getIntExtra("numInstrucs", 0));
		// Arrays.copyOf keeps only the first two entries, so any slots these arrays hold beyond
		// numInstrucs do not affect the check.
		assertArrayEquals(new String[] {"Church Side", "Anlaby Road"}, Arrays.copyOf(map.getStringArrayExtra("roadName"), 2));
		assertArrayEquals(new String[] {"Hull Minster", "West Park"}, Arrays.copyOf(map.getStringArrayExtra("poi"), 2));
		assertEquals("2.6 km", map.getStringArrayExtra("distance")[0]);
		assertEquals("1.6 miles", map.getStringExtra("miles"));
		assertEquals("33 mins", map.getStringExtra("mediumTime"));
		// The route type is read from the app's own integer resources, so the test does not depend
		// on the value behind TYPE_ATOB.
		assertEquals(getInteger(planner, R.integer.TYPE_ATOB), map.getIntExtra("style", 0));
	}

	private static int getInteger(Activity screen, int id) {
		return screen.getResources().getInteger(id);
	}

	@Test
	public void viasAreWalkedInOrderAndASwipedViaCanBeDeleted() throws Exception {
		RouteSpecActivity planner = planner();
		// Two Via clicks show exactly two via rows; the third group stays hidden.
		click(planner, R.id.buttonVia);
		click(planner, R.id.buttonVia);
		assertTrue(shown(planner, R.id.groupVia2));
		assertFalse(shown(planner, R.id.groupVia3));
		type(planner, R.id.editTextFrom, "Hull Minster");
		type(planner, R.id.editTextVia1, "The Deep");
		type(planner, R.id.editTextVia2, "Queens Gardens");
		type(planner, R.id.editTextTo, "Paragon");
		click(planner, R.id.buttonGo);

		// Each place goes out as the matched label, URL-encoded, with its uid beside it, in the
		// order of the rows: The Deep (aquarium), Tower Street as uid 3 before Queens Gardens as
		// uid 4, not the words typed.
		assertTrue(lastRequest("/walk").contains("&fuid=1&via=The+Deep+%28aquarium%29%2C+Tower+Street&v1uid=3"
				+ "&via=Queens+Gardens+%28park%29%2C+Guildhall+Road&v2uid=4&to="));
		// Four latitudes, start, first via, second via and end, in the order they are walked.
		assertArrayEquals(new double[] {53.7407, 53.7394, 53.7459, 53.7441},
				map(planner).getDoubleArrayExtra("routelatitude"), 1e-6);

		View via = planner.findViewById(R.id.editTextVia1);
		assertFalse(shown(planner, R.id.buttonDelVia1));
		// One gesture shares the down time t: the finger moves from x=10 to x=300 over 80 ms while
		// y drifts only 4 pixels, a horizontal swipe that reveals the first via row's delete
		// button.
		long t = SystemClock.uptimeMillis();
		via.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
		via.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 150, 22, 0));
		via.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 300, 24, 0));
		assertTrue(shown(planner, R.id.buttonDelVia1));
		click(planner, R.id.buttonDelVia1);
		// Delete hides the whole first via group, not just its text.
		assertFalse(shown(planner, R.id.groupVia1));
	}

	@Test
	public void lessBusyModeLabelsTheButtonAndGoesIntoTheRequest() throws Exception {
		RouteSpecActivity hull = planner();
		click(hull, R.id.buttonMode);
		RouteModeActivity hullModes = next(hull);
		// With no fix given yet the mode list has two entries; the York fix below gives a list of
		// three, ending in Low Pollution.
		assertEquals(2, ((ListView) hullModes.findViewById(R.id.mode_list)).getAdapter().getCount());

		fix(53.9600, -1.0873);
		// The fix comes before this second planner is built, so it is the one that sees the York
		// position.
		RouteSpecActivity york = planner();
		click(york, R.id.buttonMode);
		RouteModeActivity modes = next(york);
		ListView list = (ListView) modes.findViewById(R.id.mode_list);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Low Pollution", row(list, 2, R.id.mode_list_name));
		// Row 1 is Less Busy, whose name becomes the mode button's label once the result is
		// returned.
		shadowOf(list).performItemClick(1);
		returnTo(york, modes);
		assertEquals("Less Busy", text(york, R.id.buttonMode));

		type(york, R.id.editTextFrom, "York Minster");
		type(york, R.id.editTextTo, "Station");
		click(york, R.id.buttonGo);
		map(york);
		// The chosen mode is sent as the last parameter of the walk request.
		assertTrue(lastRequest("/walk").endsWith("&direct=lessbusy"));
	}

	@Test
	public void circularWalkTakesTheTimeAndPacePicked() throws Exception {
		RouteSpecActivity planner = planner();
		// time_button4 with speed_button1 gives the label "1 hour, fast" and, in the request,
		// distance=60 and pace=4.0.
		pickCircular(planner, R.id.time_button4, R.id.speed_button1);
		// A circular walk hides the To group, so only From is typed.
		assertFalse(shown(planner, R.id.groupTo));
		assertEquals("1 hour, fast", text(planner, R.id.buttonMode));

		type(planner, R.id.editTextFrom, "The Deep");
		click(planner, R.id.buttonGo);
		assertTrue(lastRequest("/walk").endsWith("&distance=60&pace=4.0&style=circular"));
		Intent map = map(planner);
		double[] lat = map.getDoubleArrayExtra("routelatitude");
		double[] lon = map.getDoubleArrayExtra("routelongitude");
		// Five points with the first equal to the last, within 1e-9: the loop closes on its start.
		assertEquals(5, lat.length);
		assertEquals(lat[0], lat[4], 1e-9);
		assertEquals(lon[0], lon[4], 1e-9);
		assertEquals("4.0 miles", map.getStringExtra("miles"));
		assertEquals(getInteger(planner, R.integer.TYPE_CIRCULAR), map.getIntExtra("style", 0));
	}

	@Test
	public void currentLocationIsSentAsTheDevicePositionAndGivesTheCity() throws Exception {
		// The fix must be given before planner() so the new planner sees the position and names
		// the city York.
		fix(53.9600, -1.0873);
		RouteSpecActivity planner = planner();
		assertEquals("York", text(planner, R.id.buttonCity));
		click(planner, R.id.buttonCurrLocFrom);
		assertEquals("Current Location", text(planner, R.id.editTextFrom));
		type(planner, R.id.editTextTo, "Clifford");
		click(planner, R.id.buttonGo);

		// Current Location is not sent as text: the from uid carries the fix as latitude,longitude
		// with six decimals, 53.96 becoming 53.960000 and -1.0873 becoming -1.087300.
		assertTrue(lastRequest("/walk").contains("&fuid=53.960000,-1.087300&"));
		Intent map = map(planner);
		// The route's first point is the fix itself.
		assertEquals(53.96, map.getDoubleArrayExtra("routelatitude")[0], 1e-6);
		assertEquals(-1.0873, map.getDoubleArrayExtra("routelongitude")[0], 1e-6);
	}

	@Test
	public void editReopensTheRowsAndThePlannerStateSurvivesARestart() {
		// One intent serves both builds, so any difference in the second planner can only come
		// from what the first kept past its destruction.
		Intent intent = Harness.plannerIntent();
		ActivityController<RouteSpecActivity> first = Robolectric.buildActivity(RouteSpecActivity.class, intent).setup();
		RouteSpecActivity planner = first.get();
		click(planner, R.id.buttonVia);
		type(planner, R.id.editTextFrom, "Hull Minster");
		type(planner, R.id.editTextVia1, "The Deep");
		type(planner, R.id.editTextTo, "Park");
		// Circular hides the via and To rows without clearing them; Edit shows every row again
		// with its text.
		click(planner, R.id.radioCircular);
		assertFalse(shown(planner, R.id.groupVia1));
		assertFalse(shown(planner, R.id.groupTo));
		click(planner, R.id.buttonEdit);
		assertTrue(shown(planner, R.id.groupFrom));
		assertTrue(shown(planner, R.id.groupVia1));
		assertTrue(shown(planner, R.id.groupTo));

		// The controller is torn down without saving instance state; the planner built next starts
		// fresh from the same intent.
		first.pause().stop().destroy();
		RouteSpecActivity again = Robolectric.buildActivity(RouteSpecActivity.class, intent).setup().get();
		assertEquals("Hull Minster", text(again, R.id.editTextFrom));
		assertEquals("The Deep", text(again, R.id.editTextVia1));
		assertEquals("Park", text(again, R.id.editTextTo));
		// The typed places and the circular choice come back, with the mode label "30 mins,
		// medium" although no time or pace was picked here.
		assertEquals("30 mins, medium", text(again, R.id.buttonMode));
	}

	@Test
	public void missingOrUnknownPlacesAreReported() {
		RouteSpecActivity planner = planner();
		type(planner, R.id.editTextFrom, "Hull Minster");
		click(planner, R.id.buttonGo);
		// With To empty, Go raises the Insufficient Locations dialog.
		assertEquals("Insufficient Locations Specified", dialogTitle());

		type(planner, R.id.editTextFrom, "Xyzzy");
		type(planner, R.id.editTextTo, "The Deep");
		click(planner, R.id.buttonGo);
		assertEquals("Unrecognised From Location", dialogTitle());
		// A From place that cannot be matched stops the planner: it raises the dialog and starts
		// no screen.
		assertNull(shadowOf(planner).peekNextStartedActivity());
	}
}
