package com.elrotec.android.bellring365.data;

import android.content.Context;
import android.media.RingtoneManager;

/**
 * 벨소리 정보: the bell counterpart of NotiSoundInfoNew.
 */
public class BellInfoNew implements SoundInfo {

	private int type = 1;
	private int settingType = RingtoneManager.TYPE_RINGTONE;
	private String soundId;
	private String title;
	private String savedFilePath;
	private String downloadUrl;
	private Context context;
	private String giftId;
	private String dKey;
	private String idx;
	private String servicePath;

	public BellInfoNew() {
	}

	@Override
	public String getSavedFilePath() {
		return savedFilePath;
	}

	@Override
	public void setSavedFilePath(String savedFilePath) {
		this.savedFilePath = savedFilePath;
	}

	@Override
	public String getDownloadUrl() {
		return downloadUrl;
	}

	@Override
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	@Override
	public String getSoundId() {
		return soundId;
	}

	@Override
	public void setSoundId(String soundId) {
		this.soundId = soundId;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public int getSettingType() {
		return settingType;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public String getGiftId() {
		return giftId;
	}

	@Override
	public void setGiftId(String giftId) {
		this.giftId = giftId;
	}

	@Override
	public String getDkey() {
		return dKey;
	}

	@Override
	public void setDkey(String dkey) {
		this.dKey = dkey;
	}

	@Override
	public String getIdx() {
		return idx;
	}

	@Override
	public void setIdx(String idx) {
		this.idx = idx;
	}

	@Override
	public String getServicePath() {
		return servicePath;
	}

	@Override
	public void setServicePath(String servicePath) {
		this.servicePath = servicePath;
	}

	@Override
	public String getMediaLocationQueryUrl(String device) {
		return "";
	}
}
