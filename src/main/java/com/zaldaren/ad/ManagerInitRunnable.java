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
	private String userId, appId, version;
	private int textColor, order;
	private boolean testMode;

	ManagerInitRunnable(AdLayout adLayout, String userId, String appId, String version, int textColor, int order,
			boolean testMode) {
		this.adLayoutReference = new WeakReference<AdLayout>(adLayout);
		this.userId = userId;
		this.appId = appId;
		this.version = version;
		this.textColor = textColor;
		this.order = order;
		this.testMode = testMode;
	}

	public void run() {
		AdLayout adLayout = adLayoutReference.get();
		if (adLayout == null) {
			return;
		}
		int timeCycle = 0;
		String url = String.format(AdUtils.paramsURL, appId, version, AdUtils.LIB_VERSION);
		try {
			String params = EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(url)).getEntity());
			timeCycle = new JSONObject(params).getInt("timeCycle");
		} catch (Exception e) {
			Log.w("adlib", "Cannot load params " + url, e);
		}
		adLayout.setAdManager(new AdManager(userId, appId, version, textColor, order, testMode, timeCycle));
	}
}
