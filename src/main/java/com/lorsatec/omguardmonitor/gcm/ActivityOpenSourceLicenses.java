/*
 * Shows one web page in a WebView under a toolbar titled from the launch intent. startActivity
 * packs the title, URL and internal-open flag into extras, and onCreate reads them back, builds
 * the toolbar and loads the URL. A chrome client drives a progress bar from load progress. Back
 * presses, including the toolbar arrow, step back through WebView history before leaving the
 * activity.
 */
package com.lorsatec.omguardmonitor.gcm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Stack;

public class ActivityOpenSourceLicenses extends AppCompatActivity {
    public static final String TAG = ActivityOpenSourceLicenses.class.getSimpleName();
    public static final String INTENT_TITLE = "intent_title";
    public static final String INTENT_URL = "intent_url";
    public static final String INTENT_IS_INTERNAL_OPEN = "intent_is_internal_open";
    private String mTitle;
    private String mUrl;
    private boolean mIsInternalOpen = false;
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private Stack<Page> mPages = new Stack<>();
    private boolean mIsGoBack = false;


    /**
     * Callers should launch through this helper so the extra keys match those that onCreate reads.
     */
    public static void startActivity(Activity owner, String title, String url, boolean isInternalOpen) {
        Intent intent = new Intent(owner, ActivityOpenSourceLicenses.class);
        intent.putExtra(INTENT_TITLE, title);
        intent.putExtra(INTENT_URL, url);
        intent.putExtra(INTENT_IS_INTERNAL_OPEN, isInternalOpen);
        owner.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_source_licenses);
        Intent intent = getIntent();
        if (intent != null) {
            this.mTitle = intent.getStringExtra(INTENT_TITLE);
            this.mUrl = intent.getStringExtra(INTENT_URL);
            // A missing flag defaults to false. A missing title or URL leaves the field null.
            this.mIsInternalOpen = intent.getBooleanExtra(INTENT_IS_INTERNAL_OPEN, false);
        }

        //titleBar
        Toolbar toolbar = findViewById(R.id.tbMain);
        setSupportActionBar(toolbar);
        // Routes the toolbar arrow through onBackPressed, so it walks page history first instead
        // of closing the screen.
        toolbar.setNavigationOnClickListener(v -> {
            onBackPressed();
        });

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(mTitle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // Reuses the system HTTP agent string as the WebView user agent.
        String userAgent = System.getProperty("http.agent");

        mProgressBar = findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);

        mWebView = findViewById(R.id.webView);
        mWebView.getSettings().setUserAgentString(userAgent);
        mWebView.loadUrl(mUrl);

        if (mIsInternalOpen) {
            // Installing a WebViewClient keeps link navigation inside this WebView rather than
            // handing it to another app. Without the flag, no client is set here.
            mWebView.setWebViewClient(new WebViewClient() {

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                            return super.shouldOverrideUrlLoading(view, request);
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                        }
                    }

            );
        }


        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                mProgressBar.setProgress(progress);
                // The bar is shown while loading and hidden 250 ms after progress reaches 100, so
                // a full bar is briefly visible.
                if (progress < 100) {
                    mProgressBar.setVisibility(View.VISIBLE);
                } else {
                    new Handler().postDelayed(() -> mProgressBar.setVisibility(View.GONE), 250);
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Pages in WebView history are unwound one per press, and the activity finishes only when
        // nothing is left to go back to.
        if (mWebView != null && mWebView.canGoBack()) {
            mIsGoBack = true;
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private static class Page {
        public String url = "";
        public float scrollX = 0;
        public float scrollY = 0;
    }
}
