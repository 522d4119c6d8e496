package com.elrotec.android.bellring365.data;

import android.media.RingtoneManager;

/**
 * 벨소리 정보: the bell counterpart of NotiSoundInfoNew, of type 1 and set as the ringtone.
 */
public class BellInfoNew extends NotiSoundInfoNew {

	public BellInfoNew() {
		setSettingType(RingtoneManager.TYPE_RINGTONE);
	}

	@Override
	public int getType() {
		return 1;
	}
}
