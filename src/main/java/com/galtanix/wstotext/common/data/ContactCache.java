/*
 * Resolves display names and avatar bitmaps for JIDs through a lazily created singleton.
 * getDisplayName memoizes results in a static table. For group chats it consults getSubject, which
 * reads the message store database, and for everything else it uses the contact lookup. getAvatar
 * checks an optional avatar folder, then the profile pictures folder, then falls back to the
 * supplied group bitmap or a contact photo. clear empties only the name table; avatars are read
 * from disk on every call.
 */
package com.galtanix.wstotext.common.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.galtanix.commons.contacts.ContactLookup;
import com.galtanix.commons.emoji.EmojiTextFormatter;
import com.galtanix.wstotext.R;

import java.io.File;
import java.util.Hashtable;

/**
 * Represents a cache used to obtain display names and avatars for JIDs (phone
 * numbers or group chat IDs).
 */
public class ContactCache {

    /**
     * Created on the first getInstance call and returned by every later call, so the Context
     * passed by the first caller is the one kept.
     */
    private static ContactCache instance;

    /**
     * Static, so names are shared by every caller until clear is called; keys are full JIDs
     * including the domain.
     */
    private static final Hashtable<String, String> nameCache = new Hashtable<String, String>();

    private Context context;

    /**
     * Looks up contact names and photos.
     */
    private ContactLookup nameResolver;
    
    /**
     * The location of the WhatsApp Plus avatars, if present.
     */
    private File avatarsDir;

    /**
     * The location of the WhatsApp profile pictures.
     */
    private final File profilePicturesDir = new File(
            Environment.getExternalStorageDirectory(),
            "WhatsApp/Profile Pictures");

    /**
     * Initializes a ContactCache using the given Context.
     * @param context the Context to use.
     */
    private ContactCache(Context context) {
        this.context = context;
        nameResolver = ContactLookup.getInstance(this.context);
        
        File file = new File(
        		Environment.getExternalStorageDirectory(),
                "WhatsApp/PLUS/DataApp/files/Avatars");
        
        // The avatar folder is probed only once, here; if it appears later, getAvatar keeps
        // skipping it for the life of this instance.
        if (file.exists()) {
        	avatarsDir = file;
        }
    }

    /**
     * Returns an instance of this class.
     * @param context the Context to be associated with this cache.
     */
    public synchronized static ContactCache getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        instance = new ContactCache(context);
        return instance;
    }


    /**
     * @param jid a JID.
     * @param contactBmp a bitmap to use if the JID belongs to a contact and
     *                   no avatar is found.
     * @param groupBmp a bitmap to use if the JID belongs to a group and no
     *                 avatar is found.
     * @return a bitmap for a given JID.
     */
    public Bitmap getAvatar(String jid, Bitmap contactBmp, Bitmap groupBmp){

    	// Avatar files are named by the full JID plus ".j" and returned at their stored size; any
    	// failure here falls through to the profile picture lookup.
    	if (avatarsDir != null) {
        	try{
        		File file = new File(
        						avatarsDir, jid + ".j");
            
	            if(file.exists()) {
	                return BitmapFactory.decodeFile(file.getAbsolutePath());
	            }
	        } catch(Exception e) {}
		}
        
        try {
            File file = new File(
                profilePicturesDir,
                JidUtils.stripDomain(jid) + ".jpg");
            
            if(file.exists())  {
                return Bitmap.createScaledBitmap(
                    BitmapFactory.decodeFile(file.getAbsolutePath()), 96, 96, true);
            }
        } catch(Exception e) {}

        // Group JIDs never reach the contact lookup; for other JIDs the lookup receives the bare
        // number with contactBmp as its fallback.
        return (JidUtils.isGroup(jid))
            ? groupBmp : nameResolver.loadPhoto(
            	JidUtils.stripDomain(
            			jid), contactBmp
            ); 

    }

    /**
     * Returns the subject for a group chat.
     * - If the chat has a subject set, that subject is used.
     * - Otherwise, the data of the most recent message with status 6 is used.
     * - If there is no such message, or the message store is not ready,
     *   null is returned.
     * @param jid the JID of the group chat.
     * @return the subject of the group, or null.
     */
    public  String getSubject(String jid) {
        Cursor cursor = null;
        SQLiteDatabase database = null;
        MessageStore store = MessageStore.getInstance();

        // Returns null without opening the database when the store is not ready, which makes
        // getDisplayName build the creator-based name instead.
        if (!store.isReady()) {
            return null;
        }

        try {
            database = store.openReadableDatabase();

            try {
                cursor = database.query(
                    "chat_list",
                    new String[] {"subject"},
                    "key_remote_jid=?",
                    new String[] { jid }, null, null, null
                );

                // A NULL subject, a missing row or a query error all drop through to the messages
                // query below; the inner finally closes this cursor first so the variable can be
                // reused.
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            } catch(Exception e) {
                /* fall back to the messages table */
            } finally {
                if(cursor != null) cursor.close();
            }

            // Takes the newest row with status 6 and non-null data; the limit is written into the
            // ORDER BY text because this query overload has no limit argument.
            cursor = database.query(
                "messages",
                new String[] {"data"},
                "key_remote_jid=? AND status=6 AND data IS NOT NULL",
                new String[] { jid }, null, null,
                "timestamp DESC LIMIT 1"
            );
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } finally {
            // Runs on every return path above, so the cursor and the database handle are closed
            // even when a value was found.
            if(cursor != null) cursor.close();
            if(database != null) database.close();
        }

        return null;
    }

    /**
     * Returns a display name for the given JID.
     * The name is determined in the following manner:
     * 1) If the JID is a group chat with a subject, the subject is used.
     * 2) Otherwise, for a group chat, the name is built from the creator's
     *    contact name (or the creator part of the JID) and the group
     *    timestamp.
     * 3) For any other JID, the contact name is used, or the JID without its
     *    domain if there is no contact name.
     * Names are cached.
     * @param jid the JID to lookup.
     * @param emojiHandling passed on to the emoji formatter for group subjects.
     * @return a display name.
     */
    public  String getDisplayName(String jid, int emojiHandling) {
        String name = "";

        if(jid == null || jid.length() == 0) {
            return name;
        }

        // A cached name is returned without checking the database again, so a group whose subject
        // changes keeps its old name until clear is called.
        if (nameCache.containsKey(jid)) {
            return nameCache.get(jid);
        }

        if (JidUtils.isGroup(jid)) {
            /* get the subject */
            String subject = getSubject(jid);
            if (subject != null) {
                name = EmojiTextFormatter.sanitize(subject, emojiHandling).toString();
            } else {
                /* try to get creator */
                String creator = nameResolver.getDisplayName(
                    JidUtils.getGroupCreator(jid)
                );

                if (creator == null || creator.length() == 0) {
                    creator = JidUtils
                        .getGroupCreator(jid);
                }
                String timestamp = JidUtils
                    .getGroupTimestamp(jid);

                name = context.getString(R.string.group, creator, timestamp);
            }

        } else {
            name = nameResolver.getDisplayName(
                JidUtils.stripDomain(jid)
            );
            // Non-group JIDs fall back to the number without its domain, so the name cached on
            // this path is never null.
            if (name == null || name.length() == 0) {
                name = JidUtils.stripDomain(jid);
            }
        }
        nameCache.put(jid, name);
        return name;
    }

    /**
     * Clears the contents of the cache.
     */
    public void clear() {
        nameCache.clear();
    }
}
