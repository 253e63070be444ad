/*
 * Reads and writes the app's user settings in the default SharedPreferences and turns the stored
 * strings into ready-to-use values: a key file, an emoji mode, date and time formatters, a line
 * separator and an ordering string. Each getter reads its preference again on every call, so
 * results follow changes made elsewhere. Each getter falls back to a fixed default when its key is
 * absent. The settings screen also uses the date and time getters to build its previews.
 */
package com.galtanix.wstotext.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galtanix.commons.util.DateFormats;
import com.galtanix.wstotext.common.data.DecryptionKey;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class AppPreferences {

	/**
	 * Returns null when no path is stored, and also when the stored path no longer names an
	 * existing regular file, so a deleted key file reads as unset.
	 */
	public static File getWaKeyFile(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String path = prefs.getString("wa_key", null);
		if (path != null) {
			File file = new File(path);
			if (file.exists() && file.isFile()) {
				return file;
			}
		}
		return null;
	}

	public static void setWaKeyFile(Context context, File file) {
		// The DecryptionKey cache is cleared on every call, including calls that end up removing
		// the stored path.
		DecryptionKey.clearCache();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// A null, missing or non-file argument removes the stored path instead of saving it,
		// matching the checks getWaKeyFile makes on read.
		if (file == null || !file.exists() || !file.isFile()) {
			editor.remove("wa_key");
		} else {
			editor.putString("wa_key", file.getAbsolutePath());
		}
		// commit writes synchronously, so the change is on disk before this method returns.
		editor.commit();
	}

	public static int getEmojiHandling(Context context) {
		try {
			// The mode is stored as a string and parsed here. A non-numeric value or a number
			// outside 0 to 3 falls back to 0; for example "7" gives 0.
			int emojiHandling = Integer.parseInt(PreferenceManager
					.getDefaultSharedPreferences(context).getString("emoji_handling2", "0"));
			if (emojiHandling >= 0 && emojiHandling <= 3) {
				return emojiHandling;
			}
		} catch (Exception e) {
		}
		return 0;
	}
	
	public static boolean isEmojiImageEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("emoji_image", true);
	}
	
	public static boolean isSaveImagesEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("save_images", true);
	}

	public static DateFormat getDateFormat(Context context) {
		String dateFormat = PreferenceManager.getDefaultSharedPreferences(context).
				getString("date_format", "yyyy-MM-dd");
		// An empty pattern selects the system format from DateFormats. Any other pattern is built
		// with Locale.US, so month and day names stay English whatever the device language.
		return dateFormat.length() == 0 ? DateFormats.defaultDateFormat(context) : 
			new SimpleDateFormat(dateFormat, Locale.US);
	}

	public static DateFormat getTimeFormat(Context context) {
		String timeFormat = PreferenceManager.getDefaultSharedPreferences(context).
				getString("time_format", "HH:mm:ss");
		return timeFormat.length() == 0 ? DateFormats.defaultTimeFormat(context) : 
			new SimpleDateFormat(timeFormat, Locale.US);
	}

	public static String getNewLine(Context context) {
		String newLine = PreferenceManager.getDefaultSharedPreferences(context).
				getString("new_line", "win");
		// "unix" gives LF and "mac" gives CR. Any other value, including the default "win", gives
		// CRLF.
		return newLine.equals("unix") ? "\n" : newLine.equals("mac") ? "\r" : "\r\n";
	}

	public static boolean isBomEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bom", false);
	}

	public static String getSortOrder(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Joins the primary key and, when present, the secondary key with a comma; for example "a"
		// and "b" give "a,b". The 36 is only an initial capacity.
		StringBuilder sb = new StringBuilder(36);
		sb.append(prefs.getString("sort1", "timestamp"));
		String sort2 = prefs.getString("sort2", "");
		// An empty sort2, which is what the settings screen's undefined choice stores, adds
		// nothing and leaves just the primary key.
		if (!TextUtils.isEmpty(sort2)) {
			sb.append(',').append(sort2);
		}
		return sb.toString();
	}

}
