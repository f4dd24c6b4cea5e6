package com.elmetia.core;

/**
 * A model shown as a list row; its id is the row's key.
 */
public interface FeedModel {
	/**
	 * This may be null, and such a row is then never found by key.
	 */
	String getId();
}
