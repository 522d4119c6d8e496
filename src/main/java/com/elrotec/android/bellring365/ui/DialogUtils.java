/*
 * Static helpers for alert dialogs: one method shows a dialog whose single positive button closes
 * it, and another dismisses a dialog if it is up.
 */
package com.elrotec.android.bellring365.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class DialogUtils {

    /**
     * Resolves the three string resource ids in the context and passes the texts to the String
     * overload.
     */
    public static void showDialog(Context context, int title, int message, int button) {
        showDialog(context, context.getString(title), context.getString(message), context.getString(button));
    }

    /**
     * A dialog whose one button dismisses it.
     */
    public static void showDialog(Context context, String title, String message, String button) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null)
                .show();
    }

    public static void closeDialog(Dialog dialog) {
        // Does nothing for null or for a dialog that is already hidden, so callers may call it
        // more than once.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
