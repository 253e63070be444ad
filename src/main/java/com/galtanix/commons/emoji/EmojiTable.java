/*
 * Loads a text table of emoji once into static fields and answers lookups from them: which code
 * points are emoji, which BMP chars may start one, and which private-use chars stand for a Unicode
 * emoji. load must run before the lookups mean anything; until then the fields are empty, so no
 * code point is an emoji and only surrogates are candidates. Each field is replaced as a whole at
 * the end of load, never changed in place.
 */
package com.galtanix.commons.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The emoji the app knows, read once from the asset emoji/emoji_table.txt: the emoji code points
 * (the 1-based emoji index counts through them in order) and the old SoftBank private-use chars
 * mapped to their Unicode code points. Every emoji is drawn with the same placeholder image.
 */
public class EmojiTable {
	private static final String TABLE = "emoji/emoji_table.txt";

	/**
	 * drawableFor reads it, so load must have run first.
	 */
	private static volatile Context appContext;
	/**
	 * emojiIndex binary-searches this array, so the table must list its code points in rising
	 * order.
	 */
	private static volatile int[] codePoints = new int[0];
	private static volatile Map<Character, Integer> softbank = new HashMap<Character, Integer>();
	// BMP chars of the table: the emoji below U+10000 and the SoftBank chars.
	private static volatile BitSet candidates = new BitSet();

	public static void init(Context context) {
		load(context);
	}

	/**
	 * Reads the table on the first call; later calls only keep the context for the images.
	 */
	public static synchronized void load(Context context) {
		// The application context is stored rather than the given one, so the static field holds
		// no activity.
		appContext = context.getApplicationContext();
		// An empty array marks the table as not yet read; a table with no e lines would be read
		// again on every call.
		if (codePoints.length > 0) return;
		// Only a starting size: the array doubles when full and is trimmed to count at the end.
		int[] points = new int[2048];
		int count = 0;
		Map<Character, Integer> mapping = new HashMap<Character, Integer>();
		// One bit for each BMP char; nothing above U+FFFF is set here, since isEmojiCandidate
		// tests surrogates itself.
		BitSet bmp = new BitSet(0x10000);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getAssets().open(TABLE), "US-ASCII"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Tokens are split on single spaces; an empty line or one whose first token is
					// neither e nor s is skipped.
					String[] tokens = line.split(" ");
					if (tokens[0].equals("e")) {
						// "e a b-c ...": single code points and inclusive ranges
						for (int j = 1; j < tokens.length; j++) {
							int dash = tokens[j].indexOf('-');
							// Hex numbers; e.g. the token 1F600-1F602 adds 1F600, 1F601 and 1F602
							// in that order, each with an index one higher than the last.
							int first = Integer.parseInt(dash < 0 ? tokens[j] : tokens[j].substring(0, dash), 16);
							int last = dash < 0 ? first : Integer.parseInt(tokens[j].substring(dash + 1), 16);
							for (int cp = first; cp <= last; cp++) {
								if (count == points.length) points = Arrays.copyOf(points, count * 2);
								points[count++] = cp;
								if (cp < 0x10000) bmp.set(cp);
							}
						}
					} else if (tokens[0].equals("s")) {
						// "s first cp cp ...": consecutive private-use chars from first
						char c = (char) Integer.parseInt(tokens[1], 16);
						for (int j = 2; j < tokens.length; j++, c++) {
							mapping.put(c, Integer.parseInt(tokens[j], 16));
							bmp.set(c);
						}
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// A missing or unreadable asset makes load throw unchecked, and the fields keep their
			// empty values.
			throw new RuntimeException(e);
		}
		// Assigned only after the whole table is read, so a failed read leaves all three empty and
		// the next call tries again.
		codePoints = Arrays.copyOf(points, count);
		softbank = mapping;
		candidates = bmp;
	}

	/**
	 * Cheap test whether a char may start or be part of an emoji: any surrogate, or a BMP char of
	 * the table.
	 */
	public static boolean isEmojiCandidate(char c) {
		return Character.isSurrogate(c) || candidates.get(c);
	}

	public static boolean isEmojiCodePoint(int codePoint) {
		return emojiIndex(codePoint) != 0;
	}

	/**
	 * The Unicode code point of an old SoftBank private-use char, 0 for any other char or a
	 * SoftBank char that has no single code point (keycaps, flags).
	 */
	public static int asCodePoint(char c) {
		Integer codePoint = softbank.get(c);
		return codePoint == null ? 0 : codePoint;
	}

	/**
	 * 1-based index of the emoji, 0 when the code point is no emoji. A SoftBank char has the index
	 * of the emoji it maps to.
	 */
	public static int emojiIndex(int codePoint) {
		// A BMP value first goes through the SoftBank map, so a private-use char gets the index of
		// the emoji it maps to; an unmapped char is searched as it is.
		if (codePoint < 0x10000) {
			int mapped = asCodePoint((char) codePoint);
			if (mapped != 0) codePoint = mapped;
		}
		// binarySearch gives a negative value for an absent key; e.g. the third listed code point
		// gives 2 + 1 = 3, an unlisted one 0.
		int pos = Arrays.binarySearch(codePoints, codePoint);
		return pos < 0 ? 0 : pos + 1;
	}

	/**
	 * The image of an emoji index: one placeholder image for all, a new drawable on each call so
	 * each can have its own bounds.
	 */
	@SuppressWarnings("deprecation")
	public static Drawable drawableFor(int index) {
		// The index is not used: the drawable is looked up by name in the app's own package on
		// every call.
		return appContext.getResources().getDrawable(appContext.getResources().getIdentifier(
				"commons_emoji", "drawable", appContext.getPackageName()));
	}
}
