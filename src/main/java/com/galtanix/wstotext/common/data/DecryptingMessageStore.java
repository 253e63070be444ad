package com.galtanix.wstotext.common.data;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.zip.InflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts WhatsApp's msgstore.db.crypt12 from external storage with the key file chosen in the
 * settings. The file is a 67-byte header (the IV at bytes 51..66), AES-256-GCM ciphertext with
 * its 16-byte tag, then a 4-byte trailer; the plaintext is the zlib-compressed database.
 */
public class DecryptingMessageStore extends MessageStore {

    public DecryptingMessageStore(Context context) {
        super(context);
    }

    @Override
    protected File getSourceFile() {
        return new File(Environment.getExternalStorageDirectory(),
                "WhatsApp/Databases/msgstore.db.crypt12");
    }

    @Override
    protected void decrypt(File source, File key, File target) throws Exception {
        RandomAccessFile in = new RandomAccessFile(source, "r");
        OutputStream out = new InflaterOutputStream(new FileOutputStream(target));
        try {
            byte[] iv = new byte[16];
            in.seek(51);
            in.readFully(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DecryptionKey.get(key), "AES"),
                    new GCMParameterSpec(128, iv));
            long left = source.length() - 67 - 4;
            byte[] buffer = new byte[65536];
            int n;
            while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                left -= n;
                byte[] plain = cipher.update(buffer, 0, n);
                if (plain != null) {
                    out.write(plain);
                }
            }
            /* checks the tag */
            out.write(cipher.doFinal());
        } finally {
            in.close();
            out.close();
        }
    }
}
