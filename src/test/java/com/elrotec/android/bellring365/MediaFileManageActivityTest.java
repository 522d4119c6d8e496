/*
 * Tests the media management screen against a media store that PhoneMediaStore installs and setUp
 * fills with one ringtone and one notification. Row actions go through SetupScreenTest.pick, which
 * opens a row's option list and selects one item, returning the dialog that follows; as used here,
 * items 0 to 3 are preview, set as default, details and delete. The tests also cover the tab
 * images, the empty-list text for each type, rows whose file has gone, and navigation by back and
 * home.
 */
package com.elrotec.android.bellring365;

import static com.elrotec.android.bellring365.SetupScreenTest.idle;
import static com.elrotec.android.bellring365.SetupScreenTest.message;
import static com.elrotec.android.bellring365.SetupScreenTest.pick;
import static com.elrotec.android.bellring365.SetupScreenTest.rows;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.elrotec.android.bellring365.media.DownloadMediaPlayer;
import com.elrotec.android.bellring365.storage.ScopedStorageUtil;

import java.util.List;

import host.PhoneMediaStore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The media management screen, its tabs, row actions (MediaFileManagerHandler), back and home. */
@RunWith(RobolectricTestRunner.class)
public class MediaFileManageActivityTest {

    private Application app;
    private Uri ring;
    private Uri noti;

    /**
     * The store must be installed before the files are saved into it; the media info provider
     * gives every source 1000 ms of playback and no preparation delay, so the preview player can
     * prepare and play.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PhoneMediaStore.install();
        ring = SetupScreenTest.save(app, RingtoneManager.TYPE_RINGTONE, "ring_a.mp3");
        noti = SetupScreenTest.save(app, RingtoneManager.TYPE_NOTIFICATION, "noti_a.mp3");
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * The idle lets the first list load and any posted UI work finish before the tests read the
     * list.
     */
    private static MediaFileManageActivity start() {
        MediaFileManageActivity activity = Robolectric.buildActivity(MediaFileManageActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void click(MediaFileManageActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static ListView list(MediaFileManageActivity activity) {
        return activity.findViewById(R.id.media_file_list);
    }

    private static TextView noHave(MediaFileManageActivity activity) {
        return activity.findViewById(R.id.media_file_no_have);
    }

    /** The tab's image and background resources, as "image/background" entry names. */
    private static String tab(MediaFileManageActivity activity, int id) {
        ImageButton button = activity.findViewById(id);
        // Compares the resource entry names the drawables were created from, so the check is about
        // which on/off images are set and not about pixels.
        return name(shadowOf(button.getDrawable()).getCreatedFromResId()) + "/"
                + name(shadowOf(button.getBackground()).getCreatedFromResId());
    }

    private static String name(int resId) {
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(resId);
    }

    /**
     * The ringtone tab is shown first; each tab switch reloads the list and swaps the on and off
     * images of both buttons.
     */
    @Test
    public void tabsLoadTheirListsAndSwitchImages() {
        MediaFileManageActivity activity = start();
        assertEquals(List.of("ring_a.mp3"), rows(list(activity)));

        click(activity, R.id.noti_btn);
        assertEquals(List.of("noti_a.mp3"), rows(list(activity)));
        assertEquals("bell_off/bell_bg_off", tab(activity, R.id.bell_btn));
        assertEquals("noti_on/noti_bg_on", tab(activity, R.id.noti_btn));

        click(activity, R.id.bell_btn);
        assertEquals(List.of("ring_a.mp3"), rows(list(activity)));
        assertEquals("bell_on/bell_bg_on", tab(activity, R.id.bell_btn));
        assertEquals("noti_off/noti_bg_off", tab(activity, R.id.noti_btn));
    }

    /**
     * Runs the four row actions in order on the single ringtone row; delete comes last because it
     * removes the row and the file.
     */
    @Test
    public void ringtoneRowActionsPreviewSetDetailAndDelete() {
        MediaFileManageActivity activity = start();
        ListView list = list(activity);

        AlertDialog preview = pick(list, 0, 0);
        assertEquals("미리듣기", shadowOf(preview).getTitle().toString());
        // The activity keeps a reference to the preview dialog it shows.
        assertSame(preview, activity.getPreviewPlayDialog());
        assertTrue(DownloadMediaPlayer.getInstance().getMediaPlayer().isPlaying());
        // Closed here so that the dialogs of the later actions are the ones under test.
        preview.dismiss();

        assertEquals(activity.getString(R.string.message_setting_success), message(pick(list, 0, 1)));
        assertEquals(ring, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        assertEquals("제목 : ring_a.mp3\n크기 : 2k", message(pick(list, 0, 2)));

        assertEquals("'ring_a.mp3'을 삭제하였습니다.", message(pick(list, 0, 3)));
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(ScopedStorageUtil.getInstance(app).isExistFile(ring));
    }

    /**
     * Setting a row from the notification tab changes the default notification sound and leaves
     * the default ringtone alone.
     */
    @Test
    public void notificationRowBecomesDefaultNotificationNotRingtone() {
        MediaFileManageActivity activity = start();
        click(activity, R.id.noti_btn);

        pick(list(activity), 0, 1);

        assertEquals(noti, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        assertNotEquals(noti, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * The notification file is deleted before start and the ringtone file after it, so clicking
     * the bell tab again must query the store anew for the empty text to appear.
     */
    @Test
    public void emptyTabsNameTheirOwnType() {
        ScopedStorageUtil.getInstance(app).deleteMediaStoreFile(noti);
        MediaFileManageActivity activity = start();

        click(activity, R.id.noti_btn);
        assertEquals(View.VISIBLE, noHave(activity).getVisibility());
        assertEquals(View.GONE, list(activity).getVisibility());
        assertEquals("보유 중인 알림음 파일이 없습니다.", noHave(activity).getText().toString());

        ScopedStorageUtil.getInstance(app).deleteMediaStoreFile(ring);
        click(activity, R.id.bell_btn);
        assertEquals(View.VISIBLE, noHave(activity).getVisibility());
        assertEquals("보유 중인 벨소리 파일이 없습니다.", noHave(activity).getText().toString());
    }

    /**
     * The file is removed after the list has loaded, so the row is still shown; preview then
     * reports not found and opens no preview dialog.
     */
    @Test
    public void rowWhoseFileIsGoneReportsNotFoundAndDeleteFailure() {
        MediaFileManageActivity activity = start();
        ListView list = list(activity);
        ScopedStorageUtil.getInstance(app).deleteMediaStoreFile(ring);

        assertEquals(activity.getString(R.string.message_file_not_found), message(pick(list, 0, 0)));
        assertNull(activity.getPreviewPlayDialog());

        // Delete reports its failure both in the dialog and in a toast, yet the row is still
        // removed from the list.
        String failed = "'ring_a.mp3'을 삭제하지 못했습니다. 관리자에게 문의해주시기 바랍니다.";
        assertEquals(failed, message(pick(list, 0, 3)));
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());
    }

    /**
     * Back by button and back by key-down both finish the screen; home starts the main screen with
     * CLEAR_TOP set and finishes this screen too.
     */
    @Test
    public void backButtonAndBackKeyFinishAndHomeOpensMainOnTop() {
        MediaFileManageActivity byButton = start();
        click(byButton, R.id.back_btn);
        assertTrue(byButton.isFinishing());

        MediaFileManageActivity byKey = start();
        byKey.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(byKey.isFinishing());

        MediaFileManageActivity home = start();
        click(home, R.id.home_btn);
        Intent main = shadowOf(home).getNextStartedActivity();
        assertEquals(BellRing365Main.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(home.isFinishing());
    }
}
