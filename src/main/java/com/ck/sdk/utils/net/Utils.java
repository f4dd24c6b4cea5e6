/*
 * Percent-encodes text for URLs as UTF-8, handing back the input unchanged if that charset is
 * refused.
 */
package com.ck.sdk.utils.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Utils {

	/**
	 * URL-encodes the text as UTF-8.
	 */
	public static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
