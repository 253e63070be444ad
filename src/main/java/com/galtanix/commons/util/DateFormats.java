/*
 * Thin wrappers returning the platform's date and time formats for a context, so they follow the
 * device's locale and 12 or 24 hour setting.
 */
package com.galtanix.commons.util;

import android.content.Context;

import java.text.DateFormat;

/**
 * The date and time formats the user chose in the device settings.
 */
public class DateFormats {

	public static DateFormat defaultDateFormat(Context context) {
		return android.text.format.DateFormat.getDateFormat(context);
	}

	public static DateFormat defaultTimeFormat(Context context) {
		return android.text.format.DateFormat.getTimeFormat(context);
	}
}
