/*
 * Preference screen for the SMTP connection, built from an XML resource, whose summaries show the
 * values in effect. They are refreshed on resume and after every change to the shared preferences
 * while the screen is in front; the listener is added in onResume and removed in onPause. The
 * password field has its own change listener that stores only an encrypted form.
 */
package com.galtanix.mail;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galtanix.commons.crypto.StringCipher;

/**
 * Edits the keys SmtpSettings reads. The password field is not persisted itself: what the user
 * types is stored encrypted under mail_smtp_password.
 */
public class SmtpSettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.mail_smtp_settings);
		findPreference("mail_smtp_password_input").setOnPreferenceChangeListener(
			new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Writing this key fires onSharedPreferenceChanged, which refreshes the
					// password summary.
					PreferenceManager.getDefaultSharedPreferences(SmtpSettingsActivity.this).edit()
						.putString("mail_smtp_password", StringCipher.getInstance(
							SmtpSettingsActivity.this).encrypt((String)newValue))
						.commit();
					// false: the plain text is not kept in the field
					return false;
				}
			});
	}

	private void updateSummaries() {
		ListPreference provider = (ListPreference)findPreference("mail_smtp_provider");
		// getEntry is the label of the chosen value, null while none is chosen.
		provider.setSummary(provider.getEntry());
		// A known provider fixes host and port; show the ones in use.
		findPreference("mail_smtp_host").setSummary(SmtpSettings.getHost(this));
		findPreference("mail_smtp_port").setSummary(SmtpSettings.getPort(this));
		ListPreference security = (ListPreference)findPreference("mail_smtp_security");
		security.setSummary(security.getEntry());
		findPreference("mail_smtp_username").setSummary(SmtpSettings.getUsername(this));
		// Only whether a password is set is shown, never its text.
		findPreference("mail_smtp_password_input").setSummary(
			TextUtils.isEmpty(SmtpSettings.getPassword(this))?
				getString(R.string.mail_not_set): getString(R.string.mail_smtp_password_set));
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		updateSummaries();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removed here to pair with onResume, so a hidden screen gets no callbacks.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Any key refreshes every summary, since one change can alter the shown host and port.
		updateSummaries();
	}
}
