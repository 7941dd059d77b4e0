package com.zaldaren.CellPhoneTrackerLite;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.zaldaren.adhandler.AdHandlerLayout;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ActivityController;

/** What the tests ask of their host: time that runs, and ad configs. */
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

	/** Leaves the screen and ends its banner's rotation, as the screen going off does. */
	static void leave(ActivityController<Tracker> controller) {
		((AdHandlerLayout) ((ViewGroup) controller.get().findViewById(R.id.Ad)).getChildAt(0)).killAdHandler();
		controller.pause().stop().destroy();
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
