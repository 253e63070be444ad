/*
 * Computes the MD5 digest of a string's UTF-8 bytes, as 16 raw bytes or as 32 lowercase hex
 * characters, and rethrows checked exceptions as RuntimeException.
 */
package com.galtanix.commons.crypto;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash functions.
 * 
 *@hide
 */
public class HashUtil {
	public static byte[] md5(String string) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(string.getBytes("UTF-8"));
			return digest.digest();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	public static String md5Hex(String string) {
		StringBuilder builder = new StringBuilder(32);
		for (byte b : md5(string)) {
			// Masking with 0xff maps the signed byte to 0–255, and single digits get a leading
			// zero, so -1 gives "ff" and 10 gives "0a".
			String hexString = Integer.toHexString(b & 0xff);
			if (hexString.length() < 2) {
				builder.append('0');
			}
			builder.append(hexString);
		}
		return builder.toString();
	}
}
