/*
 * Downloads an audio file over HTTP or HTTPS into local storage and plays it with an Android
 * MediaPlayer. It reports progress to a caller's Handler through PlayerState message codes and,
 * when one is given, to a SeekBar. One shared instance holds the context, callback handler,
 * current player and current download file, so each start call overwrites what the previous caller
 * set. Downloads run on a new background thread, player creation and UI updates are posted to an
 * internal Handler, and the volatile interrupt flag is the signal shared between them. Streaming
 * writes a cache file that is then copied into a numbered playingMediaN.dat file for the player,
 * while saved downloads go to the private classics directory as id.dat.
 */
package com.elrotec.android.bellring365.media;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrotec.android.bellring365.BellRing365App;
import com.elrotec.android.bellring365.ui.DialogUtils;
import com.elrotec.android.bellring365.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class DownloadMediaPlayer {

    static private String TAG = "[DownloadMediaPlayer]";
    // ------------------------------------------------------------------------------
    private static DownloadMediaPlayer downloadMediaPlayer = new DownloadMediaPlayer(); //싱글톤
    // ------------------------------------------------------------------------------
    private Handler callbackHandler = null;
    private Context context;
    private Dialog progressDialog;
    /**
     * Written by interrupt() on the caller's thread and read by the download threads between
     * chunks, hence volatile.
     */
    private volatile boolean isInterrupted;
    private SeekBar progressBar;
    private TextView textPlayed;
    private ImageButton playButton;
    private File downloadingMediaFile;
    private MediaPlayer mediaPlayer;

	private long mediaLengthInKb, mediaLengthInSeconds;
	/**
	 * totalKbRead is bytes copied so far divided by 1000, so 5,000 bytes gives 5; counter is the
	 * suffix of the next playingMediaN.dat cache file and only grows.
	 */
	private int totalKbRead = 0, counter=0;
    /**
     * new Handler() binds to the Looper of the thread that first loads this class, since the
     * singleton is built then; every posted runnable (player start, buffer swap, progress and text
     * updates) runs on that thread.
     */
    private final Handler handler = new Handler();
	private static final int INTIAL_KB_BUFFER = 96 * 10 / 8;
    
    /**
     * Eagerly built single instance; every caller shares its fields, including context and
     * callbackHandler.
     */
    public static DownloadMediaPlayer getInstance() {
       	return downloadMediaPlayer;
    }

    /**
     * Leaves progressBar as an earlier caller set it.
     */
    public void startStreaming(Context context, Handler handler, String mediaUrl) throws IOException {
        this.context = context;
        this.callbackHandler = handler;
        startStreaming(mediaUrl, 0, 0);
    }

    /**
     * Releases any current player, then prepares and starts the source synchronously on the
     * calling thread. In scoped-storage mode the string is parsed as a content URI, otherwise as a
     * file path; on IOException it only logs, and no SONG_PLAY_START is sent.
     */
    public void startSaveFileMediaPlayer(String mediaUrl) {
        LogUtil.d("DEBUG", "startSaveFileMediaPlayer : " + mediaUrl );
        closeMediaPlayer();
        try {

            if(BellRing365App.isScopedStorageMode()){
                mediaPlayer = createMediaPlayerScopedStorage(mediaUrl);
            }else{
                File saveFile = new File(mediaUrl);
                LogUtil.e("Buffered File path: " + saveFile.getAbsolutePath());
                LogUtil.e("Buffered File length: " + saveFile.length()+"");
                mediaPlayer = createMediaPlayer(saveFile);
            }


			mediaPlayer.start();
            // Unlike the id variant, this one tolerates a null callbackHandler and then sends no
            // start message.
            if(callbackHandler!=null){
                Message message = new Message();
                message.what = PlayerState.SONG_PLAY_START;
                callbackHandler.sendMessage(message);
            }

			// The bar's maximum is set to the duration before the one-second tick starts moving
			// the progress within it.
			initPlayProgressUpdater();
			startPlayProgressUpdater();
            fireDataPlayingUpdate();


		} catch (IOException e) {
	        LogUtil.e("Error initializing the MediaPlayer."+e);
			return;
		}
    }
    
    public void startLocal(Context mContext, Handler handler, String localUri, SeekBar progressBar) {
        this.context = mContext;
        this.callbackHandler = handler;
        this.progressBar = progressBar;
        startSaveFileMediaPlayer(localUri);
    }
    
    public void startStreaming(Context context, Handler handler, String mediaUrl, SeekBar progressBar) throws IOException {
        this.context = context;
        this.callbackHandler = handler;
        this.progressBar = progressBar;
        startStreaming(mediaUrl, 0, 0);
    }

    /**
     *
     * @param mediaUrl
     * @param mediaLengthInKb
     * @param mediaLengthInSeconds
     * @throws IOException
     *
     * 스트리밍 시작 하기
     */
    public void startStreaming(final String mediaUrl, long mediaLengthInKb, long mediaLengthInSeconds) throws IOException {
        LogUtil.d("[DEBUG]", "DownloadMediaPlayer :: startStreaming :" + mediaUrl);
        this.mediaLengthInKb = mediaLengthInKb;
        this.mediaLengthInSeconds = mediaLengthInSeconds;
        // Clearing the flag re-enables an instance that interrupt() stopped; it has to happen
        // before the thread starts or the copy loop would quit after its first chunk.
        this.isInterrupted = false;
        // The old player is released so testMediaBuffer finds mediaPlayer null and builds a new
        // one from this download.
        closeMediaPlayer();
        Runnable r = new Runnable() {
            public void run() {
                try {
                    downloadAudioIncrement(mediaUrl);
                } catch (IOException e) {
                    LogUtil.e("Unable to initialize the MediaPlayer for fileUrl=" + mediaUrl + e);
                    // The connection failed before the copy: SONG_DOWNLOAD_END closes what
                    // SONG_DOWNLOAD_START opened.
                    Message.obtain(callbackHandler, PlayerState.SONG_DOWNLOAD_END).sendToTarget();
                    return;
                }
            }
        };
        // The download blocks on the network, so it runs on its own thread, and its IOException is
        // handled only inside that thread.
        new Thread(r).start();
    }

    /**
     * Nulling the field matters: the other methods test mediaPlayer for null to decide whether a
     * player exists.
     */
    private void closeMediaPlayer(){
        LogUtil.d("[DownloadMediaPlayer]", "closeMediaPlayer()");
        if(mediaPlayer!=null){
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Downloads into the private "classics" directory as id.dat on a background thread. Message 1
     * is sent only if the copy completed and the download was not interrupted.
     */
    public void startDownloading(final int id, final String mediaUrl, long mediaLengthInKb, long mediaLengthInSeconds)
            throws IOException {
        LogUtil.d(TAG, "DownloadMediaPlayer :: startDownloading :" + mediaUrl);
        this.mediaLengthInKb = mediaLengthInKb;
        this.mediaLengthInSeconds = mediaLengthInSeconds;
        this.isInterrupted = false;
    	
        closeMediaPlayer();
        
        Runnable r = new Runnable() {
            public void run() {
                try {
                	downloadAudio(id, mediaUrl);
                } catch (IOException e) {
                    LogUtil.e("Unable to initialize the MediaPlayer for fileUrl=" + mediaUrl + e);
                    return;
                }
            }
        };
        new Thread(r).start();
    }
    
    /**
     * Sends SONG_DOWNLOAD_START, copies the whole response into cache/downloadingMedia.dat, sends
     * SONG_DOWNLOAD_END, then posts the player start and, unless interrupted, the deletion of the
     * cache file.
     */
    public void downloadAudioIncrement(String mediaUrl) throws IOException {
        LogUtil.d(TAG, "downloadAudioIncrement() - Request media url = "+mediaUrl);

        // Tells the caller the download is starting. It is sent before the connection opens.
        Message.obtain(callbackHandler, PlayerState.SONG_DOWNLOAD_START).sendToTarget();

        URL url = new URL(mediaUrl);
        HttpURLConnection urlConnection;
        // The protocol check ignores case; for HTTPS the default socket factory is used, and the
        // verifier accepts only one host name, and only when the platform's default verifier also
        // accepts it.
        if( url.getProtocol().toLowerCase().equals("https") ){
            HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
            https.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
            https.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    if (hostname.equalsIgnoreCase("content.example")) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }else{
                        return false;
                    }
                }
            });
            urlConnection = https;
        }else{
            urlConnection = (HttpURLConnection) url.openConnection();
        }

        // connect() and getInputStream() throw IOException on failure, which reaches the thread's
        // catch before any cache file is touched.
        urlConnection.connect();
        InputStream inputStream = urlConnection.getInputStream();
        if (inputStream == null) {
            LogUtil.e("Unable to create InputStream for mediaUrl:" + mediaUrl);
        }
        try {
        	// One fixed cache file name is shared by every stream.
        	downloadingMediaFile = new File(context.getCacheDir(), "downloadingMedia.dat");

        	// 버퍼 파일이 존재 하면 삭제 한다.
			if( downloadingMediaFile.exists() ){
				downloadingMediaFile.delete();
			}

        	FileOutputStream out = new FileOutputStream(downloadingMediaFile);
        	// Reads in 2048-byte chunks; the loop stops when read returns 0 or -1, or when
        	// validateNotInterrupted reports an interruption after a chunk is written.
        	byte buf[] = new byte[2048];
        	int totalRead = 0;
            do {
                int numread = inputStream.read(buf);
                if (numread <= 0)
                    break;
                out.write(buf, 0, numread);
                totalRead += numread;
                // Integer division, so 2,500 bytes gives 2.
                totalKbRead = totalRead / 1000;
            } while (validateNotInterrupted());
            out.close();
        } catch (Exception e) {
			e.printStackTrace();
			// After a failed copy, execution still continues past the finally block, so
			// testMediaBuffer runs on whatever part of the file was written.
			DialogUtils.closeDialog(progressDialog);
		} finally {
			// Sent from finally, so the end arrives whether the copy finished or failed.
			Message.obtain(callbackHandler, PlayerState.SONG_DOWNLOAD_END).sendToTarget();
            inputStream.close();
        }
		DialogUtils.closeDialog(progressDialog);
	    // Posted before fireDataFullyLoaded to the same Handler, so the copy into
	    // playingMediaN.dat runs before the cache file is deleted.
	    testMediaBuffer();
		// This second check also releases the player if interrupt() arrived after the loop ended.
		if (validateNotInterrupted()) {
			fireDataFullyLoaded();
		}

    }

    /**
     * Besides answering, it points downloadingMediaFile at classics/id.dat, so a later
     * cancelDownloadAutio deletes that saved file.
     */
    public boolean isDownloadAudio(int id) {
    	downloadingMediaFile = new File(context.getDir("classics", Context.MODE_PRIVATE),
                id+".dat");
        if( downloadingMediaFile.exists() ){
        	return true;
        }
        return false;
    }
    
    /**
     * Runs on the thread from startDownloading; unlike the streaming path it sends no start
     * message and starts no player.
     */
    public void downloadAudio(int id, String mediaUrl) throws IOException {
        URL url = new URL(mediaUrl);
        HttpURLConnection urlConnection;
        // Same connection setup as in downloadAudioIncrement.
        if( url.getProtocol().toLowerCase().equals("https") ){
            HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
            https.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
            https.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    if (hostname.equalsIgnoreCase("content.example")) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }else{
                        return false;
                    }
                }
            });
            urlConnection = https;
        }else{
            urlConnection = (HttpURLConnection) url.openConnection();
        }
        
        urlConnection.connect();
        InputStream inputStream = urlConnection.getInputStream();
        downloadingMediaFile = new File(context.getDir("classics", Context.MODE_PRIVATE),
                id+".dat");
        // An earlier copy for the same id is replaced rather than appended to.
        if( downloadingMediaFile.exists() ){
        	downloadingMediaFile.delete();
        }
        FileOutputStream out = new FileOutputStream(downloadingMediaFile);
        boolean isCompleted = false;
        try{ 
        	byte buf[] = new byte[2048];
        	int totalRead = 0;
            do {
                int numread = inputStream.read(buf);
                if (numread <= 0)
                    break;
                out.write(buf, 0, numread);
                totalRead += numread;
                totalKbRead = totalRead / 1000;
            } while (validateNotInterrupted());
            // Reached whenever the loop exits without an exception, whether at end of stream or on
            // interruption; the check below tells those apart.
            isCompleted = true;
	
		} catch (Exception e) {
			// isCompleted stays false; the streams are closed below
		}finally {
			 out.close();
			 if(inputStream != null){
				 inputStream.close();
			 }
		 }
		// The dialog is closed in every outcome, success or not.
		DialogUtils.closeDialog(progressDialog);
        if (isCompleted && validateNotInterrupted()) {
        	Message msg = new Message();
        	msg.what = PlayerState.SONG_DOWNLOAD_END;
			callbackHandler.sendMessage(msg);
        } else {
            // Removes the partial file so isDownloadAudio does not report an interrupted download
            // (or one whose copy failed) as saved.
            downloadingMediaFile.delete(); // 업데이트 되다가 중지 되었을 경우 다시
        }
    }
    
    /**
     * Deletes whichever file downloadingMediaFile last pointed to: the cache buffer, a
     * classics/id.dat file, or nothing if no download or check has run yet.
     */
    public void cancelDownloadAutio(){
        if( downloadingMediaFile == null ){
            return;
        }
    	if( downloadingMediaFile.exists() ){
    		downloadingMediaFile.delete();
    	}
    }

    /**
     * Returns true while not interrupted. With the flag set it stops a playing player, calls
     * prepare, then releases and clears it; IllegalStateException is only logged and the release
     * still happens. Each call with the flag set returns false.
     */
    private boolean validateNotInterrupted() {

        LogUtil.d(TAG, "validateNotInterrupted()");
        if ( isInterrupted ) {

            if(mediaPlayer == null){
                return false;
            }

            try{
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    try {
                        mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }catch (IllegalStateException e){
                e.printStackTrace();
            }

            mediaPlayer.release();
            mediaPlayer = null;
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Posted to the main handler. With no player yet, it moves the buffer into a new player and
     * sends message 2. With a player, it swaps in the larger buffer only when playback is within
     * 1000 ms of the end. Once the preview is interrupted it does nothing.
     */
    private void testMediaBuffer() {
        Runnable updater = new Runnable() {
            public void run() {
            	if (isInterrupted) {
            		return;
            	}
            	if (mediaPlayer == null) {
					try {
						startMediaPlayer();
						Message msg = new Message();
			        	msg.what = PlayerState.SONG_PLAY_START;
						callbackHandler.sendMessage(msg);
					} catch (Exception e) {
					} 
            	} else {
            		// Example: duration 30,000 and position 29,200 leave 800, so the larger buffer
            		// is loaded; at position 20,000 nothing happens.
            		if (mediaPlayer.getDuration()- mediaPlayer.getCurrentPosition() <= 1000) {
            			transferBufferToMediaPlayer();
            		}
				}
            }
        };
        handler.post(updater);
    }
    
    /**
     * Copies the downloading file into playingMedia{counter}.dat and increments counter, so the
     * player reads a file the downloader does not write to. On IOException it returns with
     * mediaPlayer still null.
     */
    private void startMediaPlayer() {
        try {
            File bufferedFile = new File(context.getCacheDir(), "playingMedia"+(counter++)+".dat");
            moveFile(downloadingMediaFile, bufferedFile);

            mediaPlayer = createMediaPlayer(bufferedFile);

			// Content is loaded and the MediaPlayer started, so update the progress meters.
			mediaPlayer.seekTo(0);
			mediaPlayer.start();
			initPlayProgressUpdater();
			startPlayProgressUpdater();
            fireDataPlayingUpdate();
			
        } catch (IOException e) {
            return;
        }
    }

    /**
     * The maximum is the duration in milliseconds, the same unit later passed to setProgress.
     */
    private void initPlayProgressUpdater() {
        if (progressBar != null && mediaPlayer != null) {
            progressBar.setMax(mediaPlayer.getDuration());
        }
    }

    /**
     * Plays classics/id.dat written by downloadAudio. It sends SONG_PLAY_START without a null
     * check, so callbackHandler must already be set.
     */
    public void startSaveFileMediaPlayer(int id) {
        closeMediaPlayer();
        try {

            File saveFile = new File(context.getDir("classics", Context.MODE_PRIVATE),
                    id+".dat");
            mediaPlayer = createMediaPlayer(saveFile);
            mediaPlayer.start();
            Message msg = new Message();
            msg.what = PlayerState.SONG_PLAY_START;
            callbackHandler.sendMessage(msg);

            initPlayProgressUpdater();
            startPlayProgressUpdater();
            fireDataPlayingUpdate();


        } catch (IOException e) {
            return;
        }
    }

    /**
     * The player reads through the file descriptor, so the stream is closed right after
     * setDataSource; prepare then runs synchronously on the calling thread.
     */
    private MediaPlayer createMediaPlayer(File mediaFile) throws IOException {
        MediaPlayer mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        	@Override
            public void onCompletion(MediaPlayer mp) {
        		setPlayedDuration();
        		if(callbackHandler!=null){
                    Message message = new Message();
                    message.what = PlayerState.SONG_PLAY_COMPLETE;
                    callbackHandler.sendMessage(message);
        		}

        		// Posted a second later so the final bar and time show the full duration after the
        		// last tick has run.
        		handler.postDelayed(playEndNotification, 1000);
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false leaves the error unhandled, so the platform then calls the
				// completion listener above.
				return false;
	        }
		});
        FileInputStream fis = new FileInputStream(mediaFile);
        mPlayer.setDataSource(fis.getFD());
        fis.close();
        mPlayer.prepare();
        return mPlayer;
    }


    /**
     * Same listeners as createMediaPlayer, but the source is a content URI resolved through the
     * stored context.
     */
    private MediaPlayer createMediaPlayerScopedStorage(String mediaUrl) throws IOException {
        MediaPlayer mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                LogUtil.d("DEBUG", "Play End Message Send");
                setPlayedDuration();
                if(callbackHandler!=null){
                    Message message = new Message();
                    message.what = PlayerState.SONG_PLAY_COMPLETE;
                    callbackHandler.sendMessage(message);
                }
                handler.postDelayed(playEndNotification, 1000);
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogUtil.e(new StringBuilder().append("Error in MediaPlayer: (").append(what).append(") with extra (").append(extra).append(")").toString());
                return false;
            }
        });
        mPlayer.setDataSource(context, Uri.parse(mediaUrl));
        mPlayer.prepare();
        return mPlayer;
    }
    
	/**
	 * Rebuilds the player from a newer copy of the download while keeping its position. Example:
	 * after the first start counter is 1 (playingMedia0); here oldFile is playingMedia0, the new
	 * file is playingMedia1, and counter becomes 2. Any exception makes it return silently.
	 */
	private void transferBufferToMediaPlayer() {

		try {
			// First determine if we need to restart the player after
			// transferring data...e.g. perhaps the user pressed pause
			boolean wasPlaying = mediaPlayer.isPlaying();
			int curPosition = mediaPlayer.getCurrentPosition();
			mediaPlayer.seekTo(0);
			File oldFile = new File(context.getCacheDir(),
					"playingMedia"+(counter-1)+".dat");
			
			File bufferedFile = new File(context.getCacheDir(),
					"playingMedia" + (counter++) + ".dat");

			
			bufferedFile.deleteOnExit();
			moveFile(downloadingMediaFile, bufferedFile);

			// The old player is paused and released before the new one is built from the fresh
			// copy.
			mediaPlayer.pause();
			closeMediaPlayer();
			mediaPlayer = createMediaPlayer(bufferedFile);

			// Restore state...
			mediaPlayer.seekTo(curPosition);
			// Also starts if the new file ends within 1000 ms of the restored position.
			boolean atEndOfFile = (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()) <= 1000;
			if (wasPlaying == true || atEndOfFile) {
				mediaPlayer.start();
			}

			// The previous copy is deleted only after the new player has been built.
			oldFile.delete();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Posted so the TextView changes on the handler's thread rather than on a download or player
	 * callback thread.
	 */
	private void fireDataPlayingUpdate() {
        Runnable updater = new Runnable() {
            public void run() {
            	// Shown when the player is gone or in a state that rejects getCurrentPosition.
            	String carrentTime = "00:00";
                try {
                	carrentTime = getSongDurationTime(mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0);
                } catch (IllegalStateException e) {
                }

                if(textPlayed != null){
                    textPlayed.setText(carrentTime);
                }

            }
        };
        handler.post(updater);
    }

    /**
     * Formats milliseconds as mm:ss, truncating. 75,500 gives 75 s, "01:15"; minutes do not roll
     * into hours, so 3,700,000 gives "61:40"; anything up to 1000, negatives included, gives
     * "00:00".
     */
    public static String getSongDurationTime(long millis){
        if(millis <= 1000) {
            return "00:00";
        }
        long totalSecs = millis / 1000;

        // Prepending 0 to minutes if it is one digit
        String minutesString = String.format("%02d", totalSecs / 60);
        // Prepending 0 to seconds if it is one digit
        String secondsString = String.format("%02d", totalSecs % 60);

        return minutesString + ":" + secondsString;
    }

	/**
	 * Deletes the cache buffer once the whole stream has been copied into playingMediaN.dat.
	 */
	private void fireDataFullyLoaded() {
        Runnable updater = new Runnable() {
            public void run() {
                downloadingMediaFile.delete();
            }
        };
        handler.post(updater);
    }

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}
	
	/**
	 * Self-rescheduling tick: while playing, it updates bar and text every 1000 ms and schedules
	 * itself again. The chain stops at the first check where the player is null, not playing or
	 * throws IllegalStateException; start() begins it again.
	 */
	public void startPlayProgressUpdater() {
		if(mediaPlayer==null){
    		return;
    	}
		boolean isPlaying = false;
		try{
			isPlaying = mediaPlayer.isPlaying();
		}catch (IllegalStateException e){
		}

		Runnable notification = new Runnable() {
			public void run() {
				setPlayedDuration();
				startPlayProgressUpdater();
			}
		};
		if (isPlaying) {
			handler.postDelayed(notification, 1000);
		}
	}
	/**
	 * Runs a second after completion, moving the bar to the end and showing the total duration.
	 */
	Runnable playEndNotification = new Runnable() {
        public void run() {
        	if(mediaPlayer==null){
        		return;
        	}
        	try{
        		if( progressBar != null ){
        			progressBar.setProgress(mediaPlayer.getDuration());
        		}
        		String carrentTime = getSongDurationTime(mediaPlayer.getDuration());
        		if(textPlayed != null){
        			textPlayed.setText(carrentTime);	
        		}
        		
        	}catch (IllegalStateException e){
        		e.printStackTrace();
        	}
        }
    };
    
	/**
	 * With no bar it returns before posting the text update as well.
	 */
	private void setPlayedDuration() {
		if (progressBar == null || mediaPlayer == null) {
			return;
		}
    	int currentPosition = 0;
    	try{
    		currentPosition = mediaPlayer.getCurrentPosition();
    		progressBar.setProgress(currentPosition);
    	}catch (IllegalStateException e){
    	}
    	fireDataPlayingUpdate();
    }
	
	

	/**
	 * Moves 10,000 ms forward, and only while playing; a paused player is not moved.
	 */
	public void nextSeek() {
		if( mediaPlayer  != null &&  mediaPlayer.isPlaying() ){
			int playPos = mediaPlayer.getCurrentPosition() + 10000;
			mediaPlayer.seekTo(playPos);
		}
	}
	
	/**
	 * Moves 10,000 ms back, and only while playing.
	 */
	public void preSeek() {
		if( mediaPlayer  != null && mediaPlayer.isPlaying() ){
			int playPos = mediaPlayer.getCurrentPosition() - 10000;
			mediaPlayer.seekTo(playPos);
		}
	}

	public void interrupt() {
	    // Stops and releases the player now, on the caller's thread. The flag stays set until the
	    // next startStreaming or startDownloading, so a running download ends and starts no player.
	    this.isInterrupted = true;
        validateNotInterrupted();
    }

    /**
     * Copies rather than moves: the source is left in place and the target is overwritten, in
     * 8192-byte chunks. A missing source or a read or write failure raises IOException naming both
     * paths; errors while closing are ignored.
     */
    public void moveFile(File oldLocation, File newLocation) throws IOException {

        if ( oldLocation.exists( )) {
            BufferedInputStream  reader = new BufferedInputStream( new FileInputStream(oldLocation) );
            BufferedOutputStream  writer = new BufferedOutputStream( new FileOutputStream(newLocation, false));
            try {
                byte[]  buff = new byte[8192];
                int numChars;
                while ( (numChars = reader.read(buff, 0, buff.length) ) != -1) {
                    writer.write( buff, 0, numChars );
                }
            } catch( IOException ex ) {
                throw new IOException("IOException when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
            } finally {
                try {
                    if ( writer != null ){
                        writer.close();
                    }
                    reader.close();
                }catch ( IOException ex ){

                }
            }
        }else {
            throw new IOException("Old location does not exist when transferring " + oldLocation.getPath() + " to " + newLocation.getPath() );
        }
    }

	/**
	 * Replaces the reference without releasing the previous player.
	 */
	public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

	/**
	 * An IllegalStateException from a player in the wrong state is ignored.
	 */
	public void pause() {
		if( mediaPlayer != null ) {
		    try{
                if ( mediaPlayer.isPlaying() ) {
                    mediaPlayer.pause();
                }
            }catch (IllegalStateException e){
            }
		}
	}
	/**
	 * The progress tick and text update are started even if start() threw.
	 */
	public void start() {
		if( mediaPlayer != null ) {
            try{
                mediaPlayer.start();
            }catch (IllegalStateException e){
            }
			startPlayProgressUpdater();
			fireDataPlayingUpdate();
		}
	}

	public Dialog getProgressDialog() {
		return progressDialog;
	}

	/**
	 * The download methods close this dialog when they finish.
	 */
	public void setProgressDialog(Dialog progressDialog) {
		this.progressDialog = progressDialog;
	}
}
