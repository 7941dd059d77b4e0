/*
 * Drives the Tracker activity's banner under Robolectric against the local ad server and checks
 * the banner's behaviour by counting the request URLs the server recorded. The behaviour covered
 * is config loading, weighted network picks and rollover, statistics, touches, connectivity,
 * screen and window visibility, and social lines built from contacts. serve runs before each test
 * and hands back the one server with its answers and request log reset. Most tests then call start
 * with a config, and leave tears the activity down afterwards. Waits go through TestHost, which
 * advances the main looper's clock and real time together, because the ad code also works on other
 * threads.
 */
package com.zaldaren.CellPhoneTrackerLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import adserver.AdServer;
import com.applovin.Applovin;
import com.zaldaren.ad.AdLayout;
import com.zaldaren.adhandler.AdHandlerData;
import com.zaldaren.adhandler.AdHandlerLayout;
import com.zaldaren.adhandler.AdHandlerManager;
import com.zaldaren.adhandler.obj.Adnetwork;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
	/**
	 * Shared by every test, since AdServer.start returns the running instance; requests is
	 * appended from the server's threads.
	 */
	private AdServer server;
	/**
	 * Stays null in tests that never call start, which is why leave checks it.
	 */
	private ActivityController<Tracker> controller;
	/**
	 * The first child of the R.id.Ad container; it holds the ad views or, when nothing is shown,
	 * none.
	 */
	private AdHandlerLayout banner;

	@Before
	public void serve() throws Exception {
		server = AdServer.start();
	}

	@After
	public void leave() {
		// weightedPickAndRolloverOrder builds its manager without an activity, so there is nothing
		// to leave.
		if (controller != null) {
			TestHost.leave(controller);
		}
	}

	private void start(String config) {
		// Set before the activity exists, so the banner's very first config request already gets
		// this answer; null makes the server answer 404.
		server.config = config;
		controller = TestHost.start();
		banner = (AdHandlerLayout) ((ViewGroup) controller.get().findViewById(R.id.Ad)).getChildAt(0);
	}

	private int seen(String part) {
		int count = 0;
		// toArray on the synchronized list copies under its lock, so server threads adding
		// requests meanwhile cannot break the loop.
		for (String request : server.requests.toArray(new String[0])) {
			// A substring match, so "network=999" counts request, impression and click URLs for
			// that network alike.
			count += request.contains(part) ? 1 : 0;
		}
		return count;
	}

	private AdLayout shownAd() {
		View last = banner.getChildAt(banner.getChildCount() - 1);
		// Returns null unless the last child is an AdLayout that already holds an ad, so
		// until(shownAd() != null) waits for real content.
		return last instanceof AdLayout && ((AdLayout) last).getZaldarenAd() != null ? (AdLayout) last : null;
	}

	private void touch(int action) {
		// A single event at (1, 1) with down and event time 0, sent through the banner's normal
		// touch dispatch.
		banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
	}

	@Test
	public void loadsTheConfigShowsTheHouseAdAndRefreshes() throws Exception {
		// Refresh rate 1 and the single network 100 with weight 1, so the house ad is always
		// picked and rotates about every second.
		start(TestHost.config(1, false, 100, 1));
		TestHost.until(() -> shownAd() != null);
		assertEquals(2, seen("/sdk/config/?platform=android&app=a_cell_phone_tracker_opt2&version=1.0&lib=1.1.2"));
		assertEquals(AdServer.AD, shownAd().getZaldarenAd());
		// No placeholder background while an ad is showing; compare the non-null background when
		// nothing can be shown.
		assertNull(banner.getBackground());
		TestHost.until(() -> seen("/sdk/request/") >= 2);
	}

	@Test
	public void weightedPickAndRolloverOrder() {
		// Weights 3, 1 and 0: network 100 should win 3 of 4 picks, about 300 of 400, and the test
		// allows 251 to 349; 999 with weight 0 is never picked, but it still appears in the
		// rollover.
		server.config = TestHost.config(30, false, 100, 3, 206, 1, 999, 0);
		AdHandlerManager manager = new AdHandlerManager(new WeakReference<Context>(RuntimeEnvironment.getApplication()),
				"app", 320, 50, "1.0");
		// Called on the test thread, so the config is in place before the first getNetwork.
		manager.fetchConfig();
		int house = 0;
		for (int i = 0; i < 400; i++) {
			int id = manager.getNetwork().id;
			assertTrue(id == 100 || id == 206);
			house += id == 100 ? 1 : 0;
		}
		assertTrue("house picks " + house, house > 250 && house < 350);
		Adnetwork picked = manager.getNetwork();
		List<Integer> rest = new ArrayList<Integer>();
		// getRollover hands out the networks not yet tried until it returns null; for example, if
		// 206 was picked the rest must be [100, 999], in config order.
		for (Adnetwork next = manager.getRollover(); next != null; next = manager.getRollover()) {
			rest.add(next.id);
		}
		List<Integer> expected = new ArrayList<Integer>(List.of(100, 206, 999));
		expected.remove((Integer) picked.id);
		assertEquals(expected, rest);
	}

	@Test
	public void configThatDoesNotLoadIsRetriedEvery30Seconds() throws Exception {
		// The server answers the config with 404.
		server.config = null;
		AdHandlerManager manager = new AdHandlerManager(new WeakReference<Context>(RuntimeEnvironment.getApplication()),
				"app", 320, 50, "1.0");
		manager.fetchConfig();
		// A failed fetch leaves the manager with neither extra settings nor a network to pick.
		assertNull(manager.getExtra());
		assertNull(manager.getNetwork());

		start(null);
		// Two config requests show that the banner retries after a failure rather than giving up.
		TestHost.until(() -> seen("app=a_cell_phone_tracker_opt2&version") >= 2);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		TestHost.waitSeconds(31);
		// Taken after 31 seconds with the screen off, so the comparison below shows that turning
		// the screen on prompts a new config request.
		int off = seen("/sdk/config/");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		TestHost.until(() -> seen("/sdk/config/") > off);
		server.config = TestHost.config(30, false, 206, 1);
		long asked = System.currentTimeMillis();
		TestHost.until(() -> seen("network=206") > 0);
		// The first ad request for 206 comes more than 20 seconds after the config became
		// available, so retries wait for their timer rather than firing at once.
		assertTrue(System.currentTimeMillis() - asked > 20000);
	}

	@Test
	public void applovinIsStagedAndRevealedWhenLoaded() throws Exception {
		start(TestHost.config(30, false, 206, 1));
		TestHost.until(() -> seen("/sdk/impression/") == 1);
		View staged = banner.getChildAt(banner.getChildCount() - 1);
		// The newest child is the staged view for network 206; it carries the expected tag and is
		// already visible once the impression is reported.
		assertEquals("JT or NEXAGE or Applovin", staged.getTag());
		assertEquals(View.VISIBLE, staged.getVisibility());
		assertTrue(Applovin.asked.contains("banner"));
	}

	@Test
	public void networkWithoutAdapterRollsOverAndPlaceholderReturnsWhenNoneIsLeft() throws Exception {
		// 999 has weight 1 but no adapter, so it rolls over to 100 (weight 0), which is shown; 999
		// must still be asked for exactly once.
		start(TestHost.config(30, false, 999, 1, 100, 0));
		TestHost.until(() -> shownAd() != null);
		assertEquals(1, seen("/sdk/request/?platform=android&app=a_cell_phone_tracker_opt2&version=1.0&lib=1.1.2&network=999"));
		TestHost.leave(controller);

		// With 999 alone and refresh rate 1, nothing can ever be shown: three requests prove that
		// it keeps retrying, and the banner is left empty with its placeholder background.
		start(TestHost.config(1, false, 999, 1));
		TestHost.until(() -> seen("network=999") >= 3);
		assertNotNull(banner.getBackground());
		assertEquals(0, banner.getChildCount());
	}

	@Test
	public void requestImpressionAndClickStatistics() throws Exception {
		start(TestHost.config(30, false, 100, 1));
		TestHost.until(() -> shownAd() != null && seen("/sdk/impression/") > 0);
		assertEquals(1, seen("/sdk/request/?platform=android&app=a_cell_phone_tracker_opt2&version=1.0&lib=1.1.2&network=100"));
		assertEquals(1, seen("/sdk/impression/?platform=android&app=a_cell_phone_tracker_opt2&version=1.0&lib=1.1.2&network=100"));
		touch(MotionEvent.ACTION_UP);
		// 1.9 s of looper time after ACTION_UP no click is reported, yet after another 0.2 s one
		// is, so the click report is delayed by between 1.9 and 2.1 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals(0, seen("/sdk/click/"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		TestHost.until(() -> seen("/sdk/click/") > 0);
		assertEquals(1, seen("/sdk/click/?platform=android&app=a_cell_phone_tracker_opt2&version=1.0&lib=1.1.2&network=100"));
	}

	@Test
	public void withoutConnectivityNoAdIsAskedAndTheBannerTriesAgain() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Saved so that connectivity can be restored later in the test.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		start(TestHost.config(1, false, 100, 1));
		// 2.5 s with refresh rate 1 covers more than one refresh, yet no ad request may leave
		// while offline.
		TestHost.waitSeconds(2.5);
		assertEquals(0, seen("/sdk/request/"));
		assertNotNull(banner.getBackground());
		shadowOf(connectivity).setActiveNetworkInfo(online);
		TestHost.until(() -> shownAd() != null);
	}

	@Test
	public void touchingThePlaceholderAsksTheMarketForTheMakersApps() throws Exception {
		start(null);
		// With no config the banner holds only the placeholder, and touching it opens a market
		// search for the maker's apps.
		touch(MotionEvent.ACTION_DOWN);
		assertEquals("market://search?q=pub:ExamplePublisher",
				shadowOf(controller.get()).getNextStartedActivity().getDataString());
		TestHost.leave(controller);

		start(TestHost.config(30, false, 100, 1));
		TestHost.until(() -> shownAd() != null);
		touch(MotionEvent.ACTION_DOWN);
		// Once an ad is shown, the same touch on the banner starts no activity.
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	/** After at most the attempt under way, no more ads are asked for. */
	private void assertRotationStops() throws InterruptedException {
		int asked = seen("/sdk/request/");
		TestHost.waitSeconds(2.5);
		int settled = seen("/sdk/request/");
		// One request may still have been under way when rotation was stopped.
		assertTrue(settled <= asked + 1);
		TestHost.waitSeconds(2.5);
		// Over the next 2.5 s, with refresh rate 1, no further request may arrive.
		assertEquals(settled, seen("/sdk/request/"));
	}

	@Test
	public void screenOffOrHiddenWindowStopsTheRotationUntilShownAgain() throws Exception {
		start(TestHost.config(1, false, 100, 1));
		TestHost.until(() -> seen("/sdk/request/") >= 2);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertRotationStops();
		int off = seen("/sdk/request/");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		TestHost.until(() -> seen("/sdk/request/") > off);

		// Hiding the window alone, with the screen on, must stop the rotation just as screen off
		// does.
		TestHost.showWindow(controller.get(), false);
		assertRotationStops();
		int hidden = seen("/sdk/request/");
		TestHost.showWindow(controller.get(), true);
		TestHost.until(() -> seen("/sdk/request/") > hidden);
	}

	private void readContacts(Object[]... contacts) throws Exception {
		FakeContacts.install(contacts);
		// Run on the test thread, so the contacts are read before start creates the banner.
		new AdHandlerData.ContactsInitRunnable(RuntimeEnvironment.getApplication().getContentResolver()).run();
		Field enabled = AdHandlerData.class.getDeclaredField("socialAdEnable");
		enabled.setAccessible(true);
		// The field is static, so it is set to true even when the read found nothing, and it
		// carries over to the banner that start creates later.
		enabled.set(null, true);
	}

	@Test
	public void socialLineNamesAContactWithPhoto() throws Exception {
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		// An 8×8 PNG serves as the contact's photo bytes; the row has id 5 and no phone number.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
		readContacts(new Object[] { 5, "Ann Lee", null, photo.toByteArray() });
		start(TestHost.config(30, false, 100, 1));
		TestHost.until(() -> shownAd() != null);
		// The social line is the first child of the banner's first child: an image view followed
		// by a text view.
		ViewGroup line = (ViewGroup) ((ViewGroup) banner.getChildAt(0)).getChildAt(0);
		assertTrue(line.getChildAt(0) instanceof ImageView);
		String text = ((TextView) line.getChildAt(1)).getText().toString();
		// The line opens with the contact's first name and uses one of four phrasings, so any of
		// them is accepted.
		assertTrue(text, text.matches("Ann may (enjoy it! And u\\?|like it! And u\\?|think you should try it!|love it! How about u\\?)"));
	}

	@Test
	public void withoutContactsSocialAdsTurnOff() throws Exception {
		readContacts();
		start(TestHost.config(30, false, 100, 1));
		TestHost.until(() -> shownAd() != null);
		// Although readContacts set the flag true after reading no contacts, showing an ad turns
		// it back off and the banner holds only the ad view.
		assertEquals(1, banner.getChildCount());
		assertFalse(AdHandlerData.isSocialAdEnable());
	}
}
