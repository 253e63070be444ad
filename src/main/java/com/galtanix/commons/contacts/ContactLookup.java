/*
 * Picks the contacts backend for the device API level once per process, and exposes photo and
 * display-name lookup by phone number through it; the number-to-contact-URI cache is shared by
 * both backends.
 */
package com.galtanix.commons.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import java.util.HashMap;

public abstract class ContactLookup {

    private static ContactLookup instance;

    /**
     * A key mapped to null records a number with no contact, so that number is not queried again.
     */
    protected static final HashMap<String, Uri> uriCache = new HashMap<String, Uri>();
    private static final HashMap<String, String> nameCache = new HashMap<String, String>();

    /**
     * The first Context passed wins; later calls return the same instance and ignore their
     * argument. An SDK string that cannot be parsed falls through to the legacy backend.
     */
    public static synchronized ContactLookup getInstance(Context context) {
        if (instance != null) {
            return instance;
        }

        try {
            int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
            if (sdkVersion >= Build.VERSION_CODES.ECLAIR) {
                instance = new ContactsContractResolver(context);
                return instance;
            }
        } catch (NumberFormatException e) {
            // Do nothing
        }

        instance = new LegacyContactLookup(context);
        return instance;
    }

    public abstract Bitmap loadPhoto(String phoneNumber, Bitmap defaultBitmap);

    public abstract String getDisplayName(String phone);
}
