package com.landalia.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldedex.R;

/**
 * The bar over the top of the video: a back button (landscape only), the number of people
 * watching and the bit rate.
 */
public class MonitorTitleView extends RelativeLayout {
    private final ImageView backButton;
    private final TextView watchNumberText;
    private final TextView bitRateText;
    private TitleBackListener backListener;

    public MonitorTitleView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundResource(R.color.overlay_bg);
        backButton = new ImageView(context);
        backButton.setImageResource(R.drawable.live_ic_back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backListener != null) {
                    backListener.onBack();
                }
            }
        });
        LayoutParams backParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        backParams.addRule(ALIGN_PARENT_LEFT);
        backParams.addRule(CENTER_VERTICAL);
        addView(backButton, backParams);

        bitRateText = newText(context);
        LayoutParams rateParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rateParams.addRule(CENTER_IN_PARENT);
        addView(bitRateText, rateParams);

        watchNumberText = newText(context);
        watchNumberText.setVisibility(GONE);
        LayoutParams numberParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        numberParams.addRule(ALIGN_PARENT_RIGHT);
        numberParams.addRule(CENTER_VERTICAL);
        addView(watchNumberText, numberParams);
        setOrientation(1);
    }

    private TextView newText(Context context) {
        TextView text = new TextView(context);
        text.setTextColor(getResources().getColor(R.color.overlay_text));
        return text;
    }

    public void setBackClickListener(TitleBackListener listener) {
        this.backListener = listener;
    }

    /**
     * The count is shown only when show is true.
     */
    public void setWatchNumber(int number, boolean show) {
        watchNumberText.setText(getResources().getString(R.string.monitor_watch_number, number));
        watchNumberText.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * 1 portrait: the page has its own title with a back button, so this one hides its own.
     * 0 landscape: the back button returns to portrait.
     */
    public void setOrientation(int orientation) {
        backButton.setVisibility(orientation == 1 ? GONE : VISIBLE);
    }

    /**
     * The bit rate in KB/s.
     */
    public void setBitRate(int bitRate) {
        bitRateText.setText(getResources().getString(R.string.monitor_bit_rate, bitRate));
    }

    public interface TitleBackListener {
        void onBack();
    }
}
