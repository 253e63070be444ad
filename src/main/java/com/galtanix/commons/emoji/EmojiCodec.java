/*
 * Quick scans that tell a caller whether a text needs one of the slower formatting loops at all,
 * so a text that would come out unchanged can be passed on as it is. Each method walks the chars
 * once and returns true at the first char its loop would change. The emoji checks ask EmojiTable,
 * so they depend on its table being loaded; before that only surrogates count as emoji candidates
 * and no code point counts as an emoji.
 */
package com.galtanix.commons.emoji;

import com.galtanix.commons.util.CsvEscaper;
import com.galtanix.commons.util.XmlEscaper;

/**
 * Fast checks telling whether the loops of EmojiTextFormatter and EmojiTextView would change a
 * text; a non-breaking space marks a line break in sanitized text.
 */
public class EmojiCodec {

	/**
	 * A CSV special char or a line break (EmojiTextFormatter.quoteWithNewlines).
	 */
	public static boolean needsQuoting(CharSequence s) {
		int size = s.length();
		for (int j = 0; j < size; j++) {
			char c = s.charAt(j);
			if (CsvEscaper.isSpecialChar(c) || c == '\u00a0') return true;
		}
		return false;
	}

	/**
	 * An emoji that becomes an entity or image, a lone surrogate (dropped), an XML special char or
	 * a line break (EmojiTextFormatter.toHtml with convertEmoji, EmojiTextView.setEmojiText).
	 * A surrogate pair that is no emoji stays as it is.
	 */
	public static boolean needsEmojiConversion(CharSequence s) {
		int size = s.length();
		for (int j = 0; j < size; j++) {
			char c = s.charAt(j);
			if (EmojiTable.isEmojiCandidate(c)) {
				// A valid pair is joined into one code point and j skips the low half; e.g. U+D83D
				// U+DE00 gives 0x1F600, which counts only if the table lists it.
				if (Character.isHighSurrogate(c) && j + 1 < size && Character.isLowSurrogate(s.charAt(j + 1))) {
					if (EmojiTable.isEmojiCodePoint(Character.toCodePoint(c, s.charAt(++j)))) return true;
				} else if (Character.isSurrogate(c) || EmojiTable.isEmojiCodePoint(c)) {
					return true;
				}
			} else if (XmlEscaper.isXmlSpecial(c) || c == '\u00a0') {
				return true;
			}
		}
		return false;
	}

	/**
	 * An XML special char or a line break (EmojiTextFormatter.toHtml without convertEmoji,
	 * toPlainText).
	 */
	public static boolean needsHtmlEscape(CharSequence s) {
		int size = s.length();
		for (int j = 0; j < size; j++) {
			char c = s.charAt(j);
			if (XmlEscaper.isXmlSpecial(c) || c == '\u00a0') return true;
		}
		return false;
	}

	/**
	 * A control char or a non-breaking space (EmojiTextFormatter.sanitizeWithLabel, emoji kept).
	 */
	public static boolean hasControlChars(CharSequence s) {
		int size = s.length();
		for (int j = 0; j < size; j++) {
			char c = s.charAt(j);
			// Every char below the space counts, so tab, newline and carriage return all trigger
			// sanitizing.
			if (c < ' ' || c == '\u00a0') return true;
		}
		return false;
	}

	/**
	 * An emoji candidate, a control char or a non-breaking space
	 * (EmojiTextFormatter.sanitizeWithLabel, emoji mapped, starred or dropped).
	 */
	public static boolean needsSanitize(CharSequence s) {
		int size = s.length();
		for (int j = 0; j < size; j++) {
			char c = s.charAt(j);
			if (c < ' ' || c == '\u00a0' || EmojiTable.isEmojiCandidate(c)) return true;
		}
		return false;
	}

	/**
	 * The HTML numeric character reference, e.g. 128512 gives "&#128512;".
	 */
	public static String toEntity(int codePoint) {
		return "&#" + codePoint + ";";
	}
}
