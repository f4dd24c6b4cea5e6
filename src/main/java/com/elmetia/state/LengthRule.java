package com.elmetia.state;

import com.elmetia.tools.Tools;

/**
 * Input rule: the text is min to max long (both included), measured by Tools.getTextLength.
 */
public class LengthRule implements ConditionHolder.ConditionListener {

	private final int min;
	private final int max;

	public LengthRule(int min, int max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public boolean test(Object field, Object text) {
		// null text counts as length 0, so LengthRule(0, n) accepts it.
		int length = Tools.getTextLength((String) text);
		return length >= min && length <= max;
	}
}
