/*
 * Shared accessors for a sound item: its id, title, download URL, saved file path, type and
 * setting type codes, gift id, dkey, idx and service path, plus a media location query URL per
 * device. NotiSoundInfoNew implements it.
 */
package com.elrotec.android.bellring365.data;

public interface SoundInfo {

	String getSavedFilePath();
	void setSavedFilePath(String savedFilePath);
	String getDownloadUrl();
	String getSoundId();
	String getTitle();
	void setDownloadUrl(String downloadUrl);
	void setSoundId(String soundId);
	void setTitle(String title);
	/**
	 * Has no matching setter, so each implementation decides its own type code.
	 */
	int getType();
	int getSettingType();
	String getGiftId();
	void setGiftId(String giftId);
	String getDkey();
	void setDkey(String dkey);
	String getIdx();
	void setIdx(String idx);
	String getServicePath();
	void setServicePath(String servicePath);
	String getMediaLocationQueryUrl(String device);
	
}
