package com.elmetia.core;

/**
 * Where the community server is: its base URL, which the start sets, and the full URL of a path.
 */
public class ServerConfig {
	/**
	 * The server's base URL, ending with '/'. Null until the start sets it from the settings; a
	 * test or launcher that sets it first keeps its own.
	 */
	public static String baseUrl;

	public static String getUrl(String path) {
		// No separator is added, so path must not start with '/'. Before baseUrl is set, the
		// result starts with "null".
		return baseUrl + path;
	}
}
