/*
 * Robolectric tests of the app's ad messages, run through the Tracker activity while the test
 * AdServer serves a chosen config. They check that the interstitial is prepared and shown with its
 * counter in shared preferences, that push ads follow the config switches, that the info statistic
 * carries the device id, and that message 3 precedes each ad attempt. The static AdBanner flag and
 * the SDK stubs' asked lists are reset before each test because they outlive an activity.
 */
package com.zaldaren.CellPhoneTrackerLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import adserver.AdServer;
import com.applovin.Applovin;
import com.leadbolt.Leadbolt;
import com.pontiflex.Pontiflex;
import com.zaldaren.adhandler.AdHandlerData;
import com.zaldaren.adhandler.adapters.PontiflexAdapter;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdMessagesTest {
	private AdServer server;
	private ActivityController<Tracker> controller;

	@Before
	public void serve() throws Exception {
		server = AdServer.start();
		AdBanner.configReady = false;
		Pontiflex.asked.clear();
		Leadbolt.asked.clear();
		Applovin.asked.clear();
	}

	@After
	public void leave() {
		TestHost.leave(controller);
	}

	private Tracker start(String config) throws InterruptedException {
		server.config = config;
		controller = TestHost.start();
		// Returns only after the config has loaded.
		TestHost.until(() -> AdBanner.configReady);
		return controller.get();
	}

	private int counter(Tracker tracker) {
		// -1 means the counter was never written.
		return tracker.getSharedPreferences("PhoneTracker", Context.MODE_PRIVATE).getInt("pontiflex_counter", -1);
	}

	@Test
	public void readyConfigPreparesAndShowsTheInterstitial() throws Exception {
		Tracker tracker = start(TestHost.config(30, false, 100, 1));
		assertTrue(AdBanner.pontiflexAdapter instanceof PontiflexAdapter);
		TestHost.until(() -> Pontiflex.asked.contains("show interstitial"));
		assertEquals(List.of("load interstitial", "show interstitial"), Pontiflex.asked);
		assertEquals(0, counter(tracker));
		// Each further prepare moves the counter to 1, then 2, then back to 0.
		for (int expected : new int[] { 1, 2, 0 }) {
			AdBanner.pontiflexAdapter.prepareInterstitialAd();
			TestHost.until(() -> counter(tracker) == expected);
		}
		// 106 is not Pontiflex's 105, so no interstitial adapter comes back.
		assertNull(AdHandlerData.getInterstitialAdapter(tracker, 106));
	}

	@Test
	public void pushAdsFollowTheConfigSwitches() throws Exception {
		// The second config argument turns the push switches on here and off below.
		start(TestHost.config(30, true, 100, 1));
		TestHost.until(() -> Leadbolt.asked.size() == 2 && Applovin.asked.contains("social"));
		assertEquals(List.of("push", "icon"), Leadbolt.asked);
		assertTrue(Applovin.asked.containsAll(List.of("push", "social")));
		TestHost.leave(controller);

		Leadbolt.asked.clear();
		Applovin.asked.clear();
		AdBanner.configReady = false;
		start(TestHost.config(30, false, 100, 1));
		// Runs anything queued on the main looper before the lists are checked as empty.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Leadbolt.asked.isEmpty());
		assertTrue(!Applovin.asked.contains("push") && !Applovin.asked.contains("social"));
	}

	@Test
	public void infoStatisticCarriesTheAppAndDeviceId() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// This id should come back as hid in the info request.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("490154203237518");
		start(AdServer.CONFIG);
		TestHost.until(() -> server.requests.contains("opt.adserver.example/sdk/info/?platform=android"
				+ "&app=com.zaldaren.CellPhoneTrackerLite&version=1.0&lib=1.1.2&hid=490154203237518"));
	}

	@Test
	public void messageThreeComesBeforeEveryAdAttempt() throws Exception {
		start(TestHost.config(1, false, 100, 1));
		int[] attempts = { 0 };
		// Replaces the app's handler, so this counter sees the later messages; with a 1 s refresh,
		// two 3s show repeated attempts.
		AdHandlerData.setListener(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 3) {
					attempts[0]++;
				}
			}
		});
		TestHost.until(() -> attempts[0] >= 2);
	}
}
