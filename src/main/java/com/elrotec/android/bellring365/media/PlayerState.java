/*
 * Integer codes, 0 to 3, for song download and playback stages.
 */
package com.elrotec.android.bellring365.media;

public interface PlayerState {
	static final int SONG_DOWNLOAD_START = 0;
	static final int SONG_DOWNLOAD_END = 1;
	static final int SONG_PLAY_START = 2;
	static final int SONG_PLAY_COMPLETE = 3;
}
