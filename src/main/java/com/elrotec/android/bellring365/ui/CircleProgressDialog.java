/*
 * Shows one progress dialog with the circle_progress layout for the whole app through a single
 * shared instance. show replaces any dialog still on screen and closeDialog hides it, so callers
 * wrap a long task between the two calls.
 */
package com.elrotec.android.bellring365.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.elrotec.android.bellring365.R;

public class CircleProgressDialog {

    private static final String TAG = "[CircleProgressDialog]";
    private Dialog dialog;
    /**
     * Created eagerly, and the private constructor leaves getInstance as the only way to reach it,
     * so every screen shares this one dialog slot.
     */
    private static CircleProgressDialog circleProgressDialog = new CircleProgressDialog();

    private CircleProgressDialog() {
    }

    public static CircleProgressDialog getInstance() {
        return circleProgressDialog;
    }

    public void show(Context context) {

        try {
            if (context == null)
                return;

            // Dismisses the previous dialog first, so repeated show calls leave at most one of
            // them visible.
            clearDialog();

            Dialog dialog = new Dialog(context);
            Window window = dialog.getWindow();
            if (window == null)
                return;

            Context ctx = window.getContext();
            if (ctx == null)
                return;

            ctx.setTheme(R.style.alert_dialog_style);
            dialog.setContentView(R.layout.circle_progress);
            dialog.show();

            this.dialog = dialog;
        } catch (Exception e) {
            clearDialog();
        }

    }

    private void clearDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Drops the reference too, so the closed dialog does not keep its screen alive.
     */
    public void closeDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = null;
    }
}
