package com.zaldaren.ad;

/**
 * What an AdLayout's ad requests carry, and its refresh cycle from the ad server's params.
 */
public class AdManager {
	/** Whether the last ad request got no markup. */
	public static boolean isResponseNull;

	String userId;
	String appId;
	String version;
	int textColor;
	int order;
	boolean testMode;
	/** Seconds between refreshes; 0 when the params did not load. */
	public int mTimeCycle;

	AdManager(String userId, String appId, String version, int textColor, int order, boolean testMode) {
		this.userId = userId;
		this.appId = appId;
		this.version = version;
		this.textColor = textColor;
		this.order = order;
		this.testMode = testMode;
	}
}
