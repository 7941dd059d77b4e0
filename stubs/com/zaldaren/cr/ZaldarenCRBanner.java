// Stand-in for the maker's cross-promotion banner library (com.zaldaren.cr), an ad service not
// rebuilt here: it shows nothing, logs what it was asked and keeps it where a test can read it.
package com.zaldaren.cr;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ZaldarenCRBanner {
	private static final ZaldarenCRBanner INSTANCE = new ZaldarenCRBanner();
	public final List<String> asked = new ArrayList<String>();

	public static ZaldarenCRBanner getInstance() {
		return INSTANCE;
	}

	private void ask(String what) {
		asked.add(what);
		Log.i("stub", "cross-promotion banner: " + what);
	}

	public void initMarket(Activity activity, Market market) {
		ask("market " + market);
	}

	public void init(Activity activity, String appName) {
		ask("init " + appName);
	}

	public void showBanner() {
		ask("show banner");
	}
}
