package com.zaldaren.adhandler;

import android.content.Context;
import android.util.Log;

import com.zaldaren.ad.utils.AdUtils;
import com.zaldaren.adhandler.obj.Adnetwork;
import com.zaldaren.adhandler.obj.Extra;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the rotation config of one app from the ad server and picks its networks: one at random
 * by weight for each ad, then the others of that round, in config order, when it fails.
 */
public class AdHandlerManager {
	private static final String CONFIG_URL = "http://opt.adserver.example/sdk/config/?platform=android&app=%s&version=%s&lib=%s";

	private String name;
	private String version;
	private String userAgent;
	private Extra extra;
	private List<Adnetwork> networks = new ArrayList<Adnetwork>();
	private List<Adnetwork> rolloverList = new ArrayList<Adnetwork>();
	private Random random = new Random();

	public AdHandlerManager(WeakReference<Context> contextReference, String name, int width, int height, String version) {
		this.name = name;
		this.version = version;
	}

	/**
	 * GETs the config; on any failure the last one loaded stays, and getExtra stays null until one
	 * has loaded.
	 */
	public void fetchConfig() {
		String url = String.format(CONFIG_URL, name, version, AdUtils.LIB_VERSION);
		try {
			HttpGet get = new HttpGet(url);
			if (userAgent != null) {
				get.setHeader("User-Agent", userAgent);
			}
			HttpResponse response = new DefaultHttpClient().execute(get);
			String body = EntityUtils.toString(response.getEntity());
			if (response.getStatusLine().getStatusCode() != 200) {
				Log.w(AdUtils.TAG, "config " + url + " answered " + response.getStatusLine());
				return;
			}
			JSONObject json = new JSONObject(body);
			JSONArray jsonNetworks = json.getJSONArray("networks");
			List<Adnetwork> loaded = new ArrayList<Adnetwork>();
			for (int i = 0; i < jsonNetworks.length(); i++) {
				Adnetwork network = new Adnetwork();
				network.id = jsonNetworks.getJSONObject(i).getInt("id");
				network.weight = jsonNetworks.getJSONObject(i).getInt("weight");
				loaded.add(network);
			}
			JSONObject jsonExtra = json.getJSONObject("extra");
			Extra loadedExtra = new Extra();
			loadedExtra.refreshRate = jsonExtra.getInt("refreshRate");
			loadedExtra.adsFreeRate = jsonExtra.optInt("adsFreeRate");
			loadedExtra.leadboltPush = jsonExtra.optBoolean("leadboltPush");
			loadedExtra.applovinPush = jsonExtra.optBoolean("applovinPush");
			networks = loaded;
			extra = loadedExtra;
		} catch (Exception e) {
			Log.w(AdUtils.TAG, "Cannot load config " + url, e);
		}
	}

	/**
	 * Picks a network at random by weight and starts a new rollover round with the others.
	 */
	public Adnetwork getNetwork() {
		resetRollover();
		int total = 0;
		for (Adnetwork network : rolloverList) {
			total += network.weight;
		}
		if (total <= 0) {
			return getRollover();
		}
		int pick = random.nextInt(total);
		for (Adnetwork network : rolloverList) {
			pick -= network.weight;
			if (pick < 0) {
				rolloverList.remove(network);
				return network;
			}
		}
		return null;
	}

	/**
	 * The round's next untried network, or null when none is left.
	 */
	public Adnetwork getRollover() {
		return rolloverList.isEmpty() ? null : rolloverList.remove(0);
	}

	public void resetRollover() {
		rolloverList = new ArrayList<Adnetwork>(networks);
	}

	public Extra getExtra() {
		return extra;
	}

	public String getName() {
		return name;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getUserAgent() {
		return userAgent;
	}
}
