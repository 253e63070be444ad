/*
 * Builds one-line previews of each conversation's newest message and memoizes them per JID in a
 * static map, through a lazily created singleton. getPreview reads the single newest row that
 * passes the same type and status filter that MediaQueries.setFilter uses. It then renders the row
 * by media type: images via deserializeMediaData and an optional caption, locations via a
 * formatted URL, and everything else as sanitized text. In group chats, messages not from me are
 * prefixed with the sender's name from ContactCache. clear empties only this map, not the
 * ContactCache names.
 */
package com.galtanix.wstotext.common.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galtanix.commons.emoji.EmojiTextFormatter;
import com.galtanix.wstotext.R;
import com.whatsapp.MediaData;

import java.util.HashMap;

/**
 * Provides a cache for storing conversation previews.
 */
public class MessagePreviewCache {

   /**
    * The single instance of this class.
    */
    private static MessagePreviewCache instance;


    /**
     * Static and unsynchronized; a null value is stored when a conversation has no matching
     * message, so that conversation is not queried again until clear.
     */
    private final static HashMap<String, CharSequence> previewCache = 
        new HashMap<String, CharSequence>();

    private MessageStore store;
    private ContactCache contactCache;
    private Context context;

    /**
     * Constructs a new MessagePreviewCache.
     * @param context an application context.
     */
    private MessagePreviewCache(Context context) {
        this.context = context;

        store = MessageStore.getInstance();
        // Both collaborators are singletons, so this instance shares ContactCache's name table,
        // and ContactCache keeps whatever Context it was first created with.
        contactCache = ContactCache.getInstance(this.context);
    }

    /**
     * Returns an instance of this class.
     */
    public static synchronized MessagePreviewCache getInstance(Context context) {
        // The first caller's Context is kept; later arguments are ignored.
        if (instance != null) {
            return instance;
        }
        instance = new MessagePreviewCache(context);
        return instance;
    }

    /**
     * Returns a CharSequence containing a preview for a given conversation.
     * A preview consists of: [Name]: [Message]. The following rules are
     * applied when selecting the proper preview from the latest message:
     * - If the latest message is text only, it is used.
     * - If the latest message is an image, its file path is used, followed by
     *   its caption if it has one.
     * - If the image has no file, then the image media type is used.
     * - If the latest message is in a group chat and not sent by me, the
     *   contact name of the sender is prepended to the message.
     * - If the latest message is a location message, the preview will
     *   contain a URL to the location.
     * @param jid the JID of the conversation.
     * @return the preview for that conversation, or null if there is none.
     */
    public  CharSequence getPreview(String jid) {
        // Null or empty JIDs return an empty string and are never cached; the null return in the
        // javadoc only comes from a conversation with no matching row.
        if (jid == null || jid.length() == 0) {
            return "";
        }

        CharSequence value = null;

        // Cache hits, including cached nulls, skip the database entirely.
        if (previewCache.containsKey(jid)) {
            value = previewCache.get(jid);
        } else {
            Cursor cursor = null;
            SQLiteDatabase database = null;
            try {
                /* open database */
                database = store.openReadableDatabase();

                // The last two arguments order newest first and limit the result to one row, so
                // only the latest qualifying message is read; the column indexes used below follow
                // this projection.
                cursor = database.query(
                    "messages",
                    new String[] {
                        "data",
                        "key_from_me",
                        "remote_resource",
                        "media_wa_type",
                        "latitude",
                        "longitude",
                        "thumb_image",
                        "media_caption"
                    },
                    "key_remote_jid=? AND ((media_wa_type=0 AND data IS NOT NULL) OR " +
                        "media_wa_type=1 OR " +
                        "media_wa_type=5) AND " +
                        "status!=6 AND " +
                        "status!=-1",
                    new String[] { jid }, null, null,
                    "timestamp DESC", "1"
                );

                if (cursor != null && cursor.moveToFirst()) {
                    /* determine the preview */
                    String mediaType = cursor.getString(3);
                    // media_wa_type is read as a string and compared to "1" and "5"; the filter
                    // admits only types 0, 1 and 5, so type 0 rows take the text branch.
                    if (mediaType != null && "1".equals(mediaType)) {
                        /* blob data -> media*/
                        MediaData media = MediaQueries.deserializeMediaData(
                                cursor.getBlob(6));

                        /* caption */
                        String caption = cursor.getString(7);
                        CharSequence message = null;
                        if (caption != null) {
                            message = EmojiTextFormatter.sanitize(caption, 0);
                        }

                        // deserializeMediaData guarantees that a non-null media has a file;
                        // without one, only the image label is shown.
                        if (media != null) {
                            if (JidUtils.isGroup(jid)) {
                                // A key_from_me of 1 drops the sender prefix; otherwise the
                                // remote_resource JID is resolved to a name, giving e.g. "<name>:
                                // <image label>: /path/pic.jpg".
                                value = (
                                    (cursor.getInt(1) == 1) ? "" :
                                        contactCache.getDisplayName(
                                                cursor.getString(2), 0
                                        ) + ": "
                                    ) +
                                    context.getString(R.string.image) +
                                    ": " + media.file.getAbsolutePath();
                            } else {
                                value = context.getString(R.string.image) + ": " + media.file.getAbsolutePath();
                            }

                        } else {
                            value = context.getString(R.string.image);
                        }

                        /* append caption */
                        if (message != null) {
                            // The caption is appended in every image case, including the
                            // label-only one, giving e.g. "<image label>: <caption>".
                            value = value + ": " + message;
                        }
                    } else if (mediaType != null && "5".equals(mediaType)) {
                        /* location -> URL */
                        double lat = cursor.getDouble(4);
                        double lon = cursor.getDouble(5);

                        /* get location */
                        String location = context.getString(R.string.
                            location_url, lat, lon);
                        if (JidUtils.isGroup(jid)) {
                            value = ((
                                (cursor.getInt(1) == 1) ? "" :
                                    contactCache.getDisplayName(
                                        cursor.getString(2), 0
                                    ) + ": "
                                ) +
                                context.getString(R.string.
                                        location, location));
                        } else {
                            value = context.getString(R.string.location, location);
                        }
                    } else {
                        /* other text -> load name/message */
                        if (JidUtils.isGroup(jid)) {
                            // The label is null for my own messages and the sender's display name
                            // otherwise.
                            value = EmojiTextFormatter.sanitizeWithLabel(
                                (cursor.getInt(1) == 1) ? null :
                                    contactCache.getDisplayName(
                                        cursor.getString(2), 0
                                    ),
                                cursor.getString(0), 0
                            );
                        } else {
                            value =
                                EmojiTextFormatter.sanitize(
                                    cursor.getString(0), 0
                                );
                        }
                    }
                }
            } finally {
                // Closes the cursor and database whether or not a preview was built; an exception
                // from the query propagates before anything is cached.
                if (cursor != null) cursor.close();
                if (database != null) database.close();
            }

            previewCache.put(jid, value);
        }
        return value;
    }

    /**
     * Clears the contents of the cache.
     */
    public void clear() {
        previewCache.clear();
    }

}
