/*
 * Tests the launcher's startup against the service three ways: answering fully, not answering, and
 * a local server that answers only /hello. Each test calls Harness.holdTasks first and
 * Harness.stop last. Only the first test calls Harness.start, and it reads the planner intent from
 * Harness.plannerIntent.
 */
package com.talrivex.walkithll;

import static com.talrivex.walkithll.Harness.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: the launcher's startup checks against the service, then the planner. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		Harness.holdTasks();
	}

	@After
	public void tearDown() throws Exception {
		Harness.stop();
	}

	@Test
	public void launcherEndsInThePlannerWithTheServiceCities() throws Exception {
		Harness.start();
		Intent planner = Harness.plannerIntent();
		assertEquals("com.talrivex.HLLROUTESPEC", planner.getAction());
		// The three arrays run in parallel: index 0 is Hull, kingstonuponhull and low-pollution
		// flag 0, and index 1 is York, york and flag 1.
		assertArrayEquals(new String[] {"Hull", "York"}, planner.getStringArrayExtra("cityList"));
		assertArrayEquals(new String[] {"kingstonuponhull", "york"}, planner.getStringArrayExtra("searchNames"));
		assertArrayEquals(new int[] {0, 1}, planner.getIntArrayExtra("candoLowPollution"));

		// The planner is built straight from that intent, and its city button should show the
		// first city, Hull.
		RouteSpecActivity spec = Robolectric.buildActivity(RouteSpecActivity.class, planner).setup().get();
		assertEquals("Hull", text(spec, R.id.buttonCity));
		System.out.println("Screen reached: " + spec.getClass().getSimpleName() + ", city " + text(spec, R.id.buttonCity));
	}

	@Test
	public void serviceDownShowsNoNetworkAndOkClosesTheApp() {
		// Unlike the first test, Harness.start is never called here before the launcher is built.
		WalkitcomActivity launcher = Robolectric.buildActivity(WalkitcomActivity.class).setup().get();
		Harness.settle();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("No Network", ((TextView) dialog.findViewById(R.id.popupTitle)).getText().toString());
		// OK is the positive button, and pressing it should finish the launcher.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.settle();
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void cityListFailureShowsAConnectionProblem() throws Exception {
		// Binding throws if port 8475 is already in use, so any other server on that port must
		// already be stopped.
		HttpServer service = HttpServer.create(new InetSocketAddress(8475), 0);
		service.createContext("/hello", exchange -> {
			// The /hello reply reports version 1.0 and appstatus 1; requests for any other path
			// get the JDK server's 404.
			byte[] body = "{\"version\":1.0,\"appstatus\":1}".getBytes();
			// The length sent matches the body, so the response is sent with a fixed length.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		service.start();
		try {
			WalkitcomActivity launcher = Robolectric.buildActivity(WalkitcomActivity.class).setup().get();
			Harness.settle();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals("Connection Problem", ((TextView) dialog.findViewById(R.id.popupTitle)).getText().toString());
			// No activity is started, so the launcher never reaches the planner.
			assertNull(shadowOf(launcher).getNextStartedActivity());
		} finally {
			// The server stops in finally, so the port is freed even when an assertion fails.
			service.stop(0);
		}
	}
}
