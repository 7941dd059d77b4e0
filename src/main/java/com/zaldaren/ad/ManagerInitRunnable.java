/*
 * The AdManager is built in the constructor and, on run, gets its refresh cycle from the params
 * URL before it is handed to the layout. A layout that has been collected gets nothing.
 */
package com.zaldaren.ad;

import android.util.Log;

import com.zaldaren.ad.utils.AdUtils;

import java.lang.ref.WeakReference;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Reads the app's params (its refresh cycle) from the ad server and gives the AdLayout its
 * AdManager; when the params don't load, the cycle is 0.
 */
class ManagerInitRunnable implements Runnable {
	private WeakReference<AdLayout> adLayoutReference;
	private AdManager adManager;

	ManagerInitRunnable(AdLayout adLayout, String userId, String appId, String version, int textColor, int order,
			boolean testMode) {
		this.adLayoutReference = new WeakReference<AdLayout>(adLayout);
		this.adManager = new AdManager(userId, appId, version, textColor, order, testMode);
	}

	public void run() {
		AdLayout adLayout = adLayoutReference.get();
		if (adLayout == null) {
			return;
		}
		String url = String.format(AdUtils.paramsURL, adManager.appId, adManager.version, AdUtils.LIB_VERSION);
		try {
			String params = EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(url)).getEntity());
			// A failed request, bad JSON or a missing timeCycle key throws, and mTimeCycle keeps
			// the int default 0.
			adManager.mTimeCycle = new JSONObject(params).getInt("timeCycle");
		} catch (Exception e) {
			Log.w("adlib", "Cannot load params " + url, e);
		}
		// Reached whether or not the params loaded, so the layout gets a manager in both cases.
		adLayout.setAdManager(adManager);
	}
}
