package com.galtanix.commons.crypto.codec;

import android.util.Base64;

/**
 * Turns bytes into Base64 text (one line, no breaks) and back.
 */
public class TextCodec {

	public static String encode(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	/**
	 * Android's decoder skips characters outside the alphabet, so the result must encode back to
	 * the same text; anything else is no Base64 and throws.
	 */
	public static byte[] decode(String text) throws DecodeException {
		try {
			byte[] bytes = Base64.decode(text, Base64.NO_WRAP);
			if (encode(bytes).equals(text)) return bytes;
			throw new IllegalArgumentException("not Base64: " + text);
		} catch (IllegalArgumentException e) {
			throw new DecodeException(e);
		}
	}
}
