/*
 * Carries out commands from the media file management screen. Each command arrives as a Message:
 * its what field picks the action and its obj carries the MediaInfo to act on. The handled actions
 * are preview playback, making the file a device default sound, showing its title and size, and
 * deleting it. Preview and delete each follow one of two routes, chosen by
 * BellRing365App.isScopedStorageMode(): File and ContentResolver calls, or ScopedStorageUtil calls
 * on a parsed URI. Every action ends by showing a dialog or calling back into the activity.
 */
package com.elrotec.android.bellring365.handler;

import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.Toast;

import com.elrotec.android.bellring365.BellRing365App;
import com.elrotec.android.bellring365.MediaFileManageActivity;
import com.elrotec.android.bellring365.R;
import com.elrotec.android.bellring365.media.MediaFileManageType;
import com.elrotec.android.bellring365.media.MediaInfo;
import com.elrotec.android.bellring365.media.Mp3Info;
import com.elrotec.android.bellring365.storage.ScopedStorageUtil;
import com.elrotec.android.bellring365.ui.DialogUtils;
import com.elrotec.android.bellring365.util.LogUtil;

import java.io.File;

public class MediaFileManagerHandler extends Handler {

    private static final String TAG = "[MediaFileManagerHandler]";

    /**
     * The activity used for dialogs, string resources, the content resolver and the preview and
     * list callbacks. The no-argument constructor leaves it null, so only an instance built with
     * the activity can carry out these actions.
     */
    private MediaFileManageActivity context;

    public MediaFileManagerHandler() {
        super();
    }

    public MediaFileManagerHandler(MediaFileManageActivity context) {
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        // Every case casts msg.obj to MediaInfo, so the sender has to attach one. A what value
        // matching no case does nothing here before the superclass call.
        switch (msg.what) {
            case MediaFileManageType.PREVIEW_PLAY : {
                MediaInfo mediaInfo = (MediaInfo) msg.obj;
                // Outside scoped mode the path is a file system path checked with File.exists().
                // In scoped mode the same path field is parsed as a URI and checked through
                // ScopedStorageUtil. In either mode a missing file shows the not-found dialog
                // instead of starting playback.
                if(!BellRing365App.isScopedStorageMode()) {
                    File mediaFile = new File(mediaInfo.getPath());
                    if(mediaFile.exists()) {
                        // The dialog returned by the preview is handed to the activity through
                        // setPreviewPlayDialog, so the activity keeps hold of it.
                        Dialog audioDialog = Mp3Info.startSoundPreviewPlay(context, null, mediaInfo.getPath());
                        context.setPreviewPlayDialog(audioDialog);
                    } else {
                        DialogUtils.showDialog(context, R.string.label_notification, R.string.message_file_not_found, R.string.label_confirm);
                    }
                } else {
                    boolean isExistFile = ScopedStorageUtil.getInstance(context).isExistFile(Uri.parse(mediaInfo.getPath()));
                    if(isExistFile) {
                        Dialog audioDialog = Mp3Info.startSoundPreviewPlay(context, null, mediaInfo.getPath());
                        context.setPreviewPlayDialog(audioDialog);
                    } else {
                        DialogUtils.showDialog(context, R.string.label_notification, R.string.message_file_not_found, R.string.label_confirm);
                    }
                }
                break;
            }
            case MediaFileManageType.DEFAULT_SETTING : {
                MediaInfo mediaInfo = (MediaInfo) msg.obj;
                Uri newUri = Uri.parse(mediaInfo.getUri());
                // The flags are tested in the order ringtone, notification, alarm, and the first
                // one equal to 1 wins. For example, a file with isNotification 1 and isAlarm 1
                // becomes the notification default, not the alarm. With no flag set, the else
                // branch logs the URI and uses the ringtone type. The success dialog follows once
                // the setting call returns.
                if(mediaInfo.getIsRingtone() == 1) {
                    RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);
                } else if(mediaInfo.getIsNotification() == 1) {
                    RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, newUri);
                } else if (mediaInfo.getIsAlarm() == 1) {
                    RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, newUri);
                } else {
                    LogUtil.d(TAG, "default setting : else : " + newUri);
                    RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);
                }
                DialogUtils.showDialog(context, R.string.label_setting_dialog, R.string.message_setting_success, R.string.label_confirm);
                break;
            }
            case MediaFileManageType.DETAIL_INFO : {
                MediaInfo mediaInfo = (MediaInfo) msg.obj;
                // The resource format string takes the title and the file size as its two
                // arguments.
                String message = context.getString(R.string.message_media_detail_info, mediaInfo.getTitle(), mediaInfo.getFileSize());
                DialogUtils.showDialog(context, context.getString(R.string.label_detail_info), message, context.getString(R.string.label_confirm));
                break;
            }
            case MediaFileManageType.DELETE : {
                MediaInfo mediaInfo = (MediaInfo) msg.obj;

                String message = "";

                // Deletes the MediaStore row at the item's URI, narrowed by an _ID equality clause
                // built from getMediaId(). The file on disk is removed only when at least one row
                // went away, and its path is then sent to the media scanner.
                if(!BellRing365App.isScopedStorageMode()) {
                    int deletedCount = context.getContentResolver().delete(Uri.parse(mediaInfo.getUri()), MediaStore.MediaColumns._ID + '=' + mediaInfo.getMediaId(), null);
                    if(deletedCount > 0) {
                        File realFile = new File(mediaInfo.getPath());
                        realFile.delete();
                        message = String.format("'%s'을 삭제하였습니다.", mediaInfo.getTitle());
                        // Asks the media scanner to rescan the deleted file's path after the deletion.
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(realFile));
                        context.sendBroadcast(scanIntent);
                    } else {
                        // When zero rows are deleted, the failure text is shown both as a toast
                        // and in the dialog below.
                        message = String.format("'%s'을 삭제하지 못했습니다. 관리자에게 문의해주시기 바랍니다.", mediaInfo.getTitle());
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }

                    // The dialog and updateMediaFileList(mediaInfo) run whether or not the delete
                    // succeeded, so the activity is handed the item in both outcomes.
                    DialogUtils.showDialog(context, context.getString(R.string.label_notification), message, context.getString(R.string.label_confirm));
                    context.updateMediaFileList(mediaInfo);
                } else {
                    // In scoped mode the path field is parsed as a URI, and deletion goes only
                    // through ScopedStorageUtil, with no separate file removal or scan broadcast.
                    int deletedCount = ScopedStorageUtil.getInstance(context).deleteMediaStoreFile(Uri.parse(mediaInfo.getPath()));
                    if(deletedCount > 0) {
                        message = String.format("'%s'을 삭제하였습니다.", mediaInfo.getTitle());
                    } else {
                        message = String.format("'%s'을 삭제하지 못했습니다. 관리자에게 문의해주시기 바랍니다.", mediaInfo.getTitle());
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }

                    DialogUtils.showDialog(context, context.getString(R.string.label_notification), message, context.getString(R.string.label_confirm));
                    context.updateMediaFileList(mediaInfo);
                }
                break;
            }
        }
        super.handleMessage(msg);
    }

}
