/*
 * Opens a URL string in a separate task and logs any failure instead of throwing.
 */
package com.elrotec.android.bellring365.util;

import android.content.Context;
import android.content.Intent;

public class CommonUtil {

  private static final String TAG = CommonUtil.class.getSimpleName();

  public static void callBrowser(Context context, String url) {

    try {
      Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
      intent.addCategory(Intent.CATEGORY_BROWSABLE);
      // Clearing the component and selector stops a parsed intent: URI from naming its target, so
      // only browsable activities that match the intent can handle it.
      intent.setComponent(null);
      intent.setSelector(null);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
      context.startActivity(intent);
    } catch (Exception e) {
      LogUtil.e(e);
    }

  }

}
