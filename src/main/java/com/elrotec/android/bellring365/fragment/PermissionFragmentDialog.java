/*
 * Shows a frameless permission-consent dialog that explains phone, storage and system-setting
 * access in HTML-formatted text, and reports the button choice to a listener. The host sets the
 * listener with setDialogPermissionButtonEvent. Either button calls its own callback, if a
 * listener is set, and then dismisses. Back finishes the host activity instead of closing only the
 * dialog, and the window width is fixed at 90 percent of the display.
 */
package com.elrotec.android.bellring365.fragment;

import android.app.Dialog;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elrotec.android.bellring365.R;

public class PermissionFragmentDialog extends DialogFragment implements View.OnClickListener {
    public static final String TAG = PermissionFragmentDialog.class.getSimpleName();

    /**
     * Optional listener kept in a plain field, so it is not restored when the fragment is
     * recreated and must be set again.
     */
    private OnPermissionButtonEvent onPermissionButtonEvent;


    public static PermissionFragmentDialog getInstance() {
        return new PermissionFragmentDialog();
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog returns null when the fragment is not shown as a dialog, so the animation step
        // is skipped.
        if (getDialog() == null) {
            return;
        }

        Window window = getDialog().getWindow();
        window.setWindowAnimations(R.style.dialog_animation_fade);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.dialog_custom);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.dialog_fragment_permission, viewGroup);

        // FROM_HTML_MODE_LEGACY only exists from API 24; older devices use the one-argument form,
        // which gives the same legacy parsing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((TextView)view.findViewById(R.id.txt_permission_phone)).setText(Html.fromHtml(getString(R.string.message_dialog_permission_phone_title),Html.FROM_HTML_MODE_LEGACY));
            ((TextView)view.findViewById(R.id.txt_permission_storage)).setText(Html.fromHtml(getString(R.string.message_dialog_permission_storage_title),Html.FROM_HTML_MODE_LEGACY));
            ((TextView)view.findViewById(R.id.txt_permission_system)).setText(Html.fromHtml(getString(R.string.message_dialog_permission_system_title),Html.FROM_HTML_MODE_LEGACY));
        }
        else {
            ((TextView)view.findViewById(R.id.txt_permission_phone)).setText(Html.fromHtml(getString(R.string.message_dialog_permission_phone_title)));
            ((TextView)view.findViewById(R.id.txt_permission_storage)).setText(Html.fromHtml(getString(R.string.message_dialog_permission_storage_title)));
            ((TextView)view.findViewById(R.id.txt_permission_system)).setText(Html.fromHtml(getString(R.string.message_dialog_permission_system_title)));
        }

        view.findViewById(R.id.btn_close).setOnClickListener(this);
        view.findViewById(R.id.btn_consent).setOnClickListener(this);

        // Uses the dialog made in onCreateDialog before this view; a 1080-pixel-wide display, for
        // example, gives a width of 972 pixels, with the height following the content.
        WindowManager wm = getDialog().getWindow().getWindowManager();
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        getDialog().getWindow().setLayout((int)((double)size.x * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back finishes the whole activity rather than just closing this dialog.
        return new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed() {
                getActivity().finish();
            }
        };
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_close) {
            // The callback runs before dismiss, while the dialog is still attached.
            if (onPermissionButtonEvent != null) {
                onPermissionButtonEvent.OnCancleButtonEvent();
            }
            dismiss();
        }
        else if (view.getId() == R.id.btn_consent) {
            if (onPermissionButtonEvent != null) {
                onPermissionButtonEvent.OnConsentButtonEvent();
            }
            dismiss();
        }
    }

    public void setDialogPermissionButtonEvent(OnPermissionButtonEvent onPermissionButtonEvent) {
        this.onPermissionButtonEvent = onPermissionButtonEvent;
    }

    public interface OnPermissionButtonEvent {
        void OnConsentButtonEvent();
        void OnCancleButtonEvent();
    }
}
