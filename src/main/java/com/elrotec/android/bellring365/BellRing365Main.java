/*
 * Hosts the app's web pages in one WebView and turns special links from those pages into native
 * actions. These actions are paid and free bell downloads that become the phone's ringtone or
 * notification sound, MP3 previews streamed in a dialog, dialing, billing redirects and launches
 * of other apps. onCreate fills the URL fields and filter lists, calls bindUIEvent to create the
 * WebView and its clients, then lets initWebView choose the first page from the launch intent.
 * onPageFinished keeps its own stack of visited pages, which the hardware back key replays, and a
 * successful download resets that stack to the main URL. Script bridges post to eventHandler,
 * which runs TedPermission checks and the write-settings grant before it calls a page function,
 * and onActivityResult resumes that pending work.
 */
package com.elrotec.android.bellring365;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.webkit.WebResourceRequest;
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
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class BellRing365Main extends Activity {
	
	/**
	 * Log tag passed to LogUtil alongside each message in this class.
	 */
	protected static final String TAG = "[BellRing365Main]";

		
	/**
	 * Prefix of the billing completion page. Both shouldOverrideUrlLoading overloads intercept any
	 * navigation starting with it and load a bill URL built from logIdx, bellIdx and the phone
	 * number.
	 */
	private static final String KT_CHARGE_SUECCESS_URL = "http://api.billing-partner.example/MC/App_bell_complete.asp";
	
	/**
	 * Request codes for the system write-settings screen. onActivityResult uses the code to decide
	 * what to resume once the user returns: the pending script in loadFuncName, the keep-box page,
	 * the free page, or the media file screen.
	 */
	private static final int CODE_WRITE_SETTINGS_PERMISSION_DEFAULT = 33333;
	private static final int CODE_WRITE_SETTINGS_PERMISSION_MOVE_URL_FREE = 33330;
	private static final int CODE_WRITE_SETTINGS_PERMISSION_MOVE_URL_MYBAG = 33331;
	private static final int CODE_WRITE_SETTINGS_PERMISSION_MOVE_ACTIVITY_SETTING = 33332;

	/* UI */
	private WebView webview = null;
	/**
	 * Made visible with progress 0 in onPageStarted and advanced by onProgressChanged. It is
	 * hidden on page finish, on load error and whenever a special link is intercepted.
	 */
	private ProgressBar webviewLoadingBar = null;
	/**
	 * Shows the current page title, or the app name when onReceivedTitle replaces it.
	 */
	private TextView naviTitle = null;
	private ImageButton backBtn = null;
	private LinearLayout navibarLayout = null;
	private LinearLayout tabbarLayout = null;
	
	RadioGroup tabbarRadioGroup = null;
	
	
	/* Bell Preview(Stream) Play */
	private Dialog previewPlayDialog = null;
	
	/**
	 * True after one back press on the first page, so the next press ends the activity. A
	 * touch-down or any key event other than a key-down clears it, so the user has to press twice
	 * again.
	 */
	private boolean isTouchBackHardKey = false;
	private boolean isTouchTabbarMenu = false;
	/* Main URL */
	private String mainUrl;
	
	/* 에러 페이지 URL */
	private String errorPageUri = "";
	
	/* KT 과금 data */
	private String logIdx;
	/**
	 * Billing indexes, paired with logIdx, that the public setter stores. The billing-completion
	 * branch uses them once and then nulls both, whether the bill URL was built or the error URL
	 * was loaded.
	 */
	private String bellIdx;
	
	/**
	 * Holds a "javascript:" URL waiting to run. eventHandler builds it, then runs it straight away
	 * or after the write-settings grant, and onActivityResult resets it to "" once it has run from
	 * there.
	 */
	private String loadFuncName = "";
	
	// back Btn pattern
	private List<String> previousUrlStack = new ArrayList<String>();
	/**
	 * URL of the last page reported by onPageFinished. The back key compares it with the top of
	 * previousUrlStack to tell whether the top entry is the page on screen.
	 */
	private String lastFinishedUrl;
	
	// 이전 URL 기록에 저장하지 않는 URL 목록
	private List<String> ignoreUrl = new ArrayList();
	
	// 이전 URL 기록에 저장하는 도메인 목록
	private List<String> notPassDomain = new ArrayList();
	
 	/**
 	 * Order matters: the URL fields and filter lists must be filled before bindUIEvent installs
 	 * clients that read them, and bindUIEvent must assign webview before initWebView loads
 	 * anything into it.
 	 */
 	@Override
	protected void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		setContentView(R.layout.activity_main);
 		getIntent().getData();

 		// Main URL
 		mainUrl = getString(R.string.url_main);
 		
 		errorPageUri = getString(R.string.resource_error_html_page);
 		
 		// Finished URLs that contain this text are not pushed onto the back stack once the stack
 		// already holds an entry.
 		ignoreUrl.add("brapp.ringtone-app.example/ring_PhoneCHECK.asp");
 		// This list serves two checks. isSaveDomain does a substring test on whole URLs before
 		// pushing to the back stack, and isServiceUrl does a host or subdomain test on start URLs
 		// passed in from outside.
 		notPassDomain.add("ringtone-app.example");
 		
 		bindUIEvent();
 		// Resizes the window when the soft keyboard opens so that page inputs stay visible above
 		// it.
 		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
 		
 		// getDataString is null when the activity is started without data, for example from the
 		// launcher, which makes initWebView load the main URL.
 		initWebView(getIntent().getDataString());
 	}
 	
 	/**
 	 * A null or empty start URL loads the main page. A data string starting with "BellRing365:"
 	 * (the prefix test is case-sensitive) loads its url query parameter, but only when
 	 * isServiceUrl accepts it, and otherwise loads the main page. Only these two cases load
 	 * anything here.
 	 */
 	private void initWebView(String webViewStartUrl){
 		if(webViewStartUrl == null || webViewStartUrl.equals("")){
 			webview.loadUrl(mainUrl); 			
 		}else if(webViewStartUrl.startsWith("BellRing365:")) {
			Uri passedUri = Uri.parse(webViewStartUrl);
			// getQueryParameter returns the decoded value, or null if the parameter is missing.
			// Null makes isServiceUrl return false, so the main URL is loaded.
			String urlParam = passedUri.getQueryParameter("url");
			if (isServiceUrl(urlParam)) {
				webview.loadUrl(urlParam);
			} else {
				webview.loadUrl(mainUrl);
			}
			
 		}
 	}
 	
 	// 서비스 도메인(http/https)의 URL 인지 확인
 	private boolean isServiceUrl(String url) {
 		// Accepts only http or https URLs whose host is a listed domain, a subdomain of one, or
 		// the main URL's host. Null input, a missing host or any other scheme gives false.
 		if (url == null) {
 			return false;
 		}
 		Uri uri = Uri.parse(url);
 		String scheme = uri.getScheme();
 		String host = uri.getHost();
 		if (host == null || !("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) {
 			return false;
 		}
 		// The host is lowercased before the domain loop, so "M.Ringtone-App.Example" matches the
 		// listed domain.
 		host = host.toLowerCase();
 		for (String domain : notPassDomain) {
 			// "m.ringtone-app.example" passes through endsWith(".ringtone-app.example").
 			// "myringtone-app.example" fails both tests, because the leading dot is required.
 			if (host.equals(domain) || host.endsWith("." + domain)) {
 				return true;
 			}
 		}
 		// Fallback: the host of the current mainUrl, compared ignoring case. If mainUrl has no
 		// host, the method returns false.
 		String mainHost = Uri.parse(mainUrl).getHost();
 		return mainHost != null && host.equalsIgnoreCase(mainHost);
 	}
 	
	/**
	 * Finds the views, configures the WebView, attaches both script bridges and both clients, and
	 * binds the navigation buttons. It must run before any loadUrl, because webview is assigned
	 * only here.
	 */
	private void bindUIEvent() {
		webviewLoadingBar = (ProgressBar) findViewById(R.id.webview_loading_bar);
		naviTitle = (TextView) findViewById(R.id.navi_title);
		
		backBtn = (ImageButton) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This on-screen back button uses the WebView's own history. The hardware back key
				// uses previousUrlStack instead, so the two can lead to different pages.
				if(webview.canGoBack()) {
					webview.goBack();
				
				}
			}
		});
		
		webview = (WebView) findViewById(R.id.bell365_webview);
		webview.setVerticalScrollbarOverlay(true);
		
		WebSettings webviewSettings = webview.getSettings();
		webviewSettings.setAppCacheEnabled(true);
		webviewSettings.setJavaScriptEnabled(true);
		webviewSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
	    // The mixed-content and third-party cookie APIs exist only from Lollipop on, hence the
	    // version guard.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	    	// MIXED_CONTENT_NEVER_ALLOW stops https pages from loading http subresources.
	    	webviewSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
	    	
	    	CookieManager cookieManager = CookieManager.getInstance();
	    	cookieManager.setAcceptCookie(true);
	    	// Accepts third-party cookies for this WebView only, on top of the app-wide
	    	// setAcceptCookie(true) above.
	    	cookieManager.setAcceptThirdPartyCookies(webview,true);
	    }

 		// Both bridge names come from string resources, and page scripts reach the bridges as
 		// window objects with these names.
 		String androidBridgeName = getString(R.string.android_bridge_name);
 		String webviewBridgeName = getString(R.string.android_webview_bridge_name);
 		
 		webview.addJavascriptInterface(new AndroidBridge(BellRing365Main.this), androidBridgeName);
 		// The web view bridge is given eventHandler. eventHandler handles the permission-check and
 		// URL-load message types it receives, further down in this class.
 		webview.addJavascriptInterface(new AndroidWebViewBridge(BellRing365Main.this, webview, eventHandler), webviewBridgeName);
		
		webviewSettings.setSupportZoom(true);
		
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// Replaces the page's alert() with a native dialog. Returning true tells the
				// WebView the app handles it, and result.confirm() on OK lets the script continue.
				// The dialog is not cancelable, so OK is the only way to close it.
				new AlertDialog.Builder(BellRing365Main.this)
				.setTitle(R.string.label_notification)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
					
					@Override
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
			public void onProgressChanged(WebView view, int newProgress) {
				webviewLoadingBar.setProgress(newProgress);
				
			}
			
			@Override
			public void onReceivedTitle(WebView view, String title) {
				// getOriginalUrl is the URL the current page was first requested with, before any
				// redirects.
				String url = webview.getOriginalUrl();
				// A page title equal to this fixed text shows the app name instead.
				if(title.trim().equals("링투유 모바일웹")) {
					title = getString(R.string.app_name);
				}
				if(!url.startsWith("https://brapp")){
					title = getString(R.string.app_name);	
				}
				
				naviTitle.setText(title);
				// Marking the TextView selected is what lets it scroll when its ellipsize mode is
				// marquee.
				naviTitle.setSelected(true);

			}
		});
		
		// Both shouldOverrideUrlLoading overloads run the same branches in the same order, so a
		// change to one must be made in the other. Returning true keeps the WebView from loading
		// the URL, and returning false lets it load normally.
		webview.setWebViewClient(new WebViewClient() {
			
			/*
			 * URL 에 따른 처리 분기
			 *  - mbdw:// : 벨 다운로드 후 설정
			 *  - fcdw:// : 무료벨 다운로드 후 설정
			 *  - tel: : 전화 연결
			 *  - .mp3 : 미리듣기 스트리밍 재생
			 *  - KT 과금 완료 URL : 과금 URL 로 이동
			 *  - intent://, liivbank://, market:// : 외부 앱 실행
			 */
			
			private void hideWebviewLoadingBar() {
				// Called by every intercepted branch that takes over from the page, because
				// onPageFinished is not reached for a URL that is not loaded.
				webviewLoadingBar.setVisibility(View.GONE);
			}
			
			// 구버전 WebView 용
			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Overload the WebView calls on older platform versions. The first matching branch
				// wins. For example, "tel:123.mp3" dials and is never streamed, because the tel:
				// test comes first.
				LogUtil.d(TAG, "shouldOverrideUrlLoading : " + url);
				// Paid bell download link. It needs either a phone number or a cidx parameter
				// before it proceeds.
				if (url.startsWith("mbdw://")) {
					Uri passedUri = Uri.parse(url);
					String returnUrl = passedUri.getQueryParameter("return_url");
					String cidx = passedUri.getQueryParameter("cidx");
					LogUtil.d(TAG, "returnUrl : " + returnUrl);
					LogUtil.d(TAG, "cidx : " + cidx);
					hideWebviewLoadingBar();
					// Closing before showing keeps at most one progress dialog on screen when
					// links fire in quick succession.
					CircleProgressDialog.getInstance().closeDialog();
					CircleProgressDialog.getInstance().show(BellRing365Main.this);
					String phoneNum = AndroidUtil.getPhoneNum(BellRing365Main.this);
					// The download is refused only when both the phone number and cidx are empty.
					// For example, no phone number but cidx "7" still downloads, while no phone
					// number and a missing cidx shows the not-serviceable toast.
					if ((phoneNum == null || phoneNum.equals("")) && (cidx == null || cidx.equals(""))) {
						CircleProgressDialog.getInstance().closeDialog();
						Toast.makeText(BellRing365Main.this, R.string.message_not_service_bell_down, Toast.LENGTH_SHORT).show();
					} else {
						try {
							if (returnUrl != null && !returnUrl.equals("")) {
								// The return_url page starts loading first, and the download then
								// runs while that page loads.
								view.loadUrl(returnUrl);
							}
							// Throws URISyntaxException when the mbdw URL is not a valid
							// java.net.URI. The catch below closes the progress dialog and shows
							// the unknown-info toast.
							handleBellDownload(url);
						} catch (URISyntaxException ex) {
							ex.printStackTrace();
							CircleProgressDialog.getInstance().closeDialog();
							Toast.makeText(BellRing365Main.this, R.string.message_unknown_bell_info, Toast.LENGTH_SHORT).show();
						}
					}
					return true;
				}else if (url.startsWith("fcdw://")) {
					Uri passedUri = Uri.parse(url);
					String returnUrl = passedUri.getQueryParameter("return_url");
					hideWebviewLoadingBar();
					CircleProgressDialog.getInstance().closeDialog();
					CircleProgressDialog.getInstance().show(BellRing365Main.this);
					String phoneNum = AndroidUtil.getPhoneNum(BellRing365Main.this);
					if ((phoneNum == null || phoneNum.equals(""))) {
						CircleProgressDialog.getInstance().closeDialog();
						Toast.makeText(BellRing365Main.this, R.string.message_not_service_bell_down, Toast.LENGTH_SHORT).show();
					} else {
						try {
							if (returnUrl != null && !returnUrl.equals("")) {
								view.loadUrl(returnUrl);
							}
							handleFreeDownload(url);
						} catch (URISyntaxException ex) {
							ex.printStackTrace();
							CircleProgressDialog.getInstance().closeDialog();
							Toast.makeText(BellRing365Main.this, R.string.message_unknown_bell_info, Toast.LENGTH_SHORT).show();
						}
					}
					return true;
				}else if (url.startsWith("tel:")) {
					// Hands tel: links to the dialer through ACTION_VIEW, so the number is shown
					// and not called automatically.
					Intent tel = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(tel);
					return true;
				}else if(url.endsWith(".mp3")){
					hideWebviewLoadingBar();
					CircleProgressDialog.getInstance().closeDialog();
					try {
						LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				    	
						View dialogView = layoutInflater.inflate(R.layout.dialog_sound_play_popup, null);
						SeekBar streamingProgressBar = (SeekBar) dialogView.findViewById(R.id.bell_preview_play_progressbar);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(BellRing365Main.this);
						
						builder.setView(dialogView);
						
						builder.setPositiveButton(R.string.label_confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						// Kept in a field so that onPause can dismiss it.
						previewPlayDialog = builder.create();
						previewPlayDialog.setTitle(R.string.labal_preview_play_title);
						previewPlayDialog.show();
						
						// Every way the dialog closes, whether the confirm button or onPause, goes
						// through this listener and stops the stream.
						previewPlayDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								DownloadMediaPlayer.getInstance().interrupt();
							}
						});
						DownloadMediaPlayer downloadMediaPlayer = DownloadMediaPlayer.getInstance();
						// The stream reports through bellDownloadHandler, the same handler that
						// paid bell downloads use, and draws its progress on the dialog's SeekBar.
						downloadMediaPlayer.startStreaming(BellRing365Main.this, bellDownloadHandler, url, streamingProgressBar);
					} catch (IOException ex) {
						// When the preview cannot start, the error is only logged and the dialog
						// stays open.
						ex.printStackTrace();
					}
					return true;
				} else if (url.startsWith(KT_CHARGE_SUECCESS_URL)) {
					// Turns the completion page into the bill URL. For example, logIdx "12",
					// bellIdx "34" and phone "0101" fill the three format slots of kt_bill_url in
					// that order.
					try {
						String phoneNumber = AndroidUtil.getPhoneNum(BellRing365Main.this);
						// Any missing value throws on purpose, so the shared catch below loads the
						// billing error URL in its place.
						if (TextUtils.isEmpty(logIdx) || TextUtils.isEmpty(bellIdx) || TextUtils.isEmpty(phoneNumber)) {
							throw new NullPointerException("Fail data null");
						}
						String billUrl = String.format(getString(R.string.kt_bill_url),logIdx, bellIdx, phoneNumber);
						LogUtil.d(TAG, "billUrl = " + billUrl);
						view.loadUrl(billUrl);
						
					} catch (Exception e) {
						//error
						view.loadUrl(getString(R.string.kt_bill_error_url));
					}
					// Both indexes are cleared after either outcome, so one stored pair serves
					// only one completion.
					logIdx = bellIdx = null;
					return true;
				} else if (url.startsWith("intent://") || url.startsWith("liivbank://")) {
					try {
						// URI_INTENT_SCHEME parses the "intent:" syntax into an Intent, with its
						// package, action and extras.
						Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						// BROWSABLE is added, and the explicit component and selector are cleared,
						// so the intent can resolve only through intent filters that accept
						// browsable links.
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						// A non-null launch intent means the target package is installed. Any
						// exception from parsing or starting the activity is only logged, and the
						// URL is still consumed.
						if (getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null) {
							startActivity(intent);
						} else {
							Intent marketIntent = new Intent(Intent.ACTION_VIEW);
							String packageName = intent.getPackage();
							marketIntent.setData(Uri.parse("market://details?id=" + packageName));
							startActivity(marketIntent);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return true;
				} else if (url.startsWith("market://")) {
					try {
						// market: links are started as parsed, without the BROWSABLE and component
						// handling used for intent: links.
						Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						if (intent != null) {
							startActivity(intent);
						}
					} catch (URISyntaxException ex) {
						ex.printStackTrace();
					}
					return true;
				}

				// All other URLs, including ordinary http and https pages, load inside the
				// WebView.
				return false;
			}
			
			// WebResourceRequest 기반 URL 처리
			@Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				
                // Overload for newer platform versions. It receives a Uri, so query parameters are
                // read straight from it, and each branch then works like the older overload.
                Uri url = request.getUrl();
                String urlStr = url.toString();
                LogUtil.d("shouldOverrideUrlLoading : " + urlStr);
				// Same rule as the older overload: proceed when either a phone number or cidx is
				// present, show the not-serviceable toast when both are empty.
				if (urlStr.startsWith("mbdw://")) {
					String returnUrl = url.getQueryParameter("return_url");
					String cidx = url.getQueryParameter("cidx");
					LogUtil.d(TAG, "returnUrl : " + returnUrl);
					LogUtil.d(TAG, "cidx : " + cidx);
					hideWebviewLoadingBar();
					CircleProgressDialog.getInstance().closeDialog();
					CircleProgressDialog.getInstance().show(BellRing365Main.this);
					String phoneNum = AndroidUtil.getPhoneNum(BellRing365Main.this);
					if ((phoneNum == null || phoneNum.equals("")) && (cidx == null || cidx.equals(""))) {
						CircleProgressDialog.getInstance().closeDialog();
						Toast.makeText(BellRing365Main.this, R.string.message_not_service_bell_down, Toast.LENGTH_SHORT).show();
					} else {
						try {
							if (returnUrl != null && !returnUrl.equals("")) {
								view.loadUrl(returnUrl);
							}
							handleBellDownload(urlStr);
						} catch (URISyntaxException ex) {
							ex.printStackTrace();
							CircleProgressDialog.getInstance().closeDialog();
							Toast.makeText(BellRing365Main.this, R.string.message_unknown_bell_info, Toast.LENGTH_SHORT).show();
						}
					}
					return true;
				}else if (urlStr.startsWith("fcdw://")) {
					String returnUrl = url.getQueryParameter("return_url");
					hideWebviewLoadingBar();
					CircleProgressDialog.getInstance().closeDialog();
					CircleProgressDialog.getInstance().show(BellRing365Main.this);
					String phoneNum = AndroidUtil.getPhoneNum(BellRing365Main.this);
					if ((phoneNum == null || phoneNum.equals(""))) {
						CircleProgressDialog.getInstance().closeDialog();
						Toast.makeText(BellRing365Main.this, R.string.message_not_service_bell_down, Toast.LENGTH_SHORT).show();
					} else {
						try {
							if (returnUrl != null && !returnUrl.equals("")) {
								view.loadUrl(returnUrl);
							}
							handleFreeDownload(urlStr);
						} catch (URISyntaxException ex) {
							ex.printStackTrace();
							CircleProgressDialog.getInstance().closeDialog();
							Toast.makeText(BellRing365Main.this, R.string.message_unknown_bell_info, Toast.LENGTH_SHORT).show();
						}
					}
					return true;
				}else if (urlStr.startsWith("tel:")) {
					Intent tel = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
					startActivity(tel);
					return true;
				}else if(urlStr.endsWith(".mp3")){
					hideWebviewLoadingBar();
					CircleProgressDialog.getInstance().closeDialog();
					
					try {
						LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				    	
						View dialogView = layoutInflater.inflate(R.layout.dialog_sound_play_popup, null);
						
						SeekBar streamingProgressBar = (SeekBar) dialogView.findViewById(R.id.bell_preview_play_progressbar);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(BellRing365Main.this);
						
						builder.setView(dialogView);
						builder.setPositiveButton(R.string.label_confirm, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

						previewPlayDialog = builder.create();
						previewPlayDialog.setTitle(R.string.labal_preview_play_title);
						previewPlayDialog.show();
						
						previewPlayDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								DownloadMediaPlayer.getInstance().interrupt();
							}
						});
						
						DownloadMediaPlayer downloadMediaPlayer = DownloadMediaPlayer.getInstance();
						downloadMediaPlayer.startStreaming(BellRing365Main.this, bellDownloadHandler, urlStr, streamingProgressBar);
					} catch (IOException ex) {
						ex.printStackTrace();
					}
					
					return true;
				}else if (urlStr.startsWith(KT_CHARGE_SUECCESS_URL)) {
					try {
						String phoneNumber = AndroidUtil.getPhoneNum(BellRing365Main.this);
						if (TextUtils.isEmpty(logIdx) || TextUtils.isEmpty(bellIdx) || TextUtils.isEmpty(phoneNumber)) {
							throw new NullPointerException("Fail data null");
						}
						String billUrl = String.format(getString(R.string.kt_bill_url),logIdx, bellIdx, phoneNumber);
						view.loadUrl(billUrl);						
					} catch (Exception e) {
						//error
						view.loadUrl(getString(R.string.kt_bill_error_url));
					}
					logIdx = bellIdx = null;
					return true;
				} else if (urlStr.startsWith("intent://") || urlStr.startsWith("liivbank://")) {
					try {
						Intent intent = Intent.parseUri(urlStr, Intent.URI_INTENT_SCHEME);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						if (getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null) {
							startActivity(intent);
						} else {
							Intent marketIntent = new Intent(Intent.ACTION_VIEW);
							String packageName = intent.getPackage();
							marketIntent.setData(Uri.parse("market://details?id=" + packageName));
							startActivity(marketIntent);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return true;
				} else if (urlStr.startsWith("market://")) {
					try {
						Intent intent = Intent.parseUri(urlStr, Intent.URI_INTENT_SCHEME);
						if (intent != null) {
							startActivity(intent);
						}
					} catch (URISyntaxException ex) {
						ex.printStackTrace();
					}
					return true;
				}
				
                return false;
            }
			
			/*
			 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
			 *  웹뷰 로딩 시작시 로딩 indicator 를 보여줌
			 */
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Every page start, including the error page, shows the bar again from 0.
				LogUtil.e("onPageStarted : " + view + ", " + url);
				webviewLoadingBar.setVisibility(View.VISIBLE);
				webviewLoadingBar.setProgress(0);
			}
			
			/*
			 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
			 * 웹서버 접속 실패나 기타 에러 처리
			 */
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Older error callback. It stops the failed load, keeps the failing URL as the
				// view's tag and shows the local error page. That page then passes through
				// onPageFinished like any other page.
				Toast.makeText(BellRing365Main.this, R.string.message_webview_error, Toast.LENGTH_SHORT).show();
				view.stopLoading();
				webviewLoadingBar.setVisibility(View.GONE);
				view.setTag(failingUrl);
				view.loadUrl(errorPageUri);
				
				
				
			}
			
			/*
			 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
			 * - 로딩 indicator 제거
			 * - 현재 URL을 앱내에서 관리하도록 아래 코드 필요
			 */
			@Override
			public void onPageFinished(WebView view, String url) {
				// Pushes the finished URL onto the back stack. When the stack is empty, the first
				// URL is pushed with no filter. After that, a URL is skipped when it equals the
				// top, contains an ignored fragment, or contains no listed domain. A URL equal to
				// the top plus "#" is also skipped. For example, with [A], finishing B gives [A,
				// B], and finishing "B#" leaves the stack unchanged.
				hideWebviewLoadingBar();
				
				lastFinishedUrl = url;
				if(lastFinishedUrl != null){
					if(!previousUrlStack.isEmpty()){
						// Reloads and back-key replays of the page on top do not add a duplicate
						// entry.
						if(previousUrlStack.get(previousUrlStack.size() - 1).equals(lastFinishedUrl)){
							return;
						}
						if(isNoSaveUrl(lastFinishedUrl)){
							return;
						}
						if(!isSaveDomain(lastFinishedUrl)) {
							return;
						}
					}
					if(!previousUrlStack.isEmpty() && previousUrlStack.size() > 0) {
						// Skips the top URL with a bare "#" appended, which an empty anchor link
						// produces. "B#top" differs from "B#", so it is still pushed.
						if(!(previousUrlStack.get(previousUrlStack.size() - 1)+"#").equals(lastFinishedUrl)) {
							previousUrlStack.add(lastFinishedUrl);
							LogUtil.e("lastFinishedUrl saved = " + lastFinishedUrl.toString());
						} else LogUtil.e("lastFinishedUrl not saved ### = " + lastFinishedUrl.toString());
					} else {
						previousUrlStack.add(lastFinishedUrl);
						LogUtil.e("lastFinishedUrl first saved = " + lastFinishedUrl.toString());
					}
				}
			}
			// SSL 인증서 오류 시 사용자 확인 후 진행 여부 결정
			@Override
			public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
				// Explains the certificate error and lets the user choose. OK calls proceed() and
				// Cancel calls cancel() on the handler, which decides whether the page load
				// continues.
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(BellRing365Main.this);  
				  String message = "SSL Certificate error.";
				  // Error codes not listed here keep the generic message.
				  switch (error.getPrimaryError()) {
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
				  message += " 계속 하시겠습니까?";
				
				 builder.setTitle("사용자 확인");  
				 builder.setMessage(message);  
				 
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
				 
				androidx.appcompat.app.AlertDialog dialog = builder.create();  
				dialog.show(); 
			}
			@SuppressWarnings("unchecked")
			private void handleBellDownload(String mp3QueryUrl) throws URISyntaxException {
				// Thrown to the caller, which shows the unknown-info toast when the URL is
				// malformed.
				URI bellInfoUri = new URI(mp3QueryUrl);
				Hashtable<String, String> queryTable = new Hashtable<String, String>();
				try {
					List<NameValuePair> paramList = URLEncodedUtils.parse(new URI(mp3QueryUrl), "UTF-8");
					for (NameValuePair param : paramList) {
						// Keys are lowercased, so the resource key names must be lowercase to
						// match, and a repeated name keeps its last value. A parameter without a
						// value gives null, which Hashtable rejects with NullPointerException, and
						// the general catch below turns that into the unknown-info toast.
						queryTable.put(param.getName().toLowerCase(), param.getValue());
						LogUtil.d(TAG, param.getName() + " => " + param.getValue());
					}
						
				} catch (URISyntaxException ex) {
					CircleProgressDialog.getInstance().closeDialog();
					Toast.makeText(BellRing365Main.this, R.string.message_unknown_bell_info, Toast.LENGTH_SHORT).show();
					return;
				}catch (Exception ex) {
					CircleProgressDialog.getInstance().closeDialog();
					Toast.makeText(BellRing365Main.this, R.string.message_unknown_bell_info, Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The bell id and sec keys are required. Title and cidx are optional, so get() may
				// return null for them.
				if (!queryTable.containsKey(getString(R.string.key_bell_id))) {
					CircleProgressDialog.getInstance().closeDialog();
					Toast.makeText(BellRing365Main.this, R.string.message_unknown_bell_id, Toast.LENGTH_SHORT).show();
					return;
				}
				
				if (!queryTable.containsKey(getString(R.string.key_bell_sec))) {
					CircleProgressDialog.getInstance().closeDialog();
					Toast.makeText(BellRing365Main.this, R.string.message_unknown_bell_sec, Toast.LENGTH_SHORT).show();
					return;
				}
				
				BellInfo bellinfo = new BellInfo();
				bellinfo.setBellId(queryTable.get(getString(R.string.key_bell_id)));
				bellinfo.setTitle(queryTable.get(getString(R.string.key_title)));
				bellinfo.setSec(queryTable.get(getString(R.string.key_bell_sec)));
				bellinfo.setCidx(queryTable.get(getString(R.string.key_bell_cidx)));
				// The query is left out of the download URL because its values already sit in the
				// BellInfo fields.
				bellinfo.setDownloadUrl("https://" + bellInfoUri.getHost() + bellInfoUri.getPath());
				
				
				LogUtil.d(TAG, "bell id : " + bellinfo.getBellId());
				LogUtil.d(TAG, "bell title : " + bellinfo.getTitle());
				LogUtil.d(TAG, "bell sec : " + bellinfo.getSec());
				LogUtil.d(TAG, "bell download url : " + bellinfo.getDownloadUrl());
				
				// Downloader progress, success and failure arrive as messages on
				// bellDownloadHandler, which sets the file as the ringtone.
				BellDownloader.getInstance().startDownload(BellRing365Main.this, bellDownloadHandler, bellinfo);
			}
			
			// Parses the free-download URL the same way as handleBellDownload, but skips cidx and
			// reports to freeDownloadHandler, which chooses ringtone or notification by sec. Only
			// URISyntaxException is caught during parsing.
			@SuppressWarnings("unchecked")
			private void handleFreeDownload(String mp3QueryUrl) throws URISyntaxException {
				URI bellInfoUri = new URI(mp3QueryUrl);
				Hashtable<String, String> queryTable = new Hashtable<String, String>();
				try {
					List<NameValuePair> paramList = URLEncodedUtils.parse(new URI(mp3QueryUrl), "UTF-8");
					for (NameValuePair param : paramList) {
						queryTable.put(param.getName().toLowerCase(), param.getValue());
					}
						
				} catch (URISyntaxException ex) {
					CircleProgressDialog.getInstance().closeDialog();
					Toast.makeText(BellRing365Main.this, R.string.message_unknown_bell_info, Toast.LENGTH_SHORT).show();
					return;
				}
				
				if (!queryTable.containsKey(getString(R.string.key_bell_id))) {
					CircleProgressDialog.getInstance().closeDialog();
					Toast.makeText(BellRing365Main.this, R.string.message_unknown_bell_id, Toast.LENGTH_SHORT).show();
					return;
				}
				
				if (!queryTable.containsKey(getString(R.string.key_bell_sec))) {
					CircleProgressDialog.getInstance().closeDialog();
					Toast.makeText(BellRing365Main.this, R.string.message_unknown_bell_sec, Toast.LENGTH_SHORT).show();
					return;
				}
				
				BellInfo bellinfo = new BellInfo();
				bellinfo.setBellId(queryTable.get(getString(R.string.key_bell_id)));
				bellinfo.setTitle(queryTable.get(getString(R.string.key_title)));
				bellinfo.setSec(queryTable.get(getString(R.string.key_bell_sec)));
				
				// The download URL is https plus the link's host and path, with the query dropped.
				String mp3Url = "https://" + bellInfoUri.getHost() + bellInfoUri.getPath();
				LogUtil.d(TAG, "mp3Url = " + mp3Url);
				
				bellinfo.setDownloadUrl(mp3Url);
				
				BellDownloader.getInstance().startDownload(BellRing365Main.this, freeDownloadHandler, bellinfo);
			}
		});
		
		((ImageButton) findViewById(R.id.home_browsing_btn)).setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// Reloads mainUrl from its resource before loading it.
				mainUrl = getString(R.string.url_main);
				webview.loadUrl(mainUrl);
			}
		});
		
		((ImageButton) findViewById(R.id.back_browsing_btn)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Loads the free page only after the runtime permissions are granted. From
				// Marshmallow on, it also needs the write-settings grant. If that grant is
				// missing, the settings screen opens with MOVE_URL_FREE, and onActivityResult
				// loads the page once the user grants it.
				PermissionListener permissionlistener = new PermissionListener() {
					@Override
					public void onPermissionGranted() {
						LogUtil.d("Permission onPermissionGranted");

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (!Settings.System.canWrite(BellRing365Main.this)) {
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + getPackageName()));
								BellRing365Main.this.startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION_MOVE_URL_FREE);
							} else {
								// The free page URL is formatted with the phone number and the
								// fixed string "GOOGLE".
								String url = String.format(getString(R.string.url_todayfree), AndroidUtil.getPhoneNum(BellRing365Main.this), "GOOGLE");
								webview.loadUrl(url);
							}
						} else {
							String url = String.format(getString(R.string.url_todayfree), AndroidUtil.getPhoneNum(BellRing365Main.this), "GOOGLE");
							webview.loadUrl(url);
						}
					}

					@Override
					public void onPermissionDenied(ArrayList<String> deniedPermissions) {
						// A denial only logs, and no page is loaded.
						LogUtil.d("Permission Denied\n" + deniedPermissions.toString());
					}

				};


				// Chooses which permissions to request. With all three denied, all three are
				// requested. With both storage permissions granted and phone state denied, only
				// phone state is requested. Any other mix takes the storage branch. For example,
				// phone granted and storage denied requests the storage pair.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
							&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
							&& checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {

						new TedPermission(BellRing365Main.this)
								.setPermissionListener(permissionlistener)
								.setDeniedMessage(getString(R.string.message_permission_denied_storage_n_phone_state))
								.setPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
								.check();
					} else if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
							&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
							&& checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
						new TedPermission(BellRing365Main.this)
								.setPermissionListener(permissionlistener)
								.setDeniedMessage(getString(R.string.message_permission_denied_phone_state))
								.setPermissions(Manifest.permission.READ_PHONE_STATE)
								.check();
					} else {
						new TedPermission(BellRing365Main.this)
								.setPermissionListener(permissionlistener)
								.setDeniedMessage(getString(R.string.message_permission_denied_storage))
								.setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
								.check();
					}
				} else {
					//Permission Grant
					String url = String.format(getString(R.string.url_todayfree), AndroidUtil.getPhoneNum(BellRing365Main.this), "GOOGLE");
					// Below Marshmallow, permissions are granted at install, so the page loads
					// directly.
					webview.loadUrl(url);
				}
					
			}
		});
		
		((ImageButton) findViewById(R.id.keepbox_browsing_btn)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same permission and write-settings flow as the free-page button, but for the
				// keep-box page and with the MOVE_URL_MYBAG request code.
				PermissionListener permissionlistener = new PermissionListener() {
					@Override
					public void onPermissionGranted() {
						LogUtil.d("Permission onPermissionGranted");
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (!Settings.System.canWrite(BellRing365Main.this)) {
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + getPackageName()));
								BellRing365Main.this.startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION_MOVE_URL_MYBAG);
							} else {
								// The keep-box URL takes only the phone number.
								String url = String.format(getString(R.string.url_keepbox), AndroidUtil.getPhoneNum(BellRing365Main.this));
								webview.loadUrl(url);
							}
						} else {
							String url = String.format(getString(R.string.url_keepbox), AndroidUtil.getPhoneNum(BellRing365Main.this));
							webview.loadUrl(url);
						}
					}

					@Override
					public void onPermissionDenied(ArrayList<String> deniedPermissions) {
						LogUtil.d("Permission Denied\n" + deniedPermissions.toString());
					}

				};

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
							&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
							&& checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {

						new TedPermission(BellRing365Main.this)
								.setPermissionListener(permissionlistener)
								.setDeniedMessage(getString(R.string.message_permission_denied_storage_n_phone_state))
								.setPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
								.check();
					} else if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
							&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
							&& checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
						new TedPermission(BellRing365Main.this)
								.setPermissionListener(permissionlistener)
								.setDeniedMessage(getString(R.string.message_permission_denied_phone_state))
								.setPermissions(Manifest.permission.READ_PHONE_STATE)
								.check();
					} else {
						new TedPermission(BellRing365Main.this)
								.setPermissionListener(permissionlistener)
								.setDeniedMessage(getString(R.string.message_permission_denied_storage))
								.setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
								.check();
					}
				} else {
					//Permission Grant	
					String url = String.format(getString(R.string.url_keepbox), AndroidUtil.getPhoneNum(BellRing365Main.this));
					webview.loadUrl(url);
				}

			}
		});

		((ImageButton) findViewById(R.id.search_browsing_btn)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				webview.loadUrl(getString(R.string.url_search));
			}

		});
		
		((ImageButton) findViewById(R.id.media_setting_btn)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the settings screen as a separate activity on top of this one.
				Intent intent = new Intent(BellRing365Main.this, SetupActivity.class);
				startActivity(intent);
								
			}
		});
	}
	
	// 이전 URL 기록에 저장하지 않을 URL 인지 확인
	private boolean isNoSaveUrl(String url) {

		Iterator<String>  urlIterator = ignoreUrl.iterator();
		while ( urlIterator.hasNext() ){
			String ignoreUrl = urlIterator.next();
			if(url.contains(ignoreUrl)){
				
				LogUtil.e("저장안함"+ ignoreUrl);
				return true;
			}
		}
		
		return false;
	}
	
	// 이전 URL 기록에 저장할 도메인의 URL 인지 확인
		private boolean isSaveDomain(String url) {

			Iterator<String>  domainIterator = notPassDomain.iterator();
			while ( domainIterator.hasNext() ){
				String domain = domainIterator.next();
				if(url.contains(domain)){
					
					LogUtil.e("벨365도메인만 저장"+ domain);
					return true;
				}
			}
			
			return false;
		}
		
	
	@Override
	protected void onResume() {
		super.onResume();

		
	}
	
	
	@Override
	protected void onPause() {
		// Dismissing the preview runs its dismiss listener, which stops streaming when the
		// activity leaves the foreground.
		if(previewPlayDialog != null) {
			previewPlayDialog.dismiss();
		}
		super.onPause();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch between two back presses resets the two-press exit.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			isTouchBackHardKey = false;
		}
		return super.onTouchEvent(event);
	}

	/* 하드키 back 키 처리
	 * 앱에서 저장한 이전 URL 기록으로 이동 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
	    //뒤로가기 처리 (핸드폰의 뒤로가기 버튼 누를시)
		
		if(event.getAction() != KeyEvent.ACTION_DOWN)
			  isTouchBackHardKey = false;	  
		else  if(keyCode == KeyEvent.KEYCODE_BACK)
		{          
			 // Hardware back replays previousUrlStack. For example, with [M, A, B] and B on
			 // screen, B is removed and A loads, leaving [M], and A is pushed again when it
			 // finishes, giving [M, A]. The next press leaves [M] and loads M, which empties the
			 // stack until M re-enters it. With one entry, or on the error page, the first press
			 // shows a toast and the second ends the activity.
			 int urlStackSize = previousUrlStack.size();
			
			 LogUtil.d("하드웨어 '뒤로' 키 누름 size = " + urlStackSize);
				 
			//웹 초기화면에서 브라우저 종료
			if(!errorPageUri.equalsIgnoreCase(webview.getOriginalUrl()) &&
					urlStackSize > 1) {	
				 //네크워크 연결 실패시 에러 페이지로 한번만 들어가기 위해서 제외처리
				  
				  if(!previousUrlStack.isEmpty())
				  {
					  // The top entry is the page on screen, so it is dropped first to reach the
					  // previous page.
					  if(previousUrlStack.get(previousUrlStack.size() - 1).equals(lastFinishedUrl))
				 	  { 
							 previousUrlStack.remove(urlStackSize - 1);
							 LogUtil.e("lastUrl==" + lastFinishedUrl.toString());
				 	  }
				  }
				  
				  // remove 를 했을 path 위치가 변한다.
				  urlStackSize = previousUrlStack.size();
				  LogUtil.i("change last position onBackPressed" + urlStackSize);
				  LogUtil.e("AAAAAAAAAAAAAAAAAAAAAAAAAAAA"+previousUrlStack.get(urlStackSize - 1).toString() );
			      // The target entry is removed after loadUrl because onPageFinished pushes it
			      // back once that page finishes.
			      webview.loadUrl(previousUrlStack.get(urlStackSize - 1));
				  previousUrlStack.remove(urlStackSize - 1);
					  
				  return true;
			  }
			 else
			 {
				 
				 // The first press only shows the toast and consumes the event. A second press
				 // with the flag still set ends the activity.
				 if(!isTouchBackHardKey) {
					 Toast.makeText(this, R.string.message_more_backkey_finish, Toast.LENGTH_LONG).show();
					 isTouchBackHardKey = true;
					 return true;
				 }
					
				 // After finish(), the event still goes to the superclass handler.
				 finish();
			 }
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		// Releases the WebView's native resources before the superclass teardown, and clears the
		// reference.
		webview.destroy();
		webview = null;
		super.onDestroy();
	}

	private void goHome() {
		backBtn.setVisibility(View.GONE);
		tabbarLayout.setVisibility(View.VISIBLE);
		navibarLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Public so that other classes holding this activity can store the billing indexes. The next
	 * billing completion uses them once.
	 */
	public void setKTChargeData(String logIdx, String bellIdx) {
		this.logIdx = logIdx;
		this.bellIdx = bellIdx;
	}
	
	/* 벨 다운로드 및 프리뷰 Play 용 Streaming 처리 Handler */ 
	Handler bellDownloadHandler = new Handler() { 
		// The no-argument Handler binds to the looper of the thread that creates the activity, so
		// these callbacks run on the UI thread and can touch views and dialogs.
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			
			case PlayerState.SONG_DOWNLOAD_START: // 다운로드 시작
				CircleProgressDialog.getInstance().show(BellRing365Main.this);
				break;

			case PlayerState.SONG_DOWNLOAD_END: // 다운로드 완료
				CircleProgressDialog.getInstance().closeDialog();
				break;

			// A downloaded bell becomes the phone ringtone. The back stack is reset to [mainUrl],
			// so the next back press goes to the main page and a press after that starts the exit
			// prompt.
			case R.id.received_succeeded:
				BellInfo bellInfo = (BellInfo)msg.obj;	
				
				// msg.obj must be the BellInfo whose saved file path the downloader filled in.
				BellUtils.setBellInPhoneNguy2k(BellRing365Main.this, bellInfo.getTitle(), bellInfo.getSavedFilePath(), RingtoneManager.TYPE_RINGTONE);
				
				previousUrlStack.clear();
				previousUrlStack.add(mainUrl);
				
				CircleProgressDialog.getInstance().closeDialog(); 
				
				Toast.makeText(BellRing365Main.this, R.string.message_bell_download_n_set_success, Toast.LENGTH_LONG).show();
				
				break;

			// A failure only closes the progress dialog and shows a toast, and the back stack is
			// left as it is.
			case R.id.received_failed:
				CircleProgressDialog.getInstance().closeDialog();
				
				Toast.makeText(BellRing365Main.this, R.string.message_bell_download_n_set_fail, Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}
			
		}
	};
	
	/* 무료벨 다운로드 처리 Handler */
	Handler freeDownloadHandler = new Handler() { 
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			
			case PlayerState.SONG_DOWNLOAD_START: // 다운로드 시작
				CircleProgressDialog.getInstance().show(BellRing365Main.this);
				break;

			case PlayerState.SONG_DOWNLOAD_END: // 다운로드 완료
				CircleProgressDialog.getInstance().closeDialog();
				break;

			case R.id.received_succeeded:
				BellInfo bellInfo = (BellInfo)msg.obj;
				
				// sec 값에 따라 설정 타입 결정
				if(bellInfo.getSec().equals("100")){
					BellUtils.setBellInPhoneNguy2k(BellRing365Main.this, bellInfo.getTitle(), bellInfo.getSavedFilePath(), RingtoneManager.TYPE_NOTIFICATION);
				}
				else
				{
					BellUtils.setBellInPhoneNguy2k(BellRing365Main.this, bellInfo.getTitle(), bellInfo.getSavedFilePath(), RingtoneManager.TYPE_RINGTONE);				
				}
				
				CircleProgressDialog.getInstance().closeDialog(); 
				// 이전 URL 기록 초기화
				previousUrlStack.clear();
				previousUrlStack.add(mainUrl);
				Toast.makeText(BellRing365Main.this, R.string.message_free_download_n_set_success, Toast.LENGTH_LONG).show();
				
				
				break;

			case R.id.received_failed:
				CircleProgressDialog.getInstance().closeDialog(); 
				Toast.makeText(BellRing365Main.this, R.string.message_free_download_n_set_fail, Toast.LENGTH_LONG).show();
				
				
				break;

			default:
				break;
			}
			
		}
	};


	/* Java Script Event Handler */
	Handler eventHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Handles requests from the web view bridge. Two cases run a page function after the
			// permission checks, and LOAD_URL loads the given URL.
			switch (msg.what) {
				case ActivityCallbackType.PERMISSION_CHECK_GO_ALL_FREE: // 무료벨 다운로드 스크립트 호출
					MessageDataObject messageDataDownloadBell = (MessageDataObject)msg.obj;
					// Builds the call with the bell id unquoted and arg1 single-quoted. For
					// example, name "down", id 7 and arg1 "x" give "javascript:down(7,'x');".
					loadFuncName = "javascript:" + messageDataDownloadBell.getJsName() + "(" + messageDataDownloadBell.getBellId() + ",'" + messageDataDownloadBell.getArg1() + "');";

					PermissionListener permissionlistenerDownloadBell = new PermissionListener() {
						@Override
						public void onPermissionGranted() {
							LogUtil.d("Permission onPermissionGranted");
							LogUtil.e(loadFuncName);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								if (!Settings.System.canWrite(BellRing365Main.this)) {
									Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
									intent.setData(Uri.parse("package:" + getPackageName()));
									// DEFAULT makes onActivityResult run loadFuncName once write
									// settings is granted.
									BellRing365Main.this.startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION_DEFAULT);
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

					// The same three-way permission choice as the navigation buttons, with this
					// listener.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
								&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
								&& checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {

							new TedPermission(BellRing365Main.this)
									.setPermissionListener(permissionlistenerDownloadBell)
									.setDeniedMessage(getString(R.string.message_permission_denied_storage_n_phone_state))
									.setPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
									.check();
						} else if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
								&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
								&& checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
							new TedPermission(BellRing365Main.this)
									.setPermissionListener(permissionlistenerDownloadBell)
									.setDeniedMessage(getString(R.string.message_permission_denied_phone_state))
									.setPermissions(Manifest.permission.READ_PHONE_STATE)
									.check();
						} else {
							new TedPermission(BellRing365Main.this)
									.setPermissionListener(permissionlistenerDownloadBell)
									.setDeniedMessage(getString(R.string.message_permission_denied_storage))
									.setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
									.check();
						}
					} else {
						//Permission Grant		
						webview.loadUrl(loadFuncName);
						LogUtil.e(loadFuncName);
					}
					break;
				case ActivityCallbackType.PERMISSION_CHECK_GO_ALL: // 다운로드 스크립트 호출
					MessageDataObject messageData = (MessageDataObject)msg.obj;
					// Calls the named page function with no arguments.
					loadFuncName = "javascript:" + messageData.getJsName() + "();";

					PermissionListener permissionlistener = new PermissionListener() {
						@Override
						public void onPermissionGranted() {
							LogUtil.d("Permission onPermissionGranted");
							LogUtil.e(loadFuncName);	
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								if (!Settings.System.canWrite(BellRing365Main.this)) {
									Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
									intent.setData(Uri.parse("package:" + getPackageName()));
									BellRing365Main.this.startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION_DEFAULT);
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
						}

					};

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
								&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
								&& checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {

							new TedPermission(BellRing365Main.this)
									.setPermissionListener(permissionlistener)
									.setDeniedMessage(getString(R.string.message_permission_denied_storage_n_phone_state))
									.setPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
									.check();
						} else if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
								&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
								&& checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
							new TedPermission(BellRing365Main.this)
									.setPermissionListener(permissionlistener)
									.setDeniedMessage(getString(R.string.message_permission_denied_phone_state))
									.setPermissions(Manifest.permission.READ_PHONE_STATE)
									.check();
						} else {
							new TedPermission(BellRing365Main.this)
									.setPermissionListener(permissionlistener)
									.setDeniedMessage(getString(R.string.message_permission_denied_storage))
									.setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
									.check();
						}
					} else {
						//Permission Grant	
						webview.loadUrl(loadFuncName);
						LogUtil.e(loadFuncName);
					}
					break;
				case ActivityCallbackType.LOAD_URL: // URL 로드
					// msg.obj must be the URL String to load.
					webview.loadUrl((String)msg.obj);
					break;
			}

	    }
	};
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is ignored, because the settings screen returns the same way whether or not
		// the grant changed. Each case rechecks canWrite and acts only when it is granted. After a
		// denial, the DEFAULT case keeps loadFuncName pending.
		if (requestCode ==  CODE_WRITE_SETTINGS_PERMISSION_DEFAULT) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (Settings.System.canWrite(this)) {
					LogUtil.d("TAG", "CODE_WRITE_SETTINGS_PERMISSION success");
					if (!loadFuncName.equals("")) {
						webview.loadUrl(loadFuncName);
						// Cleared after running so a later return from the settings screen does
						// not call the function again.
						loadFuncName = "";
					}
				}
			}
		} else if (requestCode ==  CODE_WRITE_SETTINGS_PERMISSION_MOVE_ACTIVITY_SETTING) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (Settings.System.canWrite(this)) {
					LogUtil.d("TAG", "CODE_WRITE_SETTINGS_PERMISSION_MOVE_ACTIVITY_SETTING success");
					// Opens the media file management screen once write settings is granted.
					startActivity(new Intent(BellRing365Main.this, MediaFileManageActivity.class));
				}
			}
		} else if (requestCode ==  CODE_WRITE_SETTINGS_PERMISSION_MOVE_URL_MYBAG) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (Settings.System.canWrite(this)) {
					LogUtil.d("TAG", "CODE_WRITE_SETTINGS_PERMISSION_MOVE_URL_MYBAG success");
					String url = String.format(getString(R.string.url_keepbox), AndroidUtil.getPhoneNum(BellRing365Main.this));
					webview.loadUrl(url);
				}
			}
		}else if (requestCode ==  CODE_WRITE_SETTINGS_PERMISSION_MOVE_URL_FREE) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (Settings.System.canWrite(this)) {
					LogUtil.d("TAG", "CODE_WRITE_SETTINGS_PERMISSION_MOVE_URL_FREE success");
					String url = String.format(getString(R.string.url_todayfree), AndroidUtil.getPhoneNum(BellRing365Main.this), "GOOGLE");
					webview.loadUrl(url);
				}
			}
		}
		// Calls the superclass after the codes handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}
 	
}
