/*
 * The layout and its activity come through weak references, and the ad URL is built from the
 * layout's AdManager plus the targeting values given here. The fetched markup is posted to the
 * main looper, while the URL and the empty-answer flag are stored first. A next load is scheduled
 * only when the layout and activity still exist.
 */
package com.zaldaren.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zaldaren.ad.utils.AdUtils;

import java.lang.ref.WeakReference;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Asks the ad server for an ad and shows its markup on the main thread; with no answer it shows
 * the last markup, if any, so that the listener hears the failure. Then it schedules the next
 * load.
 */
class LoadAdRunnable implements Runnable {
	/**
	 * Weak, so a pending or delayed load does not keep a discarded layout from being collected.
	 */
	private WeakReference<AdLayout> adLayoutReference;
	private int age;
	private String gender, latitude, longitude;

	LoadAdRunnable(AdLayout adLayout, int textColor, int bgColor, int age, String gender, String latitude,
			String longitude) {
		this.adLayoutReference = new WeakReference<AdLayout>(adLayout);
		this.age = age;
		this.gender = gender;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public void run() {
		final AdLayout adLayout = adLayoutReference.get();
		// Returning here also skips loadAdDelayed, so the refresh chain ends once the layout or
		// its activity is gone.
		Activity activity = adLayout == null ? null : adLayout.getActivityReference().get();
		if (activity == null) {
			return;
		}
		AdManager manager = adLayout.getAdManager();
		// The arguments fill AdUtils.adURL by position; changing their order or count misfills
		// that template.
		String url = String.format(AdUtils.adURL, AdUtils.getDefaultWidth(activity), AdUtils.getDefaultHeight(activity),
				manager.order, manager.userId, manager.appId, manager.version, AdUtils.getDeviceID(activity), age, gender,
				latitude, longitude, AdUtils.LIB_VERSION, manager.testMode);
		String ad = null;
		try {
			// Any failure leaves ad null and is only logged, so it is handled like an empty
			// answer.
			ad = EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(url)).getEntity());
		} catch (Exception e) {
			Log.w("adlib", "Cannot load ad " + url, e);
		}
		adLayout.setResponseUrl(url);
		// Static, so it holds the outcome of the latest request of any layout.
		AdManager.isResponseNull = ad == null || ad.length() == 0;
		// With no ad the stored markup is shown again, so the listener can hear the failure; with
		// none stored, nothing is posted.
		final String markup = AdManager.isResponseNull ? adLayout.getZaldarenAd() : ad;
		if (markup != null) {
			// Views are touched on the main looper, not on the thread running this.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					adLayout.showReceivedAd(markup);
				}
			});
		}
		// Also reached after a failed request, so a failure still leads to the next attempt.
		adLayout.loadAdDelayed();
	}
}
