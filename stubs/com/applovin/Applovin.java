// Stand-in for the Applovin ad SDK, an ad service not rebuilt here: a plain banner view that says
// it has loaded, and push and social ads that are only logged and kept where a test can read them.
package com.applovin;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Applovin {
	public static final List<String> asked = new ArrayList<String>();

	private static void ask(String what) {
		asked.add(what);
		Log.i("stub", "Applovin: " + what);
	}

	/** Returns the banner's view and runs onLoaded on the main thread once it has loaded. */
	public static View loadBanner(Context context, Runnable onLoaded) {
		ask("banner");
		TextView banner = new TextView(context);
		banner.setText("Applovin ad");
		banner.setTextColor(Color.WHITE);
		banner.setBackgroundColor(Color.rgb(0x33, 0x66, 0x99));
		new Handler(Looper.getMainLooper()).post(onLoaded);
		return banner;
	}

	public static void showPushAds(Context context) {
		ask("push");
	}

	public static void showSocialAds(Context context) {
		ask("social");
	}
}
