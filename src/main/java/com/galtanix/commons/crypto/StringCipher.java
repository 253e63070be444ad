/*
 * Encrypts and decrypts strings with AES/CBC. The key is derived once from the app's package name
 * and the device's ANDROID_ID, so the output depends on both values. One shared instance holds a
 * ready encrypt cipher and a ready decrypt cipher. encrypt prefixes a fixed header, encrypts the
 * UTF-8 bytes and Base64-encodes the result, and decrypt reverses these steps and checks the
 * header. Every failure surfaces as a RuntimeException.
 */
package com.galtanix.commons.crypto;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * String Cipher for encryption and decryption.
 * 
 *@hide
 */
public class StringCipher {

	/**
	 * Both ciphers are initialized once and reused. doFinal returns a cipher to its initialized
	 * state, so every call starts from the same key and IV.
	 */
	private Cipher encryptCipher;
	private Cipher decryptCipher;

	private static StringCipher instance = null;

	private static final byte[] iv = new byte[] { 76, -87, -45, 13, 11, -57,
			37, 119, 13, -8, 0, -17, 84, 41, -7, 106 };

	// Placeholder salt; set the application's own 20-byte value here.
	private static final byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private StringCipher(Context context) {
		try {
			String packageName = context.getPackageName();
			String deviceId = Settings.Secure.getString(
					context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// Generate a 256-bit key
			final int outputKeyLength = 256;

			SecretKeyFactory secretKeyFactory = SecretKeyFactory
					.getInstance("PBEWITHSHAAND256BITAES-CBC-BC");
			// The password is the package name followed by the ANDROID_ID. 1024 iterations yield
			// 256 key bits, which are then rewrapped as a plain AES key for the CBC ciphers.
			KeySpec keySpec = new PBEKeySpec((packageName + deviceId)
					.toCharArray(), salt, 1024, outputKeyLength);
			SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
			SecretKey key = new SecretKeySpec(secretKey.getEncoded(), "AES");

			encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			encryptCipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(
					iv));

			decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			decryptCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(
					iv));

		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Singleton class.
	 * 
	 * @param context
	 * @return StringCipher instance.
	 */
	public synchronized static StringCipher getInstance(Context context) {
		// The first caller's context builds the key; later calls return the same instance and
		// ignore their context.
		if (instance != null)
			return instance;
		instance = new StringCipher(context);
		return instance;
	}

	/**
	 * Encrypt a string.
	 * 
	 * @param string
	 *            The string to encrypt.
	 * @return Encrypted string.
	 */
	public String encrypt(String string) {
		try {
			if (string == null)
				return null;
			// For example, "abc" is encrypted as the header followed by "abc", and the Base64
			// output has no line breaks.
			byte[] bytes = ("com.galtanix.commons.security.Obfuscator-1|" + string)
					.getBytes("UTF-8");
			return Base64.encodeToString(encryptCipher.doFinal(bytes), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Decrypt a string.
	 * 
	 * @param string
	 *            The string to decrypt.
	 * @return Decrypted string.
	 */
	public String decrypt(String string) {
		if (string == null)
			return null;
		try {
			String result = new String(decryptCipher.doFinal(Base64.decode(string, Base64.NO_WRAP)),
					"UTF-8");
			String header = "com.galtanix.commons.security.Obfuscator-1|";
			// The header must sit at index 0, which rejects text that decrypts without a padding
			// error but lacks the prefix. The header is then cut off to return the original
			// string.
			if (result.indexOf(header) == 0) {
				return result.substring(header.length(), result.length());
			} else {
				throw new GeneralSecurityException("Header not found");
			}
		} catch (IllegalArgumentException e) {
			// Base64.decode throws IllegalArgumentException on malformed input, which is wrapped
			// like the other failures.
			throw new RuntimeException(e);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
