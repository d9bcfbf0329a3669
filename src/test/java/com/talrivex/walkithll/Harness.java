package com.talrivex.walkithll;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the route service stand-in (stubs/RouteService.java) as its own process, runs the app's
 * AsyncTasks to the end, and moves between screens with the intents the app itself sends.
 */
final class Harness {
	private static final File LOG = new File("target/stand-in.log");
	private static Process process;
	private static PausedExecutorService executor;

	static void start() throws Exception {
		if (process != null) return;
		String java = System.getProperty("java.home") + "/bin/java";
		process = new ProcessBuilder(java, "stubs/RouteService.java").redirectErrorStream(true)
				.redirectOutput(LOG).start();
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket socket = new Socket("localhost", 8475)) {
				return;
			} catch (IOException e) {
				if (!process.isAlive() || System.currentTimeMillis() > deadline) {
					throw new IllegalStateException("the stand-in did not start: see " + LOG);
				}
				Thread.sleep(100);
			}
		}
	}

	static void stop() throws Exception {
		if (process == null) return;
		process.destroy();
		process.waitFor();
		process = null;
	}

	/** Call before the app starts a task: its tasks then wait for settle(). */
	static void holdTasks() {
		executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	/** Runs the app's tasks and the main looper until neither has work left. */
	static void settle() {
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (executor.runAll() > 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The intent with which the launcher starts the planner. */
	static Intent plannerIntent() {
		WalkitcomActivity launcher = Robolectric.buildActivity(WalkitcomActivity.class).setup().get();
		settle();
		return shadowOf(launcher).getNextStartedActivity();
	}

	static RouteSpecActivity planner() {
		return Robolectric.buildActivity(RouteSpecActivity.class, plannerIntent()).setup().get();
	}

	/**
	 * Opens the screen that caller started last, found through the manifest as the system would,
	 * and runs the tasks it starts.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity caller) throws Exception {
		Intent intent = shadowOf(caller).peekNextStartedActivity();
		ResolveInfo screen = caller.getPackageManager().resolveActivity(intent, 0);
		T opened = (T) Robolectric.buildActivity(Class.forName(screen.activityInfo.name).asSubclass(Activity.class),
				new Intent(intent)).setup().get();
		settle();
		return opened;
	}

	/** Hands the result that called finished with back to caller, which started it. */
	static void returnTo(Activity caller, Activity called) {
		ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		shadowOf(caller).receiveResult(request.intent, shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
		settle();
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		settle();
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** Makes the planner's walk circular, of the time and at the pace of the buttons given. */
	static void pickCircular(RouteSpecActivity planner, int timeButton, int speedButton) throws Exception {
		click(planner, R.id.radioCircular);
		click(planner, R.id.buttonMode);
		CircularSpecActivity circular = next(planner);
		circular.findViewById(timeButton).performClick();
		circular.findViewById(speedButton).performClick();
		circular.findViewById(R.id.circOK).performClick();
		returnTo(planner, circular);
	}

	static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Gives the device a GPS fix. */
	static void fix(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
	}

	/** The last request the stand-in had for path. */
	static String lastRequest(String path) throws IOException {
		List<String> lines = Files.readAllLines(LOG.toPath());
		for (int i = lines.size() - 1; i >= 0; i--) {
			if (lines.get(i).startsWith("GET " + path + "?")) return lines.get(i);
		}
		return null;
	}
}
