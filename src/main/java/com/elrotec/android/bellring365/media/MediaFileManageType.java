package com.elrotec.android.bellring365.media;

/**
 * Action codes for a media item, 0 to 3, kept distinct.
 */
public interface MediaFileManageType {

    /**
     * 미리 듣기
     */
    int PREVIEW_PLAY = 0;
    /**
     * 기본 설정 하기
     */
    int DEFAULT_SETTING = 1;
    /**
     * 자세히 보기
     */
    int DETAIL_INFO = 2;

    /**
     * 컨텐츠 삭제
     */
    int DELETE = 3;

}
