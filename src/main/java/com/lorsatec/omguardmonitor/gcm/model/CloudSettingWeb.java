/*
 * Hosts a WebView for the cloud pages and loads the URL passed under "loadUrl".
 * shouldOverrideUrlLoading sorts each navigation by type. A setup-done URL saves web info and
 * opens CloudSetupCompleteActivity, and a device-list URL saves and keeps loading. A setup-later
 * URL saves and closes, a close URL just closes, and any other URL loads in the same view with a
 * user agent picked by host. A spinner shown at start is dismissed when a page finishes that was
 * not flagged as a redirect. finish always reports RESULT_OK.
 */
package com.lorsatec.omguardmonitor.gcm.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorsatec.omguardmonitor.gcm.R;
import com.lorsatec.sdk.cloud.web.JswOmgWebController;

public class CloudSettingWeb extends Activity{
	public static final String TAG = CloudSettingWeb.class.getSimpleName();
	private JswOmgWebController jswOmgWebController;
	private ProgressDialog progressBar = null;


	@JavascriptInterface
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//prevents screen from shutting off
		getWindow ().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Must be called before setContentView, as the window rejects feature requests once
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_web);
		// The client callbacks use the controller, so it is created before initViews starts the
		// first load.
		jswOmgWebController = JswOmgWebController.getWebController(this, this.getString(R.string.config_cloud_server_domain));
		initViewIDs();
		initViews();
	}

	private WebView myBrowser;
	private void initViewIDs() {
		myBrowser = (WebView) findViewById(R.id.webview);
	}

	/**
	 * Starts true and is cleared only in onReceivedError, so back can close this screen only after
	 * a load error.
	 */
	private Boolean disableBackButton = true;
	private void initViews() {
		initWebView();
		initProgressBar();
	}

	private void initWebView() {
		Bundle bundle = this.getIntent().getExtras();
		// Callers such as AdvGuideStorageActivity put the start URL under "loadUrl".
		String loadURL =  bundle.getString("loadUrl");
		myBrowser.setVerticalScrollBarEnabled(false);
		myBrowser.getSettings().setJavaScriptEnabled(true);
		myBrowser.getSettings().setSupportZoom(true);
		myBrowser.getSettings().setUseWideViewPort(true);
		myBrowser.setInitialScale(100);
		myBrowser.setDrawingCacheEnabled(true);
		myBrowser.clearCache(true);
		// The default agent is saved before any override, so pages that are not google.com can be
		// reset to it.
		defaultUserAgentString = myBrowser.getSettings().getUserAgentString();
		myBrowser.setWebViewClient(webViewClient);
		myBrowser.setWebChromeClient((webChromeClient));
		Log.v("hsc", "loadURL = " + loadURL);
		myBrowser.loadUrl(loadURL);
	}

	private void initProgressBar() {
		// Not cancelable, so it stays up until onPageFinished dismisses it.
		progressBar = new ProgressDialog(this, android.R.style.Theme_Holo_Light_Dialog);
		progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressBar.setCancelable(false);
		progressBar.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progressBar.setMessage(getString(R.string.tips_waiting));
		progressBar.show();
	}


	private String defaultUserAgentString;
	private static final String DESKTOP_CHROME_USER_AGENT_STRING = "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.117 Safari/537.36";
	private WebViewClient webViewClient = new WebViewClient() {

		private Boolean clearHistory = false;
		private Boolean loadingFinished = false;
		private Boolean redirect = false;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
			Log.v("hsc", "url = " + urlNewString);


			// Setup-done is checked first; after starting the next screen this one finishes, and
			// returning true keeps the WebView from loading the URL.
			if(jswOmgWebController.isCloudSetupDoneUrl(urlNewString)){
				saveWebInfo(urlNewString);
				Intent intent= new Intent(); 
				intent.setClass(CloudSettingWeb.this, CloudSetupCompleteActivity.class);
				startActivity(intent);
				
				CloudSettingWeb.this.finish();
				return true;
			}else if(jswOmgWebController.isOmgDevListUrl(urlNewString) || jswOmgWebController.isWappDevListUrl(urlNewString)){
				saveWebInfo(urlNewString);
			}else if(jswOmgWebController.isCloudSetupLaterUrl(urlNewString)){
				saveWebInfo(urlNewString);
				CloudSettingWeb.this.finish();
                return true;
			}else if(jswOmgWebController.isCloseWebViewUrl(urlNewString)){
				CloudSettingWeb.this.finish();
                return true;
			}

			// A navigation that starts before the current page finishes is flagged as a redirect.
			// For example, A starts and redirects to B, so redirect becomes true; A's
			// onPageFinished only clears the flag, and B's then dismisses the spinner.
			if (!loadingFinished) {
				redirect = true;
			}

			loadingFinished = false;
			// Any URL containing "google.com" gets the system http.agent string instead of the
			// WebView's own agent.
			if(urlNewString.contains("google.com")){
				String newUA = System.getProperty("http.agent");
				myBrowser.getSettings().setUserAgentString(newUA);
			}else{
				myBrowser.getSettings().setUserAgentString(defaultUserAgentString);
			}

			// Loading by hand and returning true sends every redirect back through the URL checks
			// above.
			view.loadUrl(urlNewString);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String urlNewString, Bitmap bitmap) {
			loadingFinished = false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The spinner is dismissed only by a page that finishes without the redirect flag.
			if(!redirect){
				loadingFinished = true;
				if(progressBar.isShowing()){
					progressBar.dismiss();
				}
			}

			if (loadingFinished && !redirect) {
				if(clearHistory) {
					clearHistory = false;
					myBrowser.clearHistory();
				}
			} else{
				redirect = false;
			}

		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			// A load error lets the back key close the screen.
			disableBackButton = false;
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {

		}
	};

	WebChromeClient webChromeClient = new WebChromeClient() {

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result)
		{
			new AlertDialog.Builder(CloudSettingWeb.this)
			.setCancelable(false)
			.setMessage(message)
			.setPositiveButton(getText(android.R.string.ok),  
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// With setCancelable(false), only this button closes the dialog and releases
					// the waiting script.
					result.cancel();
				}
			}).show();


			return true;
		};

		@Override
		public boolean onJsConfirm(final WebView webView, final String url, String message, final JsResult result) {

			new AlertDialog.Builder(CloudSettingWeb.this)
			.setCancelable(false).setMessage(message)
			.setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK makes the page's confirm() return true; the neutral Cancel button makes
					// it return false.
					result.confirm();
				}
			}).setNeutralButton(getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			}).show();

			return true;
		};

		@Override
		public void onProgressChanged(WebView view, int newProgress) {

		}

	};

	private void saveWebInfo(String urlNewString) {
		jswOmgWebController.saveWebInfoAndLogin(urlNewString);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through onBackPressed so the same history rules apply.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		WebBackForwardList webBackForwardList = myBrowser.copyBackForwardList();
		WebHistoryItem webHistoryItem = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex());
		// The original URL is the item's URL before any redirects.
		String url = webHistoryItem.getOriginalUrl();
		// For in-domain pages or an empty history, the screen closes only if back has been
		// enabled; otherwise the WebView steps back one page.
		if(jswOmgWebController.isInDomain(url) || !myBrowser.canGoBack()) {
			if(!disableBackButton) {
				this.finish();
			}
		} else {
			myBrowser.goBack();
		}
	}

	@Override
	public void finish() {
		// Every exit, including the ones from client callbacks, reports RESULT_OK.
		setResult(RESULT_OK);
		super.finish();
	}

}
