/*
 * Looks up a sound's download location over HTTP or HTTPS, passes bell downloads to the shared
 * BellDownloader, and shows a preview dialog while the shared DownloadMediaPlayer plays a sound.
 * getMp3MediaFullPath builds a BellInfoNew or NotiSoundInfoNew, asks it for a query URL, reads the
 * whole reply and fills the object's id, download URL and title from it. That object's download
 * URL is what the streaming preview overload plays. Both preview overloads tie closing the dialog
 * to interrupting the one player instance and messaging the caller's Handler.
 */
package com.elrotec.android.bellring365.media;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.elrotec.android.bellring365.BellRing365App;
import com.elrotec.android.bellring365.R;
import com.elrotec.android.bellring365.data.BellInfoNew;
import com.elrotec.android.bellring365.data.NotiSoundInfoNew;
import com.elrotec.android.bellring365.data.SoundInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class Mp3Info {
	private static final String TAG = "[ZZangBellMp3Info]";
	/**
	 * Returns null for a null id (after a short toast) or for a bellType other than 1 or 2.
	 * Otherwise it returns the new SoundInfo even when the lookup inside the try fails, so callers
	 * must check its download URL or title, not the return value. The read blocks until the server
	 * ends the response.
	 */
	public static SoundInfo getMp3MediaFullPath(Context context, String soundId, int bellType) {
		if( soundId == null ){
			Toast.makeText(context, R.string.message_unknown_bell_id, Toast.LENGTH_SHORT).show();
			return null;
		}		
		
		SoundInfo soundInfo = null;
		if( bellType == 1 ){
			soundInfo = new BellInfoNew();
			((BellInfoNew) soundInfo).setContext(context);
		} else if( bellType == 2 ){
			soundInfo = new NotiSoundInfoNew();
			((NotiSoundInfoNew) soundInfo).setContext(context);
		} else {
			return null;
		}
				
		// The chosen subclass builds the query URL, so bellType decides which implementation turns
		// soundId into a URL.
		String mediaLocationQueryUrl = soundInfo.getMediaLocationQueryUrl(soundId);      

		try {			
			URL url = new URL(mediaLocationQueryUrl); //MalformedURLException
			HttpURLConnection urlConnection = null;
			// The protocol check ignores case; only HTTPS gets the default socket factory and the
			// host check, and plain HTTP is opened as is.
			if (url.getProtocol().toLowerCase().equals("https")) {
		          HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
		          httpsConn.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
		          urlConnection = httpsConn;
		          // HTTPS connections accept only the host "media.example", compared without case, and
		          // its certificate must still pass the default verifier.
		          // Any other host makes the connection fail, which ends in the catch below.
		          httpsConn.setHostnameVerifier(new HostnameVerifier() {
		            
		            @Override
		            public boolean verify(String hostname, SSLSession session) {
		              if(hostname.equalsIgnoreCase("media.example")) {
		                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		              } else {
		                return false; 
		              }
		            }
		          });
		        }else{
		          urlConnection = (HttpURLConnection) url.openConnection();
		        }
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));//IOException
			StringBuffer responseBuffer = new StringBuffer();
			String line;	
			while( (line=reader.readLine()) != null ){
//The response is '|'-separated, starting with: downloadUrl|title|...
				responseBuffer.append(line);
			}
			reader.close();
			
			// readLine drops line breaks and nothing is added back, so a multi-line reply is
			// joined before splitting. Example: "u|t|x" splits into ["u", "t", "x"] and only the
			// first two fields are used; a reply with no '|' sets the download URL, then index 1
			// throws and the title stays unset.
			String[] responseValues = responseBuffer.toString().split("\\|"); 
			
			// The id is set only after a full reply arrives, so a connection or read failure
			// leaves even the id unset.
			soundInfo.setSoundId(soundId);
			soundInfo.setDownloadUrl(responseValues[0]);
			soundInfo.setTitle(responseValues[1]);
		} catch (Exception e) {
			//Leave the url or the title uninitialized if an exception is encountered
		}
		
		return soundInfo;
	}

	public static void startBellDownload(Context context, Handler callback, BellInfoNew soundInfo) {
		BellDownloader.getInstance().startDownload(context, callback, soundInfo);
	}

	/**
	 * The callback must not be null here, because dismissal messages it without a check. If
	 * startStreaming throws IOException, the dialog stays open and is still returned.
	 */
	public static Dialog startSoundPreviewPlay(Context context, final Handler callback, SoundInfo soundInfo) {
		Dialog dialog = null;
		try {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View previewplayView = inflater.inflate(R.layout.dialog_sound_play_popup, null);
			SeekBar playProgress = (SeekBar)previewplayView.findViewById(R.id.bell_preview_play_progressbar);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);				
			builder.setView(previewplayView);
			builder.setPositiveButton(R.string.label_dialog_close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			dialog.setTitle(R.string.labal_preview_play_title);
			dialog.show();
			// Attached after show(); closing the dialog in any way stops the shared player and
			// posts dismissed_previewplay_dialog to the callback.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					DownloadMediaPlayer.getInstance().interrupt();
					Message.obtain(callback, R.id.dismissed_previewplay_dialog).sendToTarget();
				}
			});
			
			// Streaming starts only once the dialog is visible, and it gets the dialog's SeekBar.
			DownloadMediaPlayer.getInstance().startStreaming(context, callback, soundInfo.getDownloadUrl(), playProgress);
		} catch (IOException e) {
			//The download failed for some reason
			e.printStackTrace();
		}
		return dialog;
	}
	
	/**
	 * Same dialog as the streaming overload, but it plays a file already on the device and accepts
	 * a null callback; exceptions from startLocal are not caught here.
	 */
	public static Dialog startSoundPreviewPlay(Context context, final Handler callback, String bellLocalFilePath) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View previewplayView = inflater.inflate(R.layout.dialog_sound_play_popup, null);
		SeekBar playProgress = (SeekBar)previewplayView.findViewById(R.id.bell_preview_play_progressbar);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);				
		builder.setView(previewplayView);
		builder.setPositiveButton(R.string.label_dialog_close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog dialog = builder.create();
		dialog.setTitle(R.string.labal_preview_play_title);
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				DownloadMediaPlayer.getInstance().interrupt();
				if (callback != null) {
					Message.obtain(callback, R.id.dismissed_previewplay_dialog).sendToTarget();
				}
			}
		});
		DownloadMediaPlayer.getInstance().startLocal(context, callback, bellLocalFilePath, playProgress);
		
		return dialog;
	}		
}
