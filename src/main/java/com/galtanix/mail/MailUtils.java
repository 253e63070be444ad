/*
 * Helpers for the user's own mail address: where it is read from and whether a string is a usable
 * address.
 */
package com.galtanix.mail;

import android.content.Context;
import android.text.TextUtils;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class MailUtils {
	/**
	 * The user's own address, as EmailSetup stores it; null when none is set.
	 */
	public static String getDefaultAddress(Context context) {
		return EmailSetup.getAddress(context);
	}

	/**
	 * True for one address in RFC 822 syntax with a domain, such as "me@example.com".
	 */
	public static boolean isValidAddress(String address) {
		if (TextUtils.isEmpty(address)) {
			return false;
		}
		try {
			// The strict constructor parses the syntax and validate checks it further; either
			// failure gives false.
			new InternetAddress(address, true).validate();
			return true;
		} catch (AddressException e) {
			return false;
		}
	}
}
