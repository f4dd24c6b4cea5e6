package com.elmetia.state;

/**
 * Input rule: the text is an email address (the pattern the email pages check on submit).
 */
public class EmailRule implements ConditionHolder.ConditionListener {

	public static EmailRule create() {
		return new EmailRule();
	}

	@Override
	public boolean test(Object field, Object text) {
		return ((String) text).matches("^([a-zA-Z0-9_.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+$");
	}
}
