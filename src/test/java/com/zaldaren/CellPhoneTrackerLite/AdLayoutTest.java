/*
 * Robolectric tests of AdLayout against the test AdServer, whose requests list records each
 * request path without its scheme. They cover the params request preceding the ad request, markup
 * reaching the WebView, an empty answer keeping the last ad, and refresh only with auto refresh
 * while shown. They also check that a click expands the container and sends one click statistic,
 * and that targeting values are filtered as they enter the ad URL.
 */
package com.zaldaren.CellPhoneTrackerLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import adserver.AdServer;
import com.zaldaren.ad.AdLayout;
import com.zaldaren.ad.AdListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdLayoutTest {
	/**
	 * The fixed part matches create's arguments (order 2, user7, lib_app, test true); the
	 * placeholders take age, gender, latitude and longitude.
	 */
	private static final String AD_URL = "opt.adserver.example/internal/?width=320&height=50&platform=android&order=2"
			+ "&userid=user7&app=lib_app&version=1.0&hid=&age=%d&gender=%s&lat=%s&lon=%s&lib=1.1.2&test=true";
	private AdServer server;
	private Activity activity;
	private FrameLayout container;
	private AdLayout ad;
	private WebView webView;
	private final List<String> heard = new ArrayList<String>();

	@Before
	public void show() throws Exception {
		server = AdServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		container = new FrameLayout(activity);
		activity.setContentView(container, new ViewGroup.LayoutParams(320, 50));
	}

	private void create(boolean autoRefresh) {
		// Against AD_URL: 320 by 50, order 2, age 30, gender f, test mode true.
		ad = new AdLayout(activity, "lib_app", "user7", 320, 50, Color.WHITE, Color.BLACK, 2, 30, "f", false, true);
		ad.setAutoRefresh(autoRefresh);
		ad.setAdContainer(container);
		ad.setAdListener(new AdListener() {
			public void onReceivedAd(AdLayout adLayout) {
				heard.add("received");
			}

			public void onFailedToReceiveAd(AdLayout adLayout) {
				heard.add("failed");
			}
		});
		container.addView(ad);
		// The first child is read as the WebView, whose loaded markup the shadow exposes.
		webView = (WebView) ad.getChildAt(0);
	}

	private int seen(String part) {
		int count = 0;
		// Counted over an array copy while loads may still add requests.
		for (String request : server.requests.toArray(new String[0])) {
			count += request.contains(part) ? 1 : 0;
		}
		return count;
	}

	private void waitFor(String part, int count) throws InterruptedException {
		TestHost.until(() -> seen(part) >= count);
		// Then runs what was posted to the main looper, such as showing the ad.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loadsParamsThenShowsTheAd() throws Exception {
		create(false);
		TestHost.until(() -> heard.contains("received"));
		// Index 0: the params request comes before the first ad request.
		assertEquals(0, server.requests.indexOf("opt.adserver.example/ad2/ad.php?platform=android&appid=lib_app&version=1.0&lib=1.1.2"));
		String url = "https://" + String.format(AD_URL, 30, "f", "", "");
		assertEquals(url.substring(8), server.requests.get(1));
		assertEquals(AdServer.AD, shadowOf(webView).getLastLoadDataWithBaseURL().data);
		assertEquals(AdServer.AD, ad.getZaldarenAd());
		assertEquals(url, ad.getResponseUrl());

		// New served markup shows that a manual loadAd stores the new ad.
		server.ad = "<html><body>Ad without a network</body></html>";
		ad.loadAd();
		TestHost.until(() -> server.ad.equals(ad.getZaldarenAd()));
	}

	@Test
	public void withoutAnAdTheLastOneStaysAndTheListenerHearsTheFailure() throws Exception {
		create(false);
		TestHost.until(() -> heard.contains("received"));
		// No markup: the stored ad is shown again and the listener hears a failure.
		server.ad = null;
		ad.loadAd();
		TestHost.until(() -> heard.contains("failed"));
		assertEquals(AdServer.AD, ad.getZaldarenAd());
	}

	/** Stops the current ad, waits out a load it had scheduled, then counts ad requests for 2.5 s. */
	private int requestsOfANewAd(boolean autoRefresh) throws InterruptedException {
		ad.stopAds();
		// Waits past the old layout's cycle so any load it had scheduled is already counted.
		TestHost.waitSeconds(1.5);
		int asked = seen("/internal/?");
		create(autoRefresh);
		TestHost.waitSeconds(2.5);
		return seen("/internal/?") - asked;
	}

	@Test
	public void refreshesAfterTheTimeCycleOnlyWithAutoRefreshAndWhileShown() throws Exception {
		// A 1 s cycle lets two ad requests arrive soon.
		server.timeCycle = 1;
		create(true);
		waitFor("/internal/?", 2);
		// While hidden, no ad request arrives over 2.5 s.
		ad.setVisibility(View.GONE);
		TestHost.waitSeconds(1.5);
		int asked = seen("/internal/?");
		TestHost.waitSeconds(2.5);
		assertEquals(asked, seen("/internal/?"));
		ad.setVisibility(View.VISIBLE);
		// Visible with window focus again, it asks for another ad.
		ad.onWindowFocusChanged(true);
		waitFor("/internal/?", asked + 1);

		// Without auto refresh only the first ad is asked for; with a cycle of 0, auto refresh
		// also asks once.
		assertEquals(1, requestsOfANewAd(false));
		server.timeCycle = 0;
		assertEquals(1, requestsOfANewAd(true));
	}

	@Test
	public void clickExpandsSendsTheStatisticAndBackRestores() throws Exception {
		create(false);
		TestHost.until(() -> heard.contains("received"));
		// Following the ad's link switches to extendable mode with a full-screen container.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://opt.tracker.example/landing");
		assertTrue(ad.isExtendableMode());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().height);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().width);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		TestHost.until(() -> seen("/internal/click/") > 0);
		assertEquals(1, seen("opt.tracker.example/internal/click/?platform=android&app=lib_app&version=1.0&lib=1.1.2&network=zaldaren"));

		// Back restores 320 by 50, and a new ad request follows.
		webView.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(50, container.getLayoutParams().height);
		assertEquals(320, container.getLayoutParams().width);
		waitFor("/internal/?", 2);

		// A second click with an immediate Back leaves the click count at one after 3 s.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://opt.tracker.example/landing");
		webView.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, seen("/internal/click/"));
	}

	@Test
	public void targetingRules() throws Exception {
		create(false);
		// Age 0 and 100 and an empty gender are not taken, so age 30 and gender f stay; the
		// explicit location goes in as given.
		ad.setAge(0);
		ad.setAge(100);
		ad.setGender("");
		ad.setLocation(51.5, -0.25);
		ad.loadAd();
		waitFor(String.format(AD_URL, 30, "f", "51.5", "-0.25"), 1);

		ad.setAge(45);
		// Male is sent as m; with location allowed, the simulated network fix 48.5, 2.25 replaces
		// the explicit one.
		ad.setGender("Male");
		ad.setAllowLocation(true);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(48.5);
		here.setLongitude(2.25);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		shadowOf(Looper.getMainLooper()).idle();
		ad.loadAd();
		waitFor(String.format(AD_URL, 45, "m", "48.5", "2.25"), 1);
	}
}
