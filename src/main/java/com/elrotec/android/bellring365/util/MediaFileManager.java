/*
 * Builds a list of audio entries for one ringtone type by reading the device's sound libraries.
 * getMediaFileInfos first checks that RingtoneManager reports any sounds at all, then calls
 * loadMediaInfos for the external audio volume and then the internal one, so external rows come
 * before internal rows. loadMediaInfos either queries MediaStore itself and maps each row to a
 * MediaInfo, or hands the same type and URI to ScopedStorageUtil, depending on the app-wide
 * scoped-storage flag. The only state the methods share is the Context held by the instance.
 */
package com.elrotec.android.bellring365.util;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.elrotec.android.bellring365.BellRing365App;
import com.elrotec.android.bellring365.media.MediaInfo;
import com.elrotec.android.bellring365.storage.ScopedStorageUtil;

import java.util.ArrayList;

public class MediaFileManager {

	@SuppressWarnings("unused")
	private final static String TAG = "[MediaFileManager]";
	/**
	 * Stays null with the no-argument constructor, yet the listing methods pass it to
	 * RingtoneManager and the content resolver, so build with the Context constructor before
	 * listing.
	 */
	private Context context = null;
	
	public MediaFileManager(){
	}
	
	public MediaFileManager(Context context){
		this.context = context;
	}
		
	
	/**
	 * Returns a new list and never null; it is empty when RingtoneManager's cursor has no rows,
	 * and in that case MediaStore is not queried at all.
	 */
	public ArrayList<MediaInfo> getMediaFileInfos(int mediaType){
		
		RingtoneManager ringtoneManager = new RingtoneManager(context);
		Cursor cursor = ringtoneManager.getCursor();
		
		ArrayList<MediaInfo> mediaInfoAll = new ArrayList<>();
		if(cursor.getCount() <= 0){
			cursor.close();
			return mediaInfoAll;
		}
		
		for(String name: cursor.getColumnNames()){
		}
		
		// This cursor is closed on both paths before the MediaStore queries open their own
		// cursors.
		cursor.close();
		
		Uri contentUriExternal = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri contentUriInternal = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
		
		ArrayList<MediaInfo> mediaInfoExternals = loadMediaInfos(mediaType, contentUriExternal);
		// The direct MediaStore path never yields null, but whatever the scoped-storage path
		// returns is passed through, so null is skipped here.
		if(mediaInfoExternals != null){
			mediaInfoAll.addAll(mediaInfoExternals);
		}
	
		ArrayList<MediaInfo> mediaInfoInternals = loadMediaInfos(mediaType, contentUriInternal);
		if(mediaInfoInternals != null){
			mediaInfoAll.addAll(mediaInfoInternals);
		}
		
		return mediaInfoAll;
	}
	
	
	private ArrayList<MediaInfo> loadMediaInfos(int mediaType, Uri contentUri){
		
		ArrayList<MediaInfo> mediaInfos = new ArrayList<>();
		
		// Outside scoped-storage mode, MediaStore is queried directly. Otherwise the lookup is
		// delegated for the same mediaType and content URI.
		if(false == BellRing365App.isScopedStorageMode()){
			
			// 파일 필터링
			String selection;
			
			// mediaType is matched against RingtoneManager TYPE_* constants. Any other value
			// leaves selection null, so every audio row is returned.
			if(mediaType == RingtoneManager.TYPE_RINGTONE){
				selection = MediaStore.Audio.Media.IS_RINGTONE + "=" + "1";
			}else if(mediaType == RingtoneManager.TYPE_NOTIFICATION){
				selection = MediaStore.Audio.Media.IS_NOTIFICATION + "=" + "1";
			}else if(mediaType == RingtoneManager.TYPE_ALARM){
				selection = MediaStore.Audio.Media.IS_ALARM + "=" + "1";		
			}else{
				selection = null;
			}			
			String[] projection = {
					MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.SIZE,			
					MediaStore.Audio.Media.IS_RINGTONE,
					MediaStore.Audio.Media.IS_NOTIFICATION,
					MediaStore.Audio.Media.IS_ALARM,			
					};
			
			Cursor cursor = null;
			
			try{
			
				// Rows are sorted by _ID in descending order, so higher IDs come first within each
				// volume.
				cursor = context.getContentResolver().query(contentUri, projection, selection, null, MediaStore.Audio.Media._ID + " COLLATE LOCALIZED DESC");
				// The query gives null when the volume is unavailable; that volume then adds no rows.
				if(cursor == null){
					return mediaInfos;
				}
				
				int columndIdx;
	
				for(String name: cursor.getColumnNames()){
				}
				
				StringBuffer titleBuf = new StringBuffer();
				StringBuffer uriBuf = new StringBuffer();
				StringBuffer pathBuf = new StringBuffer();
				StringBuffer sizeBuf = new StringBuffer();
						
				while (cursor.moveToNext()) {
					
					columndIdx = cursor.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE);
					int isRingtone = cursor.getInt(columndIdx);
					
					columndIdx = cursor.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION);
					int isNotification = cursor.getInt(columndIdx);
					
					columndIdx = cursor.getColumnIndex(MediaStore.Audio.Media.IS_ALARM);
					int isAlarm = cursor.getInt(columndIdx);
					
					columndIdx = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
					int id = cursor.getInt(columndIdx);
					
					columndIdx = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
					titleBuf.append(cursor.getString(columndIdx));
					
					columndIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
					pathBuf.append(cursor.getString(columndIdx));
									
					// The item URI is the volume URI with the row ID as its last path segment, for
					// example id 42 appends "/42".
					Uri uri = Uri.withAppendedPath(contentUri, Integer.toString(id));
					uriBuf.append(uri);
					
					columndIdx = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);			
					// SIZE is bytes divided by 1024 with integer truncation, then formatted with
					// the default locale's grouping separator; 1,536,000 bytes gives "1,500k" in
					// an English locale.
					sizeBuf.append(String.format("%,dk", cursor.getInt(columndIdx)/1024));			
					
					MediaInfo mediaInfo = new MediaInfo();
					mediaInfo.setMediaId(id);
					mediaInfo.setTitle(titleBuf.toString());
					mediaInfo.setPath(pathBuf.toString());
					mediaInfo.setFileSize(sizeBuf.toString());
					mediaInfo.setUri(uriBuf.toString());
					mediaInfo.setIsRingtone(isRingtone);
					mediaInfo.setIsNotification(isNotification);
					mediaInfo.setIsAlarm(isAlarm);
					
					mediaInfos.add(mediaInfo);
					
					// The four buffers are reused for every row, so clearing them here keeps the
					// next row's title, URI, path and size from being appended onto this row's
					// text.
					titleBuf.delete(0, titleBuf.length());
					uriBuf.delete(0, uriBuf.length());
					pathBuf.delete(0, pathBuf.length());
					sizeBuf.delete(0, sizeBuf.length());
					
				}
					
			}finally{
				
				// Runs even when a column read throws, and skips the null cursor of the early
				// return.
				if(cursor != null){
					cursor.close();
				}
		
			}

		}else{
			mediaInfos = ScopedStorageUtil.getInstance(context).getMediaStoreFileListBell(mediaType,  contentUri);
		}
		
		return mediaInfos;

	}
	
}
