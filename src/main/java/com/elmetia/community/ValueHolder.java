/*
 * Abstract model that holds a single value given at construction, with no setter.
 */
package com.elmetia.community;

import com.elmetia.core.FeedModel;

public abstract class ValueHolder implements FeedModel {

	private Object value;
	public ValueHolder(Object value) {
		this.value = value;
	}
	
	public Object getValue() {
		return this.value;
	}
}
