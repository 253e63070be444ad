/*
 * Starts an ACTION_VIEW activity for a URI given as a String or a Uri, and logs instead of
 * throwing when no app can handle it.
 */
package com.galtanix.commons.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class IntentHelper {

    private static final String LOG_TAG = "IntentHelper";

    public static void startViewIntent(Activity activity, Uri uri) {
        try {
            Intent aIntent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK lets the viewer start in a task of its own; CLEAR_TOP clears activities
            // above an instance of it that is already running.
            aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(aIntent);
        } catch (ActivityNotFoundException e) {
            // The user is not told; only the log records the missing handler.
            Log.e(LOG_TAG, e.toString(), e);
        }
    }

    public static void startViewIntent(Activity activity, String uri) {
        startViewIntent(activity, Uri.parse(uri));
    }
}
