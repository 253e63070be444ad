/*
 * Covers how the main screen and DecryptingMessageStore read the encrypted backup: which rows are
 * counted, how a missing or wrong key is reported, how the chat-list picker filters the count, and
 * when the decrypted copy is remade. Each test writes its own store with TestData.writeStore, then
 * either starts the main screen with TestData.startMain or drives a MessageStore directly. After a
 * setting changes, pause() followed by resume() makes the screen read the store again, and
 * waitText polls until the expected text appears.
 */
package com.galtanix.wstotext.common.data;

import static com.galtanix.wstotext.TestData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.galtanix.wstotext.R;
import com.galtanix.wstotext.TestData;
import com.galtanix.wstotext.WStoTextActivity;
import com.galtanix.wstotext.common.AppPreferences;
import com.galtanix.wstotext.common.ChatListActivity;
import com.galtanix.wstotext.common.SettingsOfficialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {
	/**
	 * NOW is taken once, when the class loads. OLD is ten days earlier: 10 × 86,400,000 ms =
	 * 864,000,000 ms.
	 */
	private static final long NOW = System.currentTimeMillis(), OLD = NOW - 10 * 86400000L;
	/**
	 * Already quoted, so it can go straight into a VALUES list.
	 */
	private static final String A = "'100@s.whatsapp.net'";
	private final Context app = RuntimeEnvironment.getApplication();

	/** A message: chat, from me, data, time, media type, status. */
	private static String msg(String jid, int fromMe, String data, long time, int type, int status) {
		return "INSERT INTO messages(key_remote_jid,key_from_me,data,timestamp,media_wa_type,status) VALUES("
				+ jid + "," + fromMe + "," + data + "," + time + "," + type + "," + status + ")";
	}

	private static void waitText(Activity a, int id, String expected) {
		TestData.waitFor(() -> text(a, id).equals(expected));
	}

	private String history(String state) {
		return app.getString(R.string.chat_history, state);
	}

	private static void assertOpensSettings(WStoTextActivity main) {
		// getNextStartedActivity removes the intent it returns, so each check needs a fresh click.
		main.findViewById(R.id.chat_history).performClick();
		assertEquals(SettingsOfficialActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Runs the picker the view starts for a result, and hands its result back to the main screen. */
	private static Activity pick(WStoTextActivity main, View trigger, Class<? extends Activity> picker,
			Consumer<Activity> user) {
		// The picker is built from the intent the main screen started, so it sees the same extras.
		// Its result code and data are then delivered to the main screen as a returning activity
		// would deliver them. The picker must set its result inside user.
		trigger.performClick();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(picker.getName(), started.intent.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(picker, started.intent).setup().get();
		user.accept(a);
		shadowOf(main).receiveResult(started.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		return a;
	}

	@Test
	public void resumeDecryptsAndCountsTextImageAndLocationMessages() throws Exception {
		// Of the seven rows, only three are expected to count: text 'hi', the type-1 image and the
		// type-5 location. The other four are not counted: a type-0 row with NULL data, the type-2
		// row, the status-6 row and the status -1 row.
		TestData.writeStore(app, msg(A, 0, "'hi'", OLD, 0, 0), msg(A, 1, "NULL", OLD, 1, 0),
				msg(A, 0, "NULL", OLD, 5, 0), msg(A, 0, "NULL", OLD, 0, 0), msg(A, 0, "'x'", OLD, 2, 0),
				msg(A, 0, "'joined'", OLD, 0, 6), msg(A, 0, "'y'", OLD, 0, -1));
		File backup = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Databases/msgstore.db.crypt12");
		// Backdating the backup lets the history line show this time. The line's expected value is
		// then built from the time read back from the file, so it matches whatever the file system
		// stored.
		backup.setLastModified(OLD);
		WStoTextActivity main = TestData.startMain().get();
		assertEquals("3 messages", text(main, R.id.total_message));
		assertTrue(main.findViewById(R.id.export_button).isEnabled());
		Date date = new Date(backup.lastModified());
		assertEquals(history(AppPreferences.getDateFormat(app).format(date) + " "
				+ AppPreferences.getTimeFormat(app).format(date)), text(main, R.id.chat_history));
	}

	@Test
	public void missingOrWrongKeyIsToldAndTheTapOpensSettings() throws Exception {
		File key = TestData.writeStore(app, msg(A, 0, "'hi'", OLD, 0, 0));
		// Clearing the key setting leaves the backup in place but gives the screen no key to open
		// it with.
		AppPreferences.setWaKeyFile(app, null);
		ActivityController<WStoTextActivity> controller = TestData.startMain();
		WStoTextActivity main = controller.get();
		assertEquals(history(app.getString(R.string.store_key_missing)), text(main, R.id.chat_history));
		assertEquals("0 messages", text(main, R.id.total_message));
		assertFalse(main.findViewById(R.id.export_button).isEnabled());
		assertOpensSettings(main);

		// the user picks the key file of another phone
		byte[] bytes = Files.readAllBytes(key.toPath());
		// Byte 150 lies inside bytes 126..157, which writeStore uses as the AES key. The changed
		// key makes the GCM tag check fail, which the screen reports as store_failed.
		bytes[150]++;
		File wrong = new File(key.getParentFile(), "other.key");
		Files.write(wrong.toPath(), bytes);
		AppPreferences.setWaKeyFile(app, wrong);
		controller.pause().resume();
		waitText(main, R.id.chat_history, history(app.getString(R.string.store_failed)));
		assertFalse(main.findViewById(R.id.export_button).isEnabled());
		assertOpensSettings(main);
	}

	@Test
	public void chatListShowsChatsNewestFirstAndThePickFiltersTheCount() throws Exception {
		// None of the three chat_list rows has a subject. bob and group have no status-6 row, so
		// their names come from the jid: 333, and "Group of 222, 1500000000".
		String family = "'111-1400000000@g.us'", group = "'222-1500000000@g.us'", bob = "'333@s.whatsapp.net'";
		TestData.writeStore(app,
				"INSERT INTO chat_list(key_remote_jid,message_table_id,subject) VALUES(" + family + ",1,NULL)",
				"INSERT INTO chat_list(key_remote_jid,message_table_id,subject) VALUES(" + bob + ",3,NULL)",
				"INSERT INTO chat_list(key_remote_jid,message_table_id,subject) VALUES(" + group + ",2,NULL)",
				"INSERT INTO messages(key_remote_jid,key_from_me,data,timestamp,remote_resource,media_wa_type,status)"
						+ " VALUES(" + family + ",0,'hi all'," + OLD + ",'444@s.whatsapp.net',0,0)",
				"INSERT INTO messages(key_remote_jid,key_from_me,timestamp,media_wa_type,latitude,longitude,status)"
						+ " VALUES(" + group + ",1," + OLD + ",5,1.5,2.5,0)",
				msg(bob, 0, "'old'", OLD, 0, 0),
				"INSERT INTO messages(key_remote_jid,key_from_me,timestamp,media_wa_type,thumb_image,media_caption,status)"
						+ " VALUES(" + bob + ",1," + NOW + ",1," + TestData.mediaBlob("/Media/a.jpg") + ",'cap',0)",
				// no subject in chat_list: the group is named by its latest status-6 message
				msg(family, 0, "'Family'", OLD, 0, 6));
		ActivityController<WStoTextActivity> controller = TestData.startMain();
		WStoTextActivity main = controller.get();
		// Four rows count: the family text, the group location and bob's two messages. The
		// status-6 row is left out.
		assertEquals("4 messages", text(main, R.id.total_message));

		Activity list = pick(main, main.findViewById(R.id.chat_filter_checkbox), ChatListActivity.class, a -> {
			ListView view = a.findViewById(android.R.id.list);
			// bob comes first because his image is at NOW, while all other rows are at OLD. The
			// previews show the sender taken from remote_resource before the @, the media path
			// with its caption, and the coordinates with six decimals (1.5 gives 1.500000).
			String[][] rows = {
					{ "333", "Image: /Media/a.jpg: cap" },
					{ "Group of 222, 1500000000", "Location: https://maps.google.com/maps?q=1.500000,2.500000" },
					{ "Family", "444: hi all" } };
			int[] photos = { R.drawable.commons_placeholder, R.drawable.group, R.drawable.group };
			assertEquals(3, view.getAdapter().getCount());
			View picked = null;
			for (int i = 0; i < 3; i++) {
				View row = view.getAdapter().getView(i, null, view);
				assertEquals(rows[i][0], text(row, R.id.chat_item_name));
				assertEquals(rows[i][1], text(row, R.id.chat_item_message));
				ImageView photo = row.findViewById(R.id.chat_item_photo);
				assertEquals(photos[i], shadowOf(((BitmapDrawable) photo.getDrawable()).getBitmap())
						.getCreatedFromResId());
				if (i == 0) picked = row;
			}
			// Clicks position 0, which is bob's row.
			view.performItemClick(picked, 0, 0);
		});
		assertTrue(list.isFinishing());
		assertEquals("Yes, 333", text(main, R.id.chat_filter_summary));
		// The new filter takes effect when the store is read again. Only bob's two messages
		// remain.
		controller.pause().resume();
		waitText(main, R.id.total_message, "2 messages");
	}

	@Test
	public void copyIsRemadeWhenTheBackupOrTheKeyChangesAndKeptWhenDecryptionFails() throws Exception {
		TestData.mountStorage();
		File key = TestData.writeStore(app, msg(A, 0, "'hi'", OLD, 0, 0));
		// update() is called on the test thread here, and the assertions follow it directly. So
		// each call has finished its work when it returns.
		MessageStore.create(DecryptingMessageStore.class, app);
		MessageStore store = MessageStore.getInstance();
		assertFalse(store.isReady() || store.isUpToDate());
		store.update();
		assertTrue(store.isReady() && store.isUpToDate() && !store.hasFailed());

		File backup = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Databases/msgstore.db.crypt12");
		// A backup with a different modification time makes the store out of date, even though its
		// content is unchanged.
		backup.setLastModified(backup.lastModified() - 60000);
		assertFalse(store.isUpToDate());
		store.update();
		assertTrue(store.isUpToDate());

		File wrong = new File(key.getParentFile(), "other.key");
		// This key file differs from the one the backup was encrypted with, so decryption fails.
		Files.write(wrong.toPath(), new byte[158]);
		AppPreferences.setWaKeyFile(app, wrong);
		// Changing only the key setting already makes the store out of date.
		assertFalse(store.isUpToDate());
		store.update();
		// After the failure the store is still ready, so the copy from the last successful update
		// stays in use.
		assertTrue(store.hasFailed() && store.isReady() && !store.isUpToDate());
		// A failed update must leave no copy.tmp file next to the copy.
		assertFalse(new File(store.copy.getPath() + ".tmp").exists());
		AppPreferences.setWaKeyFile(app, key);
		store.update();
		assertTrue(store.isUpToDate() && !store.hasFailed());
	}
}
