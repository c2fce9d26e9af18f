package com.zalnovio.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * The in-app browser: shows the page at EXTRA_URL in a WebView, with a progress bar while it loads.
 * Back goes back in the page's history before it closes the browser.
 */
public class InternalBrowserActivity extends Activity {

	public static final String EXTRA_URL = "url";
	/**
	 * True: links the page opens load in this browser too; false: they go to the system's browser.
	 */
	public static final String EXTRA_KEEP_LINKS_INSIDE = "keep_links_inside";

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.internal_browser);
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.internal_browser_progress_bar);
		mWebView = (WebView) findViewById(R.id.internal_browser_webView);
		// JavaScript is on for every page shown here, linked pages included.
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Any WebViewClient makes the WebView follow links itself; with none, links go to the
		// system's browser. A missing extra keeps links inside.
		if (getIntent().getBooleanExtra(EXTRA_KEEP_LINKS_INSIDE, true)) {
			mWebView.setWebViewClient(new WebViewClient());
		}
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				// Hidden once the load reaches 100.
				progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
			}
		});
		mWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}

	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
