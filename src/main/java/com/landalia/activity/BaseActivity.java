package com.landalia.activity;

import android.support.v4.app.FragmentActivity;

import com.landalia.widget.LoadingDialog;
import com.p2p.core.analytics.EventReporter;

/**
 * Base of every screen: reports the time on the page under its page id, and gives the shared
 * loading dialog.
 */
public abstract class BaseActivity extends FragmentActivity {

    protected LoadingDialog loadingDialog;

    /**
     * The id of this page.
     */
    public abstract int getPageId();

    @Override
    protected void onResume() {
        super.onResume();
        EventReporter.onEventStart(this, "page_" + getPageId(), getClass().getSimpleName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventReporter.onEventEnd(this, "page_" + getPageId(), getClass().getSimpleName());
    }

    public void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }
}
