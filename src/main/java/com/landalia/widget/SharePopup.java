/*
 * Builds a full-width popup from the share layout and routes its two taps: sharing the picture at
 * imagePath through the FacebookShare singleton, or just closing. The popup dismisses itself
 * before sharing starts, so the outcome reaches the user only as a toast from the share listener.
 * imagePath must be set before the share tap, since it is read at click time.
 */
package com.landalia.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.util.ToastUtil;
import com.share.ShareListener;
import com.share.facebook.FacebookShare;

/**
 * Bottom popup of the picture viewer: shares the picture at imagePath to Facebook, or cancels.
 * The context must be the viewer activity, which forwards its results to FacebookShare.
 */
public class SharePopup extends PopupWindow implements View.OnClickListener {
    /**
     * Read only when share is tapped, so setting it after the popup is shown still takes effect.
     */
    public String imagePath;
    private Context context;

    public SharePopup(Context context) {
        this.context = context;
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_share, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable lets outside-touchable close the popup on a touch outside it;
        // color 0 keeps that background invisible.
        setBackgroundDrawable(new PaintDrawable(0));
        setOutsideTouchable(true);
        // Focusable lets the popup take key events, so the back key dismisses it.
        setFocusable(true);
        TextView facebookText = (TextView) contentView.findViewById(R.id.tx_facebook);
        TextView cancelText = (TextView) contentView.findViewById(R.id.tx_cancel);
        facebookText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tx_facebook:
                dismiss();
                // The cast needs the context to be an Activity; any other context throws
                // ClassCastException here, at tap time, not in the constructor.
                FacebookShare.getInstance().with((Activity) context).sharePhoto(imagePath, new ShareListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(Object result) {
                        ToastUtil.show(context, R.string.share_success);
                    }

                    @Override
                    public void onCancel() {
                        ToastUtil.show(context, R.string.share_cancel);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtil.show(context, R.string.share_fail);
                    }
                });
                break;
            case R.id.tx_cancel:
                dismiss();
                break;
        }
    }
}
