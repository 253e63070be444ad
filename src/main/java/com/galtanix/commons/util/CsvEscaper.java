/*
 * Quotes CSV fields only when they hold a comma, quote, newline or carriage return, doubling each
 * embedded quote.
 */
package com.galtanix.commons.util;

public class CsvEscaper {
    public static boolean isSpecialChar(char c) {
        return c == ',' || c == '\"' || c == '\n' || c == '\r';
    }

    public static boolean needsQuoting(CharSequence s) {
        boolean needsQuote = false;
        int size = s.length();
        for (int j = 0; j < size; j++) {
            if (isSpecialChar(s.charAt(j))) {
                needsQuote = true;
                break;
            }
        }
        return needsQuote;
    }

    /**
     * Unquoted input comes back through toString. Otherwise a,"b becomes "a,""b".
     */
    public static String quote(CharSequence s) {
        if (!needsQuoting(s)) {
            return s.toString();
        }
        int size = s.length();
        StringBuilder sb = new StringBuilder(size * 2);
        sb.append('\"');
        for (int j = 0; j < size; j++) {
            char c = s.charAt(j);
            if (c == '\"') sb.append('\"');
            sb.append(c);
        }
        sb.append('\"');
        return sb.toString();
    }
}
