/*
 * Holds the external storage root path, read once when the class is first loaded.
 */
package com.elrotec.android.bellring365.data;

import android.os.Environment;

public class SaveForderData {

    public static String EXTERNAL_ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
}
