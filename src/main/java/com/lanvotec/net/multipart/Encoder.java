package com.lanvotec.net.multipart;

import java.nio.charset.StandardCharsets;

/**
 * Turns the text of multipart headers into bytes.
 */
public class Encoder {

	/** The ASCII bytes of text; other characters become '?'. */
	public static byte[] toBytes(String text) {
		// US_ASCII replaces what it cannot map, so a non-ASCII part name reaches the server
		// altered.
		return text.getBytes(StandardCharsets.US_ASCII);
	}
}
