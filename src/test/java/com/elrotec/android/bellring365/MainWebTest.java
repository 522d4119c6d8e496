/*
 * Exercises the main web screen through a shared base that starts it with an optional deep link
 * and exposes its WebView, clients, JavaScript bridge and last loaded URL. Instead of loading real
 * pages, the tests call the WebView client and chrome client callbacks directly (titles, JS
 * alerts, URL overrides, load and SSL errors, page finished), then check the next loaded URL,
 * toasts, dialogs and started intents. The cases cover which deep links may become the start page,
 * the bottom tab buttons with and without runtime permissions and the write-settings grant, links
 * to outside apps, the charge-complete hand-off and back-key history.
 */
package com.elrotec.android.bellring365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.elrotec.android.bellring365.bridge.AndroidWebViewBridge;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainWebTest extends WebTestBase {

    /**
     * The charge-complete page; the tests only pass it to shouldOverrideUrlLoading and never load
     * it.
     */
    static final String KT_DONE = "http://api.billing-partner.example/MC/App_bell_complete.asp?r=1";

    /**
     * A deep link to a service page loads it directly; that page's title goes to the navigation
     * bar, and a JS alert becomes an AlertDialog whose OK confirms the JsResult.
     */
    @Test
    public void deepLinkLoadsServicePageTitleShownAndJsAlertConfirmed() {
        String detail = "https://brapp.ringtone-app.example/detail.asp?idx=7";
        start("BellRing365://startDetailView?url=" + detail);
        assertEquals(detail, lastUrl());

        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "벨 상세");
        assertEquals("벨 상세", ((TextView) activity.findViewById(R.id.navi_title)).getText().toString());

        // A one-element array lets the lambda record the outcome; the receiver runs when the
        // result is resolved, and getResult is true only for a confirm.
        boolean[] confirmed = {false};
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult()) {};
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, detail, "구매 완료", result));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("구매 완료", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(confirmed[0]);
    }

    @Test
    public void startPageRulesAndOffHostTitle() {
        start(null);
        assertEquals(MAIN, lastUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        start("BellRing365://startDetailView?url=https://fakeringtone-app.example/x.asp");
        assertEquals(MAIN, lastUrl());
        start("BellRing365://startDetailView?url=https://ringtone-app.example.evil.example/x.asp");
        assertEquals(MAIN, lastUrl());
        start("BellRing365://startDetailView?url=javascript:alert(1)");
        assertEquals(MAIN, lastUrl());

        // A plain-http page on another host of the service domain is accepted as the start page,
        // yet its title is not shown and the bar keeps the app name.
        String sub = "http://www.ringtone-app.example/event.asp";
        start("BellRing365://startDetailView?url=" + sub);
        assertEquals(sub, lastUrl());
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "이벤트");
        assertEquals(app.getString(R.string.app_name),
                ((TextView) activity.findViewById(R.id.navi_title)).getText().toString());
    }

    /**
     * With everything granted, each tab button loads its page; the free and keepbox pages carry
     * the phone number, and the settings button starts SetupActivity instead of loading a page.
     */
    @Test
    public void bottomButtonsOpenTheirPages() {
        grantAll();
        start(null);
        click(R.id.search_browsing_btn);
        assertEquals("https://brapp.ringtone-app.example/search/search.asp", lastUrl());
        click(R.id.home_browsing_btn);
        assertEquals(MAIN, lastUrl());
        click(R.id.back_browsing_btn);
        assertEquals("https://brapp.ringtone-app.example/free/today.asp?phone=" + PHONE + "&market=GOOGLE", lastUrl());
        click(R.id.keepbox_browsing_btn);
        assertEquals("https://brapp.ringtone-app.example/keepbox/list.asp?phone=" + PHONE, lastUrl());
        click(R.id.media_setting_btn);
        assertEquals(SetupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * With nothing granted, both tab clicks leave the main page loaded and request three
     * permissions at once; once storage is granted, only the phone-state toast remains.
     */
    @Test
    public void tabButtonsWithPermissionsDeniedLoadNothing() {
        start(null);
        click(R.id.back_browsing_btn);
        click(R.id.keepbox_browsing_btn);
        assertEquals(MAIN, lastUrl());
        assertEquals(app.getString(R.string.message_permission_denied_storage_n_phone_state),
                ShadowToast.getTextOfLatestToast());
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.back_browsing_btn);
        assertEquals(MAIN, lastUrl());
        assertEquals(app.getString(R.string.message_permission_denied_phone_state), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Without write-settings access, a tab click opens the system screen for this package and
     * loads nothing; on return the page loads only if access is now on.
     */
    @Test
    public void tabButtonsWithoutWriteSettingsAskSystemScreenThenLoadOnResult() {
        grantAll();
        writeSettings(false);
        start(null);
        ShadowActivity sa = shadowOf(activity);

        click(R.id.back_browsing_btn);
        ShadowActivity.IntentForResult free = sa.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, free.intent.getAction());
        assertEquals("package:" + app.getPackageName(), free.intent.getDataString());
        assertEquals(MAIN, lastUrl());
        sa.receiveResult(free.intent, Activity.RESULT_CANCELED, null);
        assertEquals(MAIN, lastUrl()); // still no access: nothing loads

        click(R.id.back_browsing_btn);
        // Access is granted before the result arrives, because the check runs when the screen gets
        // its result back.
        writeSettings(true);
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("https://brapp.ringtone-app.example/free/today.asp?phone=" + PHONE + "&market=GOOGLE", lastUrl());

        // The keepbox round trip must load the keepbox page, so the screen remembers which tab
        // asked until the result comes back.
        writeSettings(false);
        click(R.id.keepbox_browsing_btn);
        Intent keep = sa.getNextStartedActivityForResult().intent;
        writeSettings(true);
        sa.receiveResult(keep, Activity.RESULT_OK, null);
        assertEquals("https://brapp.ringtone-app.example/keepbox/list.asp?phone=" + PHONE, lastUrl());
    }

    @Test
    public void schemeLinksStartOutsideApps() {
        start(null);
        WebViewClient c = client();
        ShadowActivity sa = shadowOf(activity);

        // A tel: link is handed to the system as ACTION_VIEW, and returning true stops the WebView
        // from loading it.
        assertTrue(c.shouldOverrideUrlLoading(web, request("tel:0215881234")));
        Intent tel = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tel.getAction());
        assertEquals("tel:0215881234", tel.getDataString());

        // Registers a launcher activity for the package so that it counts as installed; the
        // intent: URL must then be rebuilt from its scheme and package and started as browsable.
        ComponentName bank = new ComponentName("com.kbstar.liivbank", "com.kbstar.liivbank.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(bank);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(bank, launcher);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        assertTrue(c.shouldOverrideUrlLoading(web,
                request("intent://pay?no=5#Intent;scheme=liivbank;package=com.kbstar.liivbank;end")));
        Intent started = sa.getNextStartedActivity();
        assertEquals("liivbank://pay?no=5", started.getDataString());
        assertEquals("com.kbstar.liivbank", started.getPackage());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));

        assertTrue(c.shouldOverrideUrlLoading(web, request("market://details?id=com.kakao.talk")));
        assertEquals("market://details?id=com.kakao.talk", sa.getNextStartedActivity().getDataString());

        // Service pages return false so that the WebView loads them itself, and no activity is
        // started.
        assertFalse(c.shouldOverrideUrlLoading(web, request("https://brapp.ringtone-app.example/a.asp")));
        assertNull(sa.getNextStartedActivity());
    }

    /**
     * When the package in an intent: URL is not installed, the screen opens the store details page
     * for that package instead.
     */
    @Test
    public void intentLinkToMissingAppOpensItsMarketPage() {
        start(null);
        assertTrue(client().shouldOverrideUrlLoading(web,
                request("intent://pay#Intent;scheme=ispmobile;package=kvp.jjy.MispAndroid320;end")));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=kvp.jjy.MispAndroid320", market.getDataString());
    }

    /**
     * Charge data stored through the bridge, plus the phone number, fill the bill URL; here L100
     * and B200 become log_idx and bell_idx.
     */
    @Test
    public void ktChargeCompleteLoadsBillUrl() {
        grantAll();
        start(null);
        ((AndroidWebViewBridge) bridge(R.string.android_webview_bridge_name)).setKTChargeData("L100", "B200");
        assertTrue(client().shouldOverrideUrlLoading(web, request(KT_DONE)));
        assertEquals("https://brapp.ringtone-app.example/kt/bill.asp?log_idx=L100&bell_idx=B200&phone=" + PHONE,
                lastUrl());
    }

    /**
     * Either missing piece sends the page to the bill error URL, and the stored charge data is
     * used up by the attempt even when that attempt fails.
     */
    @Test
    public void ktChargeCompleteWithoutDataLoadsErrorUrl() {
        String error = "https://brapp.ringtone-app.example/kt/bill_error.asp";
        start(null);
        AndroidWebViewBridge bridge = (AndroidWebViewBridge) bridge(R.string.android_webview_bridge_name);
        assertTrue(client().shouldOverrideUrlLoading(web, request(KT_DONE)));
        assertEquals(error, lastUrl());

        bridge.setKTChargeData("L100", "B200"); // data, but no phone number (READ_PHONE_STATE denied)
        client().shouldOverrideUrlLoading(web, request(KT_DONE));
        assertEquals(error, lastUrl());

        grantAll(); // the data went with the last attempt: it is not used twice
        // Loading the main page first means the assertion below proves that the error page was
        // loaded again and not simply left over.
        web.loadUrl(MAIN);
        client().shouldOverrideUrlLoading(web, request(KT_DONE));
        assertEquals(error, lastUrl());
    }

    /**
     * A load error shows a toast, loads the asset error page and keeps the failing URL in the
     * WebView's tag; the bridge's reload then loads that tagged URL.
     */
    @Test
    public void loadErrorShowsErrorPageAndRetryReloadsFailingUrl() {
        start(null);
        String failing = "https://brapp.ringtone-app.example/free/today.asp";
        client().onReceivedError(web, request(failing), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertEquals(app.getString(R.string.message_webview_error), ShadowToast.getTextOfLatestToast());
        assertEquals("file:///android_asset/error.html", lastUrl());
        assertEquals(failing, web.getTag());

        ((AndroidWebViewBridge) bridge(R.string.android_webview_bridge_name)).orgUrlReload();
        // The reload appears only after idling, so the bridge posts it to the main thread.
        idle();
        assertEquals(failing, lastUrl());
    }

    @Test
    public void sslErrorDialogOkProceedsCancelCancels() {
        start(null);
        assertEquals("proceed", sslChoice(DialogInterface.BUTTON_POSITIVE));
        assertEquals("cancel", sslChoice(DialogInterface.BUTTON_NEGATIVE));
    }

    /**
     * The handler concatenates the names of the calls it receives, so a double call would give,
     * for example, "proceedcancel" and fail the equality checks; an empty string before the click
     * proves that nothing was decided early.
     */
    private String sslChoice(int button) {
        String[] chosen = {""};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { chosen[0] += "proceed"; }
            @Override public void cancel() { chosen[0] += "cancel"; }
        };
        String url = "https://brapp.ringtone-app.example/index.asp";
        client().onReceivedSslError(web, handler,
                new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", "c", "d"), url));
        // The dialog is the AppCompat AlertDialog, which ShadowAlertDialog does not track, so it
        // is taken from ShadowDialog.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The certificate authority is not trusted. 계속 하시겠습니까?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("", chosen[0]);
        dialog.getButton(button).performClick();
        idle();
        return chosen[0];
    }

    /**
     * Each open is followed by a page-finished callback so the screen records the page; back then
     * loads the previous entry, and at the first entry it asks for a second press before
     * finishing.
     */
    @Test
    public void backKeyWalksSavedHistoryThenDoublePressFinishes() {
        String a = MAIN, b = "https://brapp.ringtone-app.example/b.asp", c = "https://brapp.ringtone-app.example/c.asp";
        start(null);
        open(a);
        open(b);
        open(c);

        back();
        assertEquals(b, lastUrl());
        // No page callbacks fire on their own here, so finished is replayed to make b the current
        // page again before the next back.
        finished(b);
        back();
        assertEquals(a, lastUrl());
        finished(a);

        back();
        assertEquals(app.getString(R.string.message_more_backkey_finish), ShadowToast.getTextOfLatestToast());
        assertEquals(a, lastUrl());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    /**
     * Phone-check pages and pages on the payment host are not saved, so back from c lands on b and
     * then on the main page.
     */
    @Test
    public void backKeySkipsUrlsNotSavedAndErrorPage() {
        String b = "https://brapp.ringtone-app.example/b.asp";
        start(null);
        open(MAIN);
        open(b);
        open("https://brapp.ringtone-app.example/ring_PhoneCHECK.asp?p=1");
        open("https://pg.payment.example/card.asp");
        open("https://brapp.ringtone-app.example/c.asp");
        back();
        assertEquals(b, lastUrl());
        finished(b);
        back();
        assertEquals(MAIN, lastUrl());

        // a first page off the service domain is still saved: history then has one entry, nothing to walk
        start(null);
        open("https://pg.payment.example/card.asp");
        open(b);
        back();
        assertEquals("https://pg.payment.example/card.asp", lastUrl());

        // on the error page the key does not walk back
        start(null);
        open(MAIN);
        open(b);
        open("https://brapp.ringtone-app.example/c.asp");
        // The older four-argument error callback must also switch to the error page; the lines
        // below replay finished for it and expect back to ask for a second press there.
        client().onReceivedError(web, 0, "x", "https://brapp.ringtone-app.example/d.asp");
        finished("file:///android_asset/error.html");
        back();
        assertEquals(app.getString(R.string.message_more_backkey_finish), ShadowToast.getTextOfLatestToast());
        assertEquals("file:///android_asset/error.html", lastUrl());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * loadUrl alone fires no page callbacks here, so the helper reports the page as finished
     * itself.
     */
    private void open(String url) {
        web.loadUrl(url);
        finished(url);
    }

    private void finished(String url) {
        client().onPageFinished(web, url);
    }

    /**
     * Only a key-down is sent, so the screen must act on back at key-down.
     */
    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
