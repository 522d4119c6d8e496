/*
 * Robolectric tests for the privacy choice screen and the terms screen. The choice screen opens
 * the terms, saves the agreement and moves to the main screen, and it needs two back presses to
 * close. The terms screen's WebView client keeps its own pages inside, sends other links to the
 * browser, names certificate errors in a dialog and turns load failures into a local error page.
 */
package com.elrotec.android.bellring365;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChoiceAndTermsTest {

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        // Idling after setup runs the work the activity posted, so the checks see the loaded page
        // and shown views.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static BellRing365Choice choice() {
        return start(BellRing365Choice.class, new Intent(RuntimeEnvironment.getApplication(), BellRing365Choice.class));
    }

    private static void pressBack(Activity a) {
        // A back press is sent as a down and up pair, as a real key produces.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void choiceOpensTermsPageAndStartsMainWithAgreementSaved() {
        BellRing365Choice a = choice();
        assertEquals("개인정보 취급 안내", ((TextView) a.findViewById(R.id.navi_title)).getText().toString());

        a.findViewById(R.id.view_yak_btn).performClick();
        Intent terms = shadowOf(a).getNextStartedActivity();
        assertEquals(BellRing365ToS.class.getName(), terms.getComponent().getClassName());
        BellRing365ToS tos = start(BellRing365ToS.class, terms);
        WebView web = tos.findViewById(R.id.bell365_webview);
        // The terms screen loads the use-agreement address from resources.
        assertEquals(tos.getString(R.string.use_agree_url), shadowOf(web).getLastLoadedUrl());
        pressBack(tos);
        assertTrue(tos.isFinishing());

        assertFalse(a.isFinishing());
        a.findViewById(R.id.go_main_btn).performClick();
        // Pressing the main button stores the agreement value before starting the main screen and
        // finishing.
        assertEquals("CHECK", BellRing365Intro.getPreferenceAgreePolicy(a));
        assertEquals(BellRing365Main.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void choiceFinishesOnlyOnSecondBackPress() {
        BellRing365Choice a = choice();
        // The first back press only warns with a toast.
        pressBack(a);
        assertEquals(a.getString(R.string.message_more_backkey_finish), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        pressBack(a);
        assertTrue(a.isFinishing());
        // Leaving by back stores no agreement, so the preference reads empty.
        assertEquals("", BellRing365Intro.getPreferenceAgreePolicy(a));
    }

    @Test
    public void termsPageOpensOutsideLinksInTheBrowserAndNamesCertificateErrors() {
        BellRing365ToS tos = start(BellRing365ToS.class, new Intent(RuntimeEnvironment.getApplication(), BellRing365ToS.class));
        WebView web = tos.findViewById(R.id.bell365_webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Mixed content is never allowed on this page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        String privacy = tos.getString(R.string.privacy_agreement_url);
        // The privacy page is the app's own, so it loads in the same WebView and starts no
        // activity.
        assertTrue(client.shouldOverrideUrlLoading(web, privacy));
        assertEquals(privacy, shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(tos).getNextStartedActivity());
        // Any other address goes to an outside browser view, and the WebView keeps its current
        // page.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.law.example/act.html"));
        assertEquals(privacy, shadowOf(web).getLastLoadedUrl());
        Intent browser = shadowOf(tos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.law.example/act.html", browser.getDataString());

        // An expired certificate error makes the dialog name the error and append the app's
        // prompt.
        client.onReceivedSslError(web, null, new SslError(SslError.SSL_EXPIRED, new SslCertificate("a", "b", "c", "d"), privacy));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("The certificate has expired. 계속 하시겠습니까?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void termsLoadErrorShowsToastKeepsFailingUrlAndLoadsErrorPage() throws Exception {
        BellRing365ToS tos = start(BellRing365ToS.class, new Intent(RuntimeEnvironment.getApplication(), BellRing365ToS.class));
        WebView web = tos.findViewById(R.id.bell365_webview);
        String failing = tos.getString(R.string.use_agree_url);

        // -2 is WebViewClient's host lookup error code.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", failing);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tos.getString(R.string.message_webview_error), ShadowToast.getTextOfLatestToast());
        // The failing address is kept in the WebView's tag while the error page is shown.
        assertEquals(failing, web.getTag());
        String errorPage = tos.getString(R.string.resource_error_html_page);
        assertEquals(errorPage, shadowOf(web).getLastLoadedUrl());
        // The loading bar is hidden once the error page is loaded.
        assertEquals(View.GONE, tos.findViewById(R.id.webview_loading_bar).getVisibility());
        // Opening the asset proves the error page file really exists in the app's assets.
        tos.getAssets().open(errorPage.substring("file:///android_asset/".length())).close();
        // A load error leaves the screen open.
        assertFalse(tos.isFinishing());
    }
}
