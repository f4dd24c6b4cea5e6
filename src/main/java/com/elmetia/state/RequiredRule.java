/*
 * Passes text that is neither null nor empty; one shared instance serves every field, since the
 * rule keeps no state.
 */
package com.elmetia.state;

import android.text.TextUtils;

/**
 * Input rule: the text is not empty.
 */
public class RequiredRule implements ConditionHolder.ConditionListener {

	private static final RequiredRule instance = new RequiredRule();

	public static RequiredRule getInstance() {
		return instance;
	}

	@Override
	public boolean test(Object field, Object text) {
		return !TextUtils.isEmpty((String) text);
	}
}
