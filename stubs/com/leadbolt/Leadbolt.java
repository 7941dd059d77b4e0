// Stand-in for the Leadbolt ad SDK, an ad service not rebuilt here: push and icon ads are only
// logged and kept where a test can read them.
package com.leadbolt;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Leadbolt {
	public static final List<String> asked = new ArrayList<String>();

	private static void ask(String what) {
		asked.add(what);
		Log.i("stub", "Leadbolt: " + what);
	}

	public static void showPushAds(Context context) {
		ask("push");
	}

	public static void showIconAds(Context context) {
		ask("icon");
	}
}
