/*
 * Shows a web page whose URL and title come from the launching intent, with a progress bar fed by
 * a WebChromeClient. Links open inside the same WebView. The on-screen back button and the
 * hardware back key step back through its history before leaving. A WebPageType extra of 0 adds a
 * feedback icon that opens FeedBackActivity.
 */
package com.landalia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldedex.R;

/**
 * 网页
 */
public class WebPageActivity extends BaseActivity implements View.OnClickListener {

    private String url;
    private String title;
    private ImageView backButton;
    private WebView webView;
    private TextView titleText;
    private ProgressBar progressBar;
    private TextView tipText;
    private ImageView feedbackButton;
    private Context context;
    /**
     * Stays -1 when the launching intent has no WebPageType extra, so only an explicit 0 shows the
     * feedback icon.
     */
    private int pageType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_web_page);
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        pageType = getIntent().getIntExtra("WebPageType", -1);
        initViews();
    }


    private void initViews() {
        backButton = (ImageView) findViewById(R.id.img_back);
        webView = (WebView) findViewById(R.id.webview);
        titleText = (TextView) findViewById(R.id.tx_title);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        tipText = (TextView) findViewById(R.id.tx);
        feedbackButton = (ImageView) findViewById(R.id.iv);
        backButton.setOnClickListener(this);
        tipText.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        // With an empty or missing title, the title text from the layout is left as is.
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }
        loadWebPage();
        if (pageType == 0) {
            tipText.setVisibility(View.GONE);
            feedbackButton.setImageResource(R.drawable.img_feedback);
            feedbackButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the title bar layout stays the
            // same whether or not feedback is offered.
            tipText.setVisibility(View.GONE);
            feedbackButton.setVisibility(View.INVISIBLE);
        }

    }

    private void loadWebPage() {
        // With an empty or missing URL, nothing is loaded, no clients are attached and the
        // progress bar is left untouched.
        if (!TextUtils.isEmpty(url)) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().supportZoom();
            webView.getSettings().setAllowFileAccess(true);
            webView.loadUrl(url);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Returning false lets the WebView load the clicked link itself instead of
                    // handing it to another app.
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {

                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    // The bar is shown on every progress update and hidden only at 100. For
                    // example, 40 shows it at 40 percent, and 100 hides it.
                    progressBar.setProgress(newProgress);
                    progressBar.setVisibility(View.VISIBLE);
                    if (newProgress == 100) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public int getPageId() {
        return 102;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_back) {
            // Steps back in page history first and closes the screen only when there is no earlier
            // page.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        } else if (v.getId() == R.id.iv) {
            //跳转到意见反馈界面
            startActivity(new Intent(context, FeedBackActivity.class));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key takes the same route as the on-screen button. With no history it falls
        // through to the default behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
