/*
 * Static lookups of app and device facts: the installed version name, the package name, the
 * phone's line number and the secure Android id. Two of them turn failure into null after logging
 * it through LogUtil.
 */
package com.elrotec.android.bellring365.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

public class AndroidUtil {

    public static String getPackageVersion(Context context) {
        try {
            // Flag 0 asks for no extra package info, only versionName is read; returns null if the
            // package lookup fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(e);
            return null;
        }
    }

    public static String getPackagePkgName(Context context) {
        return context.getPackageName();
    }

    /**
     * The line number the phone knows, or null when there is none or READ_PHONE_STATE is not granted.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getPhoneNum(Context context) {
        // The permission is checked first, so getLine1Number is never reached without
        // READ_PHONE_STATE.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getLine1Number();
        } catch (Exception e) {
            // Any failure in the service lookup or the number read is logged and reported as null,
            // not thrown.
            LogUtil.e(e);
            return null;
        }
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        // Reads the platform's per-device ANDROID_ID from secure settings; the lint warning about
        // hardware ids is suppressed above.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
