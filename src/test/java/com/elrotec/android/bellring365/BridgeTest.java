/*
 * Tests the two objects the WebView exposes to page script, each looked up by its resource-named
 * bridge name through the shared WebTestBase helpers. AndroidBridge reports phone number, device
 * id, version, package and market. AndroidWebViewBridge starts screens, the store, a payment web
 * screen, the chat share link and the browser, and loads a JavaScript callback once runtime
 * permissions and the write-settings grant are in place.
 */
package com.elrotec.android.bellring365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.elrotec.android.bellring365.bridge.AndroidBridge;
import com.elrotec.android.bellring365.bridge.AndroidWebViewBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class BridgeTest extends WebTestBase {

    /**
     * The app's package; it appears in the device id, the package name and the share link's appid.
     */
    static final String PKG = "com.elrotec.android.bellring365";

    AndroidWebViewBridge webBridge() {
        return (AndroidWebViewBridge) bridge(R.string.android_webview_bridge_name);
    }

    @Test
    public void androidBridgeTellsPhoneDeviceAndApp() {
        grantAll();
        // A fixed ANDROID_ID makes the composed device id predictable.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        start(null);
        AndroidBridge b = (AndroidBridge) bridge(R.string.android_bridge_name);
        assertEquals(PHONE, b.getPhoneNum());
        // The bridge joins the Android id, the version name and the package with double colons.
        assertEquals("a1b2c3d4::1.0.0::" + PKG, b.getDeviceId());
        assertEquals("1.0.0", b.getAppVer());
        assertEquals(PKG, b.getPkgName());
        assertEquals("GOOGLE", b.getMarket());
    }

    /**
     * The line number is known but the permission is not granted here.
     */
    @Test
    public void androidBridgePhoneNumIsEmptyWithoutPermission() {
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setLine1Number(PHONE);
        start(null);
        // The bridge reports an empty string, not null, when the number cannot be read.
        assertEquals("", ((AndroidBridge) bridge(R.string.android_bridge_name)).getPhoneNum());
    }

    @Test
    public void webViewBridgeOpensScreensAndLinks() throws Exception {
        start(null);
        ShadowActivity sa = shadowOf(activity);
        AndroidWebViewBridge b = webBridge();

        b.tosView();
        assertEquals(BellRing365ToS.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());

        b.launchMarket("com.kakao.talk");
        // The store opens on a details URI built from the given package id.
        assertEquals("market://details?id=com.kakao.talk", sa.getNextStartedActivity().getDataString());

        String pay = "https://brapp.ringtone-app.example/pay/order.asp?idx=3";
        b.launchNewWebviewActivity(pay);
        Intent payment = sa.getNextStartedActivity();
        assertEquals(BellRing365PaymentActivity.class.getName(), payment.getComponent().getClassName());
        // The target address reaches the payment screen as the move_url extra.
        assertEquals(pay, payment.getStringExtra("move_url"));

        // The address is passed without a scheme.
        b.kakaoMsgLink("brapp.ringtone-app.example/detail.asp?idx=7", "봄날 벨소리");
        Intent kakao = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, kakao.getAction());
        Uri link = kakao.getData();
        assertEquals("kakaolink", link.getScheme());
        assertEquals("sendurl", link.getHost());
        // getQueryParameter decodes the value; the shared url gained an http scheme prefix.
        assertEquals("http://brapp.ringtone-app.example/detail.asp?idx=7", link.getQueryParameter("url"));
        assertEquals("봄날 벨소리", link.getQueryParameter("msg"));
        // appid is the store details URI of this app's own package.
        assertEquals("market://details?id=" + PKG, link.getQueryParameter("appid"));
        assertEquals("1.0.0", link.getQueryParameter("appver"));
        // metainfo is a JSON object whose metainfo array holds one entry per platform; the first
        // is Android's.
        JSONObject android = new JSONObject(link.getQueryParameter("metainfo")).getJSONArray("metainfo").getJSONObject(0);
        assertEquals("android", android.getString("os"));
        // The Android entry's execute URL wraps the address unchanged, without the http prefix.
        assertEquals("BellRing365://startDetailView?url=brapp.ringtone-app.example/detail.asp?idx=7",
                android.getString("executeurl"));

        // Checked first so the finish below is known to come from launchWebBrowser.
        assertFalse(activity.isFinishing());
        b.launchWebBrowser("https://www.ringtone-app.example/notice");
        Intent browser = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.ringtone-app.example/notice", browser.getDataString());
        // Opening the browser also finishes this activity.
        assertTrue(activity.isFinishing());

        // A fresh activity is needed because the previous one is already finishing.
        start(null);
        webBridge().activityFinish();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void getReadPermissionLoadsJsCallInBothForms() {
        grantAll();
        start(null);
        webBridge().getReadPermission("afterPermission");
        idle();
        // With no arguments the callback is loaded as a bare call.
        assertEquals("javascript:afterPermission();", lastUrl());
        webBridge().getReadPermission("freeDown", "1234", "B");
        idle();
        // In this call the first argument goes in bare and the second in single quotes.
        assertEquals("javascript:freeDown(1234,'B');", lastUrl());
    }

    @Test
    public void getReadPermissionWaitsForPermissionsAndWriteSettings() {
        start(null);
        webBridge().getReadPermission("afterPermission");
        idle();
        // Without permissions the callback is not run; the page stays on the main address and a
        // toast explains the refusal.
        assertEquals(MAIN, lastUrl());
        assertEquals(app.getString(R.string.message_permission_denied_storage_n_phone_state),
                ShadowToast.getTextOfLatestToast());

        ShadowActivity sa = shadowOf(activity);
        // Consumes the runtime permission request so the next started-for-result activity can be
        // examined.
        sa.getNextStartedActivityForResult(); // the runtime permission request
        grantAll();
        writeSettings(false);
        webBridge().getReadPermission("freeDown", "1234", "B");
        idle();
        Intent system = sa.getNextStartedActivityForResult().intent;
        // With runtime permissions granted but write settings off, the system write-settings
        // screen is requested instead.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, system.getAction());
        // The callback still waits for the write-settings screen to return.
        assertEquals(MAIN, lastUrl());
        writeSettings(true);
        // Returning from the settings screen with write settings allowed runs the deferred call
        // with its arguments.
        sa.receiveResult(system, Activity.RESULT_OK, null);
        assertEquals("javascript:freeDown(1234,'B');", lastUrl());
    }
}
