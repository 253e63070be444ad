/*
 * Base settings screen that loads a preference XML chosen by a subclass, wires click actions for
 * the folder, email and SMTP entries, and keeps each entry's summary showing its current effect.
 * All summaries are refreshed together in onResume. After that they update one at a time through
 * the change listener, which is registered only between onResume and onPause. Date and time
 * choices are previewed by formatting a fixed sample date. The secondary sort list is rebuilt
 * whenever the primary sort changes, offering four of the six sort keys chosen by the primary one.
 */
package com.galtanix.wstotext.common;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;

import com.galtanix.commons.emoji.EmojiTable;
import com.galtanix.commons.sdio.ChooseFolderActivity;
import com.galtanix.mail.EmailSetup;
import com.galtanix.mail.SmtpSettings;
import com.galtanix.mail.SmtpSettingsActivity;
import com.galtanix.wstotext.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class SettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Resource loaded by addPreferencesFromResource. It stays 0 unless a subclass sets it before
	 * this class's onCreate runs.
	 */
	private int preferencesResId;
	protected Preference folderPreference;
	private Preference emailPreference;
	private Preference smtpPreference;
	private ListPreference emojiHandlingPreference;
	private ListPreference dateFormatPreference;
	private ListPreference timeFormatPreference;
	private ListPreference newLinePreference;
	private ListPreference sort1Preference;
	private ListPreference sort2Preference;
	/**
	 * Sample moment formatted by every date and time preview; set once in onCreate.
	 */
	private Date baseDate;
	/**
	 * sortKeys and sortValues are parallel arrays: sortKeys holds display labels and sortValues
	 * the stored values at the same indices. updateSortEntries reads indices 0 to 5 of both.
	 */
	private String[] sortKeys;
	private String[] sortValues;

	protected void setPreferencesResId(int preferencesResId) {
		this.preferencesResId = preferencesResId;
	}

	private void updateEmailSummary() {
		String address = EmailSetup.getAddress(this);
		// A null or empty address shows the not-set text instead of a blank summary.
		if (TextUtils.isEmpty(address)) {
			emailPreference.setSummary(R.string.mail_not_set);
		} else {
			emailPreference.setSummary(address);
		}
	}
	
	private void updateSmtpSummary() {
		String host = SmtpSettings.getHost(this);
		if (TextUtils.isEmpty(host)) {
			smtpPreference.setSummary(R.string.mail_not_set);
		} else {
			smtpPreference.setSummary(host);
		}
	}
	
	private void updateEmojiSummary() {
		String[] emojiHandlingNames = getResources().getStringArray(R.array.emoji_handling_sums);
		// The stored string is parsed as an index into emoji_handling_sums; for example "2"
		// selects its third entry.
		int emojiHandling = Integer.parseInt(emojiHandlingPreference.getValue());
		emojiHandlingPreference.setSummary(emojiHandlingNames[emojiHandling]);
	}
	
	private void updateDateSummary() {
		// Going through AppPreferences means an empty pattern previews the system format, so the
		// summary matches what getDateFormat returns.
		dateFormatPreference.setSummary(AppPreferences.getDateFormat(this).format(baseDate));
	}
	
	private void updateTimeSummary() {
		timeFormatPreference.setSummary(AppPreferences.getTimeFormat(this).format(baseDate));
	}
	
	private void updateNewLineSummary() {
		// getEntry gives the label paired with the current value, so the summary shows the
		// readable name and not the stored code.
		newLinePreference.setSummary(newLinePreference.getEntry());
	}
	
	private void updateSort1Summary() {
		sort1Preference.setSummary(sort1Preference.getEntry());
	}
	
	private void updateSort2Summary() {
		sort2Preference.setSummary(sort2Preference.getEntry());
	}
	
	// Secondary sort choices depend on the primary sort key
	private void updateSortEntries() {
		// Slot 0 is the empty undefined choice, which AppPreferences.getSortOrder treats as no
		// secondary key. Slots 1 to 4 take four of the six sort keys.
		String entries[] = new String[5];
		String entryValues[] = new String[5];
		entries[0] = getString(R.string.undefined);
		entryValues[0] = "";
		String sort1 = sort1Preference.getValue();
		// startsWith matches any value that begins with the column name, so a value with more text
		// after the name falls in the same group.
		if (sort1.startsWith("timestamp")) {
			entries[1] = sortKeys[2];
			entryValues[1] = sortValues[2];
			entries[2] = sortKeys[3];
			entryValues[2] = sortValues[3];
			entries[3] = sortKeys[4];
			entryValues[3] = sortValues[4];
			entries[4] = sortKeys[5];
			entryValues[4] = sortValues[5];
		} else if (sort1.startsWith("key_from_me")) {
			entries[1] = sortKeys[0];
			entryValues[1] = sortValues[0];
			entries[2] = sortKeys[1];
			entryValues[2] = sortValues[1];
			entries[3] = sortKeys[4];
			entryValues[3] = sortValues[4];
			entries[4] = sortKeys[5];
			entryValues[4] = sortValues[5];
		} else if (sort1.startsWith("key_remote_jid")) {
			entries[1] = sortKeys[0];
			entryValues[1] = sortValues[0];
			entries[2] = sortKeys[1];
			entryValues[2] = sortValues[1];
			entries[3] = sortKeys[2];
			entryValues[3] = sortValues[2];
			entries[4] = sortKeys[3];
			entryValues[4] = sortValues[3];
		}
		sort2Preference.setEntries(entries);
		sort2Preference.setEntryValues(entryValues);
		// If the old secondary key is not in the new list, it is reset to the empty choice. Once
		// the listener is registered, that write fires onSharedPreferenceChanged for sort2. During
		// onCreate the listener is not registered yet, so no callback fires.
		if (sort2Preference.findIndexOfValue(sort2Preference.getValue()) == -1) {
			sort2Preference.setValue("");
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// preferencesResId must already be set here, and the XML must define every key that the
		// findPreference calls below look up.
		addPreferencesFromResource(preferencesResId);	
		// Fixed sample date (Dec 31, 13:00) used to preview date and time formats
		final Calendar c = Calendar.getInstance();
		// Day 31 and 13:00 make two-digit day and hour fields visible, and 12-hour patterns show a
		// different hour from 24-hour ones.
		c.set(c.get(Calendar.YEAR), Calendar.DECEMBER, 31, 13, 0, 0);
		baseDate = c.getTime();
		
		folderPreference = findPreference("folder");
		emailPreference = findPreference("email");
		smtpPreference = findPreference("smtp");
		emojiHandlingPreference = (ListPreference) findPreference("emoji_handling2");
		dateFormatPreference = (ListPreference) findPreference("date_format");
		timeFormatPreference = (ListPreference) findPreference("time_format");
		newLinePreference = (ListPreference) findPreference("new_line");
		sort1Preference = (ListPreference) findPreference("sort1");
		sort2Preference = (ListPreference) findPreference("sort2");
		
		folderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent().setClass(SettingsActivity.this,
						ChooseFolderActivity.class));
				return true;
			}
		});

		emailPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				EmailSetup emailSetup = new EmailSetup(SettingsActivity.this);
				emailSetup.setDismissable(true);
				emailSetup.setListener(new EmailSetup.OnChangeListener() {
					public void onChanged(String address) {
						updateEmailSummary();
					}
				});
				emailSetup.show();
				return true;
			}
		});
		
		smtpPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent().setClass(SettingsActivity.this,
						SmtpSettingsActivity.class));
				return true;
			}
		});
		
		final String[] dateFormatValues = getResources().getStringArray(R.array.date_format_values);
		final String[] dateFormatEntries = new String[dateFormatValues.length];
		// Entry 0 is labelled as the system setting and is not formatted. Each later label is the
		// sample date rendered in its own pattern; for example "yyyy-MM-dd" shows the current year
		// followed by -12-31.
		dateFormatEntries[0] = getString(R.string.system_setting);
		for (int i=1; i<dateFormatEntries.length; i++) {		
			dateFormatEntries[i] = new SimpleDateFormat(dateFormatValues[i], Locale.US).format(baseDate);
		}
		dateFormatPreference.setEntries(dateFormatEntries);
		dateFormatPreference.setEntryValues(R.array.date_format_values);
		// With no stored value the list would have nothing checked, so the same default that
		// AppPreferences uses is written; setValue also persists it.
		if (dateFormatPreference.getValue() == null) {
			dateFormatPreference.setValue("yyyy-MM-dd");
		}
		
		final String[] timeFormatValues = getResources().getStringArray(R.array.time_format_values);
		final String[] timeFormatEntries = new String[timeFormatValues.length];
		timeFormatEntries[0] = getString(R.string.system_setting);	
		for (int i=1; i<timeFormatEntries.length; i++) {		
			timeFormatEntries[i] = new SimpleDateFormat(timeFormatValues[i], Locale.US).format(baseDate);
		}
		timeFormatPreference.setEntries(timeFormatEntries);
		// Same handling as the date list; the default HH:mm:ss shows the sample as 13:00:00.
		timeFormatPreference.setEntryValues(R.array.time_format_values);
		if (timeFormatPreference.getValue() == null) {
			timeFormatPreference.setValue("HH:mm:ss");
		}
		
		// Both arrays must be loaded before updateSortEntries runs, because it indexes them.
		sortKeys = getResources().getStringArray(R.array.sort_keys);
		sortValues = getResources().getStringArray(R.array.sort_values);
		updateSortEntries();
	}

	/**
	 * Called on every onResume before the summaries are rebuilt, so subclasses can update entries
	 * this class does not manage.
	 */
	protected abstract void refreshSettings();

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so summaries are only updated by the listener
		// while the screen is in the foreground.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		EmojiTable.init(this);
		refreshSettings();
		// All summaries are rebuilt here because values can change in other screens, such as the
		// folder chooser or SMTP settings, while the listener is off.
		updateEmailSummary();
		updateSmtpSummary();
		updateEmojiSummary();
		updateDateSummary();
		updateTimeSummary();
		updateNewLineSummary();
		updateSort1Summary();
		updateSort2Summary();
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the list entries are handled here; the email summary is refreshed through its own
		// setup callback instead.
		if (key.equals("emoji_handling2")) {
			updateEmojiSummary();
		} else if (key.equals("date_format")) {
			updateDateSummary();
		} else if (key.equals("time_format")) {
			updateTimeSummary();
		} else if (key.equals("new_line")) {
			updateNewLineSummary();
		} else if (key.equals("sort1")) {
			// A new primary key changes which secondary keys are offered, so the sort2 list is
			// rebuilt. If that resets sort2, the nested change callback refreshes its summary.
			updateSort1Summary();
			updateSortEntries();
		} else if (key.equals("sort2")) {
			updateSort2Summary();
		}
	}
}
