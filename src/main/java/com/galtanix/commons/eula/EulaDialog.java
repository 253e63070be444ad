/*
 * Shows a licence text until it is accepted and remembers acceptance in the default
 * SharedPreferences under a key. ensureAccepted returns true at once when the flag is stored.
 * Otherwise it opens a dialog with EULA.txt from the assets and returns false without waiting for
 * an answer. Accepting stores the flag, while declining or cancelling finishes the activity.
 */
package com.galtanix.commons.eula;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import com.galtanix.commons.ResourceIds;
import com.galtanix.commons.util.StreamUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class EulaDialog {
    /**
     * Reads the asset as UTF-8 line by line and ends every line with '\n', the last one included.
     * An IOException yields an empty message. The reader is closed on success, on IOException, and
     * on any other throwable before it is rethrown.
     */
    private static CharSequence readEulaText(Context c) {
        CharSequence text;
        BufferedReader reader = null;
        try {
            AssetManager assets = c.getAssets();
            reader = new BufferedReader(new InputStreamReader(assets.open("EULA.txt"), "UTF-8"), 8192);
            StringBuilder sb = new StringBuilder(4096);
            while (true) {
                String s = reader.readLine();
                if (s == null) break;
                sb.append(s).append('\n');
            }
            text = sb;
        } catch (IOException unused) {
            text = "";
        } catch (Throwable th) {
            StreamUtils.closeQuietly(reader);
            throw th;
        }
        StreamUtils.closeQuietly(reader);
        return text;
    }

    /**
     * The return value reflects only the flag stored at call time. An acceptance given in the
     * dialog is seen only by later calls.
     */
    public static boolean ensureAccepted(final Activity activity, final String key) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs.getBoolean(key, false)) return true;
        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
        ad.setIcon(android.R.drawable.ic_dialog_info);
        ad.setMessage(readEulaText(activity));
        ad.setTitle(ResourceIds.StringIds.commons_license);
        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                exitActivity(activity);
            }
        });
        ad.setNegativeButton(ResourceIds.StringIds.commons_decline, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                exitActivity(activity);
            }
        });
        ad.setPositiveButton(ResourceIds.StringIds.commons_accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // commit writes synchronously, so the flag is stored before this listener returns.
                markAccepted(prefs, key);
            }
        });
        ad.show();
        return false;
    }

    public static boolean ensureAccepted(Activity activity) {
        return ensureAccepted(activity, "commons_eula_accept");
    }

    private static void markAccepted(SharedPreferences prefs, String key) {
        prefs.edit().putBoolean(key, true).commit();
    }

    private static void exitActivity(Activity activity) {
        activity.finish();
    }
}
