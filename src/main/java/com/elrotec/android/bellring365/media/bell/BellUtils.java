/*
 * Registers an audio file in the device's MediaStore audio table and makes it a default ringtone,
 * notification or alarm sound through RingtoneManager. Outside the scoped-storage branch, each
 * method follows the same path: prepare a MediaPlayer only to read the duration, build
 * ContentValues, look for a row whose title equals fileName, insert a row or reuse the first
 * match, broadcast a media-scan intent for the resulting Uri, then set that Uri as a default. The
 * variants differ in which table Uri they use, whether a matched row is updated, how role flags
 * combine and whether the default is optional. All methods are static and keep no mutable state.
 */
package com.elrotec.android.bellring365.media.bell;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.elrotec.android.bellring365.BellRing365App;
import com.elrotec.android.bellring365.storage.ScopedStorageUtil;
import com.elrotec.android.bellring365.util.LogUtil;

import java.io.File;
import java.io.IOException;

public class BellUtils {
	private static final String TAG = "[BellUtils]";

	/**
	 * type is RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other value
	 * writes no role flags and sets no default, though the row is still inserted or updated. With
	 * setAsDefault false, the file is only registered.
	 */
	public static void setBellInPhone(Context context, String fileName, String filePath, int type, boolean setAsDefault)
	{
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		File mp3File = new File(filePath);
		
		// The player is prepared only to read the duration. If getDuration throws, the duration is
		// stored as 0.
		MediaPlayer player = new MediaPlayer();

		try {
			// If setDataSource or prepare fails, the exception is printed and the method carries
			// on; getDuration later decides the stored duration.
			player.setDataSource(filePath);
			player.prepare();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
        ContentValues values = new ContentValues();
		// Matching is by title alone, so a different file registered under the same title is
		// reused instead of getting its own row.
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Audio.Media.TITLE + "=?", new String[] { String.valueOf(fileName)}, null);
		Uri newUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		if (cursor == null || cursor.getCount() == 0){
			if(cursor != null)	cursor.close();
			// The path is stored as is on every API level: a "/mnt" prefix names no file on a
			// current device, e.g. "/mnt/storage/emulated/0/a.mp3".
			values.put(MediaStore.MediaColumns.DATA, mp3File.getAbsolutePath());
			// File.length returns 0 for a missing file, so the size is then stored as 0.
			values.put(MediaStore.MediaColumns.SIZE, mp3File.length());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
			values.put(MediaStore.MediaColumns.TITLE, fileName);
			try {
				values.put(MediaStore.Audio.Media.DURATION, player.getDuration());
			} catch (Exception e) {
				values.put(MediaStore.Audio.Media.DURATION, 0);
			}
			
			// For a new row the role flags are exclusive, e.g. TYPE_NOTIFICATION writes ringtone
			// false, notification true, alarm false.
			switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				break;
				
			case RingtoneManager.TYPE_ALARM:
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_ALARM, true);
				break;
			}
			
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			
			// insert returns null if the provider refuses the row; that null is then broadcast
			// and, with setAsDefault, set as the default.
			newUri = context.getContentResolver().insert(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			context.sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));
		} else if (cursor.moveToFirst()) {
			int idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);

			int id = cursor.getInt(idIndex);
			
			// For a matched row, flags are only ever set true, so the row keeps its earlier roles
			// and gains the new one. Example: a row already marked as notification, set as
			// ringtone, ends with both flags true.
			int opt = 0;
			opt = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION));
			if(opt == 1)	values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			
			opt = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE));
			if(opt == 1)	values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			
			switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				break;
				
			case RingtoneManager.TYPE_ALARM:
				values.put(MediaStore.Audio.Media.IS_ALARM, true);
				break;
			}
			
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			// The update writes only the role flags and IS_MUSIC, so the matched row's stored
			// path, size and duration stay as they were; the measured duration is used only on
			// insert.
			newUri = Uri.withAppendedPath(uri, "" + id);

			try
			{
				// The cursor is closed before the update; update errors are swallowed, and the
				// broadcast and default still use this id-based Uri.
				cursor.close();
				context.getContentResolver().update(newUri, values,
					MediaStore.MediaColumns._ID + "=?", 
					new String[] { String.valueOf(id)});
				
			}catch (Exception e){
				//Uri Update Error
			}
			context.sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));
		}
		// Released only after the database work, in both branches.
		player.release();
		
		if(setAsDefault) {
			switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				//Default ringtone
				RingtoneManager.setActualDefaultRingtoneUri(context,
						RingtoneManager.TYPE_RINGTONE, newUri);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				RingtoneManager.setActualDefaultRingtoneUri(context,
						RingtoneManager.TYPE_NOTIFICATION, newUri);
				break;
				
			case RingtoneManager.TYPE_ALARM:
				RingtoneManager.setActualDefaultRingtoneUri(context,
						RingtoneManager.TYPE_ALARM, newUri);
				break;
			}
		}
	}

	/**
	 * Always makes filePath the default ringtone. The path is stored as is.
	 * The values are written only when no row has this title; a matching row is reused without
	 * being updated.
	 */
	public static void setBellInPhone(Context context, String fileName, String filePath)
	{
		Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		File mp3File = new File(filePath);
		
		MediaPlayer player = new MediaPlayer();

		try {
			player.setDataSource(filePath);
			player.prepare();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
        ContentValues values = new ContentValues();

        values.put(MediaStore.MediaColumns.DATA, mp3File.getAbsolutePath()); 
		values.put(MediaStore.MediaColumns.TITLE, fileName); 
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName); 
		values.put(MediaStore.MediaColumns.SIZE, mp3File.length()); 
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg"); 

		try {
			values.put(MediaStore.Audio.Media.DURATION, player.getDuration());
		} catch (Exception e) {
			values.put(MediaStore.Audio.Media.DURATION, 0);
		}
		player.release();

		// The flags are fixed to the ringtone role because this overload sets only the default
		// ringtone.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true); 
		values.put(MediaStore.Audio.Media.IS_ALARM, false); 
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false); 
		values.put(MediaStore.Audio.Media.IS_MUSIC, false); 

		
		Cursor cursor = context.getContentResolver().query(audioUri, null,
				MediaStore.Audio.Media.TITLE + "=?", new String[] { String.valueOf(fileName)}, null);
		Uri newUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		// Both branches leave the cursor open until the shared close below, which also allows for
		// a null cursor.
		if (cursor == null || cursor.getCount() == 0){
			newUri = context.getContentResolver().insert(audioUri, values);
		}else{
			cursor.moveToFirst();
			// Only the first row with this title is used when several share it.
			int idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID); 
			int id = cursor.getInt(idIndex); 
			newUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ""+id); 			
		}
		if(cursor != null)	cursor.close();
		
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,newUri)); 

		RingtoneManager.setActualDefaultRingtoneUri(context,
			RingtoneManager.TYPE_RINGTONE, newUri);
	}

	/**
	 * In scoped storage mode without legacy external storage, filePath is parsed as a Uri and set
	 * directly as the default, with no MediaStore row written and no scan broadcast. Otherwise it
	 * follows the five-argument overload's path, with the default always set for a known type.
	 */
	public static void setBellInPhoneNguy2k(final Context context, String fileName, String filePath, int type)
	{
		Log.d(TAG, "set bell in phone : "+type);
		Uri quarryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		if (BellRing365App.isScopedStorageMode() && !BellRing365App.isExternalStorageLegacy()) {
			// Here filePath must already be a Uri string; a plain file path parses to a Uri with
			// no scheme.
			Uri fileUri = Uri.parse(filePath);
			LogUtil.d(TAG, "setBellInPhoneNguy2k fileUri : "+fileUri);
			LogUtil.d(TAG, "setBellInPhoneNguy2k title : "+fileName);
			ScopedStorageUtil.getInstance(context).getMediaStoreFileContentUri(fileUri);
			switch(type) {
				case RingtoneManager.TYPE_RINGTONE:
					LogUtil.d(TAG, "default ringtone : "+fileUri);
					RingtoneManager.setActualDefaultRingtoneUri(context,
							RingtoneManager.TYPE_RINGTONE, fileUri);
					break;

				case RingtoneManager.TYPE_NOTIFICATION:
					LogUtil.d(TAG, "default notification : "+fileUri);
					RingtoneManager.setActualDefaultRingtoneUri(context,
							RingtoneManager.TYPE_NOTIFICATION, fileUri);
					break;

				case RingtoneManager.TYPE_ALARM:
					LogUtil.d(TAG, "default alarm : "+fileUri);
					RingtoneManager.setActualDefaultRingtoneUri(context,
							RingtoneManager.TYPE_ALARM, fileUri);
					break;
			}
		} else {
			// Legacy path: filePath is a real file path, used for the player, the file size and
			// the DATA column.
			File mp3File = new File(filePath);
			MediaPlayer player = new MediaPlayer();

			try {
				player.setDataSource(filePath);
				player.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}

        	ContentValues values = new ContentValues();

        	values.put(MediaStore.MediaColumns.DATA, mp3File.getAbsolutePath());

			values.put(MediaStore.MediaColumns.SIZE, mp3File.length());

			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
			values.put(MediaStore.MediaColumns.TITLE, fileName);
			try {
				values.put(MediaStore.Audio.Media.DURATION, player.getDuration());
				Log.d(TAG, "mp3 duration : "+player.getDuration());
			} catch (Exception e) {
				values.put(MediaStore.Audio.Media.DURATION, 0);
			}
			player.release();

			// Flags are exclusive and, unlike setBellInPhone, also go onto a matched row, so
			// setting a former notification sound as ringtone clears its notification flag.
			switch(type) {
				case RingtoneManager.TYPE_RINGTONE:
					values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
					values.put(MediaStore.Audio.Media.IS_ALARM, false);
					break;

				case RingtoneManager.TYPE_NOTIFICATION:
					values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
					values.put(MediaStore.Audio.Media.IS_ALARM, false);
					break;

				case RingtoneManager.TYPE_ALARM:
					values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
					values.put(MediaStore.Audio.Media.IS_ALARM, true);
					break;
			}

			values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		 	// The query, insert, update and default all use the volume getContentUriForPath picks
		 	// for the path, so a found id is applied to the table it came from.
		 	quarryUri = MediaStore.Audio.Media.getContentUriForPath(mp3File.getAbsolutePath());

			Log.d(TAG, "title = "+fileName);
			Cursor cursor = context.getContentResolver().query(quarryUri, null,
					MediaStore.Audio.Media.TITLE + "=?", new String[] { String.valueOf(fileName)}, null);
			Log.d(TAG, "cursor = "+cursor);
			Uri newUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

			if (cursor == null || cursor.getCount() == 0){
				Log.d(TAG, "no exist media");
				if (cursor != null) cursor.close();
				newUri = context.getContentResolver().insert(quarryUri, values);
			}else{
				cursor.moveToFirst();
				int idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);

				int id = cursor.getInt(idIndex);
				Log.d(TAG, "update ringtone ID : "+id);
				// The update writes every value built above, refreshing the matched row's path,
				// size and duration as well as its flags; failures are only logged.
				newUri = Uri.withAppendedPath(quarryUri, ""+id);

				try
				{
					cursor.close();
					int updatedCount = context.getContentResolver().update(newUri, values,
							MediaStore.MediaColumns._ID + "=?",
							new String[] { String.valueOf(id)});
					Log.d(TAG, "Uri Update Success : "+updatedCount);

				}catch(Exception e){
					Log.d(TAG, "Uri Update Error : "+newUri);
				}
			}

			// newUri is the inserted row's Uri, null if the insert failed, or the matched row's
			// Uri; the broadcast and default both use it.
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,newUri));

			switch(type) {
				case RingtoneManager.TYPE_RINGTONE:
					Log.d(TAG, "default ringtone : "+newUri);
					RingtoneManager.setActualDefaultRingtoneUri(context,
							RingtoneManager.TYPE_RINGTONE, newUri);
					break;

				case RingtoneManager.TYPE_NOTIFICATION:
					Log.d(TAG, "default notification : "+newUri);
					RingtoneManager.setActualDefaultRingtoneUri(context,
							RingtoneManager.TYPE_NOTIFICATION, newUri);
					break;

				case RingtoneManager.TYPE_ALARM:
					Log.d(TAG, "default alarm : "+newUri);
					RingtoneManager.setActualDefaultRingtoneUri(context,
							RingtoneManager.TYPE_ALARM, newUri);
					break;
			}
		}
	}

	/**
	 * Same work as the legacy branch of the four-argument overload, but it never checks scoped
	 * storage mode, so filePath is always treated as a file path, and the default is set only when
	 * defaultSetting is true.
	 */
	public static void setBellInPhoneNguy2k(Context context, String fileName, String filePath, int type, boolean defaultSetting)
	{
		Log.d(TAG, "set bell in phone : "+type);

		Uri quarryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		File mp3File = new File(filePath);
		MediaPlayer player = new MediaPlayer();

		try {
			player.setDataSource(filePath);
			player.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}

		ContentValues values = new ContentValues();

		values.put(MediaStore.MediaColumns.DATA, mp3File.getAbsolutePath());

		values.put(MediaStore.MediaColumns.SIZE, mp3File.length());

		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.MediaColumns.TITLE, fileName);
		try {
			values.put(MediaStore.Audio.Media.DURATION, player.getDuration());
			Log.d(TAG, "mp3 duration : "+player.getDuration());
		} catch (Exception e) {
			values.put(MediaStore.Audio.Media.DURATION, 0);
		}
		player.release();

		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				break;

			case RingtoneManager.TYPE_ALARM:
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_ALARM, true);
				break;
		}

		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		quarryUri = MediaStore.Audio.Media.getContentUriForPath(mp3File.getAbsolutePath());

		Log.d(TAG, "title = "+fileName);
		Cursor cursor = context.getContentResolver().query(quarryUri, null,
				MediaStore.Audio.Media.TITLE + "=?", new String[] { String.valueOf(fileName)}, null);
		Log.d(TAG, "cursor = "+cursor);
		Uri newUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		if (cursor == null || cursor.getCount() == 0){
			Log.d(TAG, "no exist media");
			if (cursor != null) cursor.close();
			newUri = context.getContentResolver().insert(quarryUri, values);
		}else{
			cursor.moveToFirst();
			int idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);

			int id = cursor.getInt(idIndex);
			Log.d(TAG, "update ringtone ID : "+id);
			// As in the four-argument overload, the matched row gets the full value set, so an
			// earlier role flag is cleared.
			newUri = Uri.withAppendedPath(quarryUri, ""+id);

			try
			{
				cursor.close();
				int updatedCount = context.getContentResolver().update(newUri, values,
						MediaStore.MediaColumns._ID + "=?",
						new String[] { String.valueOf(id)});
				Log.d(TAG, "Uri Update Success : "+updatedCount);

			}catch(Exception e){
				Log.d(TAG, "Uri Update Error : "+newUri);
			}
		}

		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,newUri));

		// With defaultSetting false the file is registered and scanned but no default changes; an
		// unknown type also changes none.
		if( defaultSetting ){
			switch(type) {
				case RingtoneManager.TYPE_RINGTONE:
					Log.d(TAG, "default ringtone : "+newUri);
					RingtoneManager.setActualDefaultRingtoneUri(context,
							RingtoneManager.TYPE_RINGTONE, newUri);
					break;

				case RingtoneManager.TYPE_NOTIFICATION:
					Log.d(TAG, "default notification : "+newUri);
					RingtoneManager.setActualDefaultRingtoneUri(context,
							RingtoneManager.TYPE_NOTIFICATION, newUri);
					break;

				case RingtoneManager.TYPE_ALARM:
					Log.d(TAG, "default alarm : "+newUri);
					RingtoneManager.setActualDefaultRingtoneUri(context,
							RingtoneManager.TYPE_ALARM, newUri);
					break;
			}
		}
	}
}
