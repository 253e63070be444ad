/*
 * Builds and shows one-button alert dialogs from resource ids or from text. The int-id overloads
 * resolve strings through the Context and pass them to two builders. One is an error style with an
 * alert icon, a fixed title and a close button; the other is a titled info style with an OK
 * button.
 */
package com.galtanix.commons.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import com.galtanix.commons.ResourceIds;

public class DialogHelper {

    public static AlertDialog showMessage(Context context, int resId) {
        // Despite the name, plain messages use the error builder, so they get the alert icon and
        // the commons_oops title.
        return showErrorMessage(context, context.getString(resId), null);
    }

    public static AlertDialog showTitledMessage(Context context, int aTitleResId, int resId) {
        return showTitledMessage(context, context.getString(aTitleResId), context.getString(resId), null);
    }

    public static AlertDialog showMessage(Context context, int resId, final DialogInterface.OnClickListener aListener) {
        return showErrorMessage(context, context.getString(resId), aListener);
    }

    public static AlertDialog showErrorMessage(Context context, CharSequence msg) {
        return showErrorMessage(context, msg, null);
    }

    /**
     * The dialog is shown before it is returned, so callers get an already visible dialog they can
     * dismiss or inspect.
     */
    public static AlertDialog showErrorMessage(Context context, CharSequence msg, final DialogInterface.OnClickListener aListener) {
        AlertDialog.Builder aDialog = new AlertDialog.Builder(context);
        aDialog.setIcon(android.R.drawable.ic_dialog_alert);
        aDialog.setMessage(msg);
        aDialog.setNeutralButton(ResourceIds.StringIds.commons_close, aListener);
        aDialog.setTitle(ResourceIds.StringIds.commons_oops);
        // Cancelling with Back is passed to the listener as a BUTTON_NEUTRAL click, so callers get
        // the same callback whether the user taps Close or backs out; with no listener, both paths
        // just dismiss.
        if (aListener != null) {
            aDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    aListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                }
            });
        }
        return aDialog.show();

    }

    public static AlertDialog showTitledMessage(Context context, CharSequence title, CharSequence msg, final DialogInterface.OnClickListener aListener) {
        AlertDialog.Builder aDialog = new AlertDialog.Builder(context);
        aDialog.setIcon(android.R.drawable.ic_dialog_info);
        aDialog.setMessage(msg);
        aDialog.setNeutralButton(android.R.string.ok, aListener);
        aDialog.setTitle(title);
        // Same cancel forwarding as the error dialog.
        if (aListener != null) {
            aDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    aListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                }
            });
        }
        return aDialog.show();
    }
}
