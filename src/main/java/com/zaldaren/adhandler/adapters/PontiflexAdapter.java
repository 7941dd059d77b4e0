package com.zaldaren.adhandler.adapters;

import android.app.Activity;
import android.os.Handler;

import com.pontiflex.Pontiflex;
import com.zaldaren.adhandler.AdHandlerData;

/**
 * Pontiflex's interstitial: once prepared and ready, the app's handler gets message 1 with this
 * network's id as arg1, and may then show it.
 */
public class PontiflexAdapter extends AdHandlerAdapter {
	public static final int ID = 105;
	private Activity activity;

	public PontiflexAdapter(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void prepareInterstitialAd() {
		Pontiflex.loadInterstitial(activity, new Runnable() {
			public void run() {
				Handler handler = AdHandlerData.getAdHandler();
				if (handler != null) {
					handler.obtainMessage(1, ID, 0).sendToTarget();
				}
			}
		});
	}

	@Override
	public void showInterstitialAd() {
		Pontiflex.showInterstitial(activity);
	}
}
