/*
 * Checks the settings screen: every preference summary on first opening, and how the second sort
 * key follows the first. openSettings reaches settings the way a user would, through the main
 * screen's history line and then the menu. tap and choose drive preference rows by key, idling the
 * main looper so the list dialog is open before an item is clicked. The sort asserts read
 * AppPreferences.getSortOrder to see the combined key list that results.
 */
package com.galtanix.wstotext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.galtanix.wstotext.common.AppPreferences;
import com.galtanix.wstotext.common.SettingsOfficialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/** Settings as the user opens them, with no key file yet: from the chat-history line, or the menu. */
	public static ActivityController<SettingsOfficialActivity> openSettings() {
		WStoTextActivity main = TestData.startMain().get();
		// With no key file the history line must start settings. That intent is consumed here, so
		// the one built below comes from the menu.
		main.findViewById(R.id.chat_history).performClick();
		assertEquals(SettingsOfficialActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		return Robolectric.buildActivity(SettingsOfficialActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/** Taps the row of the preference with the given key. */
	public static void tap(PreferenceActivity settings, String key) {
		ListView list = settings.getListView();
		// Matches by identity with the preference object and clicks every row that matches. A key
		// that is not shown clicks nothing.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == settings.findPreference(key))
				list.performItemClick(null, i, 0);
	}

	private static String summary(PreferenceActivity settings, String key) {
		// String.valueOf turns a null summary into "null" rather than throwing.
		return String.valueOf(settings.findPreference(key).getSummary());
	}

	private static void choose(PreferenceActivity settings, String key, int item) {
		tap(settings, key);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(MainScreenTest.dialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void summariesShowTheValuesAndSort2FollowsSort1() {
		SettingsOfficialActivity settings = openSettings().get();
		// Pairs of key and expected summary. The date-format sample uses the current year, so the
		// expected text is built at run time.
		String[] shown = { "folder", "SD card:/BackupTextForWhatsApp", "wa_key", app.getString(R.string.not_installed),
				"email", app.getString(R.string.mail_not_set), "smtp", app.getString(R.string.mail_not_set),
				"emoji_handling2", "Convert to Unicode", "date_format", Calendar.getInstance().get(Calendar.YEAR) + "-12-31",
				"time_format", "13:00:00", "new_line", "Windows (CR LF)", "sort1", "Date, oldest first",
				"sort2", app.getString(R.string.undefined) };
		for (int i = 0; i < shown.length; i += 2)
			assertEquals(shown[i], shown[i + 1], summary(settings, shown[i]));

		choose(settings, "sort2", 3);
		assertEquals("Chat, A to Z", summary(settings, "sort2"));
		// a second key that still fits stays
		choose(settings, "sort1", 2);
		assertEquals("Received first", summary(settings, "sort1"));
		// The sort order lists sort1's column first, then sort2's, joined by a comma.
		assertEquals("key_from_me,key_remote_jid", AppPreferences.getSortOrder(app));
		// one that no longer fits is reset
		choose(settings, "sort1", 4);
		ListPreference sort2 = (ListPreference) settings.findPreference("sort2");
		// The second list no longer offers the chat entry that sort2 held, so sort2 falls back to
		// undefined and the order keeps only sort1's column.
		assertArrayEquals(new String[] { app.getString(R.string.undefined), "Date, oldest first", "Date, newest first",
				"Received first", "Sent first" }, sort2.getEntries());
		assertEquals(app.getString(R.string.undefined), summary(settings, "sort2"));
		assertEquals("key_remote_jid", AppPreferences.getSortOrder(app));
	}
}
