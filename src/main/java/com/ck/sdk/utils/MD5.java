/*
 * Hashes bytes with MD5 into lower-case hex, or null when MD5 is unavailable.
 */
package com.ck.sdk.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * The MD5 of the bytes as lower-case hex.
	 */
	public static String getMessageDigest(byte[] buffer) {
		try {
			StringBuilder builder = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(buffer)) {
				// Masking makes the signed byte 0..255, so -1 prints as ff and 10 as 0a.
				builder.append(String.format("%02x", b & 0xFF));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
