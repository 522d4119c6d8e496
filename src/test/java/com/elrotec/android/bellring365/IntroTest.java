/*
 * Drives the intro activity under Robolectric through its first-run permission and privacy consent
 * dialogs and checks where each choice leads: on to the main screen, or finishing with nothing
 * started. Helpers build the activity, find a dialog by its fragment tag, click views inside a
 * dialog's content view, and drain the main looper after each action, so that posted work such as
 * dismissing one dialog and showing the next has run before any assertion. Permission grants go to
 * the shared application, so a grant made mid-test is seen by a later start() in the same test.
 */
package com.elrotec.android.bellring365;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elrotec.android.bellring365.fragment.PermissionFragmentDialog;
import com.elrotec.android.bellring365.fragment.PrivacyFragmentDialog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    /**
     * Builds the intro from an explicit intent to itself and takes it through setup (create,
     * start, resume); the idle afterwards lets dialogs shown during setup attach before callers
     * look them up by tag.
     */
    private static BellRing365Intro start() {
        ActivityController<BellRing365Intro> c = Robolectric.buildActivity(BellRing365Intro.class,
                new Intent(RuntimeEnvironment.getApplication(), BellRing365Intro.class)).setup();
        idle();
        return c.get();
    }

    /**
     * Runs only the tasks already due on the paused main looper and does not move the clock, so
     * delayed tasks stay queued; assertMainAfterOneSecond advances time itself for that reason.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Gives null when no fragment carries the tag, which the tests use to prove that a dialog was
     * dismissed or never shown.
     */
    private static DialogFragment dialog(BellRing365Intro a, String tag) {
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Idles after the click so that handlers posted by it, such as the next dialog or a toast,
     * have run before the caller asserts.
     */
    private static void click(DialogFragment f, int id) {
        f.getView().findViewById(id).performClick();
        idle();
    }

    private static boolean checked(DialogFragment f, int id) {
        return ((CheckBox) f.getView().findViewById(id)).isChecked();
    }

    /**
     * Splits the wait into 900 ms and 100 ms, so the hand-off must come after 900 ms and by 1000
     * ms; if nothing has started by then, getNextStartedActivity returns null and the test fails
     * on the following line.
     */
    private static void assertMainAfterOneSecond(BellRing365Intro a) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BellRing365Main.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /**
     * The second start needs neither dialog, so the consent given on the first run must have been
     * kept.
     */
    @Test
    public void firstStartGoesThroughBothDialogsToMainAndLaterStartSkipsThem() {
        BellRing365Intro a = start();
        assertEquals("v1.0.0", ((TextView) a.findViewById(R.id.label_market_version)).getText().toString());
        DialogFragment permission = dialog(a, PermissionFragmentDialog.TAG);
        assertTrue(permission.getDialog().isShowing());
        assertEquals("전화 (필수)\n전화번호로 구매한 벨소리를 확인합니다.",
                ((TextView) permission.getView().findViewById(R.id.txt_permission_phone)).getText().toString());
        click(permission, R.id.btn_consent);
        assertNull(dialog(a, PermissionFragmentDialog.TAG));
        // The request is recorded twice, as the last requested permission and as a started
        // ACTION_REQUEST_PERMISSIONS intent; the next assert consumes that intent, so later checks
        // see only what follows it.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).getNextStartedActivity().getAction());
        // The request is not granted at this point, so the phone-state denial toast is expected,
        // and the flow still goes on to the privacy dialog.
        assertEquals(a.getString(R.string.message_permission_denied_phone_state), ShadowToast.getTextOfLatestToast());
        DialogFragment privacy = dialog(a, PrivacyFragmentDialog.TAG);
        assertTrue(privacy.getDialog().isShowing());

        // Tapping the row of the all box ticks every box, so the close that follows counts as full
        // consent.
        click(privacy, R.id.layout_checkbox_all_consent);
        click(privacy, R.id.btn_close);
        assertNull(dialog(a, PrivacyFragmentDialog.TAG));
        assertMainAfterOneSecond(a);

        // Granted only now, for the second start; without it that start could ask for the
        // permission again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        BellRing365Intro later = start();
        assertNull(dialog(later, PermissionFragmentDialog.TAG));
        assertNull(dialog(later, PrivacyFragmentDialog.TAG));
        assertMainAfterOneSecond(later);
    }

    /**
     * Close on the permission dialog finishes at once; the next start still finds that dialog,
     * which shows that close saved nothing; back on either dialog also finishes.
     */
    @Test
    public void closeOrBackOnEitherDialogFinishesAndSavesNothing() {
        BellRing365Intro a = start();
        click(dialog(a, PermissionFragmentDialog.TAG), R.id.btn_close);
        assertTrue(a.isFinishing());
        assertNull(dialog(a, PrivacyFragmentDialog.TAG));

        BellRing365Intro b = start();
        DialogFragment permission = dialog(b, PermissionFragmentDialog.TAG);
        assertNotNull("close must not save the permission consent", permission);
        back(permission);
        assertTrue(b.isFinishing());

        BellRing365Intro c = start();
        // consent() has already consumed the permission intent, so the null next activity below
        // means the main screen was never started.
        back(consent(c));
        assertTrue(c.isFinishing());
        assertNull(shadowOf(c).getNextStartedActivity());
    }

    private static DialogFragment consent(BellRing365Intro a) {
        click(dialog(a, PermissionFragmentDialog.TAG), R.id.btn_consent);
        // Consumes the recorded permission request so that callers' later getNextStartedActivity
        // checks see only new intents.
        shadowOf(a).getNextStartedActivity(); // the permission request
        return dialog(a, PrivacyFragmentDialog.TAG);
    }

    /**
     * Sends both the down and the up event to the dialog itself, because a dialog acts on back at
     * key-up; a down event alone would leave it open.
     */
    private static void back(DialogFragment f) {
        f.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        f.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void privacyDialogBoxesLinksAndIncompleteClose() {
        BellRing365Intro a = start();
        DialogFragment p = consent(a);
        int[] boxes = {R.id.checkbox_service_consent, R.id.checkbox_privacy_consent, R.id.checkbox_permission_consent};

        // The first tap ticks all three boxes; tapping the all checkbox itself then clears them
        // all, so it toggles in both directions.
        click(p, R.id.layout_checkbox_all_consent);
        for (int id : boxes) assertTrue(checked(p, id));
        click(p, R.id.checkbox_all_consent);
        for (int id : boxes) assertFalse(checked(p, id));

        // With everything ticked again, clearing only the privacy box must also clear the all box,
        // while the other boxes stay ticked.
        click(p, R.id.checkbox_all_consent);
        click(p, R.id.layout_checkbox_privacy_consent);
        assertFalse(checked(p, R.id.checkbox_privacy_consent));
        assertFalse(checked(p, R.id.checkbox_all_consent));
        assertTrue(checked(p, R.id.checkbox_service_consent));
        // An incomplete consent only shows a toast and leaves the dialog open; idling two seconds
        // proves that no delayed finish or navigation follows.
        click(p, R.id.btn_close);
        assertEquals(a.getString(R.string.toast_dialog_privacy_check), ShadowToast.getTextOfLatestToast());
        assertTrue(p.getDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());

        click(p, R.id.btn_service);
        assertTermsPage(shadowOf(a).getNextStartedActivity(), a.getString(R.string.use_agree_url));
        click(p, R.id.btn_privacy);
        assertTermsPage(shadowOf(a).getNextStartedActivity(), a.getString(R.string.privacy_agreement_url));
    }

    /**
     * Checks the intent's target and URL extra, then launches the terms activity from that same
     * intent to prove its web view loads exactly that URL.
     */
    private static void assertTermsPage(Intent intent, String url) {
        assertEquals(BellRing365ToS.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra(BellRing365ToS.INTENT_WEB_MOVE_URL));
        BellRing365ToS tos = Robolectric.buildActivity(BellRing365ToS.class, intent).setup().get();
        assertEquals(url, shadowOf((android.webkit.WebView) tos.findViewById(R.id.bell365_webview)).getLastLoadedUrl());
    }
}
