/*
 * Drives SetupActivity under Robolectric against a new PhoneMediaStore that holds one ringtone and
 * one notification sound. Each test taps menu rows, the back button and media-list rows as a user
 * would, then checks the pager page, the title text, the list rows, dialogs, toasts and the system
 * defaults. Tests grant or deny permissions and write-settings access before calling start(). The
 * click and pick helpers then run the main looper so that dialogs and posted work exist before the
 * assertions. Dialog contents are read from the latest AlertDialog that Robolectric recorded.
 */
package com.elrotec.android.bellring365;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elrotec.android.bellring365.media.DownloadMediaPlayer;
import com.elrotec.android.bellring365.storage.ScopedStorageUtil;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.PhoneMediaStore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The settings menu and media page, and the media list fragment and its row actions. */
@RunWith(RobolectricTestRunner.class)
public class SetupScreenTest {

    private Application app;
    /**
     * Content URIs of the two files setUp saves; tests compare them with the system defaults and
     * delete them to empty a list.
     */
    private Uri ring;
    private Uri noti;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Builds and registers a new provider on every run, so rows saved by earlier tests do not
        // carry over.
        PhoneMediaStore.install();
        ring = save(app, RingtoneManager.TYPE_RINGTONE, "ring_a.mp3");
        noti = save(app, RingtoneManager.TYPE_NOTIFICATION, "noti_a.mp3");
        // Every data source reports a 1000 ms length and no preparation delay, so the preview
        // player can prepare and then report isPlaying.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    static Uri save(Application app, int type, String name) {
        // 3000 zero bytes; the detail test expects this size to show as "2k" (3000 / 1024 ≈ 2.93).
        byte[] bytes = new byte[3000];
        // Saved under "/mpion" with the given RingtoneManager type; the returned Uri is what the
        // row actions later act on.
        return ScopedStorageUtil.getInstance(app).saveMediaStoreFileBell(type, "/mpion", name, new ByteArrayInputStream(bytes), bytes.length);
    }

    static void idle() {
        // Advances the clock by 300 ms and runs every task due in that window, so delayed posts
        // run as well as queued ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static List<String> rows(ListView list) {
        List<String> titles = new ArrayList<>();
        // Reads only the attached child views, so it lists the rows the ListView has laid out, not
        // every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.ringtone_title)).getText().toString());
        }
        return titles;
    }

    /** Taps the row and picks the item of its dialog as a user would; returns the dialog shown then. */
    static AlertDialog pick(ListView list, int row, int item) {
        list.getChildAt(row).performClick();
        // The tap opens the row's action menu; the item index chooses the action (0 preview, 1
        // set, 2 detail, 3 delete, as the tests use them).
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
        // After idle, this is the dialog the chosen action opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private void grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    /** Write-settings access as the phone's settings screen grants or denies it. */
    private void setCanWrite(int mode) {
        // Sets the app-op for this app's own uid and package; tests pass MODE_ERRORED to deny
        // access and MODE_ALLOWED to grant it.
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private SetupActivity start() {
        // setup() takes the activity through create, start and resume; idle then runs what those
        // steps posted.
        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void click(SetupActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static int page(SetupActivity activity) {
        return ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem();
    }

    private static String title(SetupActivity activity) {
        return ((TextView) activity.findViewById(R.id.txt_title)).getText().toString();
    }

    private static ListView list(SetupActivity activity) {
        // The list lives in the media fragment's view, so it is looked up there rather than in the
        // activity.
        return activity.getMediaFileManageFragment().getView().findViewById(R.id.media_file_list);
    }

    private static TextView noHave(SetupActivity activity) {
        return activity.getMediaFileManageFragment().getView().findViewById(R.id.media_file_no_have);
    }

    @Test
    public void bellRowListsRingtonesAndBackButtonReturnsToMenu() {
        grantAll();
        SetupActivity activity = start();

        click(activity, R.id.layout_bell_setup);
        // Page 1 of the ViewPager is the media list and page 0 is the menu.
        assertEquals(1, page(activity));
        assertEquals("벨소리 설정", title(activity));
        assertEquals(List.of("ring_a.mp3"), rows(list(activity)));

        // On page 1, back returns to the menu without finishing; the second back, pressed on the
        // menu, finishes the activity.
        click(activity, R.id.imgbtn_back);
        assertEquals(0, page(activity));
        assertEquals("설정", title(activity));
        assertFalse(activity.isFinishing());

        click(activity, R.id.imgbtn_back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationRowListsOnlyNotificationSoundsAndBackReturnsToMenu() {
        grantAll();
        SetupActivity activity = start();

        click(activity, R.id.layout_noti_setup);
        assertEquals(1, page(activity));
        assertEquals("문자알림음 설정", title(activity));
        assertEquals(List.of("noti_a.mp3"), rows(list(activity)));

        // The system back key acts like the on-screen back button while page 1 is shown.
        activity.onBackPressed();
        assertEquals(0, page(activity));
        assertEquals("설정", title(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void agreementRowsOpenTermsPageWithTheirUrls() {
        // Runs without grantAll, so these rows open even when no permission is granted.
        SetupActivity activity = start();

        click(activity, R.id.layout_use_agreement);
        // getNextStartedActivity removes the intent it returns, so the second call below sees only
        // the privacy intent.
        Intent use = shadowOf(activity).getNextStartedActivity();
        assertEquals(BellRing365ToS.class.getName(), use.getComponent().getClassName());
        assertEquals(activity.getString(R.string.use_agree_url), use.getStringExtra(BellRing365ToS.INTENT_WEB_MOVE_URL));

        click(activity, R.id.layout_privacy_agreement);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(BellRing365ToS.class.getName(), privacy.getComponent().getClassName());
        assertEquals(activity.getString(R.string.privacy_agreement_url), privacy.getStringExtra(BellRing365ToS.INTENT_WEB_MOVE_URL));
    }

    @Test
    public void deniedPermissionsKeepTheMenu() {
        // Without grantAll the storage permissions stay denied, so the tap asks for them and the
        // pager stays on the menu.
        SetupActivity activity = start();

        click(activity, R.id.layout_bell_setup);

        assertEquals(0, page(activity));
        assertEquals("설정", title(activity));
        assertTrue(List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(List.of(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
    }

    @Test
    public void writeSettingsAccessIsAskedFirstAndTheListOpensOnReturn() {
        grantAll();
        // Permissions are granted but write-settings access is denied, so the row first sends the
        // user to the system settings screen.
        setCanWrite(AppOpsManager.MODE_ERRORED);
        SetupActivity activity = start();

        click(activity, R.id.layout_noti_setup);
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        // The data names this package so that the settings screen opens on the app's own entry.
        assertEquals("package:" + app.getPackageName(), asked.getDataString());
        assertEquals(0, page(activity));

        setCanWrite(AppOpsManager.MODE_ALLOWED);
        // The result is RESULT_CANCELED, yet the list opens, so the app decides from the access
        // granted just before, not from the result code.
        shadowOf(activity).receiveResult(asked, android.app.Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("문자알림음 설정", title(activity));
        assertEquals(List.of("noti_a.mp3"), rows(list(activity)));
    }

    @Test
    public void emptyListsNameTheirOwnType() {
        grantAll();
        // Deleted before start, which leaves only the ringtone, so the notification list is empty.
        ScopedStorageUtil.getInstance(app).deleteMediaStoreFile(noti);
        SetupActivity activity = start();

        click(activity, R.id.layout_noti_setup);
        assertEquals(View.VISIBLE, noHave(activity).getVisibility());
        assertEquals(View.GONE, list(activity).getVisibility());
        assertEquals("보유 중인 알림음 파일이 없습니다.", noHave(activity).getText().toString());

        activity.onBackPressed();
        // The ringtone is deleted while the activity runs; reopening the bell page must query
        // again to show the empty text.
        ScopedStorageUtil.getInstance(app).deleteMediaStoreFile(ring);
        click(activity, R.id.layout_bell_setup);
        assertEquals(View.VISIBLE, noHave(activity).getVisibility());
        assertEquals("보유 중인 벨소리 파일이 없습니다.", noHave(activity).getText().toString());
    }

    @Test
    public void ringtoneRowActionsPreviewSetDetailAndDelete() {
        grantAll();
        SetupActivity activity = start();
        click(activity, R.id.layout_bell_setup);
        ListView list = list(activity);

        list.getChildAt(0).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The row menu has four actions, picked below by index 0 to 3.
        assertEquals(4, menu.getListView().getAdapter().getCount());

        AlertDialog preview = pick(list, 0, 0);
        assertEquals("미리듣기", shadowOf(preview).getTitle().toString());
        // Preview plays through the shared DownloadMediaPlayer, which can prepare because setUp
        // gave every source a length.
        assertTrue(DownloadMediaPlayer.getInstance().getMediaPlayer().isPlaying());
        preview.dismiss();

        assertEquals(activity.getString(R.string.message_setting_success), message(pick(list, 0, 1)));
        // Setting stores the row's own Uri as the system's default ringtone.
        assertEquals(ring, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        assertEquals("제목 : ring_a.mp3\n크기 : 2k", message(pick(list, 0, 2)));

        // Delete removes the row from the adapter and the file from the store.
        assertEquals("'ring_a.mp3'을 삭제하였습니다.", message(pick(list, 0, 3)));
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(ScopedStorageUtil.getInstance(app).isExistFile(ring));
    }

    @Test
    public void notificationRowBecomesDefaultNotificationNotRingtone() {
        grantAll();
        SetupActivity activity = start();
        click(activity, R.id.layout_noti_setup);

        pick(list(activity), 0, 1);

        assertEquals(noti, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        // Action 1 on the notification page changes only the notification default, so the ringtone
        // default must not become this Uri.
        assertNotEquals(noti, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void rowWhoseFileIsGoneReportsNotFoundAndDeleteFailure() {
        grantAll();
        SetupActivity activity = start();
        click(activity, R.id.layout_bell_setup);
        ListView list = list(activity);
        // The file is removed outside the app, so the row still shows but its Uri no longer
        // resolves.
        ScopedStorageUtil.getInstance(app).deleteMediaStoreFile(ring);

        assertEquals(activity.getString(R.string.message_file_not_found), message(pick(list, 0, 0)));

        String failed = "'ring_a.mp3'을 삭제하지 못했습니다. 관리자에게 문의해주시기 바랍니다.";
        // Delete fails because the file is already gone; the failure shows in both a dialog and a
        // toast, yet the row is still dropped.
        assertEquals(failed, message(pick(list, 0, 3)));
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());
    }
}
