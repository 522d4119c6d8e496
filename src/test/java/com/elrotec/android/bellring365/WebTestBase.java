/*
 * Shared base for tests of BellRing365Main. start() launches the activity with an optional
 * ACTION_VIEW deep link and keeps the activity and its WebView in fields, which lastUrl, client
 * and bridge then read through Robolectric's WebView shadow. Subclasses call grantAll and
 * writeSettings before start to fix the phone state the activity sees. request builds the
 * WebResourceRequest passed for a tapped main-frame link.
 */
package com.elrotec.android.bellring365;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts BellRing365Main as the system would and reaches its WebView, clients and bridges. */
@RunWith(RobolectricTestRunner.class)
public abstract class WebTestBase {

    static final String PHONE = "01012345678";
    static final String MAIN = "https://brapp.ringtone-app.example/index.asp";

    Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null until start() is called; web is set at the same time.
     */
    BellRing365Main activity;
    WebView web;

    BellRing365Main start(String deepLink) {
        Intent intent = new Intent(app, BellRing365Main.class);
        // Without a deep link the intent carries no action or data, like a plain launch.
        if (deepLink != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(deepLink));
        }
        activity = Robolectric.buildActivity(BellRing365Main.class, intent).setup().get();
        web = activity.findViewById(R.id.bell365_webview);
        return activity;
    }

    String lastUrl() {
        return shadowOf(web).getLastLoadedUrl();
    }

    WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    Object bridge(int nameRes) {
        // Looks up the JavaScript interface registered under the name held in the given string
        // resource.
        return shadowOf(web).getJavascriptInterface(app.getString(nameRes));
    }

    /** What the browser hands shouldOverrideUrlLoading / onReceivedError for a main-frame link. */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Phone, storage permissions granted and the line number known. */
    void grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Gives the telephony shadow a fixed line number, so tests can expect PHONE.
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(PHONE);
    }

    /** The user's "modify system settings" access (what Settings.System.canWrite reads). */
    void writeSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    static void idle() {
        // Unlike SetupScreenTest.idle, runs only the tasks already due and does not move the
        // clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
