/*
 * A TextView that shows text with emoji drawn as inline images. setEmojiText rewrites each
 * recognised emoji into an <img> tag whose src is its EmojiTable index, XML-escapes the rest and
 * passes the markup to Html.fromHtml. The image getter then parses each src back into an index,
 * looks up the drawable and sizes it to the current text size.
 */
package com.galtanix.commons.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galtanix.commons.util.XmlEscaper;

public class EmojiTextView extends TextView {
    /**
     * Resolves a src written by setEmojiText. A null drawable is returned as it is. Bounds are 1.3
     * times the text size in pixels, so 20 px text gives a 26 by 26 image.
     */
    private final Html.ImageGetter imageGetter = new Html.ImageGetter() {
        public Drawable getDrawable(String source) {
            int index = Integer.parseInt(source);
            Drawable emoji = EmojiTable.drawableFor(index);
            if (emoji != null) {
                int size = (int) (EmojiTextView.this.getTextSize() * 1.3d);
                emoji.setBounds(0, 0, size, size);
            }
            return emoji;
        }
    };

    public EmojiTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiTextView(Context context) {
        super(context);
    }

    /**
     * Falls back to plain setText when no conversion is needed or when building or parsing the
     * markup throws. If even that fails, the view is cleared.
     */
    public void setEmojiText(CharSequence text) {
        try {
            if (EmojiCodec.needsEmojiConversion(text)) {
                try {
                    int size = text.length();
                    StringBuilder htmlText = new StringBuilder(size * 3);
                    for (int j = 0; j < size; j++) {
                        char c = text.charAt(j);
                        if (EmojiTable.isEmojiCandidate(c)) {
                            // emojiIndex 0 means no drawable, and the original character or pair
                            // is appended unchanged instead.
                            int emojiIndex = 0;
                            if (Character.isHighSurrogate(c)) {
                                // A high surrogate with no low surrogate after it appends nothing,
                                // and neither does a lone low surrogate.
                                if (j + 1 < size) {
                                    char c2 = text.charAt(j + 1);
                                    if (Character.isLowSurrogate(c2)) {
                                        j++;
                                        int codePoint = Character.toCodePoint(c, c2);
                                        emojiIndex = EmojiTable.emojiIndex(codePoint);
                                        if (emojiIndex == 0) htmlText.append(Character.toChars(codePoint));
                                    }
                                }
                            } else if (!Character.isLowSurrogate(c)) {
                                emojiIndex = EmojiTable.emojiIndex(c);
                                if (emojiIndex == 0) htmlText.append(c);
                            }
                            if (emojiIndex != 0)
                                htmlText.append("<img src=\"").append(emojiIndex).append("\"/>");
                        } else if (XmlEscaper.isXmlSpecial(c)) {
                            // Escaping matters because the result is parsed as HTML, where a raw
                            // '<' would start a tag.
                            htmlText.append(XmlEscaper.escapeChar(c));
                        } else if (c == '\u00a0') {
                            // Non-breaking spaces show as ordinary spaces in this view.
                            htmlText.append(' ');
                        } else {
                            htmlText.append(c);
                        }
                    }
                    setText(Html.fromHtml(htmlText.toString(), this.imageGetter, null));
                    return;
                } catch (Exception unused) {
                    setText(text);
                    return;
                }
            }
            setText(text);
        } catch (Exception unused) {
            setText("");
        }
    }
}
