/*
 * Small stream helpers: closing without raising IOException, and copying one stream into another.
 */
package com.galtanix.commons.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
    /**
     * Null is ignored, and an IOException from close is swallowed.
     */
    public static void closeQuietly(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException unused) {
        }
    }

    /**
     * Copies in chunks of bufferSize until end of stream, then flushes. Both streams are closed,
     * output first, even when copying throws, so the caller must not use them afterwards.
     */
    public static void copyStream(InputStream is, OutputStream os, int bufferSize) throws IOException {
        if (is == null || os == null) throw new NullPointerException();
        try {
            byte[] temp = new byte[bufferSize];
            while (true) {
                int count = is.read(temp, 0, temp.length);
                if (count == -1) break;
                os.write(temp, 0, count);
            }
            os.flush();
        } finally {
            closeQuietly(os);
            closeQuietly(is);
        }
    }
}
