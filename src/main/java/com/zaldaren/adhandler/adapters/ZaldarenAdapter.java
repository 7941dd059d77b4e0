/*
 * A fresh AdLayout for the rotation's app name is built with the shared colours, and the rotation
 * layout becomes its container. A received ad is posted into the rotation, which then schedules
 * its next turn. A failure passes the slot to the round's next network.
 */
package com.zaldaren.adhandler.adapters;

import android.app.Activity;

import com.zaldaren.ad.AdLayout;
import com.zaldaren.ad.AdListener;
import com.zaldaren.ad.utils.AdUtils;
import com.zaldaren.adhandler.AdHandlerData;
import com.zaldaren.adhandler.AdHandlerLayout;
import com.zaldaren.adhandler.obj.Adnetwork;

/**
 * The house network: shows the maker's own AdLayout. Its auto refresh is off, as the rotation
 * refreshes.
 */
public class ZaldarenAdapter extends AdHandlerAdapter {
	public static final int ID = 100;

	@Override
	void handleAd(final AdHandlerLayout adHandlerLayout, Adnetwork network) {
		Activity activity = adHandlerLayout.activityReference.get();
		// The user id, order, age and gender arguments are empty or zero, and both trailing flags
		// are false.
		AdLayout adLayout = new AdLayout(activity, adHandlerLayout.adManager.getName(), "",
				AdUtils.getDefaultWidth(activity), AdUtils.getDefaultHeight(activity),
				AdHandlerData.getBackgroundColor(), AdHandlerData.getTextColor(), 0, 0, "", false, false);
		adLayout.setAdContainer(adHandlerLayout);
		adLayout.setAutoRefresh(false);
		adLayout.setAdListener(new AdListener() {
			public void onReceivedAd(AdLayout ad) {
				adHandlerLayout.handler.post(new AdHandlerLayout.ViewAdRunnable(adHandlerLayout, ad));
				adHandlerLayout.showThreadedDelayed();
			}

			public void onFailedToReceiveAd(AdLayout ad) {
				// Moves to the round's next network instead of showing anything.
				adHandlerLayout.rollover();
			}
		});
	}
}
