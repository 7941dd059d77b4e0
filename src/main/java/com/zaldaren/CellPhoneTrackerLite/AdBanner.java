package com.zaldaren.CellPhoneTrackerLite;

import com.zaldaren.adhandler.adapters.AdHandlerAdapter;

// contains temp static vars for my ads.
public class AdBanner {
	
	public static String SHORT_NAME = "a_cell_phone_tracker_opt2" ; 
	
	public static boolean showInterstitialOnStartup = true;
	/**
	 * Mutable static flags shared across the whole process; configReady starts out false.
	 */
	public static boolean configReady = false;
	
	/**
	 * Holds an externally supplied ad adapter; null when none is set.
	 */
	public static AdHandlerAdapter pontiflexAdapter = null;
}
