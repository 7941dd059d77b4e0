package com.zaldaren.CellPhoneTrackerLite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewRootImpl;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What the tests ask of their host: time that runs, Tracker started and left, and ad configs. */
public class TestHost {
	/**
	 * Lets the main looper's clock and real time run together, as the app's worker threads sleep,
	 * until done holds; fails after about 40 s.
	 */
	static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		if (!done.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** Lets the main looper's clock and real time run together for the given seconds. */
	static void waitSeconds(double seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		until(() -> System.currentTimeMillis() > end);
	}

	/**
	 * Stands in for Android's window manager, which tells an activity's window that its app is
	 * shown or hidden; Robolectric leaves that call out, so its windows stay reported as GONE.
	 */
	static void showWindow(Activity activity, boolean shown) {
		((ViewRootImpl) activity.getWindow().getDecorView().getParent()).dispatchAppVisibility(shown);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts Tracker as Android would: created, started, resumed, and its window shown. */
	static ActivityController<Tracker> start() {
		ActivityController<Tracker> controller = Robolectric.buildActivity(Tracker.class).setup();
		showWindow(controller.get(), true);
		return controller;
	}

	/** Leaves the screen as Android would: paused, its window hidden, stopped and destroyed. */
	static void leave(ActivityController<Tracker> controller) {
		controller.pause();
		showWindow(controller.get(), false);
		controller.stop().destroy();
	}

	/** A rotation config with the given refresh rate, push switches and networks (id, weight). */
	static String config(int refreshRate, boolean pushes, int... idsAndWeights) {
		StringBuilder networks = new StringBuilder();
		for (int i = 0; i < idsAndWeights.length; i += 2) {
			networks.append(i > 0 ? "," : "").append("{\"id\":" + idsAndWeights[i] + ",\"weight\":" + idsAndWeights[i + 1] + "}");
		}
		return "{\"extra\":{\"refreshRate\":" + refreshRate + ",\"leadboltPush\":" + pushes + ",\"applovinPush\":"
				+ pushes + "},\"networks\":[" + networks + "]}";
	}
}
