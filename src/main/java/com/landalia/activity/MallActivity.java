/*
 * Shows a web page in a WebView, either a help URL passed in the intent or the mall URL from
 * PreferenceStore, with the title set to match. Downloads are passed to an ACTION_VIEW intent, and
 * the back key steps back through the page history before leaving the screen.
 */
package com.landalia.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.data.PreferenceStore;

public class MallActivity extends BaseActivity {

	public WebView webView;
	Context context;
	TextView titleView;
	String url;
	ImageView backButton;
	/**
	 * Chooses where url comes from: true takes it from the intent extra, false from
	 * PreferenceStore.
	 */
	boolean isHelpUrl = false;
	RelativeLayout loadingLayout;
	ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mall);

		isHelpUrl = getIntent().getBooleanExtra("isHelpUrl", false);
		context = this;
		initViews();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	public void initViews() {
		loadingLayout = (RelativeLayout) findViewById(R.id.loading);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		titleView = (TextView) findViewById(R.id.title);
		if (isHelpUrl) {

			url = getIntent().getStringExtra("url");
			titleView.setText(R.string.help_center);
		} else {

			url = PreferenceStore.getInstance().getMallUrl(context);
			titleView.setText(R.string.mall);
		}
		backButton = (ImageView) findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// With a null or empty url the WebView is never set up and webView stays null, which
		// onKeyDown checks.
		if (url != null && !url.equals("")) {
			webView = (WebView) findViewById(R.id.webview);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().supportZoom();
			webView.getSettings().setAllowFileAccess(true);
			webView.loadUrl(url);
			// A plain WebViewClient keeps followed links inside this WebView instead of handing
			// them to another app.
			webView.setWebViewClient(new WebViewClient());
			webView.setDownloadListener(new DownloadListener() {

				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
						long contentLength) {
					// The download URL is opened by whichever app handles ACTION_VIEW for it.
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			});
		}
	}

	@Override
	public int getPageId() {
		return 69;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the previous page while there is one; otherwise the default back handling
		// runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {

			return super.onKeyDown(keyCode, event);
		}
	}
}
