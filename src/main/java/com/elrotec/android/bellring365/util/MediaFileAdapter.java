/*
 * Binds a list of MediaInfo entries to numbered rows showing each title, and opens a four-option
 * dialog when a row is tapped. Each chosen option is turned into a Message whose what is a
 * MediaFileManageType code and whose obj is the tapped MediaInfo, then sent to the Handler given
 * through setCallback, so that Handler must be set before any option is chosen. setMediaInfos
 * swaps the rows by refilling the list the base adapter was built with.
 */
package com.elrotec.android.bellring365.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.elrotec.android.bellring365.R;
import com.elrotec.android.bellring365.media.MediaFileManageType;
import com.elrotec.android.bellring365.media.MediaInfo;

import java.util.ArrayList;

public class MediaFileAdapter extends ArrayAdapter<MediaInfo> {
	private static final String TAG = "[MediaFileAdapter]";
	private ArrayList<MediaInfo> mediaInfos = null;
	private Context context;
	private MediaInfo curMediaInfo;
	/**
	 * Holds only the most recently shown dialog; each tap replaces it.
	 */
	private AlertDialog alert;
	/**
	 * The index of each entry is the item number the dialog listener switches on, so reordering
	 * these entries changes which message type each option sends.
	 */
	private final CharSequence[] items = {
			"미리듣기", 
			"기본음 설정하기", 
			"상세 정보", 
			"삭제하기"
			};
	private Handler callback;
	
	public MediaFileAdapter(Context context, int resource, ArrayList<MediaInfo> objects) {
		super(context, resource, objects);
		this.context = context;
		this.mediaInfos = objects;
	}
	
	private void showSettingDialog(final Context context, final MediaInfo mediaInfo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.label_setting_dialog_title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        Toast.makeText(context, items[item], Toast.LENGTH_SHORT).show();
		        // One fresh Message per choice, since a sent Message is handed over to the
		        // Handler's queue.
		        Message msg = new Message();
		        switch(item) {
		        case 0:
		        	msg.what = MediaFileManageType.PREVIEW_PLAY;
		        	msg.obj = mediaInfo;
		        	callback.sendMessage(msg);
		        	break;
		        case 1:
		        	msg.what = MediaFileManageType.DEFAULT_SETTING;
		        	msg.obj = mediaInfo;
		        	callback.sendMessage(msg);
		        	break;
		        case 2:
		        	msg.what = MediaFileManageType.DETAIL_INFO;
		        	msg.obj = mediaInfo;
		        	callback.sendMessage(msg);
		        	break;
		        case 3:
		        	msg.what = MediaFileManageType.DELETE;
		        	msg.obj = mediaInfo;
		        	callback.sendMessage(msg);
		        	break;
		        }
		    }
		});
		alert = builder.create();
		alert.show();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_media_info, null);
		}
		
		// The final copy is captured by the click listener, so each row's dialog acts on the item
		// bound at this position.
		final MediaInfo mediaInfo = mediaInfos.get(position);
		
		TextView orderNumberText = (TextView) convertView.findViewById(R.id.media_order_number);
		// Shows a one-based number: position 0 is displayed as "1".
		orderNumberText.setText(Integer.toString(position+1));
		LogUtil.d("Integer.toString(position+1) = " + Integer.toString(position+1));
		
		TextView titleText = (TextView) convertView.findViewById(R.id.ringtone_title);
		titleText.setText(mediaInfo.getTitle());
		
		// Set on every call, not only when inflating, because a recycled row would otherwise keep
		// the listener for the item it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				v.setClickable(false);
				showSettingDialog(context, mediaInfo);
				v.setClickable(true);
			}
		});
		return convertView;
	}
	
	public Handler getCallback() {
		return callback;
	}

	public void setCallback(Handler callback) {
		this.callback = callback;
	}
	
	public ArrayList<MediaInfo> getMediaInfos() {
		return mediaInfos;
	}

	public void setMediaInfos(ArrayList<MediaInfo> mediaInfos) {
		// The base adapter counts, removes and clears the list given to the constructor, so the
		// rows are copied into that list instead of the field being pointed at another one.
		ArrayList<MediaInfo> newInfos = new ArrayList<MediaInfo>(mediaInfos);
		// The copy is taken first because the argument may be this adapter's own list (as
		// getMediaInfos returns), which clear() would empty before addAll read it.
		clear();
		addAll(newInfos);
	}
}
