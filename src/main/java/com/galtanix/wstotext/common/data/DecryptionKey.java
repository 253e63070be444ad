package com.galtanix.wstotext.common.data;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The AES key of a WhatsApp key file: its last 32 bytes (offset 126 of 158). The key read last is
 * kept until clearCache() or another key file.
 */
public class DecryptionKey {

    private static File file;
    private static byte[] key;

    static synchronized byte[] get(File keyFile) throws IOException {
        if (key == null || !keyFile.equals(file)) {
            RandomAccessFile in = new RandomAccessFile(keyFile, "r");
            try {
                byte[] bytes = new byte[32];
                in.seek(126);
                in.readFully(bytes);
                key = bytes;
                file = keyFile;
            } finally {
                in.close();
            }
        }
        return key;
    }

    public static synchronized void clearCache() {
        key = null;
        file = null;
    }
}
