package com.elmetia.state;

/**
 * Input rules on the characters a field may hold.
 */
public class InputFilters {

	/**
	 * One instance, shared by every field that uses it.
	 */
	private static final ConditionHolder.ConditionListener accountFilter = new ConditionHolder.ConditionListener() {
		@Override
		public boolean test(Object field, Object text) {
			// An account name is letters, digits and "_", or an email address (with "@", "." and "-").
			return ((String) text).matches("^[a-zA-Z0-9_.@-]*$");
		}
	};

	/** Letters, digits and the characters of an email address. */
	public static ConditionHolder.ConditionListener getAccountFilter() {
		return accountFilter;
	}
}
