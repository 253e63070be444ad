/*
 * Screen for choosing the day range of the date filter, either from a list of presets or by
 * picking a start and an end day. It works on two calendars read from the shared preferences when
 * it starts; the preset dialog and the date pickers both change them in place and redraw the
 * summaries, and only OK writes them back, as the first millisecond of each day, under the keys
 * DateFilter reads.
 */
package com.galtanix.commons.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;

import com.galtanix.commons.ResourceIds.LayoutIds;
import com.galtanix.commons.ResourceIds.StringArrayIds;
import com.galtanix.commons.ResourceIds.StringIds;
import com.galtanix.commons.ResourceIds.ViewIds;

/**
 * Picks the date filter's range: a preset or a start and an end day. OK stores the days where
 * DateFilter reads them and returns RESULT_OK; back returns without a result.
 */
public class DateFilterActivity extends Activity {
	/**
	 * Both hold midnight of their day; the date rows and the presets change these same objects, so
	 * each sees the other's changes.
	 */
	private Calendar start;
	private Calendar end;
	private String[] presetKeys;
	private String[] presetValues;
	/**
	 * Position in presetValues of the choice shown as selected.
	 */
	private int preset;
	private int custom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(StringIds.filter_date);
		setContentView(LayoutIds.date_filter_main);

		long now = System.currentTimeMillis();
		SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(this);
		start = DateFilter.dayOf(shPref.getLong(DateFilter.KEY_START, now));
		end = DateFilter.dayOf(shPref.getLong(DateFilter.KEY_END, now));
		presetKeys = getResources().getStringArray(StringArrayIds.date_filter_preset_range_keys);
		presetValues = getResources().getStringArray(StringArrayIds.date_filter_preset_range_values);
		// The screen always opens on custom, since the stored days are not matched against the
		// presets.
		custom = Arrays.asList(presetValues).indexOf("custom");
		preset = custom;

		findViewById(ViewIds.date_filter_preset_range).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(DateFilterActivity.this)
					.setTitle(StringIds.preset_range)
					.setSingleChoiceItems(presetKeys, preset, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							setPreset(which);
							dialog.dismiss();
						}
					})
					.show();
			}
		});
		setupDateRow(ViewIds.date_filter_start_date, StringIds.start_date, start);
		setupDateRow(ViewIds.date_filter_end_date, StringIds.end_date, end);
		findViewById(ViewIds.date_filter_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// commit writes before returning, so the days are stored by the time the result is
				// delivered.
				PreferenceManager.getDefaultSharedPreferences(DateFilterActivity.this).edit()
					.putLong(DateFilter.KEY_START, start.getTimeInMillis())
					.putLong(DateFilter.KEY_END, end.getTimeInMillis())
					.commit();
				setResult(RESULT_OK);
				finish();
			}
		});
		refresh();
	}

	private void setupDateRow(int rowId, int nameId, final Calendar day) {
		View row = findViewById(rowId);
		((TextView) row.findViewById(ViewIds.date_filter_date_name)).setText(nameId);
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new DatePickerDialog(DateFilterActivity.this, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
						// Only the date fields change, so the time stays at midnight from dayOf;
						// the month is zero-based, as DatePickerDialog gives it.
						day.set(year, month, dayOfMonth);
						// The other end follows, so the start never comes after the end.
						if (start.after(end)) {
							// day is compared by identity to tell which row was edited; e.g. a
							// start set to the 20th with the end on the 10th moves the end to the
							// 20th too.
							if (day == start) end.setTimeInMillis(start.getTimeInMillis());
							else start.setTimeInMillis(end.getTimeInMillis());
						}
						// Any hand-picked day makes the range custom, even if it equals a preset.
						preset = custom;
						refresh();
					}
				}, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
	}

	/**
	 * A preset value is "custom" (the days stay as picked) or a number n of days: 0 is today and
	 * 1 yesterday, each one day; a larger n is the last n days up to today.
	 */
	private void setPreset(int which) {
		preset = which;
		if (which != custom) {
			// Every value other than custom must parse as an int, or this throws.
			int days = Integer.parseInt(presetValues[which]);
			long today = DateFilter.dayOf(System.currentTimeMillis()).getTimeInMillis();
			start.setTimeInMillis(today);
			end.setTimeInMillis(today);
			// E.g. 0 leaves both ends on today, 1 moves both back to yesterday.
			if (days < 2) {
				start.add(Calendar.DAY_OF_MONTH, -days);
				end.add(Calendar.DAY_OF_MONTH, -days);
			} else {
				// E.g. 7 puts the start 6 days before today and keeps the end on today, seven days
				// in all.
				start.add(Calendar.DAY_OF_MONTH, 1 - days);
			}
		}
		refresh();
	}

	/**
	 * Redraws all three summaries from the fields; it runs after every change, since nothing else
	 * updates them.
	 */
	private void refresh() {
		DateFormat format = DateFormats.defaultDateFormat(this);
		((TextView) findViewById(ViewIds.date_filter_preset_range_summary)).setText(presetKeys[preset]);
		((TextView) findViewById(ViewIds.date_filter_start_date).findViewById(ViewIds.date_filter_date_summary))
			.setText(format.format(start.getTime()));
		((TextView) findViewById(ViewIds.date_filter_end_date).findViewById(ViewIds.date_filter_date_summary))
			.setText(format.format(end.getTime()));
	}
}
