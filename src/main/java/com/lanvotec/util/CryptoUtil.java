/*
 * Encrypts each text under a fresh random IV and puts that IV in front of the cipher text, so
 * decrypt can split it off again; both directions build their cipher the same way from the Base64
 * key.
 */
package com.lanvotec.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC) encryption of stored text under a key from KeyUtil.deriveKey. The encrypted form is
 * Base64 of a random 16-byte IV followed by the cipher text.
 */
public class CryptoUtil {

	public static String encrypt(String text, String key) throws GeneralSecurityException {
		byte[] iv = new byte[16];
		// A new random IV on every call, so the same text under the same key encrypts differently
		// each time.
		new SecureRandom().nextBytes(iv);
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decrypt(String encrypted, String key) throws GeneralSecurityException {
		byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
		// The first 16 bytes are the IV written by encrypt; the rest is the padded cipher text.
		Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, 16));
		return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
