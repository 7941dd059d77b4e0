package com.zaldaren.adhandler.adapters;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.applovin.Applovin;
import com.zaldaren.adhandler.AdHandlerLayout;
import com.zaldaren.adhandler.obj.Adnetwork;

/**
 * Applovin's banner, staged hidden in the layout and revealed once its SDK says it has loaded;
 * and its push and social ads.
 */
public class ApplovinAdapter extends AdHandlerAdapter {
	public static final int ID = 206;

	@Override
	void handleAd(final AdHandlerLayout adHandlerLayout, Adnetwork network) {
		Activity activity = adHandlerLayout.activityReference.get();
		final RelativeLayout banner = new RelativeLayout(activity);
		banner.addView(Applovin.loadBanner(activity, new Runnable() {
			public void run() {
				adHandlerLayout.handler.post(new AdHandlerLayout.ViewAdRunnable(adHandlerLayout, banner));
				adHandlerLayout.showThreadedDelayed();
			}
		}));
		adHandlerLayout.handler.post(new AdHandlerLayout.ViewAdRunnable(adHandlerLayout, banner, network, true));
	}

	public static void showPushAndSocialAds(Activity activity) {
		Applovin.showPushAds(activity);
		Applovin.showSocialAds(activity);
	}
}
