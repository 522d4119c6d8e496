/*
 * Gives WebView JavaScript commands that act on the host Activity. These commands close it, open
 * other screens, open store or browser links, share through KakaoLink and request permissions.
 * Some work goes to the Activity instead of being done here: reloading the WebView and the
 * permission flow. For these, the bridge posts a Message to the Handler given at construction. Its
 * what field holds an ActivityCallbackType code, and its obj holds either a URL string or a
 * MessageDataObject. Page calls arrive on a WebView background thread, so posting to the Handler
 * moves that work onto the Handler's own thread.
 */
package com.elrotec.android.bellring365.bridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.elrotec.android.bellring365.BellRing365Main;
import com.elrotec.android.bellring365.BellRing365PaymentActivity;
import com.elrotec.android.bellring365.BellRing365ToS;
import com.elrotec.android.bellring365.data.ActivityCallbackType;
import com.elrotec.android.bellring365.data.MessageDataObject;
import com.elrotec.android.bellring365.util.AndroidUtil;
import com.elrotec.android.bellring365.util.KakaoLink;
import com.elrotec.android.bellring365.util.LogUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * WebView JS Bridge 클래스
 *
 */
public class AndroidWebViewBridge {

    private static final String TAG = "[AndroidWebViewBridge]";

    private Activity activity;
    /**
     * Set only by the three-argument constructor. orgUrlReload and both getReadPermission methods
     * send through it, so they need a bridge built that way.
     */
    private Handler callback;
    private WebView webview;

    public AndroidWebViewBridge(Activity activity, WebView webview) {
        this.webview = webview;
        this.activity = activity;
    }

    public AndroidWebViewBridge(Activity activity, WebView webview, Handler callback) {
        this.webview = webview;
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * 원래 URL로 리로드
     */
    @JavascriptInterface
    public void orgUrlReload() {
        if(webview != null){

            // Reads the page's original URL from the WebView tag. The cast throws
            // ClassCastException if the tag holds anything other than a String or null.
            String exeUrl = (String) webview.getTag();

            // Asks the Activity's handler to load that URL again, using the LOAD_URL code with the
            // URL in obj.
            Message message = new Message();
            message.what = ActivityCallbackType.LOAD_URL;
            message.obj = exeUrl;
            callback.sendMessage(message);
        }

    }

    /**
     * 액티비티 종료
     */
    @JavascriptInterface
    public void activityFinish() {
        if(activity != null){
            activity.finish();
        }
    }

    /**
     * 이용약관 화면 열기
     */
    @JavascriptInterface
    public void tosView() {
        if(activity != null){
            Intent intent = new Intent(activity, BellRing365ToS.class);
            activity.startActivity(intent);
        }
    }

    /**
     * 마켓 이동
     */
    @JavascriptInterface
    public void launchMarket(final String pkgName) {
        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
        launchIntent.setData(Uri.parse("market://details?id=" + pkgName));
        activity.startActivity(launchIntent);
    }

    /**
     * 새창에서 http 오픈 브라우저
     */
    @JavascriptInterface
    public void launchWebBrowser(final String url) {
        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
        launchIntent.setData(Uri.parse(url));
        activity.startActivity(launchIntent);
        // Closes this Activity right after handing the URL to the viewing app, so going back does
        // not return to this screen.
        activity.finish();
    }

    /**
     * 카카오 링크 공유
     */
    @JavascriptInterface
    public void kakaoMsgLink(String book_id, String book_nam) {

        String kakao_url = "";
        String kakao_exe_url = "";
        String kakao_package_name="";
        String kakao_version = "";

        List<Map<String, String>> urlInfoList = new ArrayList<Map<String, String>>();
        Map<String, String> urlInfoAndroid = new Hashtable<String, String>(1);

        kakao_package_name = AndroidUtil.getPackagePkgName(activity);
        // The install URL points at this app's own store page, and the version comes from the
        // installed package.
        kakao_url = "market://details?id="+kakao_package_name;
        kakao_version = AndroidUtil.getPackageVersion(activity);

        try {

            //1. 앱 설치, 실행경로 정의
            //* ANDROID
            urlInfoAndroid.put("os", "android");
            urlInfoAndroid.put("devicetype", "phone");
            urlInfoAndroid.put("installurl", kakao_url);
            kakao_exe_url = "BellRing365://startDetailView?url="+book_id;
            urlInfoAndroid.put("executeurl", kakao_exe_url);

            //2. 앱 설치, 실행경로 정의
            //* IOS
            Map<String, String> urlInfoIos = new Hashtable<String, String>(1);
            urlInfoIos.put("os", "ios");
            urlInfoIos.put("devicetype", "phone");
            // The iOS entry uses fixed strings that do not depend on the arguments.
            urlInfoIos.put("installurl", "your iOS app install url");
            urlInfoIos.put("executeurl", "kakaoLinkTest://starActivity");

            urlInfoList.add(urlInfoAndroid);
            urlInfoList.add(urlInfoIos);

            KakaoLink kakaoLink = KakaoLink.getLink(activity.getApplicationContext());

            kakaoLink.openKakaoAppLink(activity,"http://"+book_id,book_nam,kakao_url,kakao_version,"","UTF-8",urlInfoList);

        } catch (Exception e){
            // Any failure while building or sending the share is printed and then dropped, and
            // JavaScript gets no error.
            e.printStackTrace();
        }

    }

    /**
     * KT정액제 로그 인덱스와 부른벨 인덱스 확인용
     * @param log_idx
     * @param bell_idx
     */
    @JavascriptInterface
    public void setKTChargeData(String log_idx, String bell_idx) {
        try{
            LogUtil.d(TAG, "log_idx = "+log_idx +", "+"bell_idx = "+bell_idx);

            // Forwards the two indexes to whichever of the two known Activity types hosts the
            // bridge. For any other Activity the call does nothing, and all exceptions are
            // swallowed silently.
            if(activity instanceof BellRing365Main){
                ((BellRing365Main) activity).setKTChargeData(log_idx, bell_idx);
            } else if(activity instanceof BellRing365PaymentActivity){
                ((BellRing365PaymentActivity) activity).setKTChargeData(log_idx, bell_idx);
            }

        } catch (Exception e){}
    }
    /**
     * 앱내 전체권한 요청
     */
    @JavascriptInterface
    public void getReadPermission(String jsName) {
        // From Android 6.0 (M), permissions are granted at runtime, so the Activity handles the
        // check and is given the JS callback name. Older versions grant permissions at install, so
        // the callback runs at once, for example jsName onOk gives javascript:onOk();.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            MessageDataObject msgdata = new MessageDataObject();
            msgdata.setJsName(jsName);

            Message msg = new Message();
            msg.what = ActivityCallbackType.PERMISSION_CHECK_GO_ALL;
            msg.obj = msgdata;
            callback.sendMessage(msg);
        } else {
            Message msg = new Message();
            msg.what = ActivityCallbackType.LOAD_URL;
            msg.obj = "javascript:" + jsName + "();";
            callback.sendMessage(msg);
        }
    }

    /**
     * 무료벨 다운로드/설정 앱내 전체권한 요청
     */
    @JavascriptInterface
    public void getReadPermission(String jsName, String cidx, String bellFlg){
        // Uses the same version split as the one-argument form, but the handler also receives the
        // bell index in bellId and bellFlg in arg1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            MessageDataObject msgdata = new MessageDataObject();
            msgdata.setJsName(jsName);
            msgdata.setBellId(cidx);
            msgdata.setArg1(bellFlg);

            Message msg = new Message();
            msg.what = ActivityCallbackType.PERMISSION_CHECK_GO_ALL_FREE;
            msg.obj = msgdata;
            callback.sendMessage(msg);
        } else {
            Message msg = new Message();
            msg.what = ActivityCallbackType.LOAD_URL;
            // cidx is inserted unquoted, so it must be valid JavaScript such as a number, while
            // bellFlg is quoted. For example, jsName down, cidx 12 and bellFlg Y give
            // javascript:down(12,'Y');.
            msg.obj = "javascript:" + jsName + "("+ cidx +",'"+ bellFlg +"');";
            callback.sendMessage(msg);
        }
    }

    /**
     * Open NewWebView
     */
    @JavascriptInterface
    public void launchNewWebviewActivity(String moveUrl) {
        if(activity != null){
            Intent intent = new Intent(activity, BellRing365PaymentActivity.class);
            // The target URL reaches BellRing365PaymentActivity under the extra key move_url.
            intent.putExtra("move_url", moveUrl);
            activity.startActivity(intent);
        }
    }
}
