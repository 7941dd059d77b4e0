/*
 * Asks the Leadbolt SDK for its push ads, then for its icon ads.
 */
package com.zaldaren.adhandler.adapters;

import android.app.Activity;

import com.leadbolt.Leadbolt;

/**
 * Leadbolt's push and icon ads.
 */
public class LeadboltAdapter {

	public static void showPushAndIconAds(Activity activity) {
		Leadbolt.showPushAds(activity);
		Leadbolt.showIconAds(activity);
	}
}
