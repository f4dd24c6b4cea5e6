package com.lanvotec.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class KeyUtil {

	/** A 256-bit key made from seed (its SHA-256 digest), Base64-encoded, for CryptoUtil. */
	public static String deriveKey(String seed) {
		try {
			// The same seed always gives the same key, so text stays decryptable across launches.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
			// NO_WRAP keeps the 44-character result on one line.
			return Base64.encodeToString(digest, Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
