/*
 * Tests the mail features against the settings screens and a GreenMail SMTP server on loopback:
 * setting the own address, saving SMTP settings with an encrypted password, exporting a chat by
 * SMTP with attachments, and the error texts for a refused login and a closed port. Small helpers
 * drive the UI: row opens a preference by key, enter types into the open dialog and confirms it,
 * and pick chooses a list item, each idling the main looper afterwards. The server field is shared
 * by startServer and the @After hook, which stops it after every test that started one.
 */
package com.galtanix.mail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galtanix.commons.crypto.StringCipher;
import com.galtanix.wstotext.TestData;
import com.galtanix.wstotext.WStoTextActivity;
import com.galtanix.wstotext.common.SettingsOfficialActivity;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MailTest {
	/**
	 * JUnit makes a new instance per test, so these are fetched afresh each time from the
	 * Robolectric application.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	private GreenMail server;

	@After
	public void stopServer() {
		// Null when the test never started a server.
		if (server != null) server.stop();
	}

	/**
	 * Runs the queued main-looper tasks so dialogs, summaries and toasts are in place before the
	 * next step reads them.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Dialog latest() {
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Depth-first search of the view tree that returns the first EditText, or null when there is
	 * none. enter would then fail with a NullPointerException.
	 */
	private static EditText edit(View v) {
		if (v instanceof EditText) return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = edit(((ViewGroup) v).getChildAt(i));
			if (e != null) return e;
		}
		return null;
	}

	/** Types into the open dialog's field and presses OK. */
	private static void enter(String text) {
		AlertDialog d = (AlertDialog) latest();
		edit(d.getWindow().getDecorView()).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Idles first so the preference list is populated, then walks the adapter until an item's key
	 * matches. The key must be in the list, since the loop has no other stop.
	 */
	private static void row(PreferenceActivity a, String key) {
		idle();
		ListView list = a.getListView();
		int i = 0;
		while (!key.equals(((android.preference.Preference) list.getAdapter().getItem(i)).getKey())) i++;
		list.performItemClick(null, i, 0);
		idle();
	}

	private static void pick(int item) {
		shadowOf((AlertDialog) latest()).clickOnItem(item);
		idle();
	}

	@Test
	public void ownAddressIsSetFromSettingsAndAWrongOneRefused() {
		TestData.mountStorage();
		SettingsOfficialActivity a = Robolectric.buildActivity(SettingsOfficialActivity.class).setup().get();
		row(a, "email");
		// A rejected address puts the refusal in a dialog that still holds an input field. That is
		// why the next enter can type the good address into it.
		enter("not an address");
		assertEquals(a.getString(R.string.mail_address_invalid), shadowOf((AlertDialog) latest()).getMessage());
		assertNull(EmailSetup.getAddress(a));
		enter("me@example.com");
		assertEquals("me@example.com", MailUtils.getDefaultAddress(a));
		assertEquals("me@example.com", a.findPreference("email").getSummary());
	}

	@Test
	public void smtpSettingsAreSavedWithThePasswordEncrypted() {
		SmtpSettingsActivity a = Robolectric.buildActivity(SmtpSettingsActivity.class).setup().get();
		row(a, "mail_smtp_provider");
		pick(4);
		row(a, "mail_smtp_host");
		enter("smtp.example.com");
		row(a, "mail_smtp_port");
		enter("2525");
		row(a, "mail_smtp_security");
		// Item 2 of the security list is the one saved as "tls", as the assert below shows.
		pick(2);
		row(a, "mail_smtp_auth");
		// Answering the auth row takes only a click, with no dialog step.
		row(a, "mail_smtp_username");
		enter("me@example.com");
		row(a, "mail_smtp_password_input");
		enter("s3cret");

		assertTrue(SmtpSettings.isConfigured(a));
		assertEquals("tls", SmtpSettings.getSecurity(a));
		assertEquals("s3cret", SmtpSettings.getPassword(a));
		// getPassword returns the plain text, while the stored value differs from it and no
		// preference holds it. So the password is kept encrypted and decoded on read.
		assertNotEquals("s3cret", prefs.getString("mail_smtp_password", null));
		assertFalse(prefs.getAll().containsValue("s3cret"));
		assertEquals("smtp.example.com:2525", a.findPreference("mail_smtp_host").getSummary() + ":"
				+ a.findPreference("mail_smtp_port").getSummary());
		assertEquals(a.getString(R.string.mail_smtp_password_set),
				a.findPreference("mail_smtp_password_input").getSummary());
	}

	/** A loopback SMTP server set in the SMTP settings (custom provider). */
	private void startServer(GreenMailConfiguration config) {
		// The SMTP port is read back from the running server after start rather than taken from
		// the setup, and only then written to the settings.
		server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)).withConfiguration(config);
		server.start();
		// commit writes synchronously, so the host and port are stored before the export reads
		// them.
		prefs.edit().putString("mail_smtp_host", "127.0.0.1")
				.putString("mail_smtp_port", String.valueOf(server.getSmtp().getPort())).commit();
	}

	/** Main screen with a text row and the given rows, destination SMTP, export button pressed. */
	private WStoTextActivity export(String... rows) throws Exception {
		// Copies the given rows into an array one slot longer and puts the text row last. Even
		// export() with no arguments writes one message.
		String[] all = java.util.Arrays.copyOf(rows, rows.length + 1);
		all[rows.length] = "INSERT INTO messages (key_remote_jid, key_from_me, data, timestamp, media_wa_type, status)"
				+ " VALUES ('4912345@s.whatsapp.net', 0, 'hello by smtp', 1500000000000, 0, 0)";
		TestData.writeStore(ctx, all);
		WStoTextActivity a = TestData.startMain().get();
		a.findViewById(R.id.export_type).performClick();
		idle();
		// Index 2 of the export-type list is the SMTP destination, matching the button texts
		// MainScreenTest checks.
		pick(2);
		a.findViewById(R.id.export_button).performClick();
		idle();
		return a;
	}

	/**
	 * Checks that the recipient dialog shows the "To: address" label, presses its OK button, then
	 * confirms the alert dialog that follows.
	 */
	private void sendAs(WStoTextActivity a, String recipient) {
		Dialog d = latest();
		assertTrue(d instanceof RecipientDialog);
		assertEquals(a.getString(R.string.mail_to) + ": " + recipient,
				((TextView) d.findViewById(R.id.mail_recipient_text)).getText().toString());
		d.findViewById(R.id.mail_recipient_ok).performClick();
		idle();
		((AlertDialog) latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void exportBySmtpMailsTheFileAndImagesAndDeletesThem() throws Exception {
		// A configuration with no users, so the send needs no login.
		startServer(GreenMailConfiguration.aConfig());
		File image = new File(ctx.getExternalFilesDir(null), "IMG-1.jpg");
		// A small file in the app's external files dir whose path goes into the media row's thumb
		// blob, so the export can attach it.
		java.nio.file.Files.write(image.toPath(), new byte[] { 1, 2, 3 });
		prefs.edit().putString("file_type", "html").commit();
		WStoTextActivity a = export("INSERT INTO messages (key_remote_jid, key_from_me, timestamp, media_wa_type,"
				+ " thumb_image, status) VALUES ('4912345@s.whatsapp.net', 1, 1500000001000, 1, "
				+ TestData.mediaBlob(image.getPath()) + ", 0)");
		enter("me@example.com"); // no own address yet: asked first
		sendAs(a, "me@example.com");

		// The UI thread is not run until the send has ended, so the spinner is not shown yet.
		assertTrue(server.waitForIncomingEmail(10000, 1));
		// Polls up to 500 times at 20 ms (about 10 s) until no cache file starting with wachat_ is
		// left, which marks the send as finished.
		for (int i = 0; i < 500 && a.getCacheDir().list((dir, n) -> n.startsWith("wachat_")).length > 0; i++)
			Thread.sleep(20);
		MimeMultipart mail = (MimeMultipart) server.getReceivedMessages()[0].getContent();
		// Part 1 is the exported file, named wachat_ plus eight digits and .html, and part 2 is
		// the image. The test does not inspect part 0.
		assertEquals(3, mail.getCount());
		String name = mail.getBodyPart(1).getFileName();
		assertTrue(name, name.matches("wachat_\\d{8}\\.html"));
		assertTrue(new String(mail.getBodyPart(1).getInputStream().readAllBytes(), "UTF-8").contains("hello by smtp"));
		assertEquals("IMG-1.jpg", mail.getBodyPart(2).getFileName());
		assertEquals("me@example.com", server.getReceivedMessages()[0].getAllRecipients()[0].toString());
		TestData.waitFor(() -> a.getString(R.string.mail_sent_success).equals(ShadowToast.getTextOfLatestToast()));
		// The export file in the cache is deleted once the mail has gone.
		assertArrayEquals(new String[0], a.getCacheDir().list((dir, n) -> n.startsWith("wachat_")));
	}

	@Test
	public void smtpNotConfiguredTellsTheUser() throws Exception {
		export();
		assertEquals(ctx.getString(R.string.mail_smtp_unavailable), shadowOf((AlertDialog) latest()).getMessage());
	}

	@Test
	public void refusedLoginAndClosedPortAreDescribed() throws Exception {
		// The server knows only the password "right", while the settings hold "wrong" encrypted
		// with the app's cipher, so the login is refused.
		startServer(GreenMailConfiguration.aConfig().withUser("me@example.com", "me@example.com", "right"));
		prefs.edit().putString("mail_address", "me@example.com").putBoolean("mail_smtp_auth", true)
				.putString("mail_smtp_username", "me@example.com")
				.putString("mail_smtp_password", StringCipher.getInstance(ctx).encrypt("wrong")).commit();
		WStoTextActivity a = export();
		sendAs(a, "me@example.com");
		String refused = a.getString(R.string.mail_error_login);
		TestData.waitFor(() -> refused.contentEquals(shadowOf((AlertDialog) latest()).getMessage()));
		// The temporary export file is removed even when the send fails.
		TestData.waitFor(() -> a.getCacheDir().list((dir, n) -> n.startsWith("wachat_")).length == 0);

		// With the server stopped, nothing listens on the stored port. send must throw, and
		// describeError must turn that into the server message naming host and port.
		server.stop();
		MailSender sender = new MailSender(a);
		sender.setTo("me@example.com");
		sender.setFrom("me@example.com");
		sender.setSubject("x");
		sender.setBody("");
		try {
			sender.send();
			fail();
		} catch (Exception e) {
			assertEquals(a.getString(R.string.mail_error_server, "127.0.0.1", SmtpSettings.getPort(a)),
					MailSender.describeError(a, e));
		}
	}
}
