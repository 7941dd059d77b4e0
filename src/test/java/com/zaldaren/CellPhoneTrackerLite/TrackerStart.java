/*
 * Launches Tracker against the local ad server and lets it run for about five seconds. It then
 * prints the phone field, the button labels, the first help line, the banner's view tree and every
 * request the server recorded, and saves a drawing of the root layout as a PNG. Nothing is
 * asserted, so the test fails only on an exception. The qualifiers fix a 320×480 dp screen, and
 * native graphics mode makes drawing produce real pixels.
 */
package com.zaldaren.CellPhoneTrackerLite;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import adserver.AdServer;
import com.zaldaren.ad.AdLayout;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, lets it run for some seconds, then prints what the screen
 * shows and writes a picture of it to target/tracker.png. Run: mvn -B test -Dtest=TrackerStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp")
public class TrackerStart {
	@Test
	public void start() throws Exception {
		AdServer server = AdServer.start();
		Tracker tracker = TestHost.start().get();
		// 50 steps of 100 ms on the looper clock plus a real sleep each, so main-looper timers and
		// worker threads both progress for about 5 s.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		View root = tracker.findViewById(R.id.rl1);
		System.out.println("Phone field: '" + ((TextView) tracker.findViewById(R.id.PhoneInp)).getText() + "'");
		for (int id : new int[] { R.id.InitPhoneBookBtn, R.id.InitTraceBtn, R.id.CancelTraceBtn, R.id.HelpBtn, R.id.load_appb }) {
			System.out.println("Button: " + ((Button) tracker.findViewById(id)).getText());
		}
		System.out.println("Help text: " + ((TextView) tracker.findViewById(R.id.text1)).getText().toString().split("\n")[0]);
		ViewGroup banner = (ViewGroup) ((ViewGroup) tracker.findViewById(R.id.Ad)).getChildAt(0);
		System.out.println("Banner: " + banner.getClass().getSimpleName() + " holding " + describe(banner));
		System.out.println("Ad server saw:");
		for (String request : server.requests.toArray(new String[0])) {
			System.out.println("  " + request);
		}
		// The root must have been laid out with a non-zero size, since createBitmap rejects zero
		// dimensions.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/tracker.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/tracker.png (" + root.getWidth() + "x" + root.getHeight() + ")");
	}

	/**
	 * Builds a one-line view tree recursively, for example AdHandlerLayout[AdLayout showing …].
	 * Anonymous classes are named after their superclass, because their simple name is empty.
	 * AdLayout is checked before ViewGroup, so an ad layout reports its ad instead of its
	 * children.
	 */
	private static String describe(View view) {
		String name = view.getClass().isAnonymousClass() ? view.getClass().getSuperclass().getSimpleName()
				: view.getClass().getSimpleName();
		if (view instanceof TextView) {
			return name + " '" + ((TextView) view).getText() + "'";
		}
		if (view instanceof AdLayout) {
			return name + " showing " + ((AdLayout) view).getZaldarenAd();
		}
		if (!(view instanceof ViewGroup)) {
			return name;
		}
		StringBuilder children = new StringBuilder(name + "[");
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			children.append(i > 0 ? ", " : "").append(describe(((ViewGroup) view).getChildAt(i)));
		}
		return children.append("]").toString();
	}
}
