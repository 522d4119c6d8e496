/*
 * Implements SoundInfo for a notification sound. The sound id and title live inside a
 * NotiSoundDataNew, and the other values sit in its own fields: paths, gift id, dkey, idx, service
 * path and sec. getSoundId, getTitle and their setters pass through to that inner object.
 * Replacing the inner object with setNotiSoundData therefore changes what they return.
 */
package com.elrotec.android.bellring365.data;

import android.content.Context;

public class NotiSoundInfoNew implements SoundInfo{

	/**
	 * Type code 2 is fixed and has no setter; settingType also starts at 2 but can be changed.
	 */
	private int type = 2;
	/**
	 * Created up front, so setSoundId and setTitle work on a new instance. If
	 * setNotiSoundData(null) is called, the getters return an empty string and the setters do
	 * nothing.
	 */
	private NotiSoundDataNew notiSoundData = new NotiSoundDataNew();
	private String savedFilePath;
	private String downloadUrl;
	private Context context;
	private int settingType = 2;
	private String giftId;
	private String dKey;
	private String idx;
	private String servicePath;
	private String sec;

	public String getSec() {
		return sec;
	}

	public void setSec(String sec) {
		this.sec = sec;
	}
	
	public NotiSoundInfoNew() {
	}

	@Override
	public String getSavedFilePath() {
		return savedFilePath;
	}

	@Override
	public void setSavedFilePath(String savedFilePath) {
		this.savedFilePath = savedFilePath;
	}

	public NotiSoundDataNew getNotiSoundData() {
		return notiSoundData;
	}

	public void setNotiSoundData(NotiSoundDataNew notiSoundData) {
		this.notiSoundData = notiSoundData;
	}

	@Override
	public int getSettingType() {
		return settingType;
	}

	public void setSettingType(int settingType) {
		this.settingType = settingType;
	}

	@Override
	public String getDownloadUrl() {
		return downloadUrl;
	}

	@Override
	public String getSoundId() {
		return (notiSoundData != null ? notiSoundData.getItemId() : "");
	}

	@Override
	public String getTitle() {
		return (notiSoundData != null ? notiSoundData.getName() : "");
	}

	@Override
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	@Override
	public void setSoundId(String soundId) {
		if(notiSoundData != null) {
			notiSoundData.setItemId(soundId);
		}
	}

	@Override
	public void setTitle(String title) {
		if(notiSoundData != null) {
			notiSoundData.setName(title);
		}
	}

	@Override
	public int getType() {
		return type;
	}

	public Context getContext() {
		return context;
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
        // This gift id is separate from the one inside notiSoundData, and setting one does not
        // change the other.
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
		// Returns an empty string whatever device is given.
		return "";
	}
}
