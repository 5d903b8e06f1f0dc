/*
 * Shows a device update prompt as one shared dialog that moves through pages: version summary,
 * blank, version notes, download progress and success. getInstance hands out the one live dialog,
 * held only weakly. release clears that reference and dismisses the dialog, so the next
 * getInstance builds a fresh one. setState records the page number and showPage draws it. Pages 0
 * to 2 swap the children of the content area and rebind the next and update buttons, while the
 * download and success pages replace the whole content view. Clicks and progress reach the caller
 * through UpdateDialogListener, and the handlers that close the dialog go through release.
 */
package com.landalia.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.soldedex.R;
import com.example.libconfigprogress.ConfigProgress;
import com.example.libconfigprogress.ConfigProgressRing;
import com.example.libconfigprogress.ProgressListener;
import com.landalia.global.MyApp;
import com.landalia.util.CommonUtils;

import java.lang.ref.WeakReference;

public class UpdateDeviceDialog extends BaseDialog {

    /**
     * Callbacks for the caller; onProgress is only called with a value of 100.
     */
    public interface UpdateDialogListener {
        void onDismissed(UpdateDeviceDialog dialog);

        void onNext(UpdateDeviceDialog dialog);

        void onUpdate(UpdateDeviceDialog dialog);

        void onProgress(UpdateDeviceDialog dialog, int progress);

        void onSuccessConfirmed(UpdateDeviceDialog dialog);
    }

    private UpdateDialogListener mListener;

    private TextView mTitleView;

    private RelativeLayout mContentLayout;

    private LinearLayout mControlLayout;

    private TextView mNextText;

    private Button mUpdateButton;

    /**
     * The page last chosen through setState; updateProgress forwards progress only while this is
     * 3.
     */
    private int mMode = 0;

    private String mVersion = "0.0.0.0"; // default version

    // entries separated by '|'
    private String mVersionInfo = "";

    /**
     * Stays null until the download page is first built; updateProgress skips while it is null.
     */
    private ConfigProgressRing mProgressRing = null;

    /**
     * Reset to false each time the download page is entered, and set to true once the ring reports
     * 100.
     */
    private boolean mDownloadDone = false;

    private int mReserved = 0;

    private int mStage = 0; // 0: update button opens the download page, otherwise it closes the dialog

    private Context mContext;

    /**
     * Cleared by release(), so the next getInstance call builds a new dialog bound to the context
     * passed then. Kept weakly, so a dialog left behind by a destroyed Activity is freed with it.
     */
    private static WeakReference<UpdateDeviceDialog> sInstance = new WeakReference<>(null);

    private UpdateDeviceDialog(Context context) {
        this(context, R.style.dialog);
    }

    /**
     * When the held dialog still exists it is returned and the context argument is ignored.
     * Otherwise a dialog is built on this context and only a weak reference is kept, so the caller
     * must hold its own reference to keep the dialog alive.
     */
    public static UpdateDeviceDialog getInstance(Context context)
    {
        UpdateDeviceDialog dialog = sInstance.get();
        if (dialog == null)
        {
            WeakReference<Context> ref = new WeakReference<>(context);
            dialog = new UpdateDeviceDialog(ref.get());
            sInstance = new WeakReference<>(dialog);
        }

        return dialog;
    }

    /**
     * initView sets the layout and shows page 0, so a new dialog starts on the version summary.
     */
    private UpdateDeviceDialog(Context context, int theme) {
        super(context, theme);
        initView(context);
    }

    private void initView(Context context) {
        WeakReference<Context> ctxRef = new WeakReference<>(context);
        mContext = ctxRef.get();

        // create rootview

        setContentView(R.layout.dialog_update_device);

        updateWindowWidth();
        bindViews();
        // Built with the default version until setVersion is called and a later setState redraws
        // the page.
        setState(0);
    }

    private void updateWindowWidth()
    {
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        // The dialog takes 80% of the stored screen width; for example, 1080 pixels gives 864.
        lp.width = (int) (MyApp.screenWidth * 0.8);
        this.getWindow().setAttributes(lp);
    }

    private void bindViews()
    {
        mTitleView = (TextView) findViewById(R.id.tx_update_title);
        mContentLayout = (RelativeLayout) findViewById(R.id.rl_content);
        mControlLayout = (LinearLayout) findViewById(R.id.ll_update_control);

        // A dismissal not made by release (back press or an outside touch) is routed through
        // dismissWithCallback. This fires onDismissed and clears the singleton.
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // release clears sInstance before dismissing, so a dismissal started by release
                // fails this check and onDismissed is not fired a second time.
                if (sInstance.get() == UpdateDeviceDialog.this)
                    dismissWithCallback();
            }
        });
    }

    private void showVersionPage()
    {
        View v = createVersionLayout();

        mContentLayout.removeAllViews();
        mContentLayout.setGravity(Gravity.CENTER);
        mContentLayout.addView(v);
        // 14 dp of padding above the version block and 22 dp below it.
        mContentLayout.setPadding(0, CommonUtils.dip2px(mContext, 14), 0,
                                  CommonUtils.dip2px(mContext, 22));
        // Tapping anywhere in the version summary switches to the notes page, mode 2.
        mContentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 setState(2);
            }
        });

        bindButtons();
    }

    private void showBlankPage()
    {
        mContentLayout.removeAllViews();
        mContentLayout.setGravity(Gravity.CENTER);
        // Removes the summary page's click handler, so tapping the blank page does not open the
        // notes.
        mContentLayout.setOnClickListener(null);

        bindButtons();
    }

    private void showVersionInfoPage()
    {
        View v = createVersionInfoLayout(mVersionInfo);

        mContentLayout.setPadding(0, CommonUtils.dip2px(mContext, 14), 0, 0);

        mContentLayout.removeAllViews();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mContentLayout.addView(v, params);


        bindButtons();
    }

    private void showDownloadPage()
    {
        View v = createDownloadView();
        // Replaces the dialog's whole content, not just the content area. Any later findViewById
        // in bindButtons searches this new view.
        this.setContentView(v);
    }

    private void showSuccessPage()
    {
        View v = createSuccessView();
        this.setContentView(v);
    }

    /**
     * Looked up again after each page is built and null-checked, because findViewById returns null
     * when the current content has no such view.
     */
    private void bindButtons()
    {
        mNextText = (TextView) findViewById(R.id.tx_next);
        mUpdateButton = (Button)findViewById(R.id.btn_update);

        if (mNextText != null)
        {
            mNextText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                    {
                        mListener.onNext(UpdateDeviceDialog.this);
                    }

                    // After onNext, the dialog closes through dismissWithCallback, so onDismissed
                    // also fires.
                    dismissWithCallback();
                }
            });
        }

        if (mUpdateButton != null)
        {
            mUpdateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                    {
                        mListener.onUpdate(UpdateDeviceDialog.this);
                    }

                    // onUpdate fires in both cases. In stage 0 the dialog stays open on the
                    // download page; in any other stage it closes without onDismissed.
                    if (mStage == 0)
                    {
                        setState(3);
                    }
                    else {
                        release();
                    }
                }
            });
        }
    }

    /**
     * Does nothing when mContext is null, and an unknown mode falls back to the version summary.
     * It does not change mMode, so callers that need updateProgress to work go through setState.
     */
    public void showPage(int mode)
    {
        if (!isContextValid())
        {
            return;
        }

        switch (mode)
        {
            case 0: //version display
            {
                showVersionPage();
                break;
            }

            case 1: //empty content
            {
                showBlankPage();
                break;
            }

            case 2: //version detail
            {
                showVersionInfoPage();
                break;
            }

            case 3: //download
            {
                mDownloadDone = false;
                showDownloadPage();
                break;
            }

            case 4: //success
            {
                showSuccessPage();
                break;
            }

            default:
            {
                showVersionPage();
                break;
            }
        }
    }

    public void setState(int mode)
    {
        mMode = mode;
        showPage(mode);
    }

    public void setListener(UpdateDialogListener l)
    {
        mListener = l;
    }

    private View createVersionLayout()
    {
        LinearLayout l = new LinearLayout(mContext);
        l.setOrientation(LinearLayout.VERTICAL);

        l.addView(createVersionTitle());
        l.addView(createIcon());
        l.addView(createVersionTip());

        return l;
    }

    private TextView createVersionTitle()
    {
        TextView tx = new TextView(mContext);

        tx.setText(R.string.version);
        tx.append(mVersion);
        tx.setTextSize(14);
        tx.setTextColor(mContext.getResources().getColor(R.color.text_color_black));
        tx.setGravity(Gravity.CENTER);

        return tx;
    }

    private TextView createVersionTip()
    {
        TextView tx = new TextView(mContext);

        tx.setText(R.string.version_info_tip);
        tx.append(">>");
        tx.setTextSize(12);
        tx.setTextColor(mContext.getResources().getColor(R.color.light_gray));
        tx.setGravity(Gravity.CENTER);

        return tx;
    }

    private ImageView createIcon()
    {
        ImageView iv = new ImageView(mContext);

        iv.setImageResource(R.drawable.device_update_iv);
        iv.setPadding(0, CommonUtils.dip2px(mContext, 28), 0,
                      CommonUtils.dip2px(mContext, 15));

        return iv;
    }

    private View createVersionInfoLayout(String info)
    {
        LinearLayout l = new LinearLayout(mContext);
        l.setOrientation(LinearLayout.VERTICAL);

        TextView tx = createVersionTitle();
        // 19 dp of space separates the version title from the scrolling notes below it.
        tx.setPadding(0, 0, 0, CommonUtils.dip2px(mContext, 19));

        l.addView(tx);
        l.addView(createVersionInfoView(info));
        return l;
    }

    private View createVersionInfoView(String info)
    {
        FixedHeightScrollView sc = new FixedHeightScrollView(mContext);
        sc.setVerticalScrollBarEnabled(false);

        TextView tx = new TextView(mContext);
        tx.setGravity(Gravity.LEFT);
        tx.setTextSize(12.0f);
        tx.setText(R.string.version_info);
        tx.setTextColor(mContext.getResources().getColor(R.color.black));
        tx.append("\n\n");
        // Each '|' becomes a line break, so "Fix A|Fix B" shows as two lines under a blank line
        // after the heading.
        tx.append(info.replace("|", "\n"));

        sc.addView(tx);
        return sc;
    }

    private View createDownloadView()
    {
        View v = View.inflate(mContext, R.layout.layout_update_download, null);

        TextView txCancel = (TextView) v.findViewById(R.id.tx_update_cancel);
        TextView tip = (TextView) v.findViewById(R.id.tx_down_title);

        // Cancelling the download closes the dialog and reports onDismissed.
        txCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWithCallback();
            }
        });

        mProgressRing = (ConfigProgressRing) v.findViewById(R.id.load_update);
        mProgressRing.setProgrssType(1);

        mProgressRing.setProgressListner(new ProgressListener() {

            @Override
            public void onProgressChanged(ConfigProgress progress, int percent) {
                // The flag becomes true only when the ring reports 100 percent. The listener is
                // called only in that case.
                mDownloadDone = percent == 100;

                if (mListener != null && mDownloadDone)
                {
                    mListener.onProgress(UpdateDeviceDialog.this, percent);
                }
            }
        });

        return v;
    }

    private View createSuccessView()
    {
        View v = View.inflate(mContext, R.layout.layout_update_success_tips, null);

        TextView tip = (TextView)v.findViewById(R.id.tx_updatesucess_tips);
        TextView btn = (TextView) v.findViewById(R.id.tx_update_cancel);

        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mListener != null)
                {
                    mListener.onSuccessConfirmed(UpdateDeviceDialog.this);
                }

                // After onSuccessConfirmed the dialog closes through release, so onDismissed is
                // not called.
                release();
            }
        });

        return v;
    }

    /**
     * mContext is cast to Activity, so it must be one, or a ClassCastException is thrown. When
     * that Activity is finishing, the page is still set but only a log line is written and the
     * dialog is not shown.
     */
    public void showUpdatePrompt()
    {
        if (!isContextValid())
        {
            return;
        }

        setState(0);

        if (!((Activity)mContext).isFinishing())
            show();
        else
            com.debug.log.LogUtil.log("showDialog  error");
    }

    public void showEmptyPrompt()
    {
        if (!isContextValid())
        {
            return;
        }

        // Same as showUpdatePrompt, but opens on the blank page.
        setState(1);

        if (!((Activity)mContext).isFinishing())
            show();
        else
            com.debug.log.LogUtil.log("showDialog  error");
    }

    public void showInfoPrompt() {
        if (!isContextValid()) {
            return;
        }

        // Same as showUpdatePrompt, but opens directly on the version notes.
        setState(2);

        if (!((Activity)mContext).isFinishing())
            show();
        else
            com.debug.log.LogUtil.log("showDialog  error");
    }

    /**
     * Reports onDismissed first, then clears the shared instance and closes the dialog.
     */
    public void dismissWithCallback()
    {
        if (mListener != null)
        {
            mListener.onDismissed(this);
        }

        release();
    }

    public void release()
    {
        sInstance.clear();
        dismiss();
    }

    public void setVersion(String version)
    {
        mVersion = version;
    }

    public void setVersionInfo(String info)
    {
        mVersionInfo = info;
    }

    /**
     * Forwards progress only while the download page is current and its ring exists. Calls made in
     * any other mode are dropped, and reserved is passed through unchanged.
     */
    public void updateProgress(int progress, int reserved)
    {
        if (mMode != 3 || mProgressRing == null)
		{
			return;
		}

        mProgressRing.updateProgress(progress, reserved);
    }

    private boolean isContextValid() {
        return mContext != null;
    }

    public void setStage(int stage) {
        this.mStage = stage;
    }

    public void setTitleText(String text)
    {
        if (mTitleView != null)
        {
            mTitleView.setText(text);
        }
    }

    private class FixedHeightScrollView extends ScrollView
    {
        public FixedHeightScrollView(Context context)
        {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // Limits the notes to at most 200 dp, converted to pixels by CommonUtils.dip2px.
            // Shorter text keeps its own height, and longer text scrolls inside that limit.
            final int maxHeight = 200;
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    CommonUtils.dip2px(super.getContext(), maxHeight),
                    MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
