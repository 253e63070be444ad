/*
 * Builds the state the app tests need: a mounted card with its static caches emptied, an encrypted
 * WhatsApp message store made from SQL inserts along with its key file, and a started main screen.
 * writeStore fills a plain SQLite file, deflates it and encrypts it with AES-GCM under a fresh
 * random key, then writes the key file and points the wa_key setting at it. startMain waits until
 * the screen has read that store. waitFor runs the main looper between polls, so work posted from
 * background threads reaches the views before each check.
 */
package com.galtanix.wstotext;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.galtanix.commons.contacts.ContactLookup;
import com.galtanix.wstotext.common.AppPreferences;
import com.galtanix.wstotext.common.data.ContactCache;
import com.galtanix.wstotext.common.data.MessagePreviewCache;
import com.whatsapp.MediaData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.function.BooleanSupplier;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Test fixture: a mounted card, a WhatsApp message store made from SQL, and the started main screen. */
public class TestData {
	/**
	 * One generator for both the key and the header bytes, so each writeStore call gets a new key
	 * and a key file from one call does not open the store of another.
	 */
	private static final SecureRandom random = new SecureRandom();

	/** Mounts the card, as on a device with its card in, and drops the singletons an earlier test left. */
	public static void mountStorage() {
		// The app's storage checks then see Environment.MEDIA_MOUNTED as the card state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Only static fields are touched: one named instance is set to null, and any other static
		// field holding a Map is emptied. All other static fields keep their values.
		for (Class<?> c : new Class<?>[] { ContactCache.class, MessagePreviewCache.class, ContactLookup.class }) {
			for (java.lang.reflect.Field f : c.getDeclaredFields()) {
				if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
				try {
					f.setAccessible(true);
					if (f.getName().equals("instance")) f.set(null, null);
					else if (f.get(null) instanceof java.util.Map) ((java.util.Map<?, ?>) f.get(null)).clear();
				} catch (ReflectiveOperationException e) {
					// Any reflective failure, such as setting a static final field, ends the test
					// instead of leaving old state behind.
					throw new AssertionError(e);
				}
			}
		}
	}

	/** Serialized MediaData for messages.thumb_image, as an SQL blob literal. */
	public static String mediaBlob(String path) throws Exception {
		// Only file is set; the stored record carries just this path, and the app resolves it
		// itself.
		MediaData media = new MediaData();
		media.file = new File(path);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(media);
		}
		// Each byte becomes two lowercase hex digits, and negative bytes come out unsigned. The
		// Java serialization magic 0xACED, for example, gives X'aced... so the result can go
		// straight into an INSERT.
		StringBuilder sb = new StringBuilder("X'");
		for (byte b : bytes.toByteArray()) sb.append(String.format("%02x", b));
		return sb.append('\'').toString();
	}

	/**
	 * Writes <card>/WhatsApp/Databases/msgstore.db.crypt12 from a database holding the given
	 * inserts, and its key file <card>/WhatsApp/key, which becomes the wa_key setting.
	 */
	public static File writeStore(Context c, String... inserts) throws Exception {
		File plain = new File(c.getCacheDir(), "plain.db");
		// Deleting first means openOrCreateDatabase starts from an empty file, so the CREATE TABLE
		// steps below do not fail on tables left by an earlier call.
		plain.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(plain, null);
		db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, key_remote_jid TEXT,"
				+ " key_from_me INTEGER, data TEXT, timestamp INTEGER, remote_resource TEXT, media_wa_type TEXT,"
				+ " latitude REAL, longitude REAL, thumb_image BLOB, media_caption TEXT, status INTEGER)");
		db.execSQL("CREATE TABLE chat_list (_id INTEGER PRIMARY KEY AUTOINCREMENT, key_remote_jid TEXT,"
				+ " message_table_id INTEGER, subject TEXT)");
		// Inserts run in the given order, so AUTOINCREMENT gives message _ids 1, 2, 3… in that
		// order. chat_list.message_table_id values in the tests refer to these ids. Columns an
		// insert leaves out stay NULL.
		for (String sql : inserts) db.execSQL(sql);
		// The database is closed before its bytes are read, so everything it wrote is in the file.
		db.close();

		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(zipped)) {
			out.write(Files.readAllBytes(plain.toPath()));
		}
		// The AES key is the last 32 of these 158 bytes (offset 126, since 126 + 32 = 158), giving
		// AES-256. Any change inside bytes 126..157 therefore makes decryption fail.
		byte[] key = new byte[158];
		random.nextBytes(key);
		// The GCM nonce is the last 16 of the 67 header bytes (51 + 16 = 67). The header is
		// written to the file as-is, so a reader can take the nonce from it.
		byte[] header = new byte[67];
		random.nextBytes(header);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 126, 32, "AES"),
				new GCMParameterSpec(128, header, 51, 16));
		File folder = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Databases");
		folder.mkdirs();
		// File layout: the 67-byte header, then the ciphertext with its 16-byte GCM tag appended
		// by doFinal, then four zero bytes.
		try (FileOutputStream out = new FileOutputStream(new File(folder, "msgstore.db.crypt12"))) {
			out.write(header);
			out.write(cipher.doFinal(zipped.toByteArray()));
			out.write(new byte[4]);
		}
		File keyFile = new File(folder.getParentFile(), "key");
		Files.write(keyFile.toPath(), key);
		// Recording the key path here lets the app find the key without going through the settings
		// screen. Tests clear or repoint this setting to make the key missing or wrong.
		AppPreferences.setWaKeyFile(c, keyFile);
		return keyFile;
	}

	/** The main screen past the EULA, once the store is read and the chat-history line filled. */
	public static ActivityController<WStoTextActivity> startMain() {
		// Empties the caches before the activity is created, so the screen cannot reuse lookups
		// from an earlier test.
		mountStorage();
		Context c = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the acceptance is already stored when onCreate checks
		// for it.
		PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("commons_eula_accept", true).commit();
		ActivityController<WStoTextActivity> controller = Robolectric.buildActivity(WStoTextActivity.class).setup();
		TextView history = controller.get().findViewById(R.id.chat_history);
		// This is the history line with an empty state. Any other text, including a failure or
		// missing-key notice, means the store has been read.
		String empty = c.getString(R.string.chat_history, "");
		waitFor(() -> !empty.contentEquals(history.getText()));
		return controller;
	}

	/** The text of the TextView with the id under the view. */
	public static String text(View v, int id) {
		// Throws if the id is missing under the view or does not belong to a TextView.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		// Searches the whole window, not only the content view.
		return text(a.getWindow().getDecorView(), id);
	}

	/**
	 * Polls at most 500 times with a 20 ms sleep, which is about the 10 s the failure message
	 * names. A condition that is already true returns after the first idle without sleeping.
	 */
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 500; i++) {
			// Runs whatever the main looper has queued, such as results posted by background
			// workers, before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("condition not met in 10 s");
	}
}
