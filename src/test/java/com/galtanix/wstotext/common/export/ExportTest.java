/*
 * Drives the main screen's export from start to finish: pick a file type, click export, accept the
 * suggested name, then wait for the result toast. Each exported format is checked against exact
 * output, as is the overwrite prompt, cancelling, destroying the screen mid-export and sharing by
 * email. setUp writes two chats with five messages, one minute apart from T, plus an image file on
 * the card. HeldContacts stands in for the contacts provider and stalls the export worker at its
 * first lookup, which gives the cancel and destroy tests a moment in which the export is still
 * running.
 */
package com.galtanix.wstotext.common.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.galtanix.commons.util.SpreadsheetDates;
import com.galtanix.wstotext.R;
import com.galtanix.wstotext.TestData;
import com.galtanix.wstotext.WStoTextActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

/** Exports a one-to-one chat and a group chat through the main screen's export button. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
	/**
	 * A fixed instant, so every message time is known. Message n is at T + n × 60,000 ms.
	 */
	private static final long T = 1700000000000L;
	private static final String ONE = "'4915@s.whatsapp.net'", GROUP = "'4911-1500000000@g.us'";
	/**
	 * A surrogate pair for the single code point U+1F600, which is 128512, the value the HTML
	 * output writes as &#128512;.
	 */
	private static final String SMILE = "\uD83D\uDE00";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The export name carries the current day in yyyyMMdd form, as the app's default name does.
	 */
	private final String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	private final File folder = new File(Environment.getExternalStorageDirectory(), "BackupTextForWhatsApp");
	private File image;
	private ActivityController<WStoTextActivity> controller;
	private WStoTextActivity main;

	private static String msg(String jid, int fromMe, String data, int minute, int type, String sender,
			String extra) {
		// extra must give four values in this order: latitude, longitude, thumb_image,
		// media_caption. status is always 0. minute * 60000L is computed as a long, so minute 3
		// gives T + 180000.
		return "INSERT INTO messages(key_remote_jid,key_from_me,data,timestamp,media_wa_type,status,"
				+ "remote_resource,latitude,longitude,thumb_image,media_caption) VALUES(" + jid + "," + fromMe
				+ "," + data + "," + (T + minute * 60000L) + "," + type + ",0," + sender + "," + extra + ")";
	}

	@Before
	public void setUp() throws Exception {
		TestData.mountStorage();
		image = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Images/IMG-1.jpg");
		image.getParentFile().mkdirs();
		// The image has three known bytes, so the HTML test can compare the copy with the
		// original.
		Files.write(image.toPath(), new byte[] { 1, 2, 3 });
		// The first message uses char(10) to get a real newline into the data, together with
		// quotes and the emoji. The second holds & and <> for the escaping checks.
		TestData.writeStore(app,
				"INSERT INTO chat_list(key_remote_jid,subject) VALUES(" + ONE + ",NULL),(" + GROUP + ",'Team')",
				msg(ONE, 0, "'Hi, \"you\"' || char(10) || 'line 2 " + SMILE + "'", 0, 0, "NULL", "0,0,NULL,NULL"),
				msg(ONE, 1, "'Fine & <ok>'", 1, 0, "NULL", "0,0,NULL,NULL"),
				msg(GROUP, 0, "'Hello group'", 2, 0, "'4917@s.whatsapp.net'", "0,0,NULL,NULL"),
				msg(ONE, 0, "NULL", 3, 1, "NULL",
						"0,0," + TestData.mediaBlob("/Media/WhatsApp Images/IMG-1.jpg") + ",'Look'"),
				msg(GROUP, 1, "NULL", 4, 5, "NULL", "52.5,13.4,NULL,NULL"));
		controller = TestData.startMain();
		main = controller.get();
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Runs the work the button's listener posted, such as opening the next dialog or starting
		// the export.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pick(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** Picks the file type, clicks export and OK in the SaveAs dialog; gives the file it names. */
	private File start(int fileType, String extension) {
		// File-type indexes used here: 0 text, 1 CSV, 2 XLSX, 3 compact HTML, 4 HTML.
		main.findViewById(R.id.file_type).performClick();
		pick(fileType);
		main.findViewById(R.id.export_button).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// Only the name is computed here; the file may not exist yet, since the export runs in the
		// background.
		return new File(folder, "wachat_" + day + "." + extension);
	}

	private static void waitForToast(int toasts, String text) {
		// Callers take the toast count before starting, so a toast that comes quickly is not
		// missed.
		TestData.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	private File export(int fileType, String extension) {
		int toasts = ShadowToast.shownToastCount();
		File file = start(fileType, extension);
		waitForToast(toasts, app.getString(R.string.export_success));
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Formats in the JVM's default time zone, the same form the text export uses by default.
	 */
	private static String when(int minute) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(T + minute * 60000L));
	}

	@Test
	public void textAndOverwriteWithNewSettings() throws Exception {
		String text = read(export(0, "txt"));
		// Lines end with CRLF, and so does the newline inside a message. A chat with no contact is
		// named by its number, and the group by its subject with its id. Group lines put the
		// sender before the text.
		assertTrue(text, text.startsWith(when(0) + " Received 4915 (4915): Hi, \"you\"\r\nline 2 " + SMILE + "\r\n"
				+ when(1) + " Sent 4915 (4915): Fine & <ok>\r\n"
				+ when(2) + " Received Team (4911-1500000000): 4917: Hello group\r\n"
				+ when(3) + " Received 4915 (4915): Image: " + image.getAbsolutePath() + ": Look\r\n"));
		assertTrue(text, text.endsWith(" Sent Team (4911-1500000000): "
				+ "Location: https://maps.google.com/maps?q=52.500000,13.400000\r\n"));

		// The same name again asks before it replaces the file, which then follows the new settings.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bom", true)
				.putString("new_line", "unix").putString("date_format", "dd.MM.yyyy")
				.putString("sort1", "timestamp DESC").putString("emoji_handling2", "2").commit();
		int toasts = ShadowToast.shownToastCount();
		File file = start(0, "txt");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.sdio_file_exist, file.getName()), shadowOf(ask).getMessage());
		// Confirming replaces the file. The assertions below require the new output, not the old.
		click(ask, DialogInterface.BUTTON_POSITIVE);
		waitForToast(toasts, app.getString(R.string.export_success));
		text = read(file);
		assertTrue(text, text.startsWith("\uFEFF" + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US)
				.format(new Date(T + 4 * 60000L)) + " Sent Team (4911-1500000000): Location: "));
		assertTrue(text, text.endsWith(" Received 4915 (4915): Hi, \"you\"\nline 2 *\n"));
	}

	@Test
	public void csv() throws Exception {
		String csv = read(export(1, "csv"));
		// Date and time become separate columns. A field with a comma, quote or newline is wrapped
		// in quotes with its inner quotes doubled, so Hi, "you" becomes "Hi, ""you""". The newline
		// inside it stays a bare \n while rows end with CRLF.
		assertTrue(csv, csv.startsWith("Date,Time,Sent/Received,Number,Name,Message\r\n"
				+ when(0).replace(' ', ',') + ",Received,4915,4915,\"Hi, \"\"you\"\"\nline 2 " + SMILE + "\"\r\n"
				+ when(1).replace(' ', ',') + ",Sent,4915,4915,Fine & <ok>\r\n"));
		// The location URL contains a comma, so the field is quoted.
		assertTrue(csv, csv.endsWith(",Sent,4911-1500000000,Team,"
				+ "\"Location: https://maps.google.com/maps?q=52.500000,13.400000\"\r\n"));
	}

	@Test
	public void xlsx() throws Exception {
		try (ZipFile zip = new ZipFile(export(2, "xlsx"))) {
			for (String part : new String[] { "[Content_Types].xml", "_rels/.rels", "xl/workbook.xml",
					"xl/_rels/workbook.xml.rels", "xl/styles.xml", "xl/worksheets/sheet1.xml" }) {
				ZipEntry entry = zip.getEntry(part);
				// parse throws on malformed XML, and a missing part makes getInputStream fail, so
				// each listed part must exist and be well-formed.
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zip.getInputStream(entry));
			}
			String sheet = new String(zip.getInputStream(zip.getEntry("xl/worksheets/sheet1.xml")).readAllBytes(),
					StandardCharsets.UTF_8);
			double serial = SpreadsheetDates.toSerialDate(new Date(T));
			// The date and the time cell hold the same serial number, and styles 1 and 2 show it
			// as date or time through formats 164 and 165.
			assertTrue(sheet, sheet.contains("<row><c s=\"1\"><v>" + serial + "</v></c><c s=\"2\"><v>" + serial
					+ "</v></c>"));
			assertTrue(sheet, sheet.contains(">Hi, &quot;you&quot;\nline 2 " + SMILE + "</t>"));
			assertTrue(sheet, sheet.contains(">Fine &amp; &lt;ok&gt;</t>"));
			// A1:F6 means six columns (A to F) and six rows: the header plus the five messages.
			assertTrue(sheet, sheet.contains("<dimension ref=\"A1:F6\"/>"));
			String styles = new String(zip.getInputStream(zip.getEntry("xl/styles.xml")).readAllBytes(),
					StandardCharsets.UTF_8);
			assertTrue(styles, styles.contains("<numFmt numFmtId=\"164\" formatCode=\"yyyy-mm-dd\"/>"
					+ "<numFmt numFmtId=\"165\" formatCode=\"hh:mm:ss\"/>"));
		}
	}

	@Test
	public void htmlCopiesTheImages() throws Exception {
		String html = read(export(4, "html"));
		// With images saved, the image is copied into a folder named after the export, and the
		// page links to it by a relative path.
		File copy = new File(folder, "wachat_" + day + "_files/IMG-1.jpg");
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(copy.toPath()));
		assertTrue(html, html.startsWith("<!DOCTYPE html>"));
		assertTrue(html, html.contains("<th>Message</th>"));
		assertTrue(html, html.contains("<td>Received</td><td>4915</td><td>4915</td><td>"
				+ "Hi, &quot;you&quot;<br/>line 2 &#128512;</td>"));
		assertTrue(html, html.contains("<td>Fine &amp; &lt;ok&gt;</td>"));
		assertTrue(html, html.contains("<td><img src=\"wachat_" + day + "_files/IMG-1.jpg\"/><br/>Look</td>"));
		assertTrue(html, html.contains("<td>Location: <a href=\"https://maps.google.com/maps?q=52.500000,"
				+ "13.400000\">"));
		assertTrue(html, html.endsWith("</table>\r\n</body></html>\r\n"));
	}

	@Test
	public void compactHtmlWithoutSavedImages() throws Exception {
		// With save_images off, no _files folder may be made and the image appears as its path in
		// text.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("save_images", false).commit();
		String html = read(export(3, "html"));
		assertFalse(new File(folder, "wachat_" + day + "_files").exists());
		// Chats get an <h3> heading. Received messages use class r and sent messages class s, and
		// received lines show the sender even in a one-to-one chat.
		assertTrue(html, html.contains("<h3>4915 (4915)</h3>\r\n<div class=\"r\"><small>" + when(0)
				+ "</small><br/>4915: Hi, &quot;you&quot;<br/>line 2 &#128512;</div>\r\n<div class=\"s\"><small>"
				+ when(1) + "</small><br/>Fine &amp; &lt;ok&gt;</div>\r\n<h3>Team (4911-1500000000)</h3>"));
		assertTrue(html, html.contains("<br/>4917: Hello group</div>"));
		assertTrue(html, html.contains("<br/>4915: Image: " + image.getAbsolutePath() + ": Look</div>"));
		assertTrue(html, html.endsWith("</div>\r\n</body></html>\r\n"));
	}

	/** Holds the first contact lookup of the export until the test lets it go. */
	public static class HeldContacts extends ContentProvider {
		/**
		 * Static, so the test and the provider instance Robolectric creates share the same latch.
		 * install replaces it in each test.
		 */
		static CountDownLatch release;
		/**
		 * Written by the worker thread and read by the test thread in waitFor, hence volatile.
		 * Each query overwrites it, so it names the thread of the latest lookup.
		 */
		static volatile Thread worker;

		static void install() {
			release = new CountDownLatch(1);
			worker = null;
			// Registered under the contacts authority, so the app's contact queries reach this
			// provider.
			Robolectric.setupContentProvider(HeldContacts.class, ContactsContract.AUTHORITY);
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// The latch counts down only once, so after release every query returns at once. The
			// 10 s limit stops a test that never releases from hanging.
			worker = Thread.currentThread();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException ignore) {
			}
			return null;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void cancelDeletesTheFile() {
		HeldContacts.install();
		int toasts = ShadowToast.shownToastCount();
		File file = start(0, "txt");
		// Once the file exists the export is writing, and its worker is held in the contact
		// lookup.
		TestData.waitFor(file::exists);
		// Cancel is clicked before the lookup is released, so the worker sees the cancellation
		// when its query returns. The file must then be deleted and a cancel toast shown.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		HeldContacts.release.countDown();
		waitForToast(toasts, app.getString(android.R.string.cancel));
		TestData.waitFor(() -> !file.exists());
	}

	@Test
	public void workerEndsWhenTheScreenIsDestroyedDuringAnExport() throws Exception {
		HeldContacts.install();
		start(0, "txt");
		TestData.waitFor(() -> HeldContacts.worker != null);
		// The worker is still blocked here. After release it must finish within the 5 s join.
		controller.destroy(); // say, a rotation
		HeldContacts.release.countDown();
		HeldContacts.worker.join(5000);
		assertFalse(HeldContacts.worker.isAlive());
	}

	@Test
	public void shareByEmailHandsFileAndImagesToTheChooser() {
		main.findViewById(R.id.export_type).performClick();
		// Item 1 of the export-type dialog chooses sharing by email instead of only saving.
		pick(1);
		File file = start(4, "html");
		TestData.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		// The exported file comes first, then each copied image, all as file URIs.
		assertEquals(Arrays.asList(Uri.fromFile(file), Uri.fromFile(new File(folder, "wachat_" + day
				+ "_files/IMG-1.jpg"))), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}
}
