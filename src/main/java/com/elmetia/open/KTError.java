package com.elmetia.open;

/**
 * Why an SDK call failed: the server's or the SDK's error code and texts. context names what the
 * failed call was about (e.g. the account), when set.
 */
public class KTError {

	public int code;
	public String description;
	public String failureReason;
	public String recoverySuggestion;
	public String context;

	/**
	 * code stays 0 and context null until the caller sets them.
	 */
	public KTError(String description, String failureReason, String recoverySuggestion) {
		this.description = description;
		this.failureReason = failureReason;
		this.recoverySuggestion = recoverySuggestion;
	}
}
