/*
 * Escapes the five XML special characters as named entities. isXmlSpecial and escapeChar cover the
 * same five characters, which needsEscaping and escape rely on.
 */
package com.galtanix.commons.util;

public class XmlEscaper {
    /**
     * Any other character comes back as a one-character string.
     */
    public static String escapeChar(char c) {
        switch (c) {
            case '\"':
                return "&quot;";
            case '&':
                return "&amp;";
            case '\'':
                return "&apos;";
            case '<':
                return "&lt;";
            case '>':
                return "&gt;";
            default:
                return String.valueOf(c);
        }
    }

    /**
     * Stops scanning at the first special character.
     */
    public static boolean needsEscaping(CharSequence s) {
        boolean needsEscaping = false;
        int size = s.length();
        for (int j = 0; j < size; j++) {
            if (isXmlSpecial(s.charAt(j))) {
                needsEscaping = true;
                break;
            }
        }
        return needsEscaping;
    }

    /**
     * Returns the input unchanged when nothing needs escaping. Otherwise a<b&c becomes
     * a&lt;b&amp;c.
     */
    public static String escape(CharSequence s) {
        if (!needsEscaping(s)) {
            return s.toString();
        }
        int size = s.length();
        StringBuilder sb = new StringBuilder(size * 2);
        for (int j = 0; j < size; j++) {
            char c = s.charAt(j);
            if (isXmlSpecial(c)) {
                sb.append(escapeChar(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Must list exactly the cases in escapeChar; a character listed only here would pass through
     * escape unchanged.
     */
    public static boolean isXmlSpecial(char c) {
        return c == '\"' || c == '&' || c == '\'' || c == '<' || c == '>';
    }
}
