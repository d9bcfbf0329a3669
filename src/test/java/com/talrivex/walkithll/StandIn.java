package com.talrivex.walkithll;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the route service stand-in (stubs/RouteService.java) as its own process, and runs the app's
 * AsyncTasks to the end.
 */
final class StandIn {
	private static Process process;
	private static PausedExecutorService executor;

	static void start() throws Exception {
		if (process != null) return;
		String java = System.getProperty("java.home") + "/bin/java";
		process = new ProcessBuilder(java, "stubs/RouteService.java").redirectErrorStream(true)
				.redirectOutput(new File("target/stand-in.log")).start();
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket socket = new Socket("localhost", 8475)) {
				return;
			} catch (IOException e) {
				if (!process.isAlive() || System.currentTimeMillis() > deadline) {
					throw new IllegalStateException("the stand-in did not start: see target/stand-in.log");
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
}
