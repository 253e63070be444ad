/*
 * Builds and runs filtered queries over the message store's messages table. setFilter composes a
 * WHERE clause and its bound arguments into static fields, which countMessages and queryMessages
 * then read. setFilter must therefore run before either of them for the filter to apply; until
 * then both fields are null and the queries cover every row. deserializeMediaData turns a stored
 * blob into a MediaData object for image rows.
 */
package com.galtanix.wstotext.common.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galtanix.commons.util.StreamUtils;
import com.galtanix.wstotext.common.AppPreferences;
import com.whatsapp.MediaData;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class MediaQueries {

    /**
     * Shared by all callers; each setFilter call replaces both fields together, and the
     * placeholders in the clause line up with the array by position.
     */
    private static String whereClause;
    private static String[] whereArgs;

    /**
     * Returns the number of messages matching the current filter.
     * @param context the application context.
     * @return the number of messages.
     */
    public static int countMessages(Context context) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        MessageStore store = MessageStore.getInstance();

        try {
            database = store.openReadableDatabase();
            cursor = database.query(
                "messages",
                new String[] { "count(*)" },
                whereClause,
                whereArgs, null, null, null
            );
            // count(*) always yields one row, so the 0 return is reached only when the cursor is
            // null or empty.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) cursor.close();
            if (database != null) database.close();
        }
        return 0;
    }

    /**
     * Queries the messages matching the current filter.
     * @param context application context.
     * @param database database to use.
     * @return the cursor.
     */
    public static Cursor queryMessages(Context context, SQLiteDatabase database) {

        // The caller owns both the database and the returned cursor and must close them; the
        // ordering comes from the user's sort preference.
        return database.query(
            "messages",
            new String[] {
                "key_remote_jid",
                "key_from_me",
                "data",
                "timestamp",
                "remote_resource",
                "media_wa_type",
                "latitude",
                "longitude",
                "thumb_image",
                "media_caption"
            },
            whereClause,
            whereArgs,
            null,
            null,
            AppPreferences.getSortOrder(context)
        );
    }

    /**
     * Returns null when the blob is null, cannot be read as a MediaData object, or names no file,
     * so a non-null result always has a file that callers can dereference.
     */
    public static MediaData deserializeMediaData(byte[] b) {
        /* read blob -> MediaData object */
        ObjectInputStream ois = null;
        if(b != null) {
            try {
                ois = new ObjectInputStream(
                    new ByteArrayInputStream(b)
                );
                final MediaData mediaData =
                        (MediaData)ois.readObject();
                if (mediaData.file != null) {
                    /* the media has a file */
                    return mediaData;
                }
            } catch(Exception e) {
                /* do nothing */
            } finally {
                StreamUtils.closeQuietly(ois);
            }
        }
        return null;
    }

    /**
     * Creates the where clause and arguments used to filter the queries.
     * @param context application context.
     * @param fromTimestamp filter by messages that are after this timestamp.
     *                      (optional: pass -1)
     * @param toTimestamp filter by messages that are before this timestamp.
     *                    (optional: pass -1)
     * @param jid the JID to filter by. (optional: pass null).
     * @param type 2 - return my messages, any other non-zero value -
     *                 return other's messages. (optional: pass 0).
     */
    public static void setFilter(Context context,
        long fromTimestamp, long toTimestamp, String jid, int type) {

        /* state variables */
        StringBuilder whereFilter = new StringBuilder(128);
        // Arguments are added in the same order as their placeholders are appended, which
        // positional binding of "?" requires.
        ArrayList<String> filterParams =
                new ArrayList<String>();

        /* text, image or location messages only, excluding status 6 and -1 */
        whereFilter.append(
            "((media_wa_type=0 AND data IS NOT NULL) OR " +
            "media_wa_type=1 OR " +
            "media_wa_type=5) AND " +
            "status!=6 AND " +
            "status!=-1"
        );

        /* must be after this date */
        if (fromTimestamp != -1) {
            // Each bound is inclusive and -1 disables it, e.g. fromTimestamp 1000 with toTimestamp
            // -1 adds only " AND timestamp>=?" with the argument "1000".
            whereFilter
                .append(" AND timestamp>=?");
            filterParams.add(String.valueOf(fromTimestamp));
        }

        /* must be before this date */
        if (toTimestamp != -1) {
             whereFilter
                .append(" AND timestamp<=?");
            filterParams.add(String.valueOf(toTimestamp));
        }

        /* must be from this jid */
        if (jid != null) {
            whereFilter
                .append(" AND key_remote_jid=?");
            filterParams.add(jid);
        }

        /* must be from me / from them */
        if (type != 0) {
            // Type 2 binds key_from_me to "1" and any other non-zero type binds "0", e.g. type 1
            // keeps only messages not from me.
            whereFilter
                .append(" AND key_from_me=?");
            if (type == 2) {
                /* my messages */
                filterParams.add("1");
            } else {
                /* their messages */
                filterParams.add("0");
            }
        }

        // With every filter set, the clause ends "AND timestamp>=? AND timestamp<=? AND
        // key_remote_jid=? AND key_from_me=?" and the array holds the four matching values.
        whereClause = whereFilter.toString();
        whereArgs = filterParams.toArray(
                    new String[filterParams.size()]);
    }

}
