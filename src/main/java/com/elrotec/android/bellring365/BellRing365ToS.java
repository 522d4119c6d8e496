/*
 * Shows a web page, by default the terms-of-use address from resources, in a WebView with
 * JavaScript and two native bridge objects. It shows page alerts and SSL errors as native dialogs
 * and tracks load progress in a bar. Links to hosts outside the service domain go to an external
 * browser. Load errors show a toast and load a local error page, and the back key closes the
 * screen at once.
 */
package com.elrotec.android.bellring365;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elrotec.android.bellring365.bridge.AndroidBridge;
import com.elrotec.android.bellring365.bridge.AndroidWebViewBridge;
import com.elrotec.android.bellring365.util.LogUtil;

public class BellRing365ToS extends Activity {

    /**
     * Intent extra key for the URL to open; a missing or empty value falls back to
     * R.string.use_agree_url.
     */
    public static final String INTENT_WEB_MOVE_URL = "INTENT_WEB_MOVE_URL";
    private TextView naviTitle = null;
    private boolean isTouchBackHardKey = false;

    private WebView webview = null;
    private ProgressBar webviewLoadingBar = null;
    /**
     * Read in onCreate before any page loads, because onReceivedError loads this page in place of
     * a failed one.
     */
    private String errorPageUri = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String extraUrl = getIntent().getStringExtra(INTENT_WEB_MOVE_URL);
        // TextUtils.isEmpty treats both null and "" as absent.
        String movementUrl = TextUtils.isEmpty(extraUrl) ? getString ( R.string.use_agree_url ) : extraUrl ;

        setContentView(R.layout.activity_tos);

        errorPageUri = getString(R.string.resource_error_html_page);

        bindUiEvent();

        // Must follow bindUiEvent, which assigns webview and installs the clients that drive the
        // loading bar.
        webview.loadUrl(movementUrl);

    }

    @SuppressLint ("SetJavaScriptEnabled")
    private void bindUiEvent() {
        webviewLoadingBar = (ProgressBar)findViewById(R.id.webview_loading_bar);

        webview = (WebView)findViewById(R.id.bell365_webview);
        this.webview.setVerticalScrollbarOverlay(true);
        WebSettings mWebSettings = webview.getSettings();
        mWebSettings.setAppCacheEnabled(true);
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // setMixedContentMode and setAcceptThirdPartyCookies exist only from API 21, so older
        // devices skip these settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webview, true);
        }

        //register bridge js obj
        final String androidBridgeName = getString(R.string.android_bridge_name);
        final String androidWebViewBridgeName = getString(R.string.android_webview_bridge_name);

        // Page scripts reach these objects as globals under the resource-defined names, and the
        // second bridge also gets a handle to the WebView.
        this.webview.addJavascriptInterface(new AndroidBridge(BellRing365ToS.this), androidBridgeName);
        this.webview.addJavascriptInterface(new AndroidWebViewBridge(BellRing365ToS.this, this.webview), androidWebViewBridgeName);

        mWebSettings.setSupportZoom(true);
        webview.setWebChromeClient(new WebChromeClient(){
            // Returning true tells the WebView the app handles the alert; result.confirm() in the
            // OK handler releases the waiting script, and setCancelable(false) makes OK the only
            // way out.
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)  {
                AlertDialog.Builder builder = new AlertDialog.Builder(BellRing365ToS.this);
                builder.setTitle(R.string.label_notification).setMessage(message).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).setCancelable(false).create().show();

                return true;
            }

            // progress runs from 0 to 100 and is shown as is.
            public void onProgressChanged(WebView view, int progress) {
                webviewLoadingBar.setProgress(progress);
            }
        });

        webview.setWebViewClient(new WebViewClient () {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 서비스 도메인 밖의 링크는 이 화면(JS 브릿지)이 아니라 외부 브라우저로 연다
                String host = Uri.parse(url).getHost();
                // The service domain itself and any subdomain, in any letter case, stay in this
                // WebView, and every other host goes to an ACTION_VIEW intent. A URL whose host
                // parses as null also stays here.
                if (host != null && !(host.equalsIgnoreCase("ringtone-app.example") || host.toLowerCase().endsWith(".ringtone-app.example"))) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                // Loading the URL here and returning true keeps in-domain navigation inside this
                // WebView and its bridges.
                view.loadUrl(url);
                return true;
            }

            private void hideWebviewLoadingBar() {
                webviewLoadingBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each new page shows the bar again and resets it to zero, since onPageFinished
                // hides it.
                webviewLoadingBar.setVisibility(View.VISIBLE);
                webviewLoadingBar.setProgress(0);
            }

            @Override
            public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
                Toast.makeText(BellRing365ToS.this, R.string.message_webview_error, Toast.LENGTH_SHORT).show();
                // Loading stops and the bar is hidden before the error page is shown.
                view.stopLoading();
                webviewLoadingBar.setVisibility(View.GONE);
                // The failing URL is kept in the view's tag before the error page replaces it, so
                // code holding the WebView can read it.
                view.setTag(failingUrl);
                view.loadUrl(errorPageUri);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideWebviewLoadingBar();
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(BellRing365ToS.this);

                String msg;
                // Known primary error codes get a specific message; any other code gets the
                // generic text.
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        msg = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        msg = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        msg = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        msg = "The certificate is not yet valid.";
                        break;
                    default:
                        msg = "SSL Certificate error.";
                        break;
                }

                LogUtil.e("onReceivedSslError message(code) = " + msg + "(" + error.getPrimaryError() + ")" );
                LogUtil.e("onReceivedSslError url = " + error.getUrl());

                // The user chooses: the positive button calls handler.proceed() to continue the
                // load, and the negative one calls handler.cancel() to abort it.
                String errorMsg = msg + " 계속 하시겠습니까?";
                builder.setTitle("사용자 확인");
                builder.setMessage(errorMsg);
                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
                builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                final androidx.appcompat.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (event.getAction() != KeyEvent.ACTION_DOWN) {

            initBackHardKeyFlag();

        } else {

            // Unlike the choice screen, a single back press here finishes the activity, then
            // super.onKeyDown also runs.
            if (keyCode == KeyEvent.KEYCODE_BACK) {

                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initBackHardKeyFlag() {
        isTouchBackHardKey = false;
    }

    public boolean onTouchEvent(MotionEvent event) {

        // A touch-down clears isTouchBackHardKey, just as a non-down key action does in onKeyDown.
        if (event.getAction() == MotionEvent.ACTION_DOWN) initBackHardKeyFlag();
        return super.onTouchEvent(event);
    }
}
