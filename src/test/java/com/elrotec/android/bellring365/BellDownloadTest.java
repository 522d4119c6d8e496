/*
 * Robolectric tests for the main screen's WebView client when it meets bell links: purchase and
 * free download schemes, plus plain .mp3 links that open a preview. A temp-dir content server
 * serves two bell files, and a fake MediaStore and a shadowed media player stand in for the phone.
 * Each test hands a URL to the client through follow(), lets the background work finish by polling
 * the main looper in await(), then checks the toast, the MediaStore rows, the saved bytes and the
 * default ringtone and notification URIs. Preview tests read the player back from the
 * DownloadMediaPlayer singleton.
 */
package com.elrotec.android.bellring365;

import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.Audio.Media;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.elrotec.android.bellring365.media.DownloadMediaPlayer;
import com.sun.net.httpserver.HttpServer;

import host.ContentServer;
import host.PhoneMediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Bell links on the main screen (mbdw, fcdw, .mp3 preview). Conscrypt is off: with it
 * installed as the first provider, the JDK TLS of the host's content server fails its handshake.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BellDownloadTest {

    /**
     * The two files differ in content and length, so a byte comparison shows which one was saved.
     */
    static final byte[] A = "first bell bytes".getBytes(), B = "second, other bell bytes".getBytes();
    static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Both files sit under bells/ so that link paths such as /bells/a.mp3 match them.
        File root = Files.createTempDirectory("shop").toFile();
        new File(root, "bells").mkdir();
        Files.write(new File(root, "bells/a.mp3").toPath(), A);
        Files.write(new File(root, "bells/b.mp3").toPath(), B);
        server = new ContentServer(root);
    }

    @AfterClass
    public static void stopServer() {
        // One server serves every test; it is closed only after the last test.
        server.close();
    }

    @Before
    public void setUp() {
        // Robolectric gives each test a fresh application, so the fake phone state is installed
        // before every test.
        phone();
    }

    /** The phone: MediaStore, previewable media and a line number the app may read. */
    static void phone() {
        PhoneMediaStore.install();
        // Every data source reports a 1000 ms duration with no preparation delay; this is why the
        // preview's seek bar max is expected to be 1000.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Context context = RuntimeEnvironment.getApplication();
        // A known line number with READ_PHONE_STATE granted lets the app read a number; the cidx
        // test denies the permission to see the refusal.
        shadowOf(context.getSystemService(TelephonyManager.class)).setLine1Number("01012345678");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /** The page asks the WebView to go to url; returns whether the app took it over. */
    static boolean follow(Activity activity, String url) {
        // Clearing toasts first keeps a toast from an earlier link from satisfying awaitToast for
        // this one.
        ShadowToast.reset();
        WebView webView = activity.findViewById(R.id.bell365_webview);
        // Calls the client directly as if the page had navigated; true means the app handled the
        // URL itself instead of loading it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    static String lastLoaded(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.bell365_webview)).getLastLoadedUrl();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds. Each round runs what background threads
        // posted to the main looper. A timeout does not fail here; the caller's next assertion
        // does.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs callbacks posted just as the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String awaitToast() throws InterruptedException {
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // After a timeout this is null, so the caller's comparison fails with a visible value.
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The audio rows: {uri, display name, relative path}. */
    static List<String[]> rows() {
        List<String[]> rows = new ArrayList<>();
        // Only id, display name and relative path are read, which is enough to find the saved file
        // and its folder.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
                new String[] {Media._ID, Media.DISPLAY_NAME, Media.RELATIVE_PATH}, null, null, null)) {
            while (c.moveToNext()) {
                // Appending the id to the external audio URI gives the same form the default
                // ringtone settings hold, so the two can be compared as strings.
                rows.add(new String[] {Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, c.getString(0)).toString(),
                        c.getString(1), c.getString(2)});
            }
        }
        return rows;
    }

    static String[] onlyRow(String name, String folder) {
        List<String[]> rows = rows();
        // Exactly one row is required, so a duplicate save or a replaced file left behind fails
        // here.
        assertEquals(1, rows.size());
        assertEquals(name, rows.get(0)[1]);
        assertEquals(folder, rows.get(0)[2]);
        return rows.get(0);
    }

    static byte[] bytes(String uri) throws Exception {
        // Reads the saved sound back through the content resolver, so the test checks what
        // MediaStore holds rather than a file path.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(uri))) {
            return in.readAllBytes();
        }
    }

    static String defaultSound(int type) {
        // Null when no default of this type has been set, which the failure tests rely on.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), type);
        return uri == null ? null : uri.toString();
    }

    private static BellRing365Main main() {
        // setup() drives the activity through create, start and resume, so its WebView and client
        // exist before follow() is called.
        return Robolectric.buildActivity(BellRing365Main.class).setup().get();
    }

    @Test
    public void purchaseLinkDownloadsSavesAndSetsDefaultRingtone() throws Exception {
        BellRing365Main activity = main();
        String done = "https://brapp.ringtone-app.example/buy/done.asp";

        // mbdw is the purchase scheme; the port and return_url show the link is accepted with both
        // present.
        assertTrue(follow(activity, "mbdw://localhost:8443/bells/a.mp3?bell_id=7&sec=1&title=Spring&return_url=" + done));

        // After a purchase link with return_url, the WebView loads that address.
        assertEquals(done, lastLoaded(activity));
        assertEquals(text(R.string.message_bell_download_n_set_success), awaitToast());
        // The file name is the title plus .mp3, and sec=1 files it under the ringtone folder.
        String[] row = onlyRow("Spring.mp3", "Ringtones/mpion/");
        assertArrayEquals(A, bytes(row[0]));
        // A purchase link makes the saved row the default ringtone.
        assertEquals(row[0], defaultSound(TYPE_RINGTONE));
    }

    @Test
    public void purchaseWithSec100IsSavedAsNotificationAndStillBecomesTheRingtone() throws Exception {
        follow(main(), "mbdw://localhost/bells/a.mp3?bell_id=7&sec=100&title=Ding");

        assertEquals(text(R.string.message_bell_download_n_set_success), awaitToast());
        // sec=100 stores the file in the notifications folder.
        String[] row = onlyRow("Ding.mp3", "Notifications/mpion/");
        // Even so, a purchase link sets it as the ringtone and leaves the notification default
        // unset.
        assertEquals(row[0], defaultSound(TYPE_RINGTONE));
        assertNull(defaultSound(TYPE_NOTIFICATION));
    }

    @Test
    public void freeLinkSetsRingtoneOrNotificationSoundBySec() throws Exception {
        BellRing365Main activity = main();

        // fcdw is the free scheme; sec=1 here sets the ringtone.
        follow(activity, "fcdw://localhost/bells/a.mp3?bell_id=8&sec=1&title=Free");
        assertEquals(text(R.string.message_free_download_n_set_success), awaitToast());
        String ring = onlyRow("Free.mp3", "Ringtones/mpion/")[0];

        // Same title but sec=100, so the free link saves into the other folder and sets the
        // notification sound.
        follow(activity, "fcdw://localhost/bells/b.mp3?bell_id=9&sec=100&title=Free");
        assertEquals(text(R.string.message_free_download_n_set_success), awaitToast());
        List<String[]> rows = rows();
        assertEquals(2, rows.size());
        // Query order is not fixed, so the notification row is picked as the one that is not the
        // ringtone row.
        String[] noti = rows.get(0)[0].equals(ring) ? rows.get(1) : rows.get(0);
        assertEquals("Notifications/mpion/", noti[2]);
        assertArrayEquals(B, bytes(noti[0]));
        assertEquals(noti[0], defaultSound(TYPE_NOTIFICATION));
        // The second free link leaves the earlier ringtone in place.
        assertEquals(ring, defaultSound(TYPE_RINGTONE));
    }

    @Test
    public void secondDownloadOfSameTitleReplacesTheFirst() throws Exception {
        BellRing365Main activity = main();
        follow(activity, "mbdw://localhost/bells/a.mp3?bell_id=7&sec=1&title=Same");
        awaitToast();
        // Kept to prove the second download made a new row instead of overwriting this one in
        // place.
        String first = onlyRow("Same.mp3", "Ringtones/mpion/")[0];

        follow(activity, "mbdw://localhost/bells/b.mp3?bell_id=8&sec=1&title=Same");

        assertEquals(text(R.string.message_bell_download_n_set_success), awaitToast());
        // Still one row: the old entry of the same name and folder is gone.
        String[] row = onlyRow("Same.mp3", "Ringtones/mpion/");
        // A new URI holding the second file's bytes, and it becomes the ringtone.
        assertNotEquals(first, row[0]);
        assertArrayEquals(B, bytes(row[0]));
        assertEquals(row[0], defaultSound(TYPE_RINGTONE));
    }

    @Test
    public void onlyAKnownPhoneNumberOrAPurchaseCidxIsServed() throws Exception {
        // Without this permission the app has no phone number, so only a link with a purchase cidx
        // is served.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        BellRing365Main activity = main();
        String before = lastLoaded(activity);

        // The link is still taken over: the refusal is a toast, not a page load.
        assertTrue(follow(activity, "mbdw://localhost/bells/a.mp3?bell_id=7&sec=1&return_url=https://brapp.ringtone-app.example/x"));
        // The refusal toast is checked right after follow(), with no waiting.
        assertEquals(text(R.string.message_not_service_bell_down), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the spinner is closed again
        // The return_url is not followed when the download is refused.
        assertEquals(before, lastLoaded(activity));

        // A cidx on the free scheme does not get past the phone number check.
        follow(activity, "fcdw://localhost/bells/a.mp3?bell_id=7&sec=1&cidx=55");
        assertEquals(text(R.string.message_not_service_bell_down), ShadowToast.getTextOfLatestToast());
        // Runs any posted work before checking that nothing was saved.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows().isEmpty());

        // The purchase scheme with a cidx is served even without a phone number.
        follow(activity, "mbdw://localhost/bells/a.mp3?bell_id=7&sec=1&cidx=55");
        assertEquals(text(R.string.message_bell_download_n_set_success), awaitToast());
        // no title in the link: the app's own name is the file name
        assertEquals(onlyRow("365 벨&링.mp3", "Ringtones/mpion/")[0], defaultSound(TYPE_RINGTONE));
    }

    @Test
    public void linkWithoutBellIdOrSecIsRejected() throws Exception {
        BellRing365Main activity = main();

        // Each of the four links lacks exactly one of bell_id and sec, for each scheme in turn.
        follow(activity, "mbdw://localhost/bells/a.mp3?sec=1&title=NoId");
        // The rejection toast is checked right after follow(), with no waiting.
        assertEquals(text(R.string.message_unknown_bell_id), ShadowToast.getTextOfLatestToast());
        follow(activity, "mbdw://localhost/bells/a.mp3?bell_id=7&title=NoSec");
        assertEquals(text(R.string.message_unknown_bell_sec), ShadowToast.getTextOfLatestToast());
        follow(activity, "fcdw://localhost/bells/a.mp3?sec=1&title=NoId");
        assertEquals(text(R.string.message_unknown_bell_id), ShadowToast.getTextOfLatestToast());
        follow(activity, "fcdw://localhost/bells/a.mp3?bell_id=7&title=NoSec");
        assertEquals(text(R.string.message_unknown_bell_sec), ShadowToast.getTextOfLatestToast());

        // Runs any posted work so that a late save would show up in the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows().isEmpty());
        assertNull(defaultSound(TYPE_RINGTONE));
    }

    @Test
    public void fileTheServerLacksShowsTheFailToast() throws Exception {
        BellRing365Main activity = main();

        // none.mp3 is not in the server's bells folder, so the download fails.
        follow(activity, "mbdw://localhost/bells/none.mp3?bell_id=7&sec=1&title=Gone");
        assertEquals(text(R.string.message_bell_download_n_set_fail), awaitToast());
        follow(activity, "fcdw://localhost/bells/none.mp3?bell_id=7&sec=100&title=Gone");
        // Each scheme has its own failure message.
        assertEquals(text(R.string.message_free_download_n_set_fail), awaitToast());

        assertTrue(rows().isEmpty());
        assertNull(defaultSound(TYPE_RINGTONE));
        assertNull(defaultSound(TYPE_NOTIFICATION));
    }

    @Test
    public void mp3LinkPreviewsFromTheCacheAndClosingStopsIt() throws Exception {
        BellRing365Main activity = main();

        // A plain link to an .mp3 file is taken over to show the preview dialog instead of loading
        // in the WebView.
        assertTrue(follow(activity, server.httpUrl("/bells/a.mp3")));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        SeekBar seekBar = dialog.findViewById(R.id.bell_preview_play_progressbar);
        MediaPlayer player = awaitPreview();
        assertTrue(player.isPlaying());
        // The seek bar max is the 1000 ms duration the shadow media info reports.
        assertEquals(1000, seekBar.getMax());
        // The preview streams into a cache file named with this prefix; exactly one holds the
        // first file's bytes.
        File[] cached = activity.getCacheDir().listFiles((dir, name) -> name.startsWith("playingMedia"));
        assertEquals(1, cached.length);
        assertArrayEquals(A, Files.readAllBytes(cached[0].toPath()));

        // The dialog's positive button stops the preview.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        // END is the shadow player's state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // the released player is gone, also for the progress update still due
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(DownloadMediaPlayer.getInstance().getMediaPlayer());
    }

    @Test
    public void mp3LinkFollowedWhileAPreviewPlaysKeepsTheScreenAlive() throws Exception {
        BellRing365Main activity = main();
        follow(activity, server.httpUrl("/bells/a.mp3"));
        assertTrue(awaitPreview().isPlaying());

        // this link's file is missing, so no new player takes the closed one's place
        follow(activity, server.httpUrl("/bells/none.mp3"));
        // Waits for the spinner shown for the failed stream to close.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the failed stream's spinner is closed
        // Lets the first preview's pending progress update run after its player is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the progress update is due

        // The test passing with no crash, and the player slot left empty, is what keeps the screen
        // alive.
        assertNull(DownloadMediaPlayer.getInstance().getMediaPlayer());
    }

    @Test
    public void previewClosedWhileStreamingNeverPlaysAndTheNextOneDoes() throws Exception {
        // a long bell: its second half is sent only once the preview dialog has been closed
        CountDownLatch closed = new CountDownLatch(1);
        // Port 0 asks for any free port on the loopback address.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            // Announces twice A's length but sends the second half only after the latch opens, so
            // the download is still running while the dialog is closed.
            exchange.sendResponseHeaders(200, 2 * A.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(A);
                out.flush();
                closed.await();
                out.write(A);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        slow.start();
        BellRing365Main activity = main();
        // Snapshots the live threads so the ones the download starts can be told apart afterwards.
        Set<Thread> before = Set.copyOf(Thread.getAllStackTraces().keySet());

        follow(activity, "http://localhost:" + slow.getAddress().getPort() + "/long.mp3");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        closed.countDown();
        for (Thread download : Thread.getAllStackTraces().keySet()) {
            // Unnamed threads get the default Thread- names; joining the new ones lets the
            // finished download post its result before the checks.
            if (!before.contains(download) && download.getName().startsWith("Thread-")) {
                download.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        slow.stop(0);

        // The closed preview never started a player, even though its download completed.
        assertNull(DownloadMediaPlayer.getInstance().getMediaPlayer());
        follow(activity, server.httpUrl("/bells/b.mp3"));
        // The next preview still plays, so the earlier cancellation did not leave the preview
        // blocked.
        assertTrue(awaitPreview().isPlaying());
    }

    static MediaPlayer awaitPreview() throws InterruptedException {
        // Waits until the singleton holds a player, or times out and returns null.
        await(() -> DownloadMediaPlayer.getInstance().getMediaPlayer() != null);
        return DownloadMediaPlayer.getInstance().getMediaPlayer();
    }
}
