/*
 * Shows an invite link as text and as a QR code, and lets the user send it to WeChat as a webpage
 * message or copy it. onCreateView reads the invite result from the fragment arguments, caches the
 * context, creates the WeChat API handle and then calls initViews to fill the views. Later clicks
 * read the link back from the text view instead of the stored result.
 */
package com.landalia.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.data.Contact;
import com.landalia.util.ToastUtil;
import com.landalia.util.CommonUtils;
import com.jwsd.libzxing.QRCodeManager;
import com.libhttp.entity.GetInviteCodeResult;
import com.p2p.core.analytics.EventReporter;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class ShareFrag extends BaseFragment implements View.OnClickListener {


    ImageView qrCodeView;
    ImageView wechatView;
    Button copyButton;
    private TextView linkText;
    private TextView scanCodeText;
    private Context context;
    private IWXAPI wxApi;
    private Contact contact;
    private GetInviteCodeResult inviteCodeResult;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        CommonUtils.setStatusBarColor(getActivity(), R.color.navigation_bar_start_blue);
        // Both values come from the arguments bundle under these keys; "result" must be present,
        // since initViews calls getShareLink on it without a null check.
        contact = (Contact) getArguments().getSerializable("contact");
        inviteCodeResult = (GetInviteCodeResult) getArguments().getSerializable("result");

        // Cached here before initViews runs, because initViews and onClick both use it.
        context = getActivity();
        View view = inflater.inflate(R.layout.fragment_share, container, false);
        // Only shareWebpage uses this handle.
        wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
        initViews(view);

        return view;
    }

    private void initViews(View view) {

        qrCodeView = (ImageView) view.findViewById(R.id.iv_qrcode);
        wechatView = (ImageView) view.findViewById(R.id.iv_wechat);
        copyButton = (Button) view.findViewById(R.id.bt_copy);

        linkText = (TextView) view.findViewById(R.id.tx_link);
        scanCodeText = (TextView) view.findViewById(R.id.tx_scan_code);

        wechatView.setOnClickListener(this);
        copyButton.setOnClickListener(this);

        // One link feeds both the text view and the QR code, and the text view is then the source
        // for sharing and copying.
        linkText.setText(inviteCodeResult.getShareLink());
        // The app name fills the placeholder in the scan hint string.
        scanCodeText.setText(String.format(getResources().getString(R.string.scan_code_share_device), getResources().getString(R.string.app_name)));

        // The QR code is square, and both sides take the pixel value that CommonUtils.dip2px
        // returns for 170.
        int QR_WIDTH = CommonUtils.dip2px(context, 170.0F);
        int QR_HEIGHT = QR_WIDTH;

        Bitmap qrCodeBitmap = QRCodeManager.getInstance().createQRCode(inviteCodeResult.getShareLink(), QR_WIDTH, QR_HEIGHT);
        qrCodeView.setImageBitmap(qrCodeBitmap);
    }


    /**
     * Wraps the url in a WeChat webpage object, titles it with share_title and adds the launcher
     * icon as a thumbnail, then hands the request to wxApi.
     */
    private void shareWebpage(String url) {
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = url;

        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title = getString(R.string.share_title);
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        msg.thumbData = CommonUtils.bmpToByteArray(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        wxApi.sendReq(req);

    }

    @Override
    public void onClick(View v) {

        // Each branch logs an analytics event first, so a WeChat tap is counted even when WeChat
        // is not installed.
        switch (v.getId()) {

            case R.id.iv_wechat:
                EventReporter.onEvent(context, "wx_share", "WeChat Share");
                if (!CommonUtils.isWeChatInstalled(context)) {
                    ToastUtil.showShort(context, R.string.wechat_not_install);
                } else {
                    // The trimmed text of the link view is shared, not the value in
                    // inviteCodeResult.
                    shareWebpage(linkText.getText().toString().trim());
                }
                break;

            case R.id.bt_copy:
                EventReporter.onEvent(context, "link_share", "Link Share");
                CommonUtils.copyText(linkText.getText().toString().trim());
                // The button keeps this label afterwards, since no code in this class sets it
                // back.
                copyButton.setText(getResources().getText(R.string.copy_success));
                ToastUtil.showShort(context, R.string.copy_success);
                break;
        }
    }

}
