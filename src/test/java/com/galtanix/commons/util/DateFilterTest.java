/*
 * Drives the main screen's date-filter row end to end under Robolectric. It seeds the message
 * store with four rows at known times, opens the range picker from the row, and checks the
 * summary, the range bounds and the message count as the filter is set, cleared and cancelled. The
 * helper insert builds each row's SQL from a calendar day and an hour. Robolectric only records an
 * activity started for a result, so the test builds the picker from that intent and hands its
 * result back to the main activity itself.
 */
package com.galtanix.commons.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galtanix.commons.ResourceIds.StringArrayIds;
import com.galtanix.commons.ResourceIds.StringIds;
import com.galtanix.commons.ResourceIds.ViewIds;
import com.galtanix.wstotext.R;
import com.galtanix.wstotext.TestData;
import com.galtanix.wstotext.WStoTextActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DateFilterTest {

	/**
	 * Sets the hour on the calendar it is given and uses that instant's millis as the timestamp,
	 * so callers pass clones to keep jan15 and today unchanged for the asserts that follow.
	 */
	private static String insert(Calendar day, int hour) {
		day.set(Calendar.HOUR_OF_DAY, hour);
		return "INSERT INTO messages (key_remote_jid, key_from_me, data, timestamp, media_wa_type, status)"
				+ " VALUES ('1@s.whatsapp.net', 0, 'hi', " + day.getTimeInMillis() + ", '0', 0)";
	}

	/** Pick a range on the date row: the picker's preset and date dialogs, the row summary, the range and the count follow; back leaves the filter off. */
	@Test
	public void pickDateRangeThroughMainScreen() throws Exception {
		TestData.mountStorage();
		// jan15 keeps dayOf(0)'s time-of-day fields and only has its year, month and day reset.
		// That gives four rows: two on January 15 (hours 0 and 23), one on dayOf(0) at hour 1, and
		// one today at hour 0.
		Calendar jan15 = DateFilter.dayOf(0), today = DateFilter.dayOf(System.currentTimeMillis());
		jan15.set(2024, Calendar.JANUARY, 15);
		TestData.writeStore(RuntimeEnvironment.getApplication(), insert((Calendar) jan15.clone(), 0),
				insert((Calendar) jan15.clone(), 23), insert(DateFilter.dayOf(0), 1), insert((Calendar) today.clone(), 0));
		ActivityController<WStoTextActivity> controller = TestData.startMain();
		WStoTextActivity main = controller.get();
		DateFilter row = main.findViewById(R.id.date_filter);
		TextView summary = row.findViewById(ViewIds.date_filter_summary);
		TextView total = main.findViewById(R.id.total_message);
		// The count line fills in later, so the test polls. The pattern accepts exactly the number
		// 4 with any non-digit text around it, so "4 messages" matches but 14 or 40 would not.
		TestData.waitFor(() -> total.getText().toString().matches("\\D*4\\D*"));
		assertEquals(main.getString(StringIds.filter_date_no), summary.getText().toString());

		// A down and an up event at the same point make a tap through the row's touch handling,
		// which starts the picker for a result.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		DateFilterActivity picker = Robolectric.buildActivity(DateFilterActivity.class, request).setup().get();
		picker.findViewById(ViewIds.date_filter_preset_range).performClick();
		List<String> values = Arrays.asList(picker.getResources().getStringArray(StringArrayIds.date_filter_preset_range_values));
		String[] keys = picker.getResources().getStringArray(StringArrayIds.date_filter_preset_range_keys);
		// Finds the item by its value "1", not by a fixed index. keys is the parallel array of
		// labels, so the same index gives the text the preset summary must show.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(values.indexOf("1"));
		TextView preset = picker.findViewById(ViewIds.date_filter_preset_range_summary);
		assertEquals(keys[values.indexOf("1")], preset.getText().toString());
		Calendar yesterday = (Calendar) today.clone();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		DateFormat format = DateFormats.defaultDateFormat(main);
		TextView end = picker.findViewById(ViewIds.date_filter_end_date).findViewById(ViewIds.date_filter_date_summary);
		assertEquals(format.format(yesterday.getTime()), end.getText().toString());

		picker.findViewById(ViewIds.date_filter_start_date).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Changing the start date by hand makes the preset label switch to the custom entry. idle
		// lets the posted dialog callbacks run before that label is read.
		dialog.updateDate(2024, Calendar.JANUARY, 15);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(keys[values.indexOf("custom")], preset.getText().toString());
		picker.findViewById(ViewIds.date_filter_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertTrue(picker.isFinishing());

		// Hands the OK result to the main activity itself. Pause and resume then take the activity
		// through its lifecycle once more before the summary is read.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		controller.pause().resume();
		assertEquals(main.getString(StringIds.filter_date_yes2, format.format(jan15.getTime()), format.format(yesterday.getTime())),
				summary.getText().toString());
		assertEquals(jan15.getTimeInMillis(), row.getStartTime());
		// The end is one millisecond before today's value, so the range covers January 15 through
		// yesterday. Only the two January 15 rows fall inside, giving a count of 2.
		assertEquals(today.getTimeInMillis() - 1, row.getEndTime());
		TestData.waitFor(() -> total.getText().toString().matches("\\D*2\\D*"));

		// Enter on the row unchecks it: the filter goes off at once and the count follows.
		row.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertFalse(row.isEnable());
		assertEquals(main.getString(StringIds.filter_date_no), summary.getText().toString());
		TestData.waitFor(() -> total.getText().toString().matches("\\D*4\\D*"));

		// Checking again opens the picker; back returns no range and the filter stays off.
		row.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		request = shadowOf(main).getNextStartedActivityForResult().intent;
		picker = Robolectric.buildActivity(DateFilterActivity.class, request).setup().get();
		// Back sets RESULT_CANCELED. Passing that result on must leave both the filter and its
		// checkbox off.
		picker.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertFalse(row.isEnable());
		assertFalse(((CheckBox) row.findViewById(ViewIds.date_filter_checkbox)).isChecked());
	}
}
