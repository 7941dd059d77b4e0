// Stand-in for an ad service's SDK (Apperhand), not rebuilt here: it logs the start and keeps the
// activity it was started for where a test can read it.
package com.apperhand.device.android;

import android.app.Activity;
import android.util.Log;

public class AndroidSDKProvider {
	public static Activity startedFor;

	public static void initSDK(Activity activity) {
		startedFor = activity;
		Log.i("stub", "Apperhand SDK started for " + activity.getPackageName());
	}
}
