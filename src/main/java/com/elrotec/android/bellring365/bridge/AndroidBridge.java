/*
 * Gives page JavaScript in a WebView read-only device and app details. Each method reads one value
 * through AndroidUtil with the Context passed at construction. Where that value is null, the
 * method returns an empty string, so page script never sees a Java null.
 */
package com.elrotec.android.bellring365.bridge;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.elrotec.android.bellring365.util.AndroidUtil;

/**
 * WebView JS Bridge 클래스
 */
public class AndroidBridge {

    private Context context;

    public AndroidBridge(Context context) {
        this.context = context;
    }

    //전화번호
    @JavascriptInterface
    public String getPhoneNum() {
        String phoneNum = AndroidUtil.getPhoneNum(context);
        if (phoneNum == null) {
            return "";
        } else {
            return phoneNum;
        }
    }

    //디바이스 아이디
    @JavascriptInterface
    public String getDeviceId() {
        String deivceId = AndroidUtil.getDeviceId(context);
        if (deivceId == null) {
            return "";
        } else {
            // Joins the device id, app version and package name with "::". For example, id abc,
            // version 1.2 and package p give abc::1.2::p. Only the device id is null-checked, so a
            // null version or package name shows up as the text null.
            return deivceId+"::"+AndroidUtil.getPackageVersion(context)+"::"+AndroidUtil.getPackagePkgName(context);
        }
    }

    //앱버전 명 조회
    @JavascriptInterface
    public String getAppVer() {
        String version = AndroidUtil.getPackageVersion(context);
        if (version == null) {
            return "";
        } else {
            return version;
        }
    }

    //앱패키지 명 조회
    @JavascriptInterface
    public String getPkgName() {
        String pkgName = AndroidUtil.getPackagePkgName(context);
        if (pkgName == null) {
            return "";
        } else {
            return pkgName;
        }
    }

    //마켓 구분
    @JavascriptInterface
    public String getMarket(){
		// The store name is a constant; nothing is looked up.
		return "GOOGLE";
	}
}
