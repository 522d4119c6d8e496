/*
 * Tests the second web screen, which the main screen starts when its bridge's
 * launchNewWebviewActivity is called, by building the main screen, capturing that intent and
 * starting the screen from it. It borrows BellDownloadTest's static helpers: a local HTTP server
 * started once for the class that serves the bell files, the phone setup run before each test, and
 * helpers such as follow, awaitToast, onlyRow, bytes and defaultSound that feed a link to the
 * screen and inspect the saved media. The cases cover download links, links refused for missing
 * data, ordinary links, the charge-complete hand-off, the menu buttons and closing the screen.
 */
package com.elrotec.android.bellring365;

import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static com.elrotec.android.bellring365.BellDownloadTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.elrotec.android.bellring365.bridge.AndroidWebViewBridge;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The second web screen, opened by the page through the bridge. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PaymentActivityTest {

    private static final String PAY = "https://brapp.ringtone-app.example/pay/order.asp?bell_id=7";

    /**
     * The server lives for the whole class, so every test shares it and the files it serves.
     */
    @BeforeClass
    public static void up() throws Exception {
        startServer();
    }

    @AfterClass
    public static void down() {
        stopServer();
    }

    /**
     * Runs before each test; the URLs the tests expect carry the phone number 01012345678 after
     * this setup.
     */
    @Before
    public void setUp() {
        phone();
    }

    /** Opens the screen as the main page does: its bridge's launchNewWebviewActivity(moveUrl). */
    private static ActivityController<BellRing365PaymentActivity> openFromMain(String moveUrl) {
        BellRing365Main main = Robolectric.buildActivity(BellRing365Main.class).setup().get();
        // The page would make this call through the bridge; the test calls the bridge method
        // directly.
        bridge(main).launchNewWebviewActivity(moveUrl);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BellRing365PaymentActivity.class.getName(), intent.getComponent().getClassName());
        // Started from the captured intent itself, so whatever it carries, such as the move URL,
        // reaches the screen.
        return Robolectric.buildActivity(BellRing365PaymentActivity.class, intent).setup();
    }

    /**
     * Finds the object registered as a JavaScript interface under the bridge name that the string
     * resource gives.
     */
    private static AndroidWebViewBridge bridge(Activity activity) {
        WebView webView = activity.findViewById(R.id.bell365_webview);
        return (AndroidWebViewBridge) shadowOf(webView).getJavascriptInterface(text(R.string.android_webview_bridge_name));
    }

    /**
     * A completed mbdw download saves one file named from the title parameter (title=Paid gives
     * Paid.mp3) under the ringtone folder, with the same bytes as the served file, makes it the
     * default ringtone and closes the screen.
     */
    @Test
    public void opensMoveUrlAndClosesAfterABellPurchase() throws Exception {
        BellRing365PaymentActivity activity = openFromMain(PAY).get();
        assertEquals(PAY, lastLoaded(activity));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW,
                ((WebView) activity.findViewById(R.id.bell365_webview)).getSettings().getMixedContentMode());

        assertTrue(follow(activity, "mbdw://localhost/bells/a.mp3?bell_id=7&sec=1&title=Paid"));

        assertEquals(text(R.string.message_bell_download_n_set_success), awaitToast());
        String[] row = onlyRow("Paid.mp3", "Ringtones/mpion/");
        assertArrayEquals(A, bytes(row[0]));
        assertEquals(row[0], defaultSound(TYPE_RINGTONE));
        assertTrue(activity.isFinishing());
    }

    /**
     * A file missing on the server gives the failure toast; the fcdw link with title=Free saves
     * Free.mp3 under the notification folder and makes it the default notification, and the screen
     * stays open.
     */
    @Test
    public void failedPurchaseOrFreeBellKeepsTheScreenOpen() throws Exception {
        BellRing365PaymentActivity activity = openFromMain(PAY).get();

        follow(activity, "mbdw://localhost/bells/none.mp3?bell_id=7&sec=1&title=Gone");
        assertEquals(text(R.string.message_bell_download_n_set_fail), awaitToast());
        follow(activity, "fcdw://localhost/bells/b.mp3?bell_id=9&sec=100&title=Free");
        assertEquals(text(R.string.message_free_download_n_set_success), awaitToast());

        String[] row = onlyRow("Free.mp3", "Notifications/mpion/");
        assertEquals(row[0], defaultSound(TYPE_NOTIFICATION));
        assertFalse(activity.isFinishing());
    }

    /**
     * Without bell_id or without sec the link is refused with its own toast, and with phone state
     * denied the service refuses the download; in each case no file is saved and the screen stays
     * open.
     */
    @Test
    public void linksWithoutDownloadDataAreRefused() {
        BellRing365PaymentActivity activity = openFromMain(PAY).get();

        follow(activity, "mbdw://localhost/bells/a.mp3?sec=1");
        assertEquals(text(R.string.message_unknown_bell_id), ShadowToast.getTextOfLatestToast());
        follow(activity, "fcdw://localhost/bells/a.mp3?bell_id=7");
        assertEquals(text(R.string.message_unknown_bell_sec), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        follow(activity, "mbdw://localhost/bells/a.mp3?bell_id=7&sec=1");
        assertEquals(text(R.string.message_not_service_bell_down), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the spinner is closed again

        // Idling first lets any posted download work finish, so the empty row list proves that
        // nothing was saved.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows().isEmpty());
        assertFalse(activity.isFinishing());
    }

    /**
     * With no move URL the screen opens the main page; a service page loads in place, tel: goes to
     * the dialer, and an mp3 link opens a preview.
     */
    @Test
    public void otherLinksLoadInPlaceDialOrPreview() throws Exception {
        ActivityController<BellRing365PaymentActivity> controller = openFromMain(null);
        BellRing365PaymentActivity activity = controller.get();
        assertEquals(text(R.string.url_main), lastLoaded(activity));

        String page = "https://brapp.ringtone-app.example/bell/view.asp?id=3";
        assertTrue(follow(activity, page));
        assertEquals(page, lastLoaded(activity));

        assertTrue(follow(activity, "tel:15880000"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals(Uri.parse("tel:15880000"), dial.getData());

        assertTrue(follow(activity, server.httpUrl("/bells/b.mp3")));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        MediaPlayer player = awaitPreview();
        assertTrue(player.isPlaying());
        // Pausing the screen must dismiss the preview dialog and release the player, which the
        // shadow reports as the END state.
        controller.pause(); // leaving the screen closes the preview
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    /**
     * The stored charge data serves one completion only, so the second completion goes to the bill
     * error page.
     */
    @Test
    public void ktChargeCompleteGoesToTheBillOnceThenToTheErrorPage() {
        BellRing365PaymentActivity activity = openFromMain(PAY).get();
        bridge(activity).setKTChargeData("L1", "B2");
        String complete = "http://api.ringshop.example/MC/App_bell_complete.asp?result=ok";

        assertTrue(follow(activity, complete));
        assertEquals(activity.getString(R.string.kt_bill_url, "L1", "B2", "01012345678"), lastLoaded(activity));
        follow(activity, complete);
        assertEquals(text(R.string.kt_bill_error_url), lastLoaded(activity));
    }

    /**
     * Each menu button loads its page with the phone number where needed; on this screen the
     * settings button opens the media management screen, and the screen stays open.
     */
    @Test
    public void menuButtonsOpenTheirPagesAndTheMediaScreen() {
        BellRing365PaymentActivity activity = openFromMain(PAY).get();

        activity.findViewById(R.id.home_browsing_btn).performClick();
        assertEquals(text(R.string.url_main), lastLoaded(activity));
        activity.findViewById(R.id.back_browsing_btn).performClick();
        assertEquals(activity.getString(R.string.url_todayfree, "01012345678", "GOOGLE"), lastLoaded(activity));
        activity.findViewById(R.id.keepbox_browsing_btn).performClick();
        assertEquals(activity.getString(R.string.url_keepbox, "01012345678"), lastLoaded(activity));
        activity.findViewById(R.id.search_browsing_btn).performClick();
        assertEquals(text(R.string.url_search), lastLoaded(activity));
        activity.findViewById(R.id.media_setting_btn).performClick();
        assertEquals(MediaFileManageActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());
    }

    /**
     * Both the back button and a back key-down close this screen, unlike the main screen, which
     * asks for a second press first.
     */
    @Test
    public void backButtonAndBackKeyCloseTheScreen() {
        BellRing365PaymentActivity byButton = openFromMain(PAY).get();
        byButton.findViewById(R.id.back_btn).performClick();
        assertTrue(byButton.isFinishing());

        BellRing365PaymentActivity byKey = openFromMain(PAY).get();
        byKey.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(byKey.isFinishing());
    }
}
