/*
 * Lists the device's ringtone or notification media files and acts on the entry a user picks:
 * preview, delete, set as the system default, or show details. The host SetupActivity calls
 * setList with a RingtoneManager type. A delayed runnable posted on MediaFileManagerHandler fills
 * the adapter's list, and a MEDIA_INFO_LOADING_END message to MediaInfoLoadingHandler then
 * switches between the list and the empty message and closes the shared progress dialog. The
 * adapter is given MediaFileManagerHandler as its callback, and that handler dispatches on
 * MediaFileManageType values with a MediaInfo in msg.obj. The instance is retained, so the list
 * and handlers outlive a configuration change while the views are rebuilt.
 */
package com.elrotec.android.bellring365.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elrotec.android.bellring365.BellRing365App;
import com.elrotec.android.bellring365.R;
import com.elrotec.android.bellring365.SetupActivity;
import com.elrotec.android.bellring365.media.MediaFileManageType;
import com.elrotec.android.bellring365.media.MediaInfo;
import com.elrotec.android.bellring365.media.Mp3Info;
import com.elrotec.android.bellring365.storage.ScopedStorageUtil;
import com.elrotec.android.bellring365.ui.DialogUtils;
import com.elrotec.android.bellring365.util.LogUtil;
import com.elrotec.android.bellring365.util.MediaFileAdapter;
import com.elrotec.android.bellring365.util.MediaFileManager;

import java.io.File;
import java.util.ArrayList;

/**
 * description : 음악 리스트 & 음악 셋팅 설정 변경관리 프래그먼트
 * s/w : com.elrotec.android.bellring365.fragment
 */
public class MediaFileManageFragment extends Fragment {
	public static final String TAG = MediaFileManageFragment.class.getSimpleName();
	/**
	 * Message codes for MediaInfoLoadingHandler; in its switch only LOADING_END and UPDATE_START
	 * do any work.
	 */
	private static final int MEDIA_INFO_LOADING_START = 100;
	private static final int MEDIA_INFO_LOADING_END = 200;
	private static final int MEDIA_INFO_UPDATE_START = 300;
	private static final int MEDIA_INFO_UPDATE_END = 400;

	private MediaFileAdapter mediaAdapter = null;
	private ListView mediaListView = null;
	private TextView noHaveMediaFileTextView = null;
	private ProgressDialog progressDialog = null;
	private Dialog previewPlayDialog = null;
	private MediaFileManager mediaFileManager = null;
	private MediaInfoLoadingHandler mediaInfoLoadingHandler = null;
	private MediaFileManagerHandler mediaFileManagerHandler = null;
	/**
	 * Backing list handed to the adapter in onCreateView; LOADING_END reads its size to choose
	 * between the list and the empty message.
	 */
	private ArrayList<MediaInfo> mediaInfos = new ArrayList<MediaInfo>();

	private int mPosition;


	public static MediaFileManageFragment newInstance(int position) {
		MediaFileManageFragment f = new MediaFileManageFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		f.setArguments(args);
		return f;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept across configuration changes, so mediaInfos, mediaFileManager and both handlers
		// stay, while onCreateView builds fresh views bound to the same list.
		setRetainInstance(true);
		mPosition = getArguments() != null ? getArguments().getInt("position") : 0;
		mediaFileManager = new MediaFileManager(getActivity());
		// Both handlers are created here on the main thread without a Looper argument, so their
		// messages and posted runnables run on that thread.
		mediaInfoLoadingHandler = new MediaInfoLoadingHandler();
		mediaFileManagerHandler = new MediaFileManagerHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_media_file_manage, container, false);

		// 보유중인 미디어 파일 리스트 (알림음일수도 있고 벨소리일수도 있고)
		mediaListView = (ListView) fragmentView.findViewById(R.id.media_file_list);
		// 리스트뷰에 출력될 내용들을 담고있는 Array 관리 Adapter
		mediaAdapter = new MediaFileAdapter(getActivity(), -1, mediaInfos);
		// Clicks in list rows arrive as messages on mediaFileManagerHandler, handled in its switch
		// below.
		mediaAdapter.setCallback(mediaFileManagerHandler);
		mediaListView.setAdapter(mediaAdapter);

		noHaveMediaFileTextView = (TextView) fragmentView.findViewById(R.id.media_file_no_have);


		return fragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registers with the host so it can call setList; the cast throws ClassCastException if
		// the host is not a SetupActivity.
		if (getActivity() != null) {
			((SetupActivity)getActivity()).setMediaFileManageFragment(this);
		}
	}

	@Override
	public void onPause() {
		// Closes a preview left open by PREVIEW_PLAY when the fragment leaves the foreground; the
		// field still holds the reference afterwards.
		if (previewPlayDialog != null) {
			previewPlayDialog.dismiss();
		}

		super.onPause();
	}


	/**
	 * 미디어 파일 리스트 생성
	 *
	 * @param mediaType
	 */
	public void setList(final int mediaType) {
		// Requires an attached activity and a finished onCreateView, because the adapter and views
		// are used below. The dialog id must match dismissDialog in LOADING_END.
		getActivity().showDialog(SetupActivity.PROGRESS_DIALOG);

		// Empties the shown list at once, so entries of the previous type are not visible while
		// the new ones load.
		mediaAdapter.clear();

		// The empty-list message names the list's own type: 1 is ringtones, 2 notification sounds.
		String mediaName = (mediaType == RingtoneManager.TYPE_RINGTONE) ? "벨소리" : "알림음";
		noHaveMediaFileTextView.setText(getString(R.string.message_no_have_media_info, mediaName));

		// The load runs 200 ms later through the main-thread handler, after setList has returned,
		// so the loading itself occupies the main thread while it runs.
		mediaFileManagerHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ArrayList<MediaInfo> mediaFileInfos = loadMediaFile(mediaType);

				// Replaces the adapter's contents in place with the new result; an empty result
				// makes LOADING_END show the no-file message.
				ArrayList<MediaInfo> mediaInfoArray =  mediaAdapter.getMediaInfos();
				mediaInfoArray.clear();
				mediaInfoArray.addAll(mediaFileInfos);

				mediaAdapter.notifyDataSetChanged();

				mediaInfoLoadingHandler.sendEmptyMessage(MEDIA_INFO_LOADING_END);
			}
		}, 200);
	}


	/**
	 * Delegates to MediaFileManager with the same RingtoneManager type that was passed to setList.
	 */
	private ArrayList<MediaInfo> loadMediaFile(int mediaType) {
		return mediaFileManager.getMediaFileInfos(mediaType);
	}


	/**
	 * description : 미디어 파일 로딩 핸들러
	 */
	private class MediaInfoLoadingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MEDIA_INFO_LOADING_START:
					break;
				case MEDIA_INFO_LOADING_END:
					// For example, with three files the list is shown and the message hidden; with
					// none, the reverse.
					if (mediaInfos.size() > 0) {
						mediaAdapter.notifyDataSetChanged();

						mediaListView.setVisibility(View.VISIBLE);
						noHaveMediaFileTextView.setVisibility(View.GONE);
					}
					else {
						noHaveMediaFileTextView.setVisibility(View.VISIBLE);
						mediaListView.setVisibility(View.GONE);
					}
					// This pairs with showDialog. Activity.dismissDialog throws
					// IllegalArgumentException if the id was never shown.
					getActivity().dismissDialog(SetupActivity.PROGRESS_DIALOG);
					break;
				case MEDIA_INFO_UPDATE_START:
					getActivity().showDialog(SetupActivity.PROGRESS_DIALOG);
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	}


	/**
	 * 미디어 리스트 Adapter 클릭 이벤트 핸들러
	 *
	 */
	private class MediaFileManagerHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Every case below casts msg.obj to MediaInfo; a message type not listed passes
				// through the switch with no action.
				case MediaFileManageType.PREVIEW_PLAY: {
					// mp3 음악파일 재생
					MediaInfo info = (MediaInfo) msg.obj;

					// preview play
					if (BellRing365App.isScopedStorageMode() == false) {
						File previewFile = new File(info.getPath());
						if (previewFile.exists()) {
							setPreviewPlayDialog(Mp3Info.startSoundPreviewPlay(getActivity(), null, info.getPath()));
						}
						else {
							DialogUtils.showDialog(getActivity(), R.string.label_notification, R.string.message_file_not_found, R.string.label_confirm);
						}
					}
					else {
					ScopedStorageUtil scopedStorageUtil = ScopedStorageUtil.getInstance(getActivity());

					Uri uri = Uri.parse(info.getPath());
					if(scopedStorageUtil.isExistFile(uri) == true) {
						setPreviewPlayDialog(Mp3Info.startSoundPreviewPlay(getActivity(), null,info.getPath()));
					}
					else {
						DialogUtils.showDialog(getActivity(), R.string.label_notification, R.string.message_file_not_found, R.string.label_confirm);
					}
				}

					break;
				}
				case MediaFileManageType.DELETE: {
					// mp3 음악 파일 삭제
					MediaInfo info = (MediaInfo) msg.obj;
					String message = "";

					// In legacy mode the MediaStore row is deleted first, selected by its _id on
					// the item's content Uri; only when at least one row is removed is the file
					// deleted from disk, and the result of File.delete is not checked.
					if (BellRing365App.isScopedStorageMode() == false) {
						ContentResolver resolver = getActivity().getContentResolver();
						int result = resolver.delete(Uri.parse(info.getUri()), "_id=" + info.getMediaId(), null);
						if (result > 0) {
							File deleteFile = new File(info.getPath());
							deleteFile.delete();
							message = String.format("'%s'을 삭제하였습니다.", info.getTitle());
							// The scan broadcast of the file's path lets the media index pick up the removal.
							getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(deleteFile)));
						} else {
							message = String.format("'%s'을 삭제하지 못했습니다. 관리자에게 문의해주시기 바랍니다.", info.getTitle());
							// Failure is reported twice, as this toast and in the dialog below
							// with the same text.
							Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
						}

						DialogUtils.showDialog(getActivity(), getActivity().getString(R.string.label_notification), message, getActivity().getString(R.string.label_confirm));

						// The entry is removed from the list after either outcome.
						updateMediaFileList(info);
					}
					else {
						ScopedStorageUtil scopedStorageUtil = ScopedStorageUtil.getInstance(getActivity());
						// In scoped mode getPath holds a content Uri string, which is deleted
						// through ScopedStorageUtil; a count above zero counts as success.
						int deleteResult = scopedStorageUtil.deleteMediaStoreFile(Uri.parse(info.getPath()));
						if (deleteResult > 0) {
							message = String.format("'%s'을 삭제하였습니다.", info.getTitle());
						}
						else {
							message = String.format("'%s'을 삭제하지 못했습니다. 관리자에게 문의해주시기 바랍니다.", info.getTitle());
							Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
						}
						DialogUtils.showDialog(getActivity(), getActivity().getString(R.string.label_notification), message, getActivity().getString(R.string.label_confirm));

						updateMediaFileList(info);
					}

					break;
				}
				case MediaFileManageType.DEFAULT_SETTING: {
					// mp3 음악 셋팅
					MediaInfo info = (MediaInfo) msg.obj;
					Uri uri = Uri.parse(info.getUri());

					// The first flag equal to 1 decides the type, in the order ringtone,
					// notification, alarm; for example isRingtone 0, isNotification 1, isAlarm 1
					// sets the default notification sound. With no flag set, the item becomes the
					// default ringtone.
					if (info.getIsRingtone() == 1) {
						RingtoneManager.setActualDefaultRingtoneUri(MediaFileManageFragment.this.getActivity(), RingtoneManager.TYPE_RINGTONE, uri);
					} else if (info.getIsNotification() == 1) {
						RingtoneManager.setActualDefaultRingtoneUri(MediaFileManageFragment.this.getActivity(), RingtoneManager.TYPE_NOTIFICATION, uri);
					} else if (info.getIsAlarm() == 1) {
						RingtoneManager.setActualDefaultRingtoneUri(MediaFileManageFragment.this.getActivity(), RingtoneManager.TYPE_ALARM, uri);
					} else {
						LogUtil.d(TAG, "default setting : else : " + uri);
						RingtoneManager.setActualDefaultRingtoneUri(MediaFileManageFragment.this.getActivity(), RingtoneManager.TYPE_RINGTONE, uri);
					}

					DialogUtils.showDialog(MediaFileManageFragment.this.getActivity(),
							R.string.label_setting_dialog, R.string.message_setting_success, R.string.label_confirm);
					break;
				}
				case MediaFileManageType.DETAIL_INFO: {
					// mp3 음악 리스트 상세 정보 보기
					MediaInfo info = (MediaInfo) msg.obj;
					// Title and file size are passed into the detail string resource as they are
					// returned.
					String infoMessage = getActivity().getString(R.string.message_media_detail_info, info.getTitle(), info.getFileSize());
					DialogUtils.showDialog(getActivity(), getActivity().getString(R.string.label_detail_info), infoMessage,
							getActivity().getString(R.string.label_confirm));
					break;
				}
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Removes one entry and redraws; it doesn't switch to the empty-list message when the last
	 * entry goes, because only LOADING_END changes visibility.
	 */
	public void updateMediaFileList(MediaInfo info) {
		mediaAdapter.remove(info);
		mediaAdapter.notifyDataSetChanged();
	}


	public Dialog getPreviewPlayDialog() {
		return previewPlayDialog;
	}

	/**
	 * Set from PREVIEW_PLAY; replacing the reference doesn't dismiss a dialog already held.
	 */
	public void setPreviewPlayDialog(Dialog previewPlayDialog) {
		this.previewPlayDialog = previewPlayDialog;
	}
}
