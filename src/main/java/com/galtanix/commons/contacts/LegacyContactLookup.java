/*
 * Resolves phone numbers to people through the older android.provider.Contacts API; getInstance
 * uses it for lower API levels or when the SDK string cannot be parsed. lookupContactUri maps a
 * number to a People URI. loadPhoto caches that URI and passes it to the platform photo loader,
 * and getDisplayName queries it for a name.
 */
package com.galtanix.commons.contacts;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts;

import com.galtanix.commons.ResourceIds;

class LegacyContactLookup extends ContactLookup {

    private Context context;

    public LegacyContactLookup(Context context) {
        this.context = context;
    }

    @Override
    public Bitmap loadPhoto(String phoneNumber, Bitmap defaultBitmap) {
        if (phoneNumber != null && phoneNumber.length() > 0) {
            Uri uri;
            if (uriCache.containsKey(phoneNumber)) {
                uri = uriCache.get(phoneNumber);
            } else {
                // One query per new number; a null result is cached too, so a number without a
                // contact is not queried again.
                uri = lookupContactUri(phoneNumber);
                uriCache.put(phoneNumber, uri);
            }
            if (uri != null) {
                // Once a contact is found, the caller's default is always replaced, and a contact
                // without a photo yields the commons_placeholder drawable instead.
                defaultBitmap = Contacts.People.loadContactPhoto(context, uri, ResourceIds.DrawableIds.commons_placeholder, null);
            }
        }
        return defaultBitmap;
    }

    public Uri lookupContactUri(String phoneNumber) {
        Uri baseUri = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(phoneNumber));
        Cursor c = null;
        try {
            c = context.getContentResolver().query(baseUri, new String[] { Contacts.Phones.PERSON_ID }, null, null, null);
            if (c == null) {
                return null;
            }
            if (c.moveToFirst() && !c.isNull(0)) {
                // The PERSON_ID of the first matching phone row picks the person; for example, id
                // 42 gives People.CONTENT_URI with "42" appended.
                return Uri.withAppendedPath(Contacts.People.CONTENT_URI, String.valueOf(c.getInt(0)));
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

    @Override
    public String getDisplayName(String phone) {
        String ret = null;
        Cursor c = null;
        // Each call repeats the phone lookup, because the URI cache is not consulted here.
        Uri uri = lookupContactUri(phone);
        if (uri == null) {
            return null;
        }
        try {
            c = context.getContentResolver().query(uri, new String[] { Contacts.ContactMethods.NAME }, null, null, null);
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

}
