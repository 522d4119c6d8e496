/*
 * Host stand-in: the phone's MediaStore (authority "media") for the app under Robolectric.
 * Robolectric's own FakeMediaProvider does the work; this wrapper only changes what differs from a
 * phone where the app depends on it: a wildcard MIME type such as "audio/*" is taken from the
 * display name, relative_path gets its trailing "/", title and title_key are filled from the
 * display name, content://media/internal/... holds no rows, a user id in the authority
 * ("0@media", as RingtoneManager writes it) is dropped, and delete removes the file with the row.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowContentResolver;

public class PhoneMediaStore extends ContentProvider {

    private final FakeMediaProvider media = new FakeMediaProvider();

    /** Registers a new, empty MediaStore for "media" (and "0@media"). */
    public static void install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        PhoneMediaStore store = Robolectric.buildContentProvider(PhoneMediaStore.class).create(info).get();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
        ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, store);
    }

    @Override
    public boolean onCreate() {
        media.attachInfo(getContext(), null);
        return true;
    }

    private static Uri withoutUserId(Uri uri) {
        String authority = uri.getAuthority();
        return authority.contains("@")
                ? uri.buildUpon().authority(authority.substring(authority.indexOf('@') + 1)).build()
                : uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        uri = withoutUserId(uri);
        if (MediaStore.VOLUME_INTERNAL.equals(uri.getPathSegments().get(0))) {
            selection = "0";
            selectionArgs = null;
        }
        return media.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return media.getType(withoutUserId(uri));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String mimeType = row.getAsString(MediaColumns.MIME_TYPE);
        if (mimeType != null && mimeType.endsWith("/*")) {
            row.remove(MediaColumns.MIME_TYPE);
        }
        String relativePath = row.getAsString(MediaColumns.RELATIVE_PATH);
        if (relativePath != null && !relativePath.endsWith("/")) {
            row.put(MediaColumns.RELATIVE_PATH, relativePath + "/");
        }
        String displayName = row.getAsString(MediaColumns.DISPLAY_NAME);
        if (TextUtils.isEmpty(row.getAsString(MediaColumns.TITLE)) && displayName != null) {
            int dot = displayName.lastIndexOf('.');
            row.put(MediaColumns.TITLE, dot > 0 ? displayName.substring(0, dot) : displayName);
        }
        if (row.containsKey(MediaColumns.TITLE) && !row.containsKey(MediaStore.Audio.AudioColumns.TITLE_KEY)) {
            row.put(MediaStore.Audio.AudioColumns.TITLE_KEY, row.getAsString(MediaColumns.TITLE));
        }
        return media.insert(withoutUserId(uri), row);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return media.update(withoutUserId(uri), values, selection, selectionArgs);
    }

    /** Deletes the matching rows and their files; 0 when nothing matches, as on a phone. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        uri = withoutUserId(uri);
        List<File> files = new ArrayList<>();
        try (Cursor cursor = query(uri, new String[] {MediaColumns.DATA}, selection, selectionArgs, null)) {
            while (cursor.moveToNext()) {
                files.add(new File(cursor.getString(0)));
            }
        }
        if (files.isEmpty()) {
            return 0;
        }
        int count = media.delete(uri, selection, selectionArgs);
        for (File file : files) {
            file.delete();
        }
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return media.openFile(withoutUserId(uri), mode);
    }
}
