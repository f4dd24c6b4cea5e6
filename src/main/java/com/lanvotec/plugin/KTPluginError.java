package com.lanvotec.plugin;

/**
 * Why a plugin call failed.
 */
public class KTPluginError {

	/** No plugin of the name asked for is installed. */
	public static final int PLUGIN_NOT_FOUND = 11000;

	/**
	 * Plugins may set their own codes; PLUGIN_NOT_FOUND is the one KTPluginExecutor sets.
	 */
	public int code;
	public String description;
	public String failureReason;
	public String recoverySuggestion;

	public KTPluginError(int code, String description, String failureReason, String recoverySuggestion) {
		this.code = code;
		this.description = description;
		this.failureReason = failureReason;
		this.recoverySuggestion = recoverySuggestion;
	}
}
