package com.zaldaren.adhandler.obj;

/**
 * One ad network of the rotation config, picked with a chance in proportion to its weight.
 */
public class Adnetwork {
	public int id;
	public int weight;
}
