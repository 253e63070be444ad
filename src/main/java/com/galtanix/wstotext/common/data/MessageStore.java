package com.galtanix.wstotext.common.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galtanix.wstotext.common.AppPreferences;

import java.io.File;
import java.io.IOException;

/**
 * The one store the app reads the chats through: a decrypted copy of WhatsApp's database in the
 * app's own storage, made by a subclass from the encrypted file.
 */
public abstract class MessageStore {

    private static MessageStore instance;

    protected final Context context;

    /** The decrypted copy; its last-modified time is that of the file it was made from. */
    final File copy;

    /** The source and key the copy was made from (see source()), null until a decryption succeeds. */
    private volatile String madeFrom;

    /** Set on the UI thread when a DecryptTask starts, cleared when update() ends. */
    volatile boolean decrypting;

    private volatile boolean failed;

    protected MessageStore(Context context) {
        this.context = context;
        this.copy = context.getDatabasePath("msgstore.db");
    }

    /**
     * Makes the single instance of the given subclass through its (Context) constructor. An
     * instance of that class for the same application is kept, with its state.
     */
    public static synchronized void create(Class<? extends MessageStore> type, Context context) {
        Context application = context.getApplicationContext();
        if (instance != null && instance.getClass() == type && instance.context == application) {
            return;
        }
        try {
            instance = type.getConstructor(Context.class).newInstance(application);
        } catch (Exception e) {
            throw new IllegalArgumentException(type.getName(), e);
        }
    }

    public static synchronized MessageStore getInstance() {
        return instance;
    }

    /** The encrypted database the copy is made from. */
    protected abstract File getSourceFile();

    /** Writes the decrypted database from source, with the given key file, to target. */
    protected abstract void decrypt(File source, File key, File target) throws Exception;

    /**
     * Opens a new read-only connection to the copy at each call; the caller closes it.
     */
    public SQLiteDatabase openReadableDatabase() {
        return SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    public boolean isReady() {
        return copy.exists();
    }

    public boolean isKeyMissing() {
        return AppPreferences.getWaKeyFile(context) == null;
    }

    public boolean hasFailed() {
        return failed;
    }

    public boolean isDecrypting() {
        return decrypting;
    }

    /**
     * True when the copy was made from the source file as it is now, with the key file now set.
     */
    public boolean isUpToDate() {
        File key = AppPreferences.getWaKeyFile(context);
        return key != null && isReady() && source(key).equals(madeFrom);
    }

    private String source(File key) {
        File source = getSourceFile();
        return source.lastModified() + ":" + source.length() + ":" + key.getAbsolutePath();
    }

    /**
     * Makes the copy anew; runs on a worker thread. Without a key file or a source file nothing is
     * tried. The copy is written to a temporary file first, so a failure keeps the old copy.
     */
    void update() {
        try {
            failed = false;
            File key = AppPreferences.getWaKeyFile(context);
            File source = getSourceFile();
            if (key == null || !source.exists()) {
                return;
            }
            String from = source(key);
            long date = source.lastModified();
            File temp = new File(copy.getPath() + ".tmp");
            try {
                copy.getParentFile().mkdirs();
                decrypt(source, key, temp);
                if (!temp.renameTo(copy)) {
                    throw new IOException("cannot rename " + temp);
                }
                copy.setLastModified(date);
                madeFrom = from;
                /* names and previews were read from the old copy */
                ContactCache.getInstance(context).clear();
                MessagePreviewCache.getInstance(context).clear();
            } catch (Exception e) {
                Log.w("MessageStore", "decryption failed", e);
                temp.delete();
                failed = true;
            }
        } finally {
            decrypting = false;
        }
    }
}
