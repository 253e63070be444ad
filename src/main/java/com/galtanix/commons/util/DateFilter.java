/*
 * A list row with an icon, a summary and a checkbox that turns a date range filter on or off. The
 * range lives in the default shared preferences, where another screen writes it; setEnable reads
 * it each time and caches both ends in milliseconds for getStartTime and getEndTime. Taps and keys
 * on the row all end in a click on the box, whose handler either asks the click listener to pick a
 * range or turns the filter off. The on or off state is only written when the caller passes an
 * editor to save.
 */
package com.galtanix.commons.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import com.galtanix.commons.ResourceIds.LayoutIds;
import com.galtanix.commons.ResourceIds.StringIds;
import com.galtanix.commons.ResourceIds.ViewIds;

/**
 * Row of the date filter. The range is the days stored under "date_filter_start" and
 * "date_filter_end" (ms of each day's start, written by DateFilterActivity); "date_filter" says
 * whether the filter is on.
 */
public class DateFilter extends LinearLayout {
	/**
	 * Package-visible so DateFilterActivity writes the range under the same keys.
	 */
	static final String KEY_START = "date_filter_start";
	static final String KEY_END = "date_filter_end";

	private Context context;
	private boolean enable;
	private long startTime;
	private long endTime;
	private ImageView iconView;
	private TextView summaryView;
	private CheckBox checkBox;
	/**
	 * Told only when the box gets unchecked, never when it gets checked.
	 */
	private CompoundButton.OnCheckedChangeListener checkedListener;
	/**
	 * Called after the box has become checked, with the box as the view.
	 */
	private View.OnClickListener clickListener;
	/**
	 * Whether the current touch began on this row; it stays true until the row loses its pressed
	 * state.
	 */
	private boolean pressed;

	public DateFilter(Context context) {
		this(context, null);
	}

	public DateFilter(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		LayoutInflater.from(context).inflate(LayoutIds.date_filter, this, true);
		iconView = (ImageView) findViewById(ViewIds.date_filter_icon);
		summaryView = (TextView) findViewById(ViewIds.date_filter_summary);
		checkBox = (CheckBox) findViewById(ViewIds.date_filter_checkbox);
		checkBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// performClick has already toggled the box. Checking only asks the click listener
				// to pick a range; unchecking turns the filter off at once and reports false.
				if (checkBox.isChecked()) {
					if (clickListener != null) clickListener.onClick(view);
				} else {
					setEnable(false);
					if (checkedListener != null) checkedListener.onCheckedChanged(checkBox, false);
				}
			}
		});
		// Not clickable, so touches go to the row, which clicks the box.
		checkBox.setClickable(false);

		// Restores the last saved on or off state; the range comes from the stored days.
		setEnable(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("date_filter", false));
	}

	/**
	 * The day that holds the time, as a calendar at its first millisecond.
	 */
	static Calendar dayOf(long time) {
		// Uses the default time zone; e.g. 15:30 on a day gives 00:00:00.000 of that same day.
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(time);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day;
	}

	/**
	 * Only the on or off state; the range was already stored by DateFilterActivity.
	 */
	public void save(SharedPreferences.Editor editor) {
		editor.putBoolean("date_filter", enable);
	}

	public void setIconId(int resId) {
		iconView.setImageResource(resId);
	}

	/**
	 * Turns the filter on or off with the range stored last.
	 */
	public void setEnable(boolean enable) {
		this.enable = enable;
		SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(context);
		long now = System.currentTimeMillis();
		// With no stored range, both ends default to today.
		Calendar start = dayOf(shPref.getLong(KEY_START, now));
		Calendar end = dayOf(shPref.getLong(KEY_END, now));
		// Compared before the end moves one day on, so equal stored days give the one-day summary.
		boolean oneDay = start.equals(end);
		startTime = start.getTimeInMillis();
		// Inclusive: the last millisecond of the end day.
		end.add(Calendar.DAY_OF_MONTH, 1);
		// E.g. an end day starting at midnight gives the next midnight minus 1 ms, so a time of
		// 23:59:59.999 still falls inside.
		endTime = end.getTimeInMillis() - 1;

		// setChecked does not fire the box's click listener, so setting the state here calls
		// neither listener.
		checkBox.setChecked(enable);
		if (!enable) {
			summaryView.setText(StringIds.filter_date_no);
		} else {
			DateFormat format = DateFormats.defaultDateFormat(context);
			String first = format.format(new Date(startTime));
			summaryView.setText(oneDay ? context.getString(StringIds.filter_date_yes1, first)
					: context.getString(StringIds.filter_date_yes2, first, format.format(new Date(endTime))));
		}
	}

	public boolean isEnable() {
		return enable;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
			// D-pad center or Enter toggles the box like a tap.
			checkBox.performClick();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * As in ChatFilter: ACTION_UP while the row is still pressed clicks the checkbox.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.setPressed(true);
			this.pressed = true;
		}
		// Events of a touch that did not start here are not passed on.
		if (this.pressed) super.onTouchEvent(event);
		// Once the row is no longer pressed the touch is dropped, so a later ACTION_UP does not
		// click.
		if (!this.isPressed()) {
			this.setPressed(false);
			this.pressed = false;
		}

		// The box mirrors the row's pressed look, since it takes no touches itself.
		this.checkBox.setPressed(this.pressed);

		// Only an up that ends a touch still held on the row clicks the box, which toggles it and
		// runs the handler set in the constructor.
		if (event.getAction() == MotionEvent.ACTION_UP && this.pressed)
			this.checkBox.performClick();

		// true claims the rest of the touch only while it is still live.
		return this.pressed;
	}

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		this.checkedListener = listener;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.clickListener = listener;
	}
}
