/*
 * Resolves phone numbers to contacts through the ContactsContract provider. lookupContactUri turns
 * a number into a contact lookup URI. findContactId and getDisplayName query that URI for the
 * contact id or the name. loadPhoto builds a contact URI from the id, caches it per number and
 * decodes the contact's photo stream.
 */
package com.galtanix.commons.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;

import com.galtanix.commons.util.StreamUtils;

import java.io.InputStream;

class ContactsContractResolver extends ContactLookup {

    private Context context;

    public ContactsContractResolver(Context context) {
        this.context = context;
    }

    @Override
    public Bitmap loadPhoto(String phoneNumber, Bitmap defaultBitmap) {
        // A null or empty number skips every query and returns defaultBitmap unchanged.
        if (phoneNumber != null && phoneNumber.length() > 0) {
            Uri uri = null;
            if (uriCache.containsKey(phoneNumber)) {
                uri = uriCache.get(phoneNumber);
            } else {
                // Costs two provider queries, one for the lookup key and one for the id; -1 means
                // either step found nothing, and the resulting null is cached so the number is not
                // looked up again.
                int id = findContactId(phoneNumber);
                if (id != -1) {
                    uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
                }
                uriCache.put(phoneNumber, uri);
            }
            if (uri != null) {
                InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context
                        .getContentResolver(), uri);
                if (input != null) {
                    // The bitmap is replaced only when the contact has a photo stream; otherwise
                    // the caller's default is returned.
                    defaultBitmap = BitmapFactory.decodeStream(input);
                    StreamUtils.closeQuietly(input);
                }
            }
        }
        return defaultBitmap;
    }

    @Override
    public String getDisplayName(String phone) {
        String ret = null;
        Cursor c = null;
        // The URI cache is not used here, so each call runs two queries: the phone lookup, then
        // the name query.
        Uri uri = lookupContactUri(phone);
        if (uri == null) {
            return null;
        }
        try {
            c = context.getContentResolver().query(uri, new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
            if (c != null && c.moveToFirst()) {
                ret = c.getString(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    public Uri lookupContactUri(String phoneNumber) {
        // Encoding stops characters such as '+', '/' or '#' in the number from being read as URI
        // syntax; for example "+1 555/0100" stays a single path segment.
        Uri baseUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor c = null;
        try {
            c = context.getContentResolver().query(baseUri, new String[] { PhoneLookup.LOOKUP_KEY }, null, null, null);
            if (c == null) {
                return null;
            }
            if (c.moveToFirst() && !c.isNull(0)) {
                String lookup = c.getString(0);
                return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookup);
            } else {
                return null;
            }
        } catch (IllegalArgumentException e) {
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public int findContactId(String phoneNumber) {
        Uri baseUri = lookupContactUri(phoneNumber);
        if (baseUri == null) {
            return -1;
        }
        Cursor c = null;
        try {
            c = context.getContentResolver().query(baseUri, new String[] { ContactsContract.Contacts._ID }, null, null, null);
            if (c == null) {
                return -1;
            }
            if (c.moveToFirst() && !c.isNull(0)) {
                return c.getInt(0);
            } else {
                return -1;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

}
