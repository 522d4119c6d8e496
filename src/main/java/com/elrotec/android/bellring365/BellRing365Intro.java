/*
 * Runs the startup screen as a chain of callbacks: it shows the app version, then takes the user
 * through a permission-consent dialog, the READ_PHONE_STATE runtime request and a privacy-consent
 * dialog before opening BellRing365Main. Each consent dialog is skipped when its boolean is
 * already stored true in the preference file named by R.string.key_pref_name. Cancelling the
 * permission dialog finishes the app. A denied permission still moves on to the privacy step. A
 * separate "INTRO_CHECK" preference file holds the policy-agreement flag through static accessors
 * that other screens call.
 */
package com.elrotec.android.bellring365;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.elrotec.android.bellring365.fragment.PermissionFragmentDialog;
import com.elrotec.android.bellring365.fragment.PrivacyFragmentDialog;
import com.elrotec.android.bellring365.util.AndroidUtil;
import com.elrotec.android.bellring365.util.LogUtil;

import java.util.ArrayList;

public class BellRing365Intro extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        bindUiEvent();

        //check privacy agree
        isPermissionAgreeDialog();
    }

    private void IntroInit() {
        //약관 동의 유무 확인
        String introChkeck = getPreferenceAgreePolicy(BellRing365Intro.this);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (introChkeck == "") {
                    Intent i = new Intent(BellRing365Intro.this, BellRing365Choice.class);
                    startActivity(i);

                } else {
                    Intent i = new Intent(BellRing365Intro.this, BellRing365Main.class);
                    startActivity(i);
                }
                finish();
            }
        }, 1000);
    }

    /**
     * Opens the main screen after a 1000 ms delay; the Handler is built on the thread running this
     * code, and finish() removes the intro from the back stack.
     */
    private void moveMain() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                Intent i = new Intent(BellRing365Intro.this, BellRing365Main.class);
                startActivity(i);
                finish();
            }
        }, 1000);
    }

    private void bindUiEvent() {
        TextView label_market_version = (TextView)findViewById(R.id.label_market_version);
        label_market_version.setText("v"+(AndroidUtil.getPackageVersion(this)));
    }

    /**
     * Static so other activities can read the flag with their own Context; it returns the default
     * when nothing has been stored.
     */
    public static String getPreferenceAgreePolicy(Context context) {
        SharedPreferences pref = context.getSharedPreferences("INTRO_CHECK", context.MODE_PRIVATE);
        return pref.getString("AGREE_POL", "");
    }

    public static void setPreferenceAgreePolicy(Context context) {
        SharedPreferences pref = context.getSharedPreferences("INTRO_CHECK", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // apply() writes to disk in the background, but later reads through SharedPreferences in
        // the same process see the new value at once.
        editor.putString("AGREE_POL", "CHECK");
        editor.apply();
    }

    //Permission Dialog
    private void savePermissionConsent(boolean consentStatus)
    {
        // Both consent flags share this preference file under different resource-named keys, and
        // each read defaults to false.
        SharedPreferences pref = getSharedPreferences(getString(R.string.key_pref_name), MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(getString(R.string.key_permission_consent_data), consentStatus);
        editor.apply();
    }

    private boolean getPermissionConsent()
    {
        SharedPreferences pref = getSharedPreferences(getString(R.string.key_pref_name), MODE_PRIVATE);
        return pref.getBoolean(getString(R.string.key_permission_consent_data), false);
    }

    //Privacy Agree Dialog
    private void savePrivacyConsent(boolean consentStatus)
    {
        SharedPreferences pref = getSharedPreferences(getString(R.string.key_pref_name), MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(getString(R.string.key_privacy_consent_data), consentStatus);
        editor.apply();
    }

    private boolean getPrivacyConsent()
    {
        SharedPreferences pref = getSharedPreferences(getString(R.string.key_pref_name), MODE_PRIVATE);
        return pref.getBoolean(getString(R.string.key_privacy_consent_data), false);
    }
    //get   개인정보 접근 권한 동의
    //set   개인정보 접근 권한 동의 처리
    private void isPermissionAgreeDialog()
    {
        // When no permission consent is stored, the dialog decides the next step: cancel finishes
        // the activity, and consent stores true and then requests the permission. Otherwise the
        // request runs directly.
        if(getPermissionConsent() == false)
        {
            PermissionFragmentDialog permissionFragmentDialog = PermissionFragmentDialog.getInstance();
            permissionFragmentDialog.show(getSupportFragmentManager(), PermissionFragmentDialog.TAG);
            permissionFragmentDialog.setDialogPermissionButtonEvent(new PermissionFragmentDialog.OnPermissionButtonEvent() {
                @Override
                public void OnCancleButtonEvent() {finish();}

                @Override
                public void OnConsentButtonEvent() {savePermissionConsent(true);checkPermission();}
            });
        }
        else
        {
            checkPermission();
        }
    }

    private void checkPermission()
    {
        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {LogUtil.d("Permission onPermissionGranted");privacyAction();}

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {LogUtil.d("Permission Denied\n" + deniedPermissions.toString());privacyAction();}
        };

        // TedPermission shows the denied-message resource when the user refuses, then calls one of
        // the two listener methods.
        new TedPermission(this).setPermissionListener(permissionListener).setDeniedMessage(getString(R.string.message_permission_denied_phone_state)).setPermissions(android.Manifest.permission.READ_PHONE_STATE).check();
    }

    private void privacyAction()
    {
        // Show privacy agree dialog
        if(getPrivacyConsent() == false)
        {
            // moveMain runs only after the dialog reports completion, so the main screen never
            // opens before privacy consent is stored.
            PrivacyFragmentDialog privacyFragmentDialog = PrivacyFragmentDialog.getInstance();
            privacyFragmentDialog.show(getSupportFragmentManager(), PrivacyFragmentDialog.TAG);
            privacyFragmentDialog.setDialogPrivacyConsent(new PrivacyFragmentDialog.OnPrivacyConsent() {
                @Override
                public void OnCompletePrivacyConsent()
                {
                    savePrivacyConsent(true);
                    moveMain();
                }
            });
        }
        else
        {
            moveMain();
        }
    }

}
