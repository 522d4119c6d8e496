package com.elrotec.android.bellring365;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.elrotec.android.bellring365.bridge.AndroidBridge;
import com.elrotec.android.bellring365.bridge.AndroidWebViewBridge;
import com.elrotec.android.bellring365.data.ActivityCallbackType;
import com.elrotec.android.bellring365.data.BellInfo;
import com.elrotec.android.bellring365.data.MessageDataObject;
import com.elrotec.android.bellring365.media.BellDownloader;
import com.elrotec.android.bellring365.media.DownloadMediaPlayer;
import com.elrotec.android.bellring365.media.PlayerState;
import com.elrotec.android.bellring365.media.bell.BellUtils;
import com.elrotec.android.bellring365.ui.CircleProgressDialog;
import com.elrotec.android.bellring365.util.AndroidUtil;
import com.elrotec.android.bellring365.util.LogUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class BellRing365PaymentActivity extends Activity
{
    /**
     * Intent extra key for the start URL; when it is absent or empty, onCreate falls back to
     * R.string.url_main.
     */
    public static final String EXTRA_MOVE_URL = "move_url";
    
    protected static final String TAG = "[" + BellRing365PaymentActivity.class.getSimpleName() + "]";

    /**
     * Request code for the write-settings system screen; onActivityResult matches it to know when
     * to run the deferred JavaScript call.
     */
    private final static int CODE_WRITE_SETTINGS_PERMISSION = 33333;

    /**
     * Prefix of the URL that, when the WebView is about to load it, is replaced by a follow-up URL
     * built from logIdx, bellIdx and the phone number instead of being loaded as is.
     */
    private static final String KT_CHARGE_SUECCESS_URL = "http://api.ringshop.example/MC/App_bell_complete.asp";

    /**
     * Start URL of the WebView; the home button resets it to R.string.url_main before reloading.
     */
    private String mainUrl;
    private WebView webview = null;
    private ProgressBar webviewLoadingBar = null;
    private TextView naviTitle = null;
    private ImageButton backBtn = null;
    private LinearLayout navibarLayout = null;
    private LinearLayout tabbarLayout = null;
    RadioGroup tabbarRadioGroup = null;
    private Dialog previewPlayDialog = null;

    private boolean isTouchBackHardKey = false;
    private boolean isTouchTabbarMenu = false; //현재 사용안함
    /**
     * Local page that onReceivedError loads after a failed load; the failing URL is kept as the
     * WebView's tag.
     */
    private String errorPageUri = "";
    /**
     * Pending call in the form javascript:name(...); it is written by eventHandler, read by both
     * permission listeners, and run and cleared by onActivityResult after write-settings access is
     * granted.
     */
    private String loadFuncName = "";
    private String url;
    /**
     * logIdx and bellIdx are set together by setKTChargeData and reset to null each time the
     * charge-success URL is intercepted, so each pair serves one charge.
     */
    private String logIdx;
    private String bellIdx;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        String moveURL = getIntent().getStringExtra(EXTRA_MOVE_URL);
        // A null extra and an empty extra both lead to the main URL resource.
        if(moveURL == null || moveURL.equals(""))
            mainUrl = getString(R.string.url_main);
        else
            mainUrl = moveURL;
        // Read before bindUIEvent because the WebViewClient installed there loads this page on any
        // reported load error.
        errorPageUri = getString(R.string.resource_error_html_page);
        
        // Must run before initWebView, because it is what assigns the webview field that
        // initWebView loads into.
        bindUIEvent();

        // ADJUST_RESIZE shrinks the window while the soft keyboard is open, so form fields in the
        // page stay visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // getDataString is the intent's data URI as text, or null when the activity was started
        // without data.
        initWebView(getIntent().getDataString());

    }

    /**
     * Chooses the first page. With no data, mainUrl is loaded. With data starting with
     * "BellRing365:", the url query parameter is loaded if isMainHostUrl accepts it, and mainUrl
     * otherwise. Data with any other prefix leads to no load here.
     */
    private void initWebView(String intentData)
    {
        if (intentData != null && !intentData.equals(""))
        {
            //install referrer
            if (intentData.startsWith("BellRing365:"))
            {
                Uri uri = Uri.parse(intentData);
                // getQueryParameter returns the decoded value, or null when the parameter is
                // missing; isMainHostUrl rejects null.
                String url = uri.getQueryParameter("url");
                if (isMainHostUrl(url))
                    webview.loadUrl(url);
                else
                    webview.loadUrl(mainUrl);
            }
        }
        else
        {
            webview.loadUrl(mainUrl);
        }
    }

    private boolean isMainHostUrl(String url)
    {
        if (url == null || url.equals(""))
            return false;
        Uri target = Uri.parse(url);
        String scheme = target.getScheme();
        String host = target.getHost();
        String mainHost = Uri.parse(getString(R.string.url_main)).getHost();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && host != null && mainHost != null && host.equalsIgnoreCase(mainHost);
    }

    /**
     * Lint suppression for the addJavascriptInterface calls below. The method looks up the views,
     * configures WebView settings, registers two JavaScript bridges, installs chrome and web
     * clients for alerts, progress, titles, URL routing and errors, and wires the bottom menu
     * buttons.
     */
    @SuppressLint("JavascriptInterface")
    private void bindUIEvent()
    {
        webviewLoadingBar = (ProgressBar)findViewById(R.id.webview_loading_bar);
        naviTitle = (TextView)findViewById(R.id.navi_title);
        backBtn = (ImageButton)findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The back button closes the whole screen rather than stepping back through
                // WebView history.
                finish();
            }
        });

        webview = (WebView)findViewById(R.id.bell365_webview);
        webview.setVerticalScrollbarOverlay(true);
        WebSettings settings = webview.getSettings();
        // App cache plus LOAD_DEFAULT lets pages reuse cached resources as their HTTP caching
        // headers allow.
        settings.setAppCacheEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // The mixed-content and third-party-cookie APIs exist only from Lollipop on; older
        // versions keep the WebView defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // NEVER_ALLOW blocks http subresources inside https pages.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // Keeps cookies that requests to other domains set inside this WebView.
            cookieManager.setAcceptThirdPartyCookies(webview, true);
        }

        // Pages reach the two bridges under these resource-defined names as window properties.
        String bridgeName = getString(R.string.android_bridge_name);
        String webViewBridgeName = getString(R.string.android_webview_bridge_name);
        
        AndroidBridge bridge = new AndroidBridge(this);
        webview.addJavascriptInterface(bridge, bridgeName);

        // eventHandler was created on the main thread, so messages this bridge sends to it are
        // handled there, where WebView and permission calls are allowed.
        AndroidWebViewBridge webViewBridge = new AndroidWebViewBridge(this, webview, eventHandler);
        webview.addJavascriptInterface(webViewBridge, webViewBridgeName);

        settings.setSupportZoom(true);
        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BellRing365PaymentActivity.this);
                builder.setTitle(R.string.label_notification)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                // newProgress runs from 0 to 100, matching the bar that onPageStarted resets to 0.
                webviewLoadingBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                String originalUrl = webview.getOriginalUrl();
                String viewTitle;
                if (!originalUrl.startsWith("https://brapp")) {
                    viewTitle = getString(R.string.app_name);
                } else {
                    viewTitle = title;
                }
                naviTitle.setText(viewTitle);
                naviTitle.setSelected(true);
            }
        });
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                LogUtil.d("", "shouldOverrideUrlLoading : " + url);

                // Paid download link. Its query carries return_url, cidx and the bell fields that
                // handleBellDownload reads.
                if(url.startsWith("mbdw://"))
                {
                    Uri uri = Uri.parse(url);
                    String return_url = uri.getQueryParameter("return_url");
                    String cidx = uri.getQueryParameter("cidx");

                    LogUtil.d(TAG, "returnUrl : " + return_url);
                    LogUtil.d(TAG, "cidx : " + cidx);

                    webviewLoadingBar.setVisibility(ProgressBar.GONE);

                    // Any spinner from an earlier request is closed before a fresh one is shown
                    // for this download.
                    CircleProgressDialog.getInstance().closeDialog();
                    CircleProgressDialog.getInstance().show(BellRing365PaymentActivity.this);

                    String phoneNum = AndroidUtil.getPhoneNum(BellRing365PaymentActivity.this);
                    // Proceeds when either the phone number or cidx is non-empty; only when both
                    // are missing does it show the not-in-service toast. For example, no phone
                    // number but cidx=5 still downloads.
                    if(!(phoneNum == null || phoneNum.equals("")) || !(cidx == null || cidx.equals("")))
                    {
                        try
                        {
                            if(return_url != null && !return_url.equals(""))
                            {
                                // return_url is loaded before the download starts, so the page
                                // moves on while BellDownloader works in the background.
                                view.loadUrl(return_url);
                            }
                            // handleBellDownload builds a java.net.URI first, so a malformed link
                            // throws URISyntaxException, which the catch below turns into a toast.
                            handleBellDownload(url);
                        }
                        catch (URISyntaxException e)
                        {
                            e.printStackTrace();
                            CircleProgressDialog.getInstance().closeDialog();
                            Toast.makeText(BellRing365PaymentActivity.this, R.string.message_unknown_bell_info, Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        CircleProgressDialog.getInstance().closeDialog();
                        Toast.makeText(BellRing365PaymentActivity.this, R.string.message_not_service_bell_down, Toast.LENGTH_SHORT).show();
                    }

                    return true;
                }
                else if(url.startsWith("fcdw://"))
                {
                    Uri uri = Uri.parse(url);
                    String return_url = uri.getQueryParameter("return_url");

                    webviewLoadingBar.setVisibility(ProgressBar.GONE);

                    CircleProgressDialog.getInstance().closeDialog();
                    CircleProgressDialog.getInstance().show(BellRing365PaymentActivity.this);

                    String phoneNum = AndroidUtil.getPhoneNum(BellRing365PaymentActivity.this);
                    if(!(phoneNum == null || phoneNum.equals("")))
                    {
                        try
                        {
                            if(return_url != null && !return_url.equals(""))
                            {
                                view.loadUrl(return_url);
                            }
                            // Results go to freeDownloadHandler, which chooses notification or
                            // ringtone by the sec value and keeps this screen open.
                            handleFreeDownload(url);
                        }
                        catch(URISyntaxException e)
                        {
                            e.printStackTrace();
                            CircleProgressDialog.getInstance().closeDialog();
                            Toast.makeText(BellRing365PaymentActivity.this, R.string.message_unknown_bell_info, Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        CircleProgressDialog.getInstance().closeDialog();
                        Toast.makeText(BellRing365PaymentActivity.this, R.string.message_not_service_bell_down, Toast.LENGTH_SHORT).show();
                    }

                    return true;
                }
                else if(url.startsWith("tel:"))
                {
                    // ACTION_VIEW on a tel: URI opens the dialer with the number filled in,
                    // without placing the call.
                    Intent tel = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(tel);
                    return true;
                }
                else if(url.endsWith(".mp3"))
                {
                    webviewLoadingBar.setVisibility(ProgressBar.GONE);

                    CircleProgressDialog.getInstance().closeDialog();

                    try
                    {
                        LayoutInflater factory = (LayoutInflater)BellRing365PaymentActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View previewDlgView = factory.inflate(R.layout.dialog_sound_play_popup, null);
                        SeekBar previewPlayProgress = (SeekBar)previewDlgView.findViewById(R.id.bell_preview_play_progressbar);
                        AlertDialog.Builder builder = new AlertDialog.Builder(BellRing365PaymentActivity.this);
                        builder.setView(previewDlgView);
                        builder.setPositiveButton(R.string.label_confirm, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });

                        // Kept in a field so onPause can dismiss it, which also stops playback
                        // through the dismiss listener.
                        previewPlayDialog = builder.create();
                        previewPlayDialog.setTitle(R.string.labal_preview_play_title);
                        previewPlayDialog.show();

                        // Any dismissal (the OK button, a back press or onPause) interrupts the
                        // stream.
                        previewPlayDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface dialog)
                            {
                                DownloadMediaPlayer.getInstance().interrupt();
                            }
                        });
                        // The stream moves the dialog's SeekBar and posts to bellDownloadHandler.
                        // An IOException here is only printed, and the dialog stays open.
                        DownloadMediaPlayer.getInstance().startStreaming(BellRing365PaymentActivity.this, bellDownloadHandler, url, previewPlayProgress);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                    return true;
                } else if (url.startsWith(KT_CHARGE_SUECCESS_URL)) {
                    try {
                        String phoneNum = AndroidUtil.getPhoneNum(BellRing365PaymentActivity.this);

                        if (TextUtils.isEmpty(logIdx) || TextUtils.isEmpty(bellIdx) || TextUtils.isEmpty(phoneNum)) {
                            throw new NullPointerException("Fail data null");
                        }

                        // R.string.kt_bill_url is filled with logIdx, bellIdx and the phone
                        // number, in that order.
                        String ktChargeUrl = String.format(getString(R.string.kt_bill_url), logIdx, bellIdx, phoneNum);
                        view.loadUrl(ktChargeUrl);
                    } catch (Exception e) {
                        view.loadUrl(getString(R.string.kt_bill_error_url));
                    }
                    // Cleared whatever the outcome, so a later charge-success URL without a new
                    // setKTChargeData call goes to the error URL.
                    logIdx = null;
                    bellIdx = null;
                    return true;
                } else {
                    // Loading other URLs here keeps navigation inside this WebView instead of
                    // handing it to an external browser.
                    view.loadUrl(url);
                    return true;
                }
            }

            private void hideWebviewLoadingBar()
            {
                webviewLoadingBar.setVisibility(ProgressBar.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                webviewLoadingBar.setVisibility(ProgressBar.VISIBLE);
                // The bar is reset to 0 on each page start, so progress from a previous page does
                // not carry over.
                webviewLoadingBar.setProgress(0);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideWebviewLoadingBar();
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
            {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(BellRing365PaymentActivity.this);
                String message = "SSL Certificate error.";
                switch(error.getPrimaryError())
                {
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;

                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;

                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;

                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
                }

                LogUtil.e("onReceivedSslError message(code) = " + message + "(" + error.getPrimaryError() + ")");
                LogUtil.e("onReceivedSslError url = " + error.getUrl());
                // Appends a Korean question asking whether to continue, followed by Korean title
                // and button labels.
                message += " 계속 하시겠습니까?";

                builder.setTitle("사용자 확인");
                builder.setMessage(message);
                builder.setPositiveButton("확인", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        handler.proceed();
                    }
                });
                builder.setNegativeButton("취소", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        handler.cancel();
                    }
                });
                final androidx.appcompat.app.AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // stopLoading halts the failed load before the local error page replaces it; the
                // failing URL is stored as the view's tag.
                Toast.makeText(BellRing365PaymentActivity.this, R.string.message_webview_error, Toast.LENGTH_SHORT).show();
                view.stopLoading();
                webviewLoadingBar.setVisibility(ProgressBar.GONE);
                view.setTag(failingUrl);
                view.loadUrl(errorPageUri);
            }
            
            private void handleBellDownload(String url) throws URISyntaxException
            {
                URI uri = new URI(url);
                Hashtable<String, String> queryTable = new Hashtable<>();
                try
                {
                    List<NameValuePair> params = URLEncodedUtils.parse(new URI(url), "UTF-8");
                    for (NameValuePair param : params)
                    {
                        // Lowercased keys make lookups case-insensitive for lowercase resource
                        // keys, and a repeated parameter keeps its last value. A parameter without
                        // a value gives a null, which Hashtable.put rejects, and the generic catch
                        // turns that into the unknown-info toast.
                        queryTable.put(param.getName().toLowerCase(), param.getValue());
                    }
                }
                catch (URISyntaxException e)
                {
                    CircleProgressDialog.getInstance().closeDialog();
                    Toast.makeText(BellRing365PaymentActivity.this, R.string.message_unknown_bell_info, Toast.LENGTH_SHORT).show();
                    return;
                }
                catch (Exception e)
                {
                    CircleProgressDialog.getInstance().closeDialog();
                    Toast.makeText(BellRing365PaymentActivity.this, R.string.message_unknown_bell_info, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The id is checked before sec, so a link missing both shows only the unknown-id
                // message.
                if(!queryTable.containsKey(getString(R.string.key_bell_id)))
                {
                    CircleProgressDialog.getInstance().closeDialog();
                    Toast.makeText(BellRing365PaymentActivity.this, R.string.message_unknown_bell_id, Toast.LENGTH_SHORT).show();
                    return;
                }
                else if(!queryTable.containsKey(getString(R.string.key_bell_sec)))
                {
                    CircleProgressDialog.getInstance().closeDialog();
                    Toast.makeText(BellRing365PaymentActivity.this, R.string.message_unknown_bell_sec, Toast.LENGTH_SHORT).show();
                    return;
                }

                BellInfo downloadBell = new BellInfo();
                downloadBell.setBellId(queryTable.get(getString(R.string.key_bell_id)));
                // A missing title yields null from the table, and the BellInfo title stays null.
                downloadBell.setTitle(queryTable.get(getString(R.string.key_title)));
                downloadBell.setSec(queryTable.get(getString(R.string.key_bell_sec)));
                downloadBell.setCidx(queryTable.get(getString(R.string.key_bell_cidx)));
                downloadBell.setDownloadUrl("https://" + uri.getHost() + uri.getPath());
                BellDownloader.getInstance().startDownload(BellRing365PaymentActivity.this, bellDownloadHandler, downloadBell);
            }
            
            // Same parsing and checks as handleBellDownload, but without cidx. The result goes to
            // freeDownloadHandler.
            private void handleFreeDownload(String url) throws URISyntaxException
            {
                URI uri = new URI(url);
                Hashtable<String, String> queryTable = new Hashtable<>();
                try
                {
                    List<NameValuePair> params = URLEncodedUtils.parse(new URI(url), "UTF-8");
                    for (NameValuePair param : params)
                    {
                        queryTable.put(param.getName().toLowerCase(), param.getValue());
                    }
                }
                catch (URISyntaxException e)
                {
                    CircleProgressDialog.getInstance().closeDialog();
                    Toast.makeText(BellRing365PaymentActivity.this, R.string.message_unknown_bell_info, Toast.LENGTH_SHORT).show();
                    return;
                }

                if(!queryTable.containsKey(getString(R.string.key_bell_id)))
                {
                    CircleProgressDialog.getInstance().closeDialog();
                    Toast.makeText(BellRing365PaymentActivity.this, R.string.message_unknown_bell_id, Toast.LENGTH_SHORT).show();
                    return;
                }
                else if(!queryTable.containsKey(getString(R.string.key_bell_sec)))
                {
                    CircleProgressDialog.getInstance().closeDialog();
                    Toast.makeText(BellRing365PaymentActivity.this, R.string.message_unknown_bell_sec, Toast.LENGTH_SHORT).show();
                    return;
                }

                BellInfo downloadBell = new BellInfo();
                downloadBell.setBellId(queryTable.get(getString(R.string.key_bell_id)));
                downloadBell.setTitle(queryTable.get(getString(R.string.key_title)));
                downloadBell.setSec(queryTable.get(getString(R.string.key_bell_sec)));
                downloadBell.setDownloadUrl("https://" + uri.getHost() + uri.getPath());
                BellDownloader.getInstance().startDownload(BellRing365PaymentActivity.this, freeDownloadHandler, downloadBell);
            }
        });

        ImageButton menuBtn = (ImageButton)findViewById(R.id.home_browsing_btn);
        menuBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Resets mainUrl as well, so the home page is always the resource URL even if the
                // screen opened on another one.
                mainUrl = getString(R.string.url_main);
                webview.loadUrl(mainUrl);
            }
        });

        menuBtn = (ImageButton)findViewById(R.id.back_browsing_btn);
        menuBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 오늘의 무료
                String url = String.format(getString(R.string.url_todayfree), AndroidUtil.getPhoneNum(BellRing365PaymentActivity.this), "GOOGLE");
                // The URL is built from R.string.url_todayfree with the phone number and then the
                // literal GOOGLE as its two format arguments.
                webview.loadUrl(url);
            }
        });

        menuBtn = (ImageButton)findViewById(R.id.keepbox_browsing_btn);
        menuBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // R.string.url_keepbox takes the phone number as its single format argument.
                String url = String.format(getString(R.string.url_keepbox), AndroidUtil.getPhoneNum(BellRing365PaymentActivity.this));
                webview.loadUrl(url);
            }
        });

        menuBtn = (ImageButton)findViewById(R.id.search_browsing_btn);
        menuBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                webview.loadUrl(getString(R.string.url_search));
            }
        });

        menuBtn = (ImageButton)findViewById(R.id.media_setting_btn);
        menuBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent mediaManageIntent = new Intent(BellRing365PaymentActivity.this, MediaFileManageActivity.class);
                startActivity(mediaManageIntent);
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Dismissing the preview dialog fires its dismiss listener, so streaming stops when the
        // screen leaves the foreground.
        if(previewPlayDialog != null)
            previewPlayDialog.dismiss();
        super.onPause();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if(event.getAction() == MotionEvent.ACTION_DOWN)
            isTouchBackHardKey = false;
        
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back key press finishes the screen at once rather than going back in WebView history;
        // super.onKeyDown is still called for every key.
        if(event.getAction() != KeyEvent.ACTION_DOWN) {
            isTouchBackHardKey = false;
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy()
    {
        // destroy frees the WebView's native resources before the activity itself is torn down.
        webview.destroy();
        webview = null;
        super.onDestroy();
    }

    /**
     * 웹화면 이동 구현
     */
    Handler eventHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Handles the ActivityCallbackType messages from the WebView bridge: two
            // permission-gated JavaScript calls and a plain URL load.
            switch(msg.what)
            {
                case ActivityCallbackType.PERMISSION_CHECK_GO_ALL:
                    MessageDataObject dataObj = (MessageDataObject)msg.obj;
                    // Builds a call with no arguments; for example, jsName f gives
                    // javascript:f();.
                    loadFuncName = "javascript:" + dataObj.getJsName() + "();";
                    
                    // On grant from Marshmallow on, it checks system write-settings access.
                    // Without that access it opens the settings screen and leaves the call to
                    // onActivityResult; otherwise it runs the call at once.
                    PermissionListener permissionListener = new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            LogUtil.d("Permission onPermissionGranted");
                            LogUtil.e(loadFuncName);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (!Settings.System.canWrite(BellRing365PaymentActivity.this)) {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
                                } else {
                                    webview.loadUrl(loadFuncName);
                                }
                            } else {
                                webview.loadUrl(loadFuncName);
                            }
                        }

                        @Override
                        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                            // Denial only logs. The page function is not called, and loadFuncName
                            // keeps its value.
                            LogUtil.d("Permission Denied\n" + deniedPermissions.toString());
                        }
                    };

                    // If all three permissions are denied, all three are requested. If storage is
                    // granted but phone state is denied, only phone state is requested. Any other
                    // combination, including all granted, goes to the storage-pair request.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                                && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {

                            new TedPermission(BellRing365PaymentActivity.this)
                                    .setPermissionListener(permissionListener)
                                    .setDeniedMessage(getString(R.string.message_permission_denied_storage_n_phone_state))
                                    .setPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    .check();
                        } else if(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {

                            new TedPermission(BellRing365PaymentActivity.this)
                                    .setPermissionListener(permissionListener)
                                    .setDeniedMessage(getString(R.string.message_permission_denied_phone_state))
                                    .setPermissions(Manifest.permission.READ_PHONE_STATE)
                                    .check();
                        } else {
                            new TedPermission(BellRing365PaymentActivity.this)
                                    .setPermissionListener(permissionListener)
                                    .setDeniedMessage(getString(R.string.message_permission_denied_storage))
                                    .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    .check();
                        }
                    } else {
                        // Below Marshmallow, permissions are granted at install, so the call runs
                        // directly.
                        webview.loadUrl(loadFuncName);
                    }
                
                    break;
                    
                case ActivityCallbackType.PERMISSION_CHECK_GO_ALL_FREE:
                    dataObj = (MessageDataObject)msg.obj;
                    // bellId goes in unquoted and arg1 in single quotes; for example, jsName f,
                    // bellId 12 and arg1 x give javascript:f(12,'x');.
                    loadFuncName = "javascript:" + dataObj.getJsName() + "(" + dataObj.getBellId() + ",'" + dataObj.getArg1() + "');";

                    // Same flow as the listener above; on denial it also logs the pending call.
                    PermissionListener permissionListenerDownloadBell = new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            LogUtil.d("Permission onPermissionGranted");
                            LogUtil.e(loadFuncName);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (!Settings.System.canWrite(BellRing365PaymentActivity.this)) {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
                                } else {
                                    webview.loadUrl(loadFuncName);
                                }
                            } else {
                                webview.loadUrl(loadFuncName);
                            }
                        }

                        @Override
                        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                            LogUtil.d("Permission Denied\n" + deniedPermissions.toString());
                            LogUtil.e(loadFuncName);
                        }
                    };

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                                && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {

                            new TedPermission(BellRing365PaymentActivity.this)
                                    .setPermissionListener(permissionListenerDownloadBell)
                                    .setDeniedMessage(getString(R.string.message_permission_denied_storage_n_phone_state))
                                    .setPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    .check();
                        } else if(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {

                            new TedPermission(BellRing365PaymentActivity.this)
                                    .setPermissionListener(permissionListenerDownloadBell)
                                    .setDeniedMessage(getString(R.string.message_permission_denied_phone_state))
                                    .setPermissions(Manifest.permission.READ_PHONE_STATE)
                                    .check();
                        } else {
                            new TedPermission(BellRing365PaymentActivity.this)
                                    .setPermissionListener(permissionListenerDownloadBell)
                                    .setDeniedMessage(getString(R.string.message_permission_denied_storage))
                                    .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    .check();
                        }
                    } else {
                        webview.loadUrl(loadFuncName);
                    }

                    break;
                
                //해당 어플리케이션 전용 웹페이지 이동
                case ActivityCallbackType.LOAD_URL:
                    // msg.obj must be a String URL here, or the cast fails.
                    webview.loadUrl((String)msg.obj);
                    break;
            }
        }
    };

    /**
     * 무료 벨소리 다운로드 처리
     */
    Handler freeDownloadHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // START and END show and close the spinner. Failure closes it and shows a toast, and
            // success installs the file and keeps this screen open.
            switch(msg.what)
            {
                case PlayerState.SONG_DOWNLOAD_START:
                    CircleProgressDialog.getInstance().show(BellRing365PaymentActivity.this);
                    break;

                case PlayerState.SONG_DOWNLOAD_END: 
                    CircleProgressDialog.getInstance().closeDialog();
                    break;

                case R.id.received_failed:
                    CircleProgressDialog.getInstance().closeDialog();

                    Toast.makeText(BellRing365PaymentActivity.this, R.string.message_free_download_n_set_fail, Toast.LENGTH_LONG).show();
                    break;

                case R.id.received_succeeded:
                    BellInfo bellInfo = (BellInfo)msg.obj;
                    // sec "100" installs the file as the notification sound; any other value, such
                    // as "30", installs it as the ringtone.
                    if(bellInfo.getSec().equals("100"))
                        BellUtils.setBellInPhoneNguy2k(BellRing365PaymentActivity.this, bellInfo.getTitle(), bellInfo.getSavedFilePath(), RingtoneManager.TYPE_NOTIFICATION);
                    else
                        BellUtils.setBellInPhoneNguy2k(BellRing365PaymentActivity.this, bellInfo.getTitle(), bellInfo.getSavedFilePath(), RingtoneManager.TYPE_RINGTONE);
                    CircleProgressDialog.getInstance().closeDialog();
                    
                    Toast.makeText(BellRing365PaymentActivity.this, R.string.message_free_download_n_set_success, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    Handler bellDownloadHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Used by paid downloads and by preview streaming. Success always installs the file as
            // the ringtone and then closes this screen.
            switch(msg.what)
            {
                case PlayerState.SONG_DOWNLOAD_START:
                    CircleProgressDialog.getInstance().show(BellRing365PaymentActivity.this);
                    break;

                case PlayerState.SONG_DOWNLOAD_END:
                    CircleProgressDialog.getInstance().closeDialog();
                    break;

                case R.id.received_failed:
                    CircleProgressDialog.getInstance().closeDialog();

                    Toast.makeText(BellRing365PaymentActivity.this, R.string.message_bell_download_n_set_fail, Toast.LENGTH_LONG).show();
                    break;

                case R.id.received_succeeded:
                    BellInfo bellInfo = (BellInfo)msg.obj;
                    BellUtils.setBellInPhoneNguy2k(BellRing365PaymentActivity.this, bellInfo.getTitle(), bellInfo.getSavedFilePath(), RingtoneManager.TYPE_RINGTONE);

                    CircleProgressDialog.getInstance().closeDialog();

                    Toast.makeText(BellRing365PaymentActivity.this, R.string.message_bell_download_n_set_success, Toast.LENGTH_LONG).show();

                    // Leaves the store once the downloaded bell has been set.
                    finish();
                    break;
            }
        }
    };

    private void goHome()
    {
        // Hides the back button and navigation bar, and shows the tab bar.
        backBtn.setVisibility(View.GONE);
        tabbarLayout.setVisibility(View.VISIBLE);
        navibarLayout.setVisibility(View.GONE);
    }

    /**
     * Stores the pair that the next interception of the charge-success URL reads and then clears.
     */
    public void setKTChargeData(String logIdx, String bellIdx) {
        this.logIdx = logIdx;
        this.bellIdx = bellIdx;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not consulted; canWrite is checked again to see whether the user
        // granted access on the settings screen.
        if (requestCode == CODE_WRITE_SETTINGS_PERMISSION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                LogUtil.d("TAG", "CODE_WRITE_SETTINGS_PERMISSION success");
                // Runs the pending call once and clears it. If access was not granted,
                // loadFuncName stays set until a later grant path runs it.
                if (!loadFuncName.equals("")) {
                    webview.loadUrl(loadFuncName);
                    loadFuncName = "";
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
