/*
 * Shows the phone's ringtone or notification sound files in a list, and lets the user switch
 * between the two with the bell and notification tabs. Each load shows the progress dialog, then
 * posts a delayed task that adds the files found by MediaFileManager to the list the adapter is
 * built on. Each load then sends MEDIA_INFO_LOADING_END to mediaInfoLoadingHandler, which shows
 * the list or the empty message and hides the dialog. A tab tap drops any pending load, then
 * replaces the handler, the list and the adapter together, so that the next load fills the list
 * now on screen.
 */
package com.elrotec.android.bellring365;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.elrotec.android.bellring365.handler.MediaFileManagerHandler;
import com.elrotec.android.bellring365.media.MediaInfo;
import com.elrotec.android.bellring365.util.MediaFileAdapter;
import com.elrotec.android.bellring365.util.MediaFileManager;

import java.util.ArrayList;

public class MediaFileManageActivity extends Activity {

    private static final String TAG = "[MediaFileManageActivity]";

    private static final int PROGRESS_DIALOG = 0;

    private MediaFileManager mediaFileManager = null;
    /**
     * Set only in onCreate and used only for the first load; the tab buttons pass their
     * RingtoneManager type straight to loadMediaFile.
     */
    public int mediaType = RingtoneManager.TYPE_RINGTONE;   // 1:bell, 2:message notification ;

    private MediaFileAdapter mediaAdapter = null;
    private ListView mediaListView = null;
    private TextView noHaveMediaFileTextView = null;

    private ProgressDialog progressDialog = null;

    private Dialog previewPlayDialog = null;

    /**
     * Handed to every adapter as its callback, and used by the tab buttons to run their delayed
     * loads; each tab tap replaces it with a new instance.
     */
    private MediaFileManagerHandler mediaFileManagerHandler = new MediaFileManagerHandler(this);
    /**
     * Shared with mediaAdapter, which is built on this same list, so filling it and then calling
     * notifyDataSetChanged is what makes rows appear.
     */
    private ArrayList<MediaInfo> mediaInfos = new ArrayList<MediaInfo>();

    private static final int MEDIA_INFO_LOADING_START = 100;
    private static final int MEDIA_INFO_LOADING_END = 200;
    private static final int MEDIA_INFO_UPDATE_START = 300;
    private static final int MEDIA_INFO_UPDATE_END = 400;

    /**
     * Created with no Looper while the activity is being built, so it runs on the main thread;
     * loads and UI updates posted here run in the order they were posted.
     */
    Handler mediaInfoLoadingHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MEDIA_INFO_LOADING_START: {

                    break;
                }
                case MEDIA_INFO_LOADING_END: {
                    // An empty result, for example no notification sounds on the device, hides the
                    // list and shows the no-files text instead.
                    if(mediaInfos.size() > 0){
                        mediaAdapter.notifyDataSetChanged();
                        mediaListView.setVisibility(View.VISIBLE);
                        noHaveMediaFileTextView.setVisibility(View.GONE);
                    }else{
                        noHaveMediaFileTextView.setVisibility(View.VISIBLE);
                        mediaListView.setVisibility(View.GONE);
                    }

                    // Dismisses the managed dialog that the load path opened with showDialog, so
                    // every load must end by sending this message or the dialog stays up.
                    dismissDialog(PROGRESS_DIALOG);

                    break;
                }
                case MEDIA_INFO_UPDATE_START: {
                    showDialog(PROGRESS_DIALOG);

                    break;
                }
                case MEDIA_INFO_UPDATE_END: {

                    break;
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_file_manage);

        mediaType = RingtoneManager.TYPE_RINGTONE; // 벨소리 리스트가 먼저 first
        mediaFileManager = new MediaFileManager(this);

        bindUiEvent();

        // The 200 ms delay gives the dialog time to be drawn before the load, which runs on the
        // main thread and blocks it until it finishes.
        showDialog(PROGRESS_DIALOG);
        mediaInfoLoadingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mediaInfos.addAll(loadMediaFile(mediaType));

                mediaInfoLoadingHandler.sendEmptyMessage(MEDIA_INFO_LOADING_END);
            }
        }, 200);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case PROGRESS_DIALOG:
                // Built once on the first showDialog call, then reused by later showDialog and
                // dismissDialog calls with this id.
                return ProgressDialog.show(this, "", "Loading. Please wait...", true);
        }
        return super.onCreateDialog(id);
    }

    /**
     * UI 이벤트 바인딩(Binding)
     */
    private void bindUiEvent() {

        mediaListView = (ListView) findViewById(R.id.media_file_list);
        // The -1 layout id is passed on as given, and the adapter works on the mediaInfos list
        // directly.
        mediaAdapter = new MediaFileAdapter(this, -1, mediaInfos);
        mediaAdapter.setCallback(mediaFileManagerHandler);
        mediaListView.setAdapter(mediaAdapter);

        noHaveMediaFileTextView = (TextView)findViewById(R.id.media_file_no_have);
        // The label passed in is inserted into the no-files message, so the text names the sound
        // type being shown.
        noHaveMediaFileTextView.setText(getString(R.string.message_no_have_media_info, "벨소리"));

        // bell btn
        ImageButton mediaListBtn = (ImageButton) findViewById(R.id.bell_btn);
        mediaListBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 벨소리
                ImageButton bellBtn = (ImageButton) findViewById(R.id.bell_btn);
                bellBtn.setBackgroundResource(R.drawable.bell_bg_on);
                bellBtn.setImageResource(R.drawable.bell_on);
                ImageButton notiBtn = (ImageButton) findViewById(R.id.noti_btn);
                notiBtn.setBackgroundResource(R.drawable.noti_bg_off);
                notiBtn.setImageResource(R.drawable.noti_off);

                // Mediafile List
                // A load still pending from an earlier tap or from onCreate is dropped, so it cannot
                // add its rows to the list made below.
                mediaInfoLoadingHandler.removeCallbacksAndMessages(null);
                mediaFileManagerHandler.removeCallbacksAndMessages(null);
                // The old handler no longer has any pending load after the call above, and the new
                // one becomes the callback for the adapter built below.
                mediaFileManagerHandler = new MediaFileManagerHandler(MediaFileManageActivity.this);

                showDialog(PROGRESS_DIALOG);
                // A new list and adapter are made before the load, so no rows from the other tab
                // stay on screen while it runs.
                mediaInfos = new ArrayList<MediaInfo>();
                mediaAdapter = new MediaFileAdapter(MediaFileManageActivity.this, -1, mediaInfos);
                mediaAdapter.setCallback(mediaFileManagerHandler);
                mediaListView.setAdapter(mediaAdapter);

                mediaListView.setSelection(mediaListView.getCount() -1);

                noHaveMediaFileTextView = (TextView)findViewById(R.id.media_file_no_have);
                noHaveMediaFileTextView.setText(getString(R.string.message_no_have_media_info, "벨소리"));

                mediaFileManagerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the mediaInfos field when the task runs, and so fills the list
                        // this tap created and attached to the adapter.
                        mediaInfos.addAll(loadMediaFile(RingtoneManager.TYPE_RINGTONE));

                        mediaInfoLoadingHandler.sendEmptyMessage(MEDIA_INFO_LOADING_END);
                    }
                }, 200);
            }
        });

        // noti btn
        ImageButton messagePlayListBtn = (ImageButton) findViewById(R.id.noti_btn);
        messagePlayListBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 문자알림음
                ImageButton bellBtn = (ImageButton) findViewById(R.id.bell_btn);
                bellBtn.setBackgroundResource(R.drawable.bell_bg_off);
                bellBtn.setImageResource(R.drawable.bell_off);
                ImageButton notiBtn = (ImageButton) findViewById(R.id.noti_btn);
                notiBtn.setBackgroundResource(R.drawable.noti_bg_on);
                notiBtn.setImageResource(R.drawable.noti_on);

                // Mediafile List
                // As on the bell tab, an earlier load still pending is dropped.
                mediaInfoLoadingHandler.removeCallbacksAndMessages(null);
                mediaFileManagerHandler.removeCallbacksAndMessages(null);
                mediaFileManagerHandler = new MediaFileManagerHandler(MediaFileManageActivity.this);

                showDialog(PROGRESS_DIALOG);
                mediaInfos = new ArrayList<MediaInfo>();
                mediaAdapter = new MediaFileAdapter(MediaFileManageActivity.this, -1, mediaInfos);
                mediaAdapter.setCallback(mediaFileManagerHandler);
                mediaListView.setAdapter(mediaAdapter);

                mediaListView.setSelection(mediaListView.getCount() -1);

                noHaveMediaFileTextView = (TextView)findViewById(R.id.media_file_no_have);
                noHaveMediaFileTextView.setText(getString(R.string.message_no_have_media_info, "알림음"));

                mediaFileManagerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Loads the message notification sounds.
                        mediaInfos.addAll(loadMediaFile(RingtoneManager.TYPE_NOTIFICATION));

                        mediaInfoLoadingHandler.sendEmptyMessage(MEDIA_INFO_LOADING_END);
                    }
                }, 200);
            }
        });

        // back btn
        ImageButton backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // home btn
        ImageButton homeBtn = (ImageButton) findViewById(R.id.home_btn);
        homeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(MediaFileManageActivity.this, BellRing365Main.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // The main screen receives the main page URL as the "MainUrl" extra.
                intent.putExtra("MainUrl", getString(R.string.url_main));

                startActivity(intent);

                finish();
            }
        });

    }
    
    /**
     * Runs on the caller's thread. The list is returned without being stored.
     */
    private ArrayList<MediaInfo> loadMediaFile(int mediaType) {
        return mediaFileManager.getMediaFileInfos(mediaType);
    }

    /**
     * Removes one deleted entry from the list on screen without loading the list again.
     */
    public void updateMediaFileList (MediaInfo mediaInfo) {
        mediaAdapter.remove(mediaInfo);
        mediaAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key press and closes the screen, the same as the back button.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // The preview dialog is set from outside through setPreviewPlayDialog, and it is closed
        // here so it does not stay open once the screen is paused.
        if (previewPlayDialog != null) {
            previewPlayDialog.dismiss();
        }

        super.onPause();
    }

    public Dialog getPreviewPlayDialog() {
        return previewPlayDialog;
    }

    public void setPreviewPlayDialog(Dialog previewPlayDialog) {
        this.previewPlayDialog = previewPlayDialog;
    }

}
