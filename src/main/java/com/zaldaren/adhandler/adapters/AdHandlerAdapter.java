package com.zaldaren.adhandler.adapters;

import com.zaldaren.adhandler.AdHandlerLayout;
import com.zaldaren.adhandler.obj.Adnetwork;

/**
 * Shows the ads of one network. A banner adapter posts AdHandlerLayout.ViewAdRunnable to the
 * layout's handler and then calls showThreadedDelayed, or calls rollover when it fails. An
 * interstitial adapter prepares its ad and shows it when asked.
 */
public abstract class AdHandlerAdapter {

	/**
	 * Runs the banner adapter of the network's id; an id with no adapter throws, so the layout
	 * rolls over.
	 */
	public static void handle(AdHandlerLayout adHandlerLayout, Adnetwork network) throws Exception {
		AdHandlerAdapter adapter;
		switch (network.id) {
		case ZaldarenAdapter.ID:
			adapter = new ZaldarenAdapter();
			break;
		case ApplovinAdapter.ID:
			adapter = new ApplovinAdapter();
			break;
		default:
			throw new Exception("No adapter for network " + network.id);
		}
		adapter.handleAd(adHandlerLayout, network);
	}

	void handleAd(AdHandlerLayout adHandlerLayout, Adnetwork network) throws Exception {
		throw new Exception("Network " + network.id + " shows no banner");
	}

	public void prepareInterstitialAd() {
		throw new UnsupportedOperationException("No interstitial ad");
	}

	public void showInterstitialAd() {
		throw new UnsupportedOperationException("No interstitial ad");
	}
}
