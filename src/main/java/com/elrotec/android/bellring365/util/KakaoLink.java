package com.elrotec.android.bellring365.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Shares a link through the KakaoTalk app: builds its app-link URI and starts it with an Intent.
 */
public class KakaoLink {

    private static final String KAKAO_LINK_URI = "kakaolink://sendurl";
    private static final String API_VERSION = "2.0";

    private KakaoLink() {
    }

    public static KakaoLink getLink(Context context) {
        return new KakaoLink();
    }

    /**
     * Each value is encoded in the given encoding; the meta info (one map per platform) goes along
     * as JSON.
     */
    public void openKakaoAppLink(Activity activity, String url, String message, String appId, String appVer,
                                 String appName, String encoding, List<Map<String, String>> metaInfoArray)
            throws UnsupportedEncodingException {
        JSONArray metaInfo = new JSONArray();
        for (Map<String, String> info : metaInfoArray) {
            metaInfo.put(new JSONObject(info));
        }

        String linkUri = KAKAO_LINK_URI
                + "?url=" + URLEncoder.encode(url, encoding)
                + "&msg=" + URLEncoder.encode(message, encoding)
                + "&appid=" + URLEncoder.encode(appId, encoding)
                + "&appver=" + URLEncoder.encode(appVer, encoding)
                + "&appname=" + URLEncoder.encode(appName, encoding)
                + "&apiver=" + API_VERSION
                + "&type=app"
                + "&metainfo=" + URLEncoder.encode("{\"metainfo\":" + metaInfo + "}", encoding);

        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkUri)));
    }
}
