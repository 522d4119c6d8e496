/*
 * Shows a consent dialog with four checkboxes: one for all, and one each for the service terms,
 * privacy and permissions. onCheckedChanged keeps the all box in step with the other three,
 * clickable rows forward to their checkbox, and two buttons open the terms or privacy page in
 * BellRing365ToS with its URL in the INTENT_WEB_MOVE_URL extra. Close succeeds only when the three
 * single boxes are checked; it then calls the listener set through setDialogPrivacyConsent, if
 * there is one, and dismisses. Back finishes the host activity.
 */
package com.elrotec.android.bellring365.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.elrotec.android.bellring365.BellRing365ToS;
import com.elrotec.android.bellring365.R;

public class PrivacyFragmentDialog extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    public static final String TAG = PrivacyFragmentDialog.class.getSimpleName();
    /**
     * Optional listener kept in a plain field; it is lost if the fragment is recreated and must be
     * set again.
     */
    private OnPrivacyConsent onPrivacyConsent;

    private CheckBox checkboxAllConsent;
    private CheckBox checkboxServiceConsent;
    private CheckBox checkboxPrivacyConsent;
    private CheckBox checkboxPermissionConsent;


    public static PrivacyFragmentDialog getInstance() {
        return new PrivacyFragmentDialog();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() == null) {
            return;
        }

        Window window = getDialog().getWindow();
        window.setWindowAnimations(R.style.dialog_animation_fade);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the app theme rather than a dialog theme, with no frame.
        setStyle(STYLE_NO_FRAME, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.dialog_fragment_privacy, viewGroup);


        checkboxAllConsent = (CheckBox)view.findViewById(R.id.checkbox_all_consent);
        checkboxAllConsent.setOnCheckedChangeListener(this);
        checkboxServiceConsent = (CheckBox)view.findViewById(R.id.checkbox_service_consent);
        checkboxServiceConsent.setOnCheckedChangeListener(this);
        checkboxPrivacyConsent = (CheckBox)view.findViewById(R.id.checkbox_privacy_consent);
        checkboxPrivacyConsent.setOnCheckedChangeListener(this);
        checkboxPermissionConsent = (CheckBox)view.findViewById(R.id.checkbox_permission_consent);
        checkboxPermissionConsent.setOnCheckedChangeListener(this);

        // The whole row takes clicks, not just the box; onClick turns each row click into a click
        // on its checkbox.
        view.findViewById(R.id.layout_checkbox_all_consent).setOnClickListener(this);
        view.findViewById(R.id.layout_checkbox_service_consent).setOnClickListener(this);
        view.findViewById(R.id.layout_checkbox_privacy_consent).setOnClickListener(this);
        view.findViewById(R.id.layout_checkbox_permission_consent).setOnClickListener(this);

        view.findViewById(R.id.btn_service).setOnClickListener(this);
        view.findViewById(R.id.btn_privacy).setOnClickListener(this);

        view.findViewById(R.id.btn_close).setOnClickListener(this);

        // The no-title request is made on the window before DialogFragment sets this view as the
        // dialog's content, which happens after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent background, so only the inflated layout is drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back finishes the whole activity instead of closing only this dialog.
        return new android.app.Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed() {
                getActivity().finish();
            }
        };
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_service) {
            // Both links open BellRing365ToS under the same extra key, each with a different URL
            // resource, and leave this dialog open behind it.
            Intent intent = new Intent(getActivity(), BellRing365ToS.class);
            intent.putExtra("INTENT_WEB_MOVE_URL", getActivity().getString(R.string.use_agree_url));
            startActivity(intent);
        }
        else if (view.getId() == R.id.btn_privacy) {
            Intent intent = new Intent(getActivity(), BellRing365ToS.class);
            intent.putExtra("INTENT_WEB_MOVE_URL", getActivity().getString(R.string.privacy_agreement_url));
            startActivity(intent);
        }
        else if (view.getId() == R.id.btn_close) {
            // The all box is not read here, only the three boxes it mirrors; for example, with
            // service and privacy checked but permission not, the toast shows and the dialog
            // stays.
            if (checkboxServiceConsent.isChecked() == true && checkboxPrivacyConsent.isChecked() == true && checkboxPermissionConsent.isChecked() == true) {
                if (onPrivacyConsent != null) {
                    onPrivacyConsent.OnCompletePrivacyConsent();
                }
                dismiss();
            }
            else {
                Toast.makeText(getActivity(), getString(R.string.toast_dialog_privacy_check), Toast.LENGTH_SHORT).show();
            }
        }
        else if (view.getId() == R.id.layout_checkbox_all_consent) {
            // performClick toggles the box and fires onCheckedChanged, just as a tap on the box
            // would.
            checkboxAllConsent.performClick();
        }
        else if (view.getId() == R.id.layout_checkbox_service_consent) {
            checkboxServiceConsent.performClick();
        }
        else if (view.getId() == R.id.layout_checkbox_privacy_consent) {
            checkboxPrivacyConsent.performClick();
        }
        else if (view.getId() == R.id.layout_checkbox_permission_consent) {
            checkboxPermissionConsent.performClick();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
        // The all-consent box sets the three boxes; a change of a single box sets the all-consent
        // box to whether all three are checked, without its listener, so the others stay as they are.
        if (compoundButton.getId() == R.id.checkbox_all_consent) {
            if (isCheck) {
                // Each setChecked fires onCheckedChanged again for that box. That call sets the
                // all-consent box in the branch below, which ends matching the three boxes.
                checkboxServiceConsent.setChecked(true);
                checkboxPrivacyConsent.setChecked(true);
                checkboxPermissionConsent.setChecked(true);
            }
            else {
                // Unchecking all clears every box; each of these calls reaches the else branch,
                // which keeps the all box unchecked.
                checkboxServiceConsent.setChecked(false);
                checkboxPrivacyConsent.setChecked(false);
                checkboxPermissionConsent.setChecked(false);
            }
        }
        else {
            // Example: with all four boxes checked, unchecking privacy sets the all box to false
            // here; with its listener attached, that change would also clear service and
            // permission.
            checkboxAllConsent.setOnCheckedChangeListener(null);
            checkboxAllConsent.setChecked(checkboxServiceConsent.isChecked() && checkboxPrivacyConsent.isChecked() && checkboxPermissionConsent.isChecked());
            checkboxAllConsent.setOnCheckedChangeListener(this);
        }
    }

    /**
     * If this is never called, close still dismisses once the boxes are checked, but no completion
     * is reported.
     */
    public void setDialogPrivacyConsent(OnPrivacyConsent onPrivacyConsent) {
        this.onPrivacyConsent = onPrivacyConsent;
    }

    public interface OnPrivacyConsent {
        void OnCompletePrivacyConsent();
    }
}
