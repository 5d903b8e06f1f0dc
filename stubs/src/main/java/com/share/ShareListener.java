// Stand-in for the share library's result listener (com.share.ShareListener): a plain interface.
package com.share;

public interface ShareListener {
    void onStart();

    void onSuccess(Object result);

    void onCancel();

    void onError(Throwable e);
}
