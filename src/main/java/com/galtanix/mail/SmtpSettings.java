/*
 * Reads the SMTP configuration from the default shared preferences. A recognised provider key
 * fixes the host and port, and the stored values are then ignored. Otherwise the stored host and
 * port are used. The password is stored encrypted and decrypted on each read, and isConfigured
 * combines these reads into one readiness check that ensureAvailable also reports to the user.
 */
package com.galtanix.mail;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galtanix.commons.helper.DialogHelper;
import com.galtanix.commons.crypto.StringCipher;

public class SmtpSettings {
	public static String getHost(Context context) {
		String p = SmtpSettings.getProvider(context);
		// With no recognised provider and no stored host, this returns null, which isConfigured
		// treats as unconfigured.
		return "aol".equals(p)? "smtp.aol.com":
			"gmail".equals(p)? "smtp.gmail.com":
				"hotmail".equals(p)? "smtp.live.com":
					"yahoo".equals(p)? "smtp.mail.yahoo.com":
						PreferenceManager.getDefaultSharedPreferences(context)
							.getString("mail_smtp_host", null);
	}
	
	public static String getPort(Context context) {
		String p = SmtpSettings.getProvider(context);
		// The port stays a string; with no provider and nothing stored, it defaults to "25".
		return "aol".equals(p)? "587":
			"gmail".equals(p)? "465":
				"hotmail".equals(p)? "587":
					"yahoo".equals(p)? "465":
						PreferenceManager.getDefaultSharedPreferences(context)
							.getString("mail_smtp_port", "25");
	}
	
	public static String getProvider(Context context) {
		String p = PreferenceManager.getDefaultSharedPreferences(context)
			.getString("mail_smtp_provider", "");
		// Normalises the stored key, so any unrecognised value, including an empty one, comes back
		// as "".
		return "aol".equals(p)? "aol":
			"gmail".equals(p)? "gmail":
				"hotmail".equals(p)? "hotmail":
					"yahoo".equals(p)? "yahoo": "";
	}
	
	public static String getSecurity(Context context) {
		String s = PreferenceManager.getDefaultSharedPreferences(context)
			.getString("mail_smtp_security", "");
		return "ssl".equals(s)? "ssl":
			"tls".equals(s)? "tls": "";
	}
	
	public static boolean isAuthEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
			.getBoolean("mail_smtp_auth", false);
	}
	
	public static String getUsername(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
			.getString("mail_smtp_username", null);
	}
	
	public static String getPassword(Context context) {
		String password = null;
		String encrypted = PreferenceManager.getDefaultSharedPreferences(context)
			.getString("mail_smtp_password", null);
		if (!TextUtils.isEmpty(encrypted)) {
			// Any decryption failure yields null, so an unreadable password counts as missing in
			// isConfigured.
			try {
				password = StringCipher.getInstance(context)
					.decrypt(encrypted);
			} catch (Exception e) {
				password = null;
			}
		}
		return password;
	}

	public static boolean isConfigured(Context context) {
		// With auth off, a host is enough; with auth on, a non-empty username and a decryptable
		// password are also needed.
		return !TextUtils.isEmpty(SmtpSettings.getHost(context)) &&
			(!SmtpSettings.isAuthEnabled(context) ||
				(
					!TextUtils.isEmpty(SmtpSettings.getUsername(context)) &&
					!TextUtils.isEmpty(SmtpSettings.getPassword(context))
				)
			);
	}
	
	public static boolean ensureAvailable(Context context) {
		boolean available = true;
		
		if (!SmtpSettings.isConfigured(context)) {
			available = false;
			
			// The message is shown each time the check fails, so callers need not report it
			// themselves.
			DialogHelper.showMessage(context,
				R.string.mail_smtp_unavailable);
		}
		
		return available;
	}
}
