/*
 * Static helpers that reshape text holding emoji and line breaks for different outputs.
 * sanitizeWithLabel folds newlines and control characters into non-breaking spaces and rewrites
 * emoji by style. quoteWithNewlines, toHtml and toPlainText turn non-breaking spaces into newlines
 * or <br/> as they quote or escape. Each method first asks EmojiCodec whether anything needs
 * doing. If nothing does, it returns the object it was given; otherwise it returns a new
 * StringBuilder.
 */
package com.galtanix.commons.emoji;

import com.galtanix.commons.util.XmlEscaper;

public class EmojiTextFormatter {
    /**
     * Quotes only when EmojiCodec reports a need. Non-breaking spaces inside the quotes become
     * real newlines.
     */
    public static CharSequence quoteWithNewlines(CharSequence s) {
        if (EmojiCodec.needsQuoting(s)) {
            int size = s.length();
            StringBuilder sb = new StringBuilder(size * 2);
            sb.append('\"');
            for (int j = 0; j < size; j++) {
                char c = s.charAt(j);
                // An embedded quote gets one extra quote here and its own copy from the else
                // branch below, so a"b yields "a""b".
                if (c == '\"') sb.append('\"');
                if (c == '\u00a0') sb.append('\n');
                else sb.append(c);
            }
            sb.append('\"');
            s = sb;
        }
        return s;
    }

    /**
     * Same as sanitizeWithLabel with no label prefix.
     */
    public static CharSequence sanitize(CharSequence s, int emojiStyle) {
        return sanitizeWithLabel(null, s, emojiStyle);
    }

    /**
     * convertEmoji chooses the gate: with it, a needed emoji conversion triggers the rewrite;
     * without it, only a needed HTML escape does. convertXml separately controls whether the five
     * XML special characters are escaped.
     */
    public static CharSequence toHtml(CharSequence s, boolean convertEmoji, boolean convertXml) {
        if ((convertEmoji && EmojiCodec.needsEmojiConversion(s)) || (!convertEmoji && EmojiCodec.needsHtmlEscape(s))) {
            int size = s.length();
            StringBuilder htmlText = new StringBuilder(size * 3);
            for (int j = 0; j < size; j++) {
                char c = s.charAt(j);
                // When convertEmoji is false, emoji candidates fall through to the branches below
                // and are copied or escaped like any other character.
                if (EmojiTable.isEmojiCandidate(c) && convertEmoji) {
                    // A high surrogate is joined with the following low surrogate, and the index
                    // skips past it. If no low surrogate follows, nothing is appended for this
                    // char.
                    if (Character.isHighSurrogate(c)) {
                        if (j + 1 < size) {
                            char c2 = s.charAt(j + 1);
                            if (Character.isLowSurrogate(c2)) {
                                j++;
                                int codePoint = Character.toCodePoint(c, c2);
                                if (EmojiTable.isEmojiCodePoint(codePoint)) {
                                    htmlText.append(EmojiCodec.toEntity(codePoint));
                                } else {
                                    htmlText.append(Character.toChars(codePoint));
                                }
                            }
                        }
                    } else if (!Character.isLowSurrogate(c)) {
                        if (EmojiTable.isEmojiCodePoint(c)) {
                            htmlText.append(EmojiCodec.toEntity(c));
                        } else {
                            htmlText.append(c);
                        }
                    }
                } else if (XmlEscaper.isXmlSpecial(c) && convertXml) {
                    htmlText.append(XmlEscaper.escapeChar(c));
                } else if (c == '\u00a0') {
                    htmlText.append("<br/>");
                } else {
                    htmlText.append(c);
                }
            }
            return htmlText;
        }
        return s;
    }

    // emojiStyle 0 maps emoji to code points, 1 keeps them, 2 replaces each with '*';
    // line breaks become non-breaking spaces
    public static CharSequence sanitizeWithLabel(String label, CharSequence s, int emojiStyle) {
        // Style 1 keeps emoji, so only control characters force the rewrite; other styles are
        // checked with needsSanitize. Either fast path returns the input, with "label: " in front
        // when a label is given.
        if (emojiStyle == 1) {
            if (!EmojiCodec.hasControlChars(s)) {
                if (label == null) return s;
                return label + ": " + s;
            }
        } else if (!EmojiCodec.needsSanitize(s)) {
            if (label != null) s = label + ": " + s;
            return s;
        }
        int size = s.length();
        StringBuilder sb = new StringBuilder(size + 10);
        if (label != null) sb.append(label).append(": ");
        // afterNewline is true only for the character right after '\n', so "\n\r" yields one
        // non-breaking space while "\r\n" yields two.
        boolean afterNewline = false;
        for (int j = 0; j < size; j++) {
            char c = s.charAt(j);
            if (EmojiTable.isEmojiCandidate(c)) {
                if (emojiStyle == 0) {
                    // asCodePoint returning 0 means no mapping, and the original char is kept.
                    int codePoint = EmojiTable.asCodePoint(c);
                    if (codePoint != 0) {
                        sb.append(Character.toChars(codePoint));
                    } else {
                        sb.append(c);
                    }
                } else if (emojiStyle == 2) {
                    // Appending only for non-low-surrogates turns a surrogate pair into one '*'
                    // when both halves count as candidates. A style other than 0, 1 or 2 drops
                    // candidates entirely.
                    if (!Character.isLowSurrogate(c)) sb.append('*');
                } else if (emojiStyle == 1) {
                    sb.append(c);
                }
            } else if (c < ' ') {
                // Control characters other than '\n' and '\r' are dropped.
                if (c == '\n') {
                    sb.append('\u00a0');
                    afterNewline = true;
                    continue;
                }
                if (c == '\r' && !afterNewline) sb.append('\u00a0');
            } else if (c == '\u00a0') {
                sb.append(' ');
            } else {
                sb.append(c);
            }
            // Any character reaching here ends the run after a newline, including a dropped
            // control character.
            afterNewline = false;
        }
        return sb;
    }

    /**
     * Escapes the five XML special characters and turns non-breaking spaces back into '\n'.
     * Returns the input itself when needsHtmlEscape reports nothing to do.
     */
    public static CharSequence toPlainText(CharSequence s) {
        if (EmojiCodec.needsHtmlEscape(s)) {
            int size = s.length();
            StringBuilder htmlText = new StringBuilder(size * 2);
            for (int j = 0; j < size; j++) {
                char c = s.charAt(j);
                if (XmlEscaper.isXmlSpecial(c)) {
                    htmlText.append(XmlEscaper.escapeChar(c));
                } else if (c == '\u00a0') {
                    htmlText.append('\n');
                } else {
                    htmlText.append(c);
                }
            }
            s = htmlText;
        }
        return s;
    }
}
