/*
 * Checks the main screen under Robolectric: the licence dialog at first start, the filter and
 * export rows with their choices kept across a restart, the chat row and the history line, and the
 * about dialog's links. The static dialog() helper, also used by SettingsTest, finds the newest
 * alert dialog that is not a progress dialog. tap sends a down and an up touch to a view, and
 * choose taps a row and then clicks an item in the list dialog it opens. Tests seed the message
 * store through TestData and wait for the count line, which fills in later.
 */
package com.galtanix.wstotext;

import static com.galtanix.wstotext.TestData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.galtanix.commons.ResourceIds.ViewIds;
import com.galtanix.commons.util.DateFilter;
import com.galtanix.wstotext.common.ChatFilter;
import com.galtanix.wstotext.common.ChatListActivity;
import com.galtanix.wstotext.common.ExportType;
import com.galtanix.wstotext.common.FileType;
import com.galtanix.wstotext.common.TypeFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/** The newest alert dialog shown that is no progress dialog. */
	static AlertDialog dialog() {
		// Searches from the end so the newest match wins. ProgressDialog is a subclass of
		// AlertDialog, so it has to be ruled out by name.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog))
				return (AlertDialog) shown.get(i);
		return null;
	}

	/**
	 * Goes through the view's touch handling, unlike performClick, so the row reacts as it would
	 * to a finger.
	 */
	private static void tap(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private String[] array(int id) {
		return app.getResources().getStringArray(id);
	}

	@Test
	public void startShowsTheLicenceThenTheMainScreen() throws Exception {
		TestData.mountStorage();
		// The licence text is read from the app's assets and must match the dialog message
		// exactly.
		String eula = new String(app.getAssets().open("EULA.txt").readAllBytes(), "UTF-8");
		Robolectric.buildActivity(WStoTextActivity.class).setup();
		AlertDialog declined = dialog();
		assertEquals(eula, shadowOf(declined).getMessage().toString());
		// Declining must leave no acceptance key in the default preferences.
		declined.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("commons_eula_accept"));

		// After declining, the next start shows the licence again, as a new dialog object.
		Activity main = Robolectric.buildActivity(WStoTextActivity.class).setup().get();
		AlertDialog licence = dialog();
		assertNotSame(declined, licence);
		assertEquals(eula, shadowOf(licence).getMessage().toString());
		licence.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestData.waitFor(() -> text(main, R.id.total_message).length() > 0);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("commons_eula_accept", false));
		ChatFilter chat = main.findViewById(R.id.chat_filter);
		DateFilter date = main.findViewById(R.id.date_filter);
		TypeFilter type = main.findViewById(R.id.type_filter);
		FileType file = main.findViewById(R.id.file_type);
		ExportType export = main.findViewById(R.id.export_type);
		assertEquals(app.getString(R.string.filter_chat_no), text(chat, R.id.chat_filter_summary));
		assertEquals(app.getString(R.string.filter_date_no), text(date, ViewIds.date_filter_summary));
		assertEquals("All", text(type, R.id.type_filter_summary));
		assertEquals("TXT", text(file, R.id.file_type_summary));
		assertEquals("SD card", text(export, R.id.export_type_summary));
		assertEquals("0 messages", text(main, R.id.total_message));
		assertEquals(app.getString(R.string.export_to_sd_card), text(main, R.id.export_button));

		// After acceptance a further start shows no new alert dialog, so dialog() still returns
		// the accepted licence.
		Robolectric.buildActivity(WStoTextActivity.class).setup();
		assertSame(licence, dialog());
	}

	private static void choose(Activity main, int row, int item) {
		tap(main.findViewById(row));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(dialog()).clickOnItem(item);
	}

	@Test
	public void rowsTakeTheChoicesAndKeepThemAcrossANewStart() throws Exception {
		String insert = "INSERT INTO messages(key_remote_jid,key_from_me,data,timestamp,media_wa_type,status) VALUES('1@s.whatsapp.net',";
		// One received row (key_from_me 0) and two sent rows. Type items 0, 1 and 2 therefore
		// count 3, 1 and 2 messages.
		TestData.writeStore(app, insert + "0,'a',1,0,0)", insert + "1,'b',2,0,0)", insert + "1,'c',3,0,0)");
		ActivityController<WStoTextActivity> controller = TestData.startMain();
		WStoTextActivity main = controller.get();
		String[] counts = { "3 messages", "1 message", "2 messages" };
		for (int i = 0; i < 3; i++) {
			choose(main, R.id.type_filter, i);
			assertEquals(array(R.array.type_filter_keys)[i], text(main, R.id.type_filter_summary));
			String count = counts[i];
			TestData.waitFor(() -> text(main, R.id.total_message).equals(count));
		}
		// The last file-type choice, item 4, is the one the restart must still show as HTML.
		for (int i = 0; i < 5; i++) {
			choose(main, R.id.file_type, i);
			assertEquals(array(R.array.file_type_sums)[i], text(main, R.id.file_type_summary));
			assertEquals(array(R.array.file_type_values)[i], ((FileType) main.findViewById(R.id.file_type)).getValue());
		}
		String[] buttons = { app.getString(R.string.export_to_sd_card), app.getString(R.string.export_to_email),
				app.getString(R.string.export_to_email_smtp) };
		// Goes from item 2 down to item 1, so the choice left saved is item 1, sharing by e-mail.
		for (int i = 2; i >= 1; i--) {
			choose(main, R.id.export_type, i);
			assertEquals(array(R.array.export_type_keys)[i], text(main, R.id.export_type_summary));
			assertEquals(buttons[i], text(main, R.id.export_button));
		}
		// Tears the activity down completely, so the new start can show the choices only from what
		// was saved.
		controller.pause().stop().destroy();
		WStoTextActivity again = TestData.startMain().get();
		assertEquals("Sent", text(again, R.id.type_filter_summary));
		assertEquals("2 messages", text(again, R.id.total_message));
		assertEquals("HTML", text(again, R.id.file_type_summary));
		assertEquals("Share by e-mail", text(again, R.id.export_type_summary));
		assertEquals(buttons[1], text(again, R.id.export_button));
	}

	@Test
	public void chatRowPicksAChatAndTheHistoryLineGivesTips() throws Exception {
		TestData.writeStore(app, "INSERT INTO chat_list(key_remote_jid,message_table_id,subject) VALUES('1-2@g.us',1,'Family')");
		WStoTextActivity main = TestData.startMain().get();
		tap(main.findViewById(R.id.chat_filter));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatListActivity.class.getName(), started.getComponent().getClassName());
		// Delivers the chat list's result with the chosen jid. The summary then adds the chat's
		// subject after the yes text.
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("jid", "1-2@g.us"));
		assertEquals(app.getString(R.string.commons_yes) + ", Family", text(main, R.id.chat_filter_summary));
		// Tapping a set chat row clears the filter and starts no chat list.
		tap(main.findViewById(R.id.chat_filter));
		assertEquals(app.getString(R.string.filter_chat_no), text(main, R.id.chat_filter_summary));
		assertNull(shadowOf(main).getNextStartedActivity());

		// In this setup the history line opens the tips dialog.
		main.findViewById(R.id.chat_history).performClick();
		assertEquals(app.getString(R.string.commons_tips), shadowOf(dialog()).getTitle().toString());
		assertEquals(app.getString(R.string.tips), shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void aboutShowsTheVersionAndOpensItsLinks() {
		WStoTextActivity main = TestData.startMain().get();
		shadowOf(main).clickMenuItem(R.id.menu_about);
		AlertDialog about = dialog();
		assertEquals("WStoText 1.0", shadowOf(about).getTitle().toString());
		// Each pair is a link label in the about dialog and the URI its click must open with
		// ACTION_VIEW.
		String[][] links = { { app.getString(R.string.upgrade), "market://details?id=com.galtanix.wstotextpro" },
				{ app.getString(R.string.commons_rate_it), "market://details?id=com.galtanix.wstotext" },
				{ app.getString(R.string.commons_fb), "http://www.facebook.com/SampleApps" } };
		for (String[] link : links) {
			ArrayList<View> found = new ArrayList<>();
			about.getWindow().getDecorView().findViewsWithText(found, link[0], View.FIND_VIEWS_WITH_TEXT);
			// Clicks the first view whose text matches the label.
			found.get(0).performClick();
			Intent view = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(link[1], view.getDataString());
		}
	}
}
