/*
 * Gives fragments one loading dialog, created on first use and reused afterwards, so repeated
 * calls reconfigure the same dialog instead of stacking new ones.
 */
package com.landalia.fragment;

import android.support.v4.app.Fragment;

import com.landalia.widget.LoadingDialog;

public class BaseFragment extends Fragment {

    protected LoadingDialog loadingDialog;

    /**
     * @param messageRes the text, 0 for none
     */
    protected void showLoadingDialog(int messageRes, LoadingDialog.TimeoutListener timeoutListener,
                                     LoadingDialog.OnCancelListener cancelListener, long timeoutMs) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getActivity());
        }
        // With a zero message id, the dialog keeps whatever text an earlier call set.
        if (messageRes != 0) {
            loadingDialog.setMessage(getString(messageRes));
        }
        loadingDialog.setTimeoutListener(timeoutListener);
        loadingDialog.setOnCancelListener(cancelListener);
        loadingDialog.setTimeout(timeoutMs);
        loadingDialog.show();
    }

    protected void dismissLoadingDialog() {
        // Covers a fragment that never showed the dialog, where loadingDialog is still null.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
