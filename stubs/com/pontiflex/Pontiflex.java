// Stand-in for the Pontiflex ad SDK, an ad service not rebuilt here: an interstitial that is ready
// at once and, when shown, is only logged and kept where a test can read it.
package com.pontiflex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Pontiflex {
	public static final List<String> asked = new ArrayList<String>();

	private static void ask(String what) {
		asked.add(what);
		Log.i("stub", "Pontiflex: " + what);
	}

	/** Runs onReady on the main thread once the interstitial has loaded. */
	public static void loadInterstitial(Context context, Runnable onReady) {
		ask("load interstitial");
		new Handler(Looper.getMainLooper()).post(onReady);
	}

	public static void showInterstitial(Context context) {
		ask("show interstitial");
	}
}
