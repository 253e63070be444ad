package com.galtanix.commons.crypto;

import static org.junit.Assert.*;

import android.content.Context;
import android.preference.PreferenceManager;

import com.galtanix.mail.SmtpSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StringCipherTest {

	/** The SMTP password is stored as encrypted Base64 text and read back; text that is no Base64 reads as no password. */
	@Test
	public void smtpPasswordRoundTripAndBadText() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		String stored = StringCipher.getInstance(c).encrypt("pässwörd+/=");
		assertTrue(stored.matches("[A-Za-z0-9+/]+=*"));
		PreferenceManager.getDefaultSharedPreferences(c).edit().putString("mail_smtp_password", stored).commit();
		assertEquals("pässwörd+/=", SmtpSettings.getPassword(c));

		for (String bad : new String[] { "not base64!", stored.substring(1) }) {
			PreferenceManager.getDefaultSharedPreferences(c).edit().putString("mail_smtp_password", bad).commit();
			assertNull(bad, SmtpSettings.getPassword(c));
		}
	}
}
