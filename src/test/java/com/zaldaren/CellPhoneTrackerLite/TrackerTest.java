/*
 * Exercises the Tracker screen under Robolectric: its start state, picking a contact into the
 * phone field through the new and old contacts APIs, and locating a number from a simulated fix
 * with stepped zoom and a marker. It also covers cancel, the map type chooser, the popup and
 * leaving the screen. Geocoder answers come from AddressGeocoder's static field, which start
 * resets to an empty list before each test. start also resets the ad server, so the banner's
 * requests are answered but never checked. Each test starts Tracker through TestHost and leaves it
 * in leave.
 */
package com.zaldaren.CellPhoneTrackerLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ZoomControls;

import adserver.AdServer;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.zaldaren.adhandler.AdHandlerLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The geocoder shadow applies only to this class's tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackerTest.AddressGeocoder.class)
public class TrackerTest {
	/** A geocoder whose answer the test sets, for every instance. */
	@Implements(Geocoder.class)
	public static class AddressGeocoder {
		/**
		 * Static because every Geocoder instance gets its own shadow; the empty list means that no
		 * address was found.
		 */
		static List<Address> answer = Collections.emptyList();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return answer;
		}
	}

	private ActivityController<Tracker> controller;
	private Tracker tracker;
	private MapView map;
	private LocationManager locationManager;

	@Before
	public void start() throws Exception {
		// The return value is not needed; the call only ensures the server runs with reset
		// answers.
		AdServer.start();
		AddressGeocoder.answer = Collections.emptyList();
		controller = TestHost.start();
		tracker = controller.get();
		map = tracker.findViewById(R.id.mapview);
		locationManager = (LocationManager) tracker.getSystemService(Context.LOCATION_SERVICE);
	}

	@After
	public void leave() {
		TestHost.leave(controller);
	}

	private void click(int id) {
		tracker.findViewById(id).performClick();
	}

	private boolean zoomControlsShown() {
		// The first ZoomControls child decides the result; a map without one counts as hidden.
		for (int i = 0; i < map.getChildCount(); i++) {
			if (map.getChildAt(i) instanceof ZoomControls) {
				return map.getChildAt(i).getVisibility() == View.VISIBLE;
			}
		}
		return false;
	}

	/** Types the number, presses Locate and sends a GPS fix. */
	private void search(String number) {
		((EditText) tracker.findViewById(R.id.PhoneInp)).setText(number);
		click(R.id.InitTraceBtn);
		// While a search runs, the animation is shown and the zoom controls are hidden.
		assertEquals(View.VISIBLE, tracker.findViewById(R.id.AnimPric).getVisibility());
		assertFalse(zoomControlsShown());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5237);
		fix.setLongitude(-0.1585);
		// Delivered to the listeners registered for the GPS provider.
		shadowOf(locationManager).simulateLocation(fix);
	}

	/** Searches for the number; returns once the marker is placed. */
	private void locate(String number) throws InterruptedException {
		search(number);
		// A non-empty overlay list means the marker has been placed.
		TestHost.until(() -> !map.getOverlays().isEmpty());
	}

	/** The texts that the marker overlay draws. */
	private List<String> markerTexts() {
		List<String> texts = new ArrayList<String>();
		// Overrides drawText to record each string instead of drawing it, so only text drawn
		// through this four-argument method is captured.
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		};
		for (Overlay overlay : map.getOverlays()) {
			// Drawn without the shadow pass at time 0.
			overlay.draw(canvas, map, false, 0);
		}
		return texts;
	}

	@Test
	public void startsWithWorldMapHelpPopupAndBanner() {
		// The map starts zoomed out at level 3 with its zoom controls visible.
		assertEquals(3, map.getZoomLevel());
		assertTrue(zoomControlsShown());
		assertEquals(View.VISIBLE, tracker.findViewById(R.id.popup_rl).getVisibility());
		assertTrue(((TextView) tracker.findViewById(R.id.text1)).getText().toString().contains("Here"));
		assertEquals(View.GONE, tracker.findViewById(R.id.moreLayout).getVisibility());
		assertTrue(((android.view.ViewGroup) tracker.findViewById(R.id.Ad)).getChildAt(0) instanceof AdHandlerLayout);
	}

	@Test
	public void pickedContactFillsThePhoneField() {
		// Contact 7 has a number and contact 8 has none.
		FakeContacts.install(new Object[] { 7, "Ann Lee", "555-0107", null }, new Object[] { 8, "Bob", null, null });
		click(R.id.InitPhoneBookBtn);
		Intent pick = shadowOf(tracker).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());

		// Delivered as the pick's result, just as the contacts app would return it.
		shadowOf(tracker).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		assertEquals("555-0107", ((EditText) tracker.findViewById(R.id.PhoneInp)).getText().toString());

		shadowOf(tracker).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "8")));
		// A contact without a number clears the field rather than leaving the previous number.
		assertEquals("", ((EditText) tracker.findViewById(R.id.PhoneInp)).getText().toString());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void oldContactsApiPicksThePersonsNumber() {
		FakeContacts.install(new Object[] { 3, "Cy", "555-0103", null }, new Object[] { 4, "Di", null, null });
		Vesion1 version = new Vesion1();
		// On the old API the pick intent targets People, and getPhone reads the number by the
		// person id that ends the result URI.
		assertEquals(android.provider.Contacts.People.CONTENT_URI, version.createIntentPhones().getData());
		Uri people = android.provider.Contacts.People.CONTENT_URI;
		assertEquals("555-0103", version.getPhone(new Intent().setData(Uri.withAppendedPath(people, "3")), tracker));
		assertEquals("", version.getPhone(new Intent().setData(Uri.withAppendedPath(people, "4")), tracker));
	}

	@Test
	public void locateWithoutNumberDoesNothing() {
		click(R.id.InitTraceBtn);
		// Without a number no location listener is registered and no animation starts.
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		assertEquals(View.GONE, tracker.findViewById(R.id.AnimPric).getVisibility());
		assertTrue(zoomControlsShown());
	}

	@Test
	public void locateZoomsInOnTheFixAndMarksTheNumberAndAddress() throws Exception {
		Address address = new Address(Locale.UK);
		address.setAddressLine(0, "221B Baker Street");
		address.setAddressLine(1, "London NW1 6XE");
		AddressGeocoder.answer = Collections.singletonList(address);
		List<Integer> zooms = new ArrayList<Integer>();
		((EditText) tracker.findViewById(R.id.PhoneInp)).setText("555-0199");
		click(R.id.InitTraceBtn);
		// A search listens to the network provider as well, so a network fix alone completes it.
		assertFalse(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(51.5237);
		fix.setLongitude(-0.1585);
		shadowOf(locationManager).simulateLocation(fix);
		TestHost.until(() -> {
			// Records each distinct zoom level seen while waiting, so the intermediate steps can
			// be checked.
			if (zooms.isEmpty() || zooms.get(zooms.size() - 1) != map.getZoomLevel()) {
				zooms.add(map.getZoomLevel());
			}
			return !map.getOverlays().isEmpty();
		});
		// The map steps in from 3 through 8 and 13 to 17 rather than jumping straight to the final
		// level.
		assertEquals(List.of(3, 8, 13, 17), zooms);
		// Centre in microdegrees: 51.5237 × 10⁶ = 51523700 and −0.1585 × 10⁶ = −158500.
		assertEquals(51523700, map.getMapCenter().getLatitudeE6());
		assertEquals(-158500, map.getMapCenter().getLongitudeE6());
		assertEquals(View.GONE, tracker.findViewById(R.id.AnimPric).getVisibility());
		assertEquals(View.GONE, tracker.findViewById(R.id.loadingAnim).getVisibility());
		assertTrue(zoomControlsShown());
		// The marker draws the number, then the second address line, not the first.
		assertEquals(List.of("555-0199", "London NW1 6XE"), markerTexts());
	}

	@Test
	public void markerSaysSoWhenTheGeocoderHasNoAddress() throws Exception {
		locate("555-0100");
		// With no address from the geocoder, a fixed message takes the address's place.
		assertEquals(List.of("555-0100", "Not able to determine the exact location"), markerTexts());
	}

	@Test
	public void cancelRemovesTheMarkerAndZoomsOut() throws Exception {
		locate("555-0101");
		click(R.id.CancelTraceBtn);
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		assertTrue(map.getOverlays().isEmpty());
		assertEquals(View.GONE, tracker.findViewById(R.id.AnimPric).getVisibility());
		assertEquals(3, map.getZoomLevel());
		// Cancel also recentres the map at latitude 0.
		assertEquals(0, map.getMapCenter().getLatitudeE6());
	}

	@Test
	public void cancelDuringAZoomPauseLeavesTheMapZoomedOut() throws Exception {
		search("555-0104");
		// Cancels once the animation is cleared between steps; waiting 1.5 s then checks that no
		// pending zoom step brings the map back in.
		TestHost.until(() -> tracker.findViewById(R.id.AnimPric).getAnimation() == null);
		click(R.id.CancelTraceBtn);
		TestHost.waitSeconds(1.5);
		assertEquals(3, map.getZoomLevel());
	}

	@Test
	public void mapTypeChooserSetsTheMapView() {
		CheckBox mapBox = tracker.findViewById(R.id.map_cb);
		CheckBox satBox = tracker.findViewById(R.id.sat_cb);
		CheckBox hybBox = tracker.findViewById(R.id.hyb_cb);
		View chooser = tracker.findViewById(R.id.moreLayout);
		click(R.id.HelpBtn);
		assertEquals(View.VISIBLE, chooser.getVisibility());
		assertTrue(mapBox.isChecked() && !satBox.isChecked() && !hybBox.isChecked());

		// Picking a type hides the chooser, and reopening it shows only that box checked.
		satBox.performClick();
		assertEquals(View.GONE, chooser.getVisibility());
		assertTrue(map.isSatellite() && !map.isStreetView());
		click(R.id.HelpBtn);
		assertTrue(!mapBox.isChecked() && satBox.isChecked() && !hybBox.isChecked());

		hybBox.performClick();
		assertTrue(map.isSatellite() && map.isStreetView());
		click(R.id.HelpBtn);
		assertTrue(!mapBox.isChecked() && !satBox.isChecked() && hybBox.isChecked());

		mapBox.performClick();
		assertTrue(!map.isSatellite() && map.isStreetView());
		assertEquals(View.GONE, chooser.getVisibility());
	}

	@Test
	public void popupHidesOnTapAndItsButtonAsksTheMarket() {
		// With activity checks on, no market app resolves, so this first click must not throw; the
		// second click, with checks off, lets the intent be recorded.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(R.id.load_appb);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		click(R.id.load_appb);
		assertEquals("market://market.android.com/details?id=com.zaldaren.CellPhoneTracker",
				shadowOf(tracker).getNextStartedActivity().getDataString());
		// Tapping the popup itself hides it.
		click(R.id.popup_rl);
		assertEquals(View.GONE, tracker.findViewById(R.id.popup_rl).getVisibility());
	}

	@Test
	public void leavingTheScreenStopsTheSearch() {
		((EditText) tracker.findViewById(R.id.PhoneInp)).setText("555-0102");
		click(R.id.InitTraceBtn);
		// Pausing alone must remove the location listeners and hide the animation.
		controller.pause();
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		assertEquals(View.GONE, tracker.findViewById(R.id.AnimPric).getVisibility());
	}
}
