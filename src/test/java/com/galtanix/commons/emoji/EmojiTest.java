package com.galtanix.commons.emoji;

import static org.junit.Assert.*;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.galtanix.commons.util.CsvEscaper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmojiTest {
	// U+E415 is SoftBank's private-use "smiling face with open mouth and smiling eyes", U+1F604
	private static final String SOFTBANK = "\ue415", GRIN = new String(Character.toChars(0x1F600));

	@Before
	public void load() {
		EmojiTable.load(RuntimeEnvironment.getApplication());
	}

	/** Export text: emoji handling 0 maps SoftBank chars, 1 keeps, 2 stars, 3 drops; HTML writes entities. */
	@Test
	public void exportEmojiHandling() {
		String text = "a" + SOFTBANK + "b" + GRIN + "c\nd";
		assertEquals("Me: a" + new String(Character.toChars(0x1F604)) + "b" + GRIN + "c\u00a0d",
				EmojiTextFormatter.sanitizeWithLabel("Me", text, 0).toString());
		assertEquals("a" + SOFTBANK + "b" + GRIN + "c\u00a0d", EmojiTextFormatter.sanitize(text, 1).toString());
		assertEquals("a*b*c\u00a0d", EmojiTextFormatter.sanitize(text, 2).toString());
		assertEquals("abc\u00a0d", EmojiTextFormatter.sanitize(text, 3).toString());
		String plain = "plain";
		assertSame(plain, EmojiTextFormatter.sanitize(plain, 0));
		assertEquals("&#128512;&amp;<br/>&#128516;", EmojiTextFormatter.toHtml(GRIN + "&\u00a0\ud83d\ude04", true, true).toString());
	}

	/** Names and previews on screen show each emoji, SoftBank ones too, as an image 1.3 times the text size. */
	@Test
	public void emojiTextViewShowsImages() {
		EmojiTextView view = new EmojiTextView(Robolectric.buildActivity(Activity.class).setup().get());
		view.setTextSize(0, 20);
		view.setEmojiText("Ann " + GRIN + SOFTBANK + " <3");
		Spanned shown = (Spanned) view.getText();
		ImageSpan[] images = shown.getSpans(0, shown.length(), ImageSpan.class);
		assertEquals(2, images.length);
		assertEquals(26, images[0].getDrawable().getBounds().width());
		assertEquals("Ann \ufffc\ufffc <3", shown.toString());
		assertEquals(EmojiTable.emojiIndex(0x1F604), EmojiTable.emojiIndex(SOFTBANK.charAt(0)));
	}

	/** Each fast-path check is true exactly when the loop it guards changes the text. */
	@Test
	public void fastChecksAgreeWithLoops() {
		String[] samples = { "plain", "a,b", "a\"b", "a\nb", "a\rb", "a\u00a0b", "a<b", "a&b", "a'b", "a>b", "a\u0001b",
				"a" + SOFTBANK, "a\ue210", "a" + GRIN, "a\u2600", "\u00a9", "a\ud835\udc00b", "a\ud83db", "\ude00", "a\u00e9\u4e2d" };
		for (String s : samples) {
			// A leading char the loop always handles forces it to run; what follows shows whether s changed.
			assertEquals(s, CsvEscaper.needsQuoting(s.replace('\u00a0', '\n')), EmojiCodec.needsQuoting(s));
			assertEquals(s, !EmojiTextFormatter.toPlainText("<" + s).toString().equals("&lt;" + s), EmojiCodec.needsHtmlEscape(s));
			assertEquals(s, !EmojiTextFormatter.toHtml("<" + s, false, true).toString().equals("&lt;" + s), EmojiCodec.needsHtmlEscape(s));
			assertEquals(s, !EmojiTextFormatter.toHtml("<" + s, true, true).toString().equals("&lt;" + s), EmojiCodec.needsEmojiConversion(s));
			assertEquals(s, !EmojiTextFormatter.sanitize("\u0001" + s, 1).toString().equals(s), EmojiCodec.hasControlChars(s));
			assertEquals(s, !EmojiTextFormatter.sanitize("\u0001" + s, 3).toString().equals(s), EmojiCodec.needsSanitize(s));
		}
	}
}
