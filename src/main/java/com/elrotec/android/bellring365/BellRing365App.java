package com.elrotec.android.bellring365;

import android.app.Application;
import android.os.Build;
import android.os.Environment;

public class BellRing365App extends Application {

    /**
     * From Android 10 (API 29) on, sounds are saved and found through MediaStore.
     */
    public static boolean isScopedStorageMode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * The platform's legacy external storage flag; it exists from API 29 on and is false before.
     */
    public static boolean isExternalStorageLegacy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Environment.isExternalStorageLegacy();
        }
        return false;
    }
}
