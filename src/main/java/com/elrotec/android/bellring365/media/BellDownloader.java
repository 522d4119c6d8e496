/*
 * Downloads a bell or sound over HTTP or HTTPS on a background thread and stores it. It then
 * reports to the caller's Handler: received_succeeded carries the info object, and received_failed
 * carries nothing. startDownload sets the singleton's shared context and handler, prepares
 * folders, then starts a thread running the matching downloadAudio overload. Where the file goes
 * depends on the mode: app folders on external storage, public Notifications or Ringtones folders
 * when scoped mode is on but legacy storage applies, and MediaStore entries through
 * ScopedStorageUtil otherwise. BellInfo picks notification or ringtone by its sec value, and
 * SoundInfo by its setting type.
 */
package com.elrotec.android.bellring365.media;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.elrotec.android.bellring365.BellRing365App;
import com.elrotec.android.bellring365.R;
import com.elrotec.android.bellring365.data.BellInfo;
import com.elrotec.android.bellring365.data.SaveForderData;
import com.elrotec.android.bellring365.data.SoundInfo;
import com.elrotec.android.bellring365.storage.ScopedStorageUtil;
import com.elrotec.android.bellring365.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class BellDownloader {

    private static final String TAG = "[BellDownloader]";

    /**
     * Set by each startDownload and read for string resources and ScopedStorageUtil. It must
     * therefore be set before initContentPath or a download runs.
     */
    private Context context;

    /**
     * Created when the class loads. getInstance hands out this one object, so every caller shares
     * its fields.
     */
    private static BellDownloader bellDownloader = new BellDownloader();

    /**
     * The target file of the most recent file-copy branch. The MediaStore branch never sets it.
     */
    private File downloadingMediaFile;

    /**
     * Kept from the latest startDownload. The download thread works on the parameter it captured,
     * not on this field or bellInfo.
     */
    private SoundInfo soundInfo;

    private BellInfo bellInfo;

    /**
     * Receives every result message. Each startDownload replaces it, so a later call redirects the
     * messages of a download that is still running.
     */
    private Handler handler;

    /**
     * Bytes copied so far in the current file copy, divided by 1000 with integer division: 10,240
     * bytes gives 10. Only the file-copy loops write it, and it keeps its last value until another
     * copy starts.
     */
    private int totalKbRead = 0;

    private BellDownloader() {

    }

    public static BellDownloader getInstance() {
        if(bellDownloader == null) {
            bellDownloader = new BellDownloader();
        }

        return bellDownloader;
    }

    /**
     * The fields are assigned before initContentPath because that method reads resources through
     * context. Any exception escaping downloadAudio, such as a malformed URL or a connection
     * error, is turned into a received_failed message with no object.
     */
    public void startDownload(Context context, Handler handler, SoundInfo soundInfo) {
        this.context = context;
        this.handler = handler;
        this.soundInfo = soundInfo;
        initContentPath();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    downloadAudio(soundInfo);
                } catch (Exception e) {
                    sendHandlerMessage(R.id.received_failed, null);
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Same flow as the SoundInfo overload, except that the stack trace is printed before the
     * failure is reported.
     */
    public void startDownload(Context context, Handler handler, BellInfo bellInfo) {
        this.context = context;
        this.handler = handler;
        this.bellInfo = bellInfo;
        initContentPath();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    downloadAudio(bellInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendHandlerMessage(R.id.received_failed, null);
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Acts only outside scoped mode. Each folder is made with mkdir, which creates a single level
     * and no missing parents. Folders that already exist are left alone.
     */
    public void initContentPath() {
        if(!BellRing365App.isScopedStorageMode()) {
            File rootMpion = new File(SaveForderData.EXTERNAL_ROOT_PATH + context.getString(R.string.path_mpion));
            if(!rootMpion.exists()) {
                rootMpion.mkdir();
            }

            File rootMedia = new File(SaveForderData.EXTERNAL_ROOT_PATH + context.getString(R.string.path_media));
            if(!rootMedia.exists()) {
                rootMedia.mkdir();
            }

            File audioContainer = new File(SaveForderData.EXTERNAL_ROOT_PATH + context.getString(R.string.path_audio));
            if(!audioContainer.exists()) {
                audioContainer.mkdir();
            }

            File audioBellContainer = new File(SaveForderData.EXTERNAL_ROOT_PATH + context.getString(R.string.path_bell_repo));
            if(!audioBellContainer.exists()) {
                audioBellContainer.mkdir();
            }
            // A .nomedia file makes the Android media scanner skip its folder. Deleting it from
            // the bell and notification folders lets the downloaded files be indexed as sounds.
            if(audioBellContainer.exists()) {
                File nomedia = new File(SaveForderData.EXTERNAL_ROOT_PATH + context.getString(R.string.path_bell_repo) + "/.nomedia");
                if(nomedia.exists()) {
                    nomedia.delete();
                }
            }

            File audioNotiContainer = new File(SaveForderData.EXTERNAL_ROOT_PATH + context.getString(R.string.path_noti_repo));
            if(!audioNotiContainer.exists()) {
                audioNotiContainer.mkdir();
            }
            if(audioNotiContainer.exists()) {
                File nomedia = new File(SaveForderData.EXTERNAL_ROOT_PATH + context.getString(R.string.path_noti_repo) + "/.nomedia");
                if(nomedia.exists()) {
                    nomedia.delete();
                }
            }
        }

    }

    /**
     * Failures while opening the connection or the stream are thrown to the runnable in
     * startDownload. Failures after that are reported here through sendHandlerMessage.
     */
    public void downloadAudio(final BellInfo bellInfo) throws Exception {

        LogUtil.d("[BellDownloader]downloadAudio soundInfo.getDownloadUrl() = " + bellInfo.getDownloadUrl());
        URL url = new URL(bellInfo.getDownloadUrl());

        HttpURLConnection connection;

        // For HTTPS the hostname check accepts only one fixed host name, and for that host it
        // still defers to the platform's default verifier. Any other host fails verification, so
        // the connection throws. Plain HTTP gets no such check.
        if(url.getProtocol().toLowerCase().equals("https")) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
            httpsConnection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    if (hostname.equalsIgnoreCase("contents.example")) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    } else {
                        return false;
                    }
                }
            });
            connection = httpsConnection;
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }
        connection.connect();

        InputStream input = connection.getInputStream();

        if(!BellRing365App.isScopedStorageMode()) {
            String outputPath = "";
            String outputFolder = "";
            // A sec of "100" sends the file to the notification folder, and any other value sends
            // it to the bell folder. The title becomes the file name with .mp3 appended.
            if (bellInfo.getSec().equalsIgnoreCase("100")) {
                // 알림음 저장 패스.
                outputFolder = SaveForderData.EXTERNAL_ROOT_PATH + context.getString(R.string.path_noti_repo);
                // The doubled slash is collapsed by File, so root + folder + "//a.mp3" names a.mp3
                // directly inside the folder.
                outputPath = outputFolder + "//" + bellInfo.getTitle() + ".mp3";
            } else {
                // 벨/링톤 저장 패스.
                outputFolder = SaveForderData.EXTERNAL_ROOT_PATH + context.getString(R.string.path_bell_repo);
                outputPath = outputFolder + "//" + bellInfo.getTitle() + ".mp3";
            }

            // Rejects a title that would resolve outside the folder. The stream is closed and the
            // failure reported before any file is touched.
            if (!isInsideFolder(outputFolder, outputPath)) {
                input.close();
                sendHandlerMessage(R.id.received_failed, null);
                return;
            }

            // 저장 패스 업데이트.
            bellInfo.setSavedFilePath(outputPath);

            // The saved path is stored on bellInfo before writing. Any earlier file at that path
            // is deleted so the new download replaces it.
            downloadingMediaFile = new File(outputPath);

            if (downloadingMediaFile.exists()) {
                downloadingMediaFile.delete();
            }

            FileOutputStream output = new FileOutputStream(downloadingMediaFile);
            try {
                byte data[] = new byte[2048];
                int totalRead = 0;
                int count;
                // Copies in 2048-byte chunks until read stops returning a positive count. Success
                // is reported only after the whole body is written. An exception during the copy
                // reports failure instead, and finally closes both streams in either case.
                while ((count = input.read(data)) > 0) {
                    output.write(data, 0, count);
                    totalRead += count;
                    totalKbRead = totalRead/1000 ;
                }
                sendHandlerMessage(R.id.received_succeeded, bellInfo);
            } catch (Exception ex) {
                sendHandlerMessage(R.id.received_failed, null);
            } finally {
                output.close();

                if(input != null) {
                    input.close();
                }
            }
        } else {
            // Scoped mode with legacy external storage: the file is written directly into a
            // subfolder of the public Notifications or Ringtones directory. The subfolder name
            // comes from the scoped path resources.
            if(BellRing365App.isExternalStorageLegacy()) {
                String outputPath = "";
                String fileName = "";

                fileName = bellInfo.getTitle() + ".mp3";

                if (bellInfo.getSec().equalsIgnoreCase("100")) {
                    outputPath = SaveForderData.EXTERNAL_ROOT_PATH + File.separator + Environment.DIRECTORY_NOTIFICATIONS + context.getString(R.string.path_notification_scope);
                } else {
                    outputPath = SaveForderData.EXTERNAL_ROOT_PATH + File.separator + Environment.DIRECTORY_RINGTONES + context.getString(R.string.path_ringtones_scope);
                }

                // mkdirs, unlike the mkdir calls in initContentPath, also creates any missing
                // parent folders.
                File dirPathFolder = new File(outputPath);
                if(!dirPathFolder.isDirectory()) {
                    dirPathFolder.mkdirs();
                }

                String filePath = outputPath + "//" + fileName;

                // Same containment check as the first branch, run after the folder exists and
                // before the saved path is stored.
                if (!isInsideFolder(outputPath, filePath)) {
                    input.close();
                    sendHandlerMessage(R.id.received_failed, null);
                    return;
                }

                LogUtil.d("저장 위치 : " + filePath);

                // 저장 패스 업데이트.
                bellInfo.setSavedFilePath(filePath);

                downloadingMediaFile = new File(filePath);

                if (downloadingMediaFile.exists()) {
                    downloadingMediaFile.delete();
                }

                FileOutputStream output = new FileOutputStream(downloadingMediaFile);
                try {
                    byte data[] = new byte[2048];
                    int totalRead = 0;
                    int count;
                    while ((count = input.read(data)) > 0) {
                        output.write(data, 0, count);
                        totalRead += count;
                        totalKbRead = totalRead/1000 ;
                    }
                    sendHandlerMessage(R.id.received_succeeded, bellInfo);
                } catch (Exception ex) {
                    LogUtil.d("ERROR:" + ex.toString());
                    sendHandlerMessage(R.id.received_failed, null);
                } finally {
                    output.close();

                    if(input != null) {
                        input.close();
                    }
                }
            } else { // 스코프 스토리지 적용.
                // Full scoped storage writes the file as a MediaStore entry under destDir through
                // ScopedStorageUtil. settingType stays TYPE_RINGTONE unless sec is "100".
                String fileName = "";

                fileName = bellInfo.getTitle() + ".mp3";

                int settingType = RingtoneManager.TYPE_RINGTONE;

                String destDir = "";
                if(bellInfo.getSec().equalsIgnoreCase("100")) {
                    destDir = context.getString(R.string.path_notification_scope);
                    settingType = RingtoneManager.TYPE_NOTIFICATION;
                } else {
                    destDir = context.getString(R.string.path_ringtones_scope);
                }
                try {
                    // Any existing entry with the same type, folder and name is removed first. A
                    // negative count ends with received_failed, and nothing is saved.
                    int deletedCount = ScopedStorageUtil.getInstance(context).deleteMediaStoreBellFile(false, settingType, destDir, fileName);

                    // 기존 파일이 삭제되었거나, 삭제할 파일이 없는 경우 저장 진행.
                    if(deletedCount >= 0) {
                        // Passes the open stream and the Content-Length, which HttpURLConnection
                        // reports as -1 when the server sends none. A null Uri is treated as a
                        // failed save. On success the Uri string, not a file path, becomes the
                        // saved path.
                        Uri savedFileUri = ScopedStorageUtil.getInstance(context).saveMediaStoreFileBell(settingType, destDir, fileName, input, connection.getContentLength());
                        if(savedFileUri != null) {
                            LogUtil.d("저장 위치 uri : " + savedFileUri.toString());

                            // 저장 패스 업데이트.
                            bellInfo.setSavedFilePath(savedFileUri.toString());
                            sendHandlerMessage(R.id.received_succeeded, bellInfo);
                        } else {
                            sendHandlerMessage(R.id.received_failed, null);
                        }
                    } else {
                        sendHandlerMessage(R.id.received_failed, null);
                    }
                } catch (Exception ex) {
                    LogUtil.d("ERROR:" + ex.toString());
                    sendHandlerMessage(R.id.received_failed, null);
                } finally {
                    // Only the input is closed here, because this branch opens no output stream of
                    // its own.
                    if(input != null) {
                        input.close();
                    }
                }
            }
        }

    }

    /**
     * Checks that filePath stays under folder once both are resolved to canonical paths. With
     * folder "/r/bell", the title "a" gives "/r/bell/a.mp3", which starts with "/r/bell/", so the
     * result is true. The title "../b" gives "/r/b.mp3", so the result is false. The separator is
     * appended so that a sibling such as "/r/bell2/x" does not match.
     */
    private static boolean isInsideFolder(String folder, String filePath) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = new File(filePath).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * obj is set only when non-null, so a failure message arrives with obj null. The message goes
     * to the handler set by the last startDownload and is processed on that handler's looper
     * thread.
     */
    public void sendHandlerMessage(int msgId, Object obj) {
        android.os.Message msg = new android.os.Message();
        msg.what = msgId;
        if(obj != null) {
            msg.obj = obj;
        }
        handler.sendMessage(msg);
    }

    /**
     * Same flow as the BellInfo overload, with two differences. A null stream is reported as a
     * failure up front. getSettingType() picks the location: TYPE_NOTIFICATION goes to the
     * notification folder, and every other value goes to the bell or ringtone folder.
     */
    public void downloadAudio(final SoundInfo soundInfo) throws Exception {

        URL url = new URL(soundInfo.getDownloadUrl());

        HttpURLConnection connection;

        if(url.getProtocol().toLowerCase().equals("https")) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
            httpsConnection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    if (hostname.equalsIgnoreCase("contents.example")) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    } else {
                        return false;
                    }
                }
            });
            connection = httpsConnection;
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }
        connection.connect();

        InputStream input = connection.getInputStream();

        if (input == null) {
            sendHandlerMessage(R.id.received_failed, null);
            return;
        }

        if(!BellRing365App.isScopedStorageMode()) {
            // Each switch branch overwrites this initial path. The default branch builds the same
            // value.
            String outputPath = SaveForderData.EXTERNAL_ROOT_PATH + context.getString(R.string.path_bell_repo) + "//" + soundInfo.getTitle() + ".mp3";

            String title = soundInfo.getTitle();

            String outputFolder;
            switch (soundInfo.getSettingType()) {
                case RingtoneManager.TYPE_NOTIFICATION:
                    outputFolder = SaveForderData.EXTERNAL_ROOT_PATH + context.getString(R.string.path_noti_repo);
                    outputPath = outputFolder + "//" + title + ".mp3";
                    break;
                case RingtoneManager.TYPE_RINGTONE:
                default:
                    outputFolder = SaveForderData.EXTERNAL_ROOT_PATH + context.getString(R.string.path_bell_repo);
                    outputPath = outputFolder + "//" + title + ".mp3";
                    break;
            }

            // Rejects a title that would resolve outside the chosen folder. The stream is closed
            // before failure is reported.
            if (!isInsideFolder(outputFolder, outputPath)) {
                input.close();
                sendHandlerMessage(R.id.received_failed, null);
                return;
            }

            // 저장 패스 업데이트.
            soundInfo.setSavedFilePath(outputPath);

            // The saved path is already stored on soundInfo. Any earlier file at that path is
            // deleted so the new download replaces it.
            downloadingMediaFile = new File(outputPath);

            if (downloadingMediaFile.exists()) {
                downloadingMediaFile.delete();
            }

            FileOutputStream output = new FileOutputStream(downloadingMediaFile);
            try {
                byte data[] = new byte[2048];
                int totalRead = 0;
                int count;
                // Same 2048-byte copy as the BellInfo overload. Success is reported only after the
                // loop ends without an exception.
                while ((count = input.read(data)) > 0) {
                    output.write(data, 0, count);
                    totalRead += count;
                    totalKbRead = totalRead/1000 ;
                }
                sendHandlerMessage(R.id.received_succeeded, soundInfo);
            } catch (Exception ex) {
                sendHandlerMessage(R.id.received_failed, null);
            } finally {
                output.close();

                if(input != null) {
                    input.close();
                }
            }
        } else {
            if(BellRing365App.isExternalStorageLegacy()) {
                String outputPath = "";
                String fileName = "";

                fileName = soundInfo.getTitle() + ".mp3";

                // As in the branch above, notification saves to the notification folder, and
                // ringtone and every other type, alarm included, save to the ringtone folder.
                switch (soundInfo.getSettingType()) {
                    case RingtoneManager.TYPE_NOTIFICATION:
                        outputPath = SaveForderData.EXTERNAL_ROOT_PATH + File.separator + Environment.DIRECTORY_NOTIFICATIONS + context.getString(R.string.path_notification_scope);
                        break;
                    case RingtoneManager.TYPE_RINGTONE:
                    default:
                        outputPath = SaveForderData.EXTERNAL_ROOT_PATH + File.separator + Environment.DIRECTORY_RINGTONES + context.getString(R.string.path_ringtones_scope);
                        break;
                }

                // Creates the public subfolder and any missing parents before the file path is
                // checked.
                File dirPathFolder = new File(outputPath);
                if(!dirPathFolder.isDirectory()) {
                    dirPathFolder.mkdirs();
                }

                String filePath = outputPath + "//" + fileName;

                // Same containment check, run before the saved path is stored or any file is
                // opened.
                if (!isInsideFolder(outputPath, filePath)) {
                    input.close();
                    sendHandlerMessage(R.id.received_failed, null);
                    return;
                }

                LogUtil.d("저장 위치 : " + filePath);

                // 저장 패스 업데이트.
                soundInfo.setSavedFilePath(filePath);

                downloadingMediaFile = new File(filePath);

                if (downloadingMediaFile.exists()) {
                    downloadingMediaFile.delete();
                }

                FileOutputStream output = new FileOutputStream(downloadingMediaFile);
                try {
                    byte data[] = new byte[2048];
                    int totalRead = 0;
                    int count;
                    while ((count = input.read(data)) > 0) {
                        output.write(data, 0, count);
                        totalRead += count;
                        totalKbRead = totalRead/1000 ;
                    }
                    sendHandlerMessage(R.id.received_succeeded, soundInfo);
                } catch (Exception ex) {
                    LogUtil.d("ERROR:" + ex.toString());
                    sendHandlerMessage(R.id.received_failed, null);
                } finally {
                    output.close();

                    if(input != null) {
                        input.close();
                    }
                }
            } else { // 스코프 스토리지 적용.
                String fileName = "";

                fileName = soundInfo.getTitle() + ".mp3";

                String destDir = null;
                // Notification takes the notification folder name. Ringtone and every other type,
                // alarm included, take the ringtone folder name, so destDir is never null.
                switch (soundInfo.getSettingType()) {
                    case RingtoneManager.TYPE_NOTIFICATION:
                        destDir = context.getString(R.string.path_notification_scope);
                        break;
                    case RingtoneManager.TYPE_RINGTONE:
                    default:
                        destDir = context.getString(R.string.path_ringtones_scope);
                        break;
                }
                try {
                    // The raw getSettingType() goes to the delete and save calls. An alarm type
                    // therefore reaches ScopedStorageUtil as alarm, even though destDir is the
                    // ringtone folder name.
                    int deletedCount = ScopedStorageUtil.getInstance(context).deleteMediaStoreBellFile(false, soundInfo.getSettingType(), destDir, fileName);

                    // 기존 파일이 삭제되었거나, 삭제할 파일이 없는 경우 저장 진행.
                    if(deletedCount >= 0) {
                        Uri savedFileUri = ScopedStorageUtil.getInstance(context).saveMediaStoreFileBell(soundInfo.getSettingType(), destDir, fileName, input, connection.getContentLength());
                        if(savedFileUri != null) {
                            LogUtil.d("저장 위치 uri : " + savedFileUri.toString());

                            // 저장 패스 업데이트.
                            soundInfo.setSavedFilePath(savedFileUri.toString());
                            sendHandlerMessage(R.id.received_succeeded, soundInfo);
                        } else {
                            sendHandlerMessage(R.id.received_failed, null);
                        }
                    } else {
                        sendHandlerMessage(R.id.received_failed, null);
                    }
                } catch (Exception ex) {
                    LogUtil.d("ERROR:" + ex.toString());
                    sendHandlerMessage(R.id.received_failed, null);
                } finally {
                    // Only the input is closed here, because ScopedStorageUtil does the writing.
                    if(input != null) {
                        input.close();
                    }
                }
            }
        }

    }
}
