package com.elmetia.core;

/**
 * Where the community server is: its base URL, which the start sets, and the full URL of a path.
 */
public class ServerConfig {
	/** The server's base URL, ending with '/'. */
	public static String baseUrl = "http://localhost/";

	public static String getUrl(String path) {
		return baseUrl + path;
	}
}
