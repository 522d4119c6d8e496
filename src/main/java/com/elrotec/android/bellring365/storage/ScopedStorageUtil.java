/*
 * Wraps Android MediaStore calls for audio files grouped under a pushKey: it stores a caller's
 * input stream as a ringtone, notification or alarm entry, finds entries again by display name and
 * relative path, lists them, measures them and deletes them. Relative paths are built as a
 * standard media directory name followed by pushKey, and the bell type uses RingtoneManager's
 * values 1, 2 and 4 to pick both the directory and the IS_RINGTONE, IS_NOTIFICATION and IS_ALARM
 * flags. The lookup method feeds the delete and size methods, which act only on the URI it
 * returns. Each call goes through the ContentResolver of the context held by the instance. Most
 * failures are logged and turned into null, an empty list or zero, while deletes pass
 * RecoverableSecurityException on to the caller.
 */
package com.elrotec.android.bellring365.storage;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentSender;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.elrotec.android.bellring365.media.MediaInfo;
import com.elrotec.android.bellring365.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ScopedStorageUtil {
    public static final String TAG = ScopedStorageUtil.class.getSimpleName();

    /**
     * Cached by getInstance; once set it keeps the first context it was created with for as long
     * as the class stays loaded.
     */
    private static ScopedStorageUtil instance;
    public static final String FOLDER_DIR = "mpion";

    /**
     * Type codes paired with MIME wildcards; of the MIME values, only MIMETYPE_AUDIO is written,
     * by the save method.
     */
    public static final int MEDIASTOREFILETYPE_IMG = 0;
    public static final int MEDIASTOREFILETYPE_AUDIO = 1;
    public static final int MEDIASTOREFILETYPE_VIDEO = 2;
    public static final int MEDIASTOREFILETYPE_TEXT = 3;

    public static final String MIMETYPE_IMG = "image/*";
    public static final String MIMETYPE_AUDIO = "audio/*";
    public static final String MIMETYPE_VIDEO = "video/*";
    public static final String MIMETYPE_TEXT = "text/*";

    /**
     * Request codes for activity results; only WRITE_PERMISSION_REQUEST is used in this class, so
     * a write-consent answer reaches the activity's onActivityResult with 5010.
     */
    public static final int REQUEST_CODE_OPEN_DOCUMENT_TREE = 5000;
    public static final int REQUEST_CODE_CREATE_DOCUMENT = 5001;
    public static final int WRITE_PERMISSION_REQUEST = 5010;
    private static final long DELETE_PERMISSION_REQUEST = 4147L;

    /**
     * The audio collection is the one every save, lookup and MP3 list method here queries;
     * getMediaStoreFileListBell instead takes its collection as an argument.
     */
    public static final Uri EXTERNALCONTENTURI_IMG = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    public static final Uri EXTERNALCONTENTURI_AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    public static final Uri EXTERNALCONTENTURI_VIDEO = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    private int mediaStoreFileType = MEDIASTOREFILETYPE_IMG;

    private Context context;
    private String[] projection = new String[] { MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.RELATIVE_PATH
    };

    private String sortOrder = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC";

    public ScopedStorageUtil(Context context) {
        this.context = context;
    }

    public static ScopedStorageUtil getInstance(Context context) {
        // Lazy singleton: the first call fixes the context, and a later call with a different
        // context still gets the object built with the first one.
        if (instance == null) instance = new ScopedStorageUtil(context);

        return instance;
    }

    /*Query the given MediaStore collection and log the columns of its first row.
     */
    public void getMediaStoreFileContentUri(Uri mediaStoreUri) {

        ContentResolver contentResolver = context.getContentResolver();

        // No projection, selection or sort is given, so every column of every row comes back; only
        // the first row is read, and an empty collection logs nothing.
        Cursor cursor = contentResolver.query(
                mediaStoreUri,
                null,
                null,
                null,
                null);
        if (cursor.moveToFirst()) {
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
            int displayNameColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);
            int sizeColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
            int filePathColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.RELATIVE_PATH);

            // These audio-only flag columns must exist in the queried collection or
            // getColumnIndexOrThrow throws IllegalArgumentException, so an image or video
            // collection fails here.
            int isRingtoneColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE);
            int isNotificationColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION);
            int isAlarmColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM);
            int isMusicColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC);

            // Get the values of the columns for a given row.
            long id = cursor.getLong(idColumn);
            String displayName = cursor.getString(displayNameColumn);
            long size = cursor.getLong(sizeColumn);
            String strFilePath = cursor.getString(filePathColumn);

            // The logged item URI is the collection URI with the id appended as a path segment,
            // e.g. id 3891 on the audio collection gives the form shown in isExistFile.
            LogUtil.d("getMediaStoreFileContentUri id = " + id + ", displayName = " + displayName + ", size = " + size +
                    ", filePath =" + strFilePath + ", isRingtone =" + cursor.getInt(isRingtoneColumn) + ", isNotification = " +
                    cursor.getInt(isNotificationColumn) + ", isAlarm = " + cursor.getInt(isAlarmColumn) + ", isMusic = " + cursor.getInt(isMusicColumn)
                    + ", strPathUri = " + Uri.withAppendedPath(mediaStoreUri, String.valueOf(id)));
        }
        cursor.close();
    }

    /**
     * Checks existence by opening the URI for reading and closing the stream at once; a null URI,
     * a null stream or any exception, such as a removed row, gives false.
     */
    public boolean isExistFile(Uri fileUri){
        boolean result = false;
        try {
            if ( fileUri != null ){
                final InputStream inputStream = this.context.getContentResolver().openInputStream(fileUri);// content://media/external/audio/media/3891"
                if (inputStream != null) {
                    inputStream.close();
                    result = true;
                }
            }
            LogUtil.d("isExistFile result = " + result);
        }catch (Exception e){
            LogUtil.e(e);
        }

        return result;
    }

    /**
     * 사용자가 설정한 신규 MP3 파일이 저장되어 있는 URI 검색
     * @param pushKey
     * @param fileName
     * @return
     */
    public Uri getMediaStoreMp3FileUri(String pushKey, String fileName){
        // Passes bellSettingType 0, but the type is ignored when isMp3 is true, so only the music
        // directory plus pushKey is searched.
        return getMediaStoreBellFileUri(true, 0, pushKey, fileName);
    }

    /**
     * 사용자가 설정한 신규 파일이 저장되어 있는 URI 검색
     * @param isMp3 : true - mp3
     * @param bellSettingType: 1 : 벨소리 , 2 : 문자알림 ,  4 : 알람
     * @param pushKey :
     * @param fileName :
     * @return
     */
    public Uri getMediaStoreBellFileUri(boolean isMp3, int bellSettingType, String pushKey, String fileName){
        Uri resultUri = null;
        Cursor cursor = null;
        try {
            // Looks for one audio row whose DISPLAY_NAME equals fileName and whose RELATIVE_PATH
            // equals the built path, and returns its content URI, or null when nothing matches or
            // the query throws.
            Uri mediaStoreUri = EXTERNALCONTENTURI_AUDIO;
            String strRelativePath = null;
            //DIRECTORY_NOTIFICATIONS, DIRECTORY_ALARMS, DIRECTORY_RINGTONES
            if ( isMp3 ){
                // The directory constant and pushKey are joined as given and a trailing separator
                // is added, e.g. pushKey "/k1" with the music directory gives "Music/k1/".
                strRelativePath = Environment.DIRECTORY_MUSIC + pushKey + File.separator;
            }else{
                switch (bellSettingType){
                    case RingtoneManager.TYPE_RINGTONE : // 벨소리
                        strRelativePath = Environment.DIRECTORY_RINGTONES + pushKey + File.separator;
                        break;
                    case RingtoneManager.TYPE_NOTIFICATION : // 문자알림
                        strRelativePath = Environment.DIRECTORY_NOTIFICATIONS + pushKey + File.separator;
                        break;
                    case RingtoneManager.TYPE_ALARM : // 알람
                        strRelativePath = Environment.DIRECTORY_ALARMS + pushKey + File.separator;
                        break;
                    // For any other type with isMp3 false, the path stays null and is still passed
                    // as the second selection argument.
                    default:
                        break;
                }

            }

            ContentResolver contentResolver = this.context.getContentResolver();

            String[] projection = new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Audio.Media.DATE_TAKEN,
                    MediaStore.Audio.Media.RELATIVE_PATH,
            };
            // Placeholders keep fileName and the path out of the SQL text, so quotes or other
            // characters in them need no escaping.
            String selection = MediaStore.Files.FileColumns.DISPLAY_NAME + " = ? AND " +
                    MediaStore.Files.FileColumns.RELATIVE_PATH + " = ? ";
            // String.valueOf turns a null fileName into the text "null", which is then matched
            // literally against DISPLAY_NAME.
            String[] selectionArgs = new String[]{ String.valueOf(fileName), strRelativePath  };
            cursor = contentResolver.query(mediaStoreUri, projection, selection, selectionArgs, null);
            LogUtil.d("getMediaStoreBellFileUri relativePath = " + strRelativePath);
            LogUtil.d("getMediaStoreBellFileUri cursor.getCount() = " + cursor.getCount());
            LogUtil.d("getMediaStoreBellFileUri fileName = " + fileName);
            // Only the first match is used; no sort order is given, so when several rows share
            // name and path the provider decides which one comes first.
            if (cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
                int dateTakenColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_TAKEN);
                int displayNameColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);
                int relativePathColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.RELATIVE_PATH);

                // Get the values of the columns for a given row.
                long id = cursor.getLong(idColumn);
                // DATE_TAKEN is read as milliseconds here and only logged; it plays no part in the
                // result.
                Date dateTaken = new Date(cursor.getLong(dateTakenColumn));
                String displayName = cursor.getString(displayNameColumn);
                String storedRelativePath = cursor.getString(relativePathColumn);

                LogUtil.d("getMediaStoreBellFileUri id = " + id + ", dateTaken =" + dateTaken +
                        ", displayName = " + displayName + ", strRelativePath = " + storedRelativePath);

                // The result is the collection URI plus the row id, the same shape the list
                // methods build.
                resultUri = Uri.withAppendedPath(mediaStoreUri, String.valueOf(id));
            }

        }catch (Exception e){
            LogUtil.e(e);
        } finally {
            // Closed in finally so the cursor is released on both the found and the failure path.
            if (cursor != null) cursor.close();
        }

        return resultUri;
    }

    /**
     * Lists every audio row whose RELATIVE_PATH equals the music directory plus pushKey plus a
     * separator, wrapping each in a MediaInfo; returns an empty list when none match or the query
     * throws.
     */
    public ArrayList<MediaInfo> getMediaStoreFileListMp3(String pushKey) {
        ArrayList<MediaInfo> arrMediaItem = new ArrayList<MediaInfo>();

        Cursor cursor = null;
        try{

            String[] projection = new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.SIZE,
                    MediaStore.Audio.Media.DATE_ADDED, //date_taken는 null로 표시되고 date_added는 정상
                    MediaStore.Audio.Media.RELATIVE_PATH,
            };

            Uri mediaStoreUri = EXTERNALCONTENTURI_AUDIO;

            String strRelativePath = Environment.DIRECTORY_MUSIC + pushKey + File.separator;

            ContentResolver contentResolver = context.getContentResolver();

            String selection = MediaStore.Audio.Media.RELATIVE_PATH +" = ? ";

            String[] selectionArgs = new String[]{ strRelativePath  };

            cursor = contentResolver.query(mediaStoreUri, projection, selection, selectionArgs, null);
            SimpleDateFormat sdFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            LogUtil.d("getMediaStoreFileListMp3 relativePath = " + strRelativePath);
            LogUtil.d("getMediaStoreFileListMp3 cursor.getCount() = " + cursor.getCount());
            // moveToNext starts from before the first row, so the loop visits every row; the count
            // check only skips the loop for an empty result.
            if(cursor.getCount()>0){
                while (cursor.moveToNext()) {
                    int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                    int displayNameColumn =
                            cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);
                    int sizeColumn =
                            cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
                    int dateAddedColumn =
                            cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED);
                    int relativePathColumn =
                            cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.RELATIVE_PATH);

                    // Get the values of the columns for a given row.
                    long id = cursor.getLong(idColumn);
                    String displayName = cursor.getString(displayNameColumn);
                    long size = cursor.getLong(sizeColumn);
                    // Example: a stored value of 1,600,000,000 seconds becomes 1,600,000,000,000
                    // ms before sdFormat turns it into text.
                    Date dateAdded = new Date(cursor.getLong(dateAddedColumn)*1000L); // date_added 는 초 단위라 1000 곱해 줘야함
                    String storedRelativePath = cursor.getString(relativePathColumn);

                    Uri contentUri = Uri.withAppendedPath(mediaStoreUri, String.valueOf(id));
                    LogUtil.d("id = " + id + ", displayName = " + displayName + ", size = " + size +  ", dateAdd =" + dateAdded +
                            ", strRelativePath = " + storedRelativePath);

                    MediaInfo info = new MediaInfo();
                    info.setTitle(displayName);
                    // Size is shown in whole units of 1024 bytes with grouping, rounded down by
                    // integer division; e.g. 2,560,000 bytes gives "2,500k", and anything under
                    // 1024 bytes gives "0k".
                    info.setFileSize(String.format("%,dk", size / 1024));
                    // Path and URI both hold the content URI string, not a file system path.
                    info.setPath(contentUri.toString());  //contentUri
                    info.setUri(contentUri.toString());
                    info.setAddedDate(sdFormat.format(dateAdded)) ;
                    LogUtil.d(info.toString());
                    arrMediaItem.add(info);

                }
            }
        }catch (Exception e){
            LogUtil.e(e);
        } finally {
            if (cursor != null) cursor.close();
        }

        return arrMediaItem;
    }

    /**
     * 기기에 다른 보이스가 설정 되어 있는지 검색하기 위해
     * @return
     */
    public ArrayList<MediaInfo> getMediaStoreFileListBell(int bellSettingType, Uri contentUri){
        // Lists rows of the given collection flagged for the requested bell type, highest id
        // first; any type other than 1, 2 or 4 leaves the selection null, so every row is
        // returned.
        ArrayList<MediaInfo> arrMediaItem = new ArrayList<MediaInfo>();

        Cursor cursor = null;
        try{

            String[] projection = new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.SIZE,
                    MediaStore.Audio.Media.RELATIVE_PATH,
                    MediaStore.Audio.Media.IS_RINGTONE,
                    MediaStore.Audio.Media.IS_NOTIFICATION,
                    MediaStore.Audio.Media.IS_ALARM,
                    MediaStore.Audio.Media.IS_MUSIC
            };

            String selection = null;

            switch (bellSettingType){
                case RingtoneManager.TYPE_RINGTONE : // 벨소리
                    selection = MediaStore.Audio.Media.IS_RINGTONE + "=1";
                    break;
                case RingtoneManager.TYPE_NOTIFICATION : // 문자알림
                    selection = MediaStore.Audio.Media.IS_NOTIFICATION + "=1";
                    break;
                case RingtoneManager.TYPE_ALARM : // 알람
                    selection = MediaStore.Audio.Media.IS_ALARM + "=1";
                    break;
                default:
                    break;
            }

            ContentResolver contentResolver = context.getContentResolver();

            // The projection names audio flag columns, so with a collection that lacks them the
            // query throws, the error is logged and an empty list is returned.
            cursor = contentResolver.query(contentUri, projection, selection, null, MediaStore.Images.Media._ID + " DESC");

            LogUtil.d("getMediaStoreFileListMp3 cursor.getCount() = " + cursor.getCount());
            if(cursor.getCount()>0){
                while (cursor.moveToNext()) {
                    int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                    int displayNameColumn =
                            cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);
                    int sizeColumn =
                            cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
                    int relativePathColumn =
                            cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.RELATIVE_PATH);
                    int isRingtoneColumn =
                            cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE);
                    int isNotificationColumn =
                            cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION);
                    int isAlarmColumn =
                            cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM);
                    int isMusicColumn =
                            cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC);

                    // Get the values of the columns for a given row.
                    long mediaId = cursor.getLong(idColumn);
                    String displayName = cursor.getString(displayNameColumn);
                    long size = cursor.getLong(sizeColumn);
                    String storedRelativePath = cursor.getString(relativePathColumn);

                    // Each item URI is the passed collection plus the id, so it points into
                    // whichever collection the caller chose.
                    Uri contentMediaUri = Uri.withAppendedPath(contentUri, String.valueOf(mediaId));

                    LogUtil.d("id = " + mediaId + ", displayName = " + displayName + ", size = " + size +
                            ", filePath =" + storedRelativePath + ", isRingtone =" + cursor.getInt(isRingtoneColumn) + ", isNotification = " +
                            cursor.getInt(isNotificationColumn) + ", isAlarm = " + cursor.getInt(isAlarmColumn) + ", isMusic = " + cursor.getInt(isMusicColumn)
                            + ", strPathUri = " + contentMediaUri);

                    MediaInfo info = new MediaInfo();
                    // The cast narrows the long MediaStore id to the int that MediaInfo stores.
                    info.setMediaId((int)mediaId);
                    info.setTitle(displayName);
                    info.setFileSize(String.format("%,dk", size / 1024));
                    info.setPath(contentMediaUri.toString());  //contentUri
                    info.setUri(contentMediaUri.toString());
                    // Flags are copied so callers can tell which bell roles a file holds; IS_MUSIC
                    // is read only for the log.
                    info.setIsRingtone(cursor.getInt(isRingtoneColumn));
                    info.setIsNotification(cursor.getInt(isNotificationColumn));
                    info.setIsAlarm(cursor.getInt(isAlarmColumn));
                    arrMediaItem.add(info);

                }
            }
        }catch (Exception e){
            LogUtil.e(e);
        } finally {
            if (cursor != null) cursor.close();
        }

        return arrMediaItem;
    }

    /**
     * MediaStore 에 신규 파일을 저장한다.
     * @param bellSettingType : 1 : 벨소리 :  2 : 문자알림 :  4 : 알람
     * @param pushKey :
     * @param fileName :
     * @param mediaInputStream :
     * @param size :
     * @return
     */
    public Uri saveMediaStoreFileBell(int bellSettingType, String pushKey, String fileName, InputStream mediaInputStream, int size) {
        LogUtil.d("saveMediaStoreFileBell fileName = " + fileName);
        Uri item = null;

        Uri mediaStoreUri = EXTERNALCONTENTURI_AUDIO; //audio media uri

        // The row is described before any bytes are written: name, MIME type, declared size and
        // IS_PENDING 1, which keeps the entry hidden from other apps until the write finishes.
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Audio.Media.DISPLAY_NAME, fileName);
        contentValues.put(MediaStore.Audio.Media.MIME_TYPE, MIMETYPE_AUDIO);
        contentValues.put(MediaStore.Audio.Media.SIZE, size);
        contentValues.put(MediaStore.Audio.Media.IS_PENDING, 1);

        LogUtil.d("saveMediaStoreFileBell bellSettingType = " + bellSettingType);
        // For any bellSettingType other than 1, 2 or 4, no relative path and no ringtone,
        // notification or alarm flags are set before the insert.
        switch (bellSettingType){
            case RingtoneManager.TYPE_RINGTONE : // 벨소리
                // Example: type 1 with pushKey "/k1" stores the relative path "Ringtones/k1" with
                // IS_RINGTONE true and the other two flags false.
                contentValues.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES + pushKey);
                contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
                break;
            case RingtoneManager.TYPE_NOTIFICATION : // 문자알림
                contentValues.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_NOTIFICATIONS + pushKey);
                contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
                break;
            case RingtoneManager.TYPE_ALARM : // 알람
                contentValues.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_ALARMS + pushKey);
                contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                contentValues.put(MediaStore.Audio.Media.IS_ALARM, true);
                break;
        }

        LogUtil.d("saveMediaStoreFileBell relativePath = " + contentValues.get(MediaStore.Audio.Media.RELATIVE_PATH));
        // IS_MUSIC false is set for every type, so listings that filter on that flag leave these
        // files out.
        contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);

        ContentResolver resolver = context.getContentResolver();

        // insert returns the new row's content URI; the row exists from here on even if writing
        // below fails.
        item = resolver.insert(mediaStoreUri, contentValues);


        LogUtil.d(" saveMediaStoreFile item = " + item);
        try {
            // Opens the new row for writing; the third argument is a CancellationSignal, here
            // none.
            ParcelFileDescriptor pfd = resolver.openFileDescriptor(item, "w", null);

            if (pfd != null) {
                FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                try {
                    // Copies in 1024-byte chunks until read returns -1; the size argument is only
                    // stored as metadata and does not limit the copy.
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = mediaInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, len);
                    }
                } finally {
                    // finally closes the output stream and descriptor even when a read or write
                    // throws, and that exception then reaches the catches below.
                    fileOutputStream.close();
                    pfd.close();
                }
            }
            // The input stream is closed here once the copy succeeds, so a caller cannot reuse it
            // after a successful save.
            mediaInputStream.close();
        }catch (FileNotFoundException fe){
            // Any failure while opening or copying turns the result to null, which also skips the
            // IS_PENDING update below.
            item = null;
            LogUtil.e(fe);
        }catch (Exception e){
            item = null;
            LogUtil.e(e);
        }

        // Clearing the values first means the update writes only IS_PENDING 0, publishing the
        // finished file without touching the other columns.
        contentValues.clear();
        contentValues.put(MediaStore.Audio.Media.IS_PENDING, 0);

        int updateCnt = 0;
        if (item != null) {
            // update returns the number of rows changed; the count is only logged.
            updateCnt = resolver.update(item, contentValues, null, null);
        }

        LogUtil.d("saveMediaStoreFile updateCnt = " + updateCnt);
        return item;
    }

    public int deleteMediaStoreMp3File(String pushKey, String fileName){
        // Type 0 is ignored for MP3 lookups, so this deletes the matching file under the music
        // directory plus pushKey.
        return deleteMediaStoreBellFile(true, 0, pushKey, fileName);
    }

    public int deleteMediaStoreBellFile(boolean isMp3, int bellSettingType, String pushKey, String fileName){
        int result;
        LogUtil.d("deleteMediaStoreBellFile fileName = " + fileName);
        // The row is looked up by name and path first; no match returns 0 without any delete call.
        Uri uri = getMediaStoreBellFileUri(isMp3, bellSettingType, pushKey, fileName);
        LogUtil.d("deleteMediaStoreBellFile uri = " + uri);
        if ( uri != null ){
            ContentResolver resolver = this.context.getContentResolver();
            try {
                // delete returns the number of rows removed.
                result = resolver.delete(uri, null, null);
            }catch (RecoverableSecurityException rse){
                rse.printStackTrace();
                // Rethrown after printing so the caller can use the exception's user action to ask
                // the user to allow the delete, as happens for media the app does not own.
                throw rse;
            }
        }else{
            result = 0;
        }
        LogUtil.d("deleteMediaStoreBellFile result = " + result);
        return result;
    }

    /**
     * Deletes directly by URI: null gives 0, and a RecoverableSecurityException is passed on to
     * the caller as declared.
     */
    public int deleteMediaStoreFile(Uri uri) throws RecoverableSecurityException{
        int result;
        LogUtil.d("deleteMediaStoreFile uri = " + uri);
        if ( uri != null ){
            ContentResolver resolver = this.context.getContentResolver();
            try {
                result = resolver.delete(uri, null, null);
                LogUtil.d("deleteMediaStoreFile result = " + result);
            }catch (RecoverableSecurityException rse){
                rse.printStackTrace();
                throw rse;
            }
        }else{
            result = 0;
        }

        return result;
    }

    /**
     * Asks the user for write access to the given MediaStore item (Android 11 and later);
     * the result is delivered to the activity with WRITE_PERMISSION_REQUEST.
     */
    public void requestWritePermission(Activity activity, Uri uri) {
        LogUtil.d(" requestWritePermission uri = " + uri);
        // On older versions, and for a null uri, no dialog is shown and the activity gets no
        // result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if ( uri != null ){
                ContentResolver contentResolver = this.context.getContentResolver();
                java.util.List<android.net.Uri> listUri = new java.util.ArrayList<Uri>();
                listUri.add(uri);

                // The request covers exactly this one URI; starting the PendingIntent shows the
                // system consent dialog.
                PendingIntent editPermissionRequest = MediaStore.createWriteRequest(contentResolver, listUri);
                try {
                    // Started through the activity so the user's answer comes back to it; the
                    // remaining arguments add no fill-in intent, flags or options.
                    activity.startIntentSenderForResult(editPermissionRequest.getIntentSender(), WRITE_PERMISSION_REQUEST, null, 0, 0, 0, null);
                } catch (IntentSender.SendIntentException e1) {
                    LogUtil.e(e1);
                } catch (Exception e){
                    LogUtil.e(e);
                }
            }
        }
    }

    /**
     * Returns the byte length of the MP3 found under the music directory plus pushKey, or 0 when
     * no row matches or opening it fails.
     */
    public  long getMp3FileSize(String pushKey, String fileName){
        long size = 0;
        try {

            Uri uri = getMediaStoreMp3FileUri(pushKey, fileName);
            if ( uri != null ){
                ParcelFileDescriptor pfd=context.getContentResolver().openFileDescriptor(uri, "r");
                FileInputStream fileInputStream = new FileInputStream(pfd.getFileDescriptor());
                // The size comes from the open file's channel, so it is the stored byte count
                // rather than the SIZE column value.
                size = fileInputStream.getChannel().size();
                fileInputStream.close();
                pfd.close();
            }

        }catch (Exception e){
            LogUtil.e(e);
        }
        return size;
    }
}
