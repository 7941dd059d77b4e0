package com.zaldaren.adhandler.obj;

/**
 * The rotation config's settings. refreshRate is in seconds.
 */
public class Extra {
	public int refreshRate;
	public int adsFreeRate;
	public boolean leadboltPush;
	public boolean applovinPush;
}
