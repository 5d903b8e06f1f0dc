/*
 * Shows a full-width popup with one or two lock images, labelled with strings read from
 * PreferenceStore under a key built from lockId. mode 0 shows only the first lock, and any other
 * mode shows both. A tap on an image or a long press on a lock's row becomes an index that is
 * passed to the OnLockListener. The index is 0 for the first lock in mode 0, 1 for it in mode 1,
 * and 2 for the second lock. playUnlockAnimation switches the chosen image to lock_open for one
 * second, then back to lock_close, and both images ignore taps meanwhile.
 */
package com.landalia.widget;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.data.PreferenceStore;

/**
 * 门锁弹窗
 *
 */
public class LockPopup extends BasePopWindow implements View.OnClickListener, View.OnLongClickListener {
    private LayoutInflater inflater;
    private View contentView;
    private Context context;
    private OnLockListener listener;
    private LinearLayout lockOneLayout;
    private LinearLayout lockTwoLayout;
    private ImageView imgLockOne;
    private ImageView imgLockTwo;
    private TextView txLockOne;
    private TextView txLockTwo;
    private String lockId;

    /**
     * Read by bindViews and by both click handlers; only 0 and 1 give the first lock a real index.
     */
    private int mode = 0;

    /**
     * @param mode    0 --> 单门锁    1 ：双门锁
     */
    public LockPopup(Context context, AttributeSet attrs, int height, int mode, String lockId) {
        super(context, attrs, height);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.popwin_lock, null);
        // The popup's width always fills the parent.
        setHeight(height);
        this.context = context;
        this.lockId = lockId;
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        this.mode = mode;
        bindViews(contentView);
    }

    private void bindViews(View view) {
        lockOneLayout = (LinearLayout) view.findViewById(R.id.ll_lock_one);
        lockTwoLayout = (LinearLayout) view.findViewById(R.id.ll_lock_two);
        imgLockOne = (ImageView) view.findViewById(R.id.img_lock_one);
        imgLockTwo = (ImageView) view.findViewById(R.id.img_lock_two);
        txLockOne = (TextView) view.findViewById(R.id.tx_lock_one);
        txLockTwo = (TextView) view.findViewById(R.id.tx_lock_two);
        String lock0 = PreferenceStore.getInstance().getString(context, "lock" + lockId, "0");
        String lock1 = PreferenceStore.getInstance().getString(context, "lock" + lockId, "1");
        String lock2 = PreferenceStore.getInstance().getString(context, "lock" + lockId, "2");
        if (mode == 0) {
            lockOneLayout.setVisibility(View.VISIBLE);
            lockTwoLayout.setVisibility(View.GONE);
            // In single mode the first label uses lock0 and in double mode lock1; the second label
            // always uses lock2, even when its row is hidden. An empty value leaves the label's
            // layout text in place.
            if (!TextUtils.isEmpty(lock0)) {
                txLockOne.setText(lock0);
            }
        } else {
            lockOneLayout.setVisibility(View.VISIBLE);
            lockTwoLayout.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(lock1)) {
                txLockOne.setText(lock1);
            }
        }
        if (!TextUtils.isEmpty(lock2)) {
            txLockTwo.setText(lock2);
        }
        imgLockOne.setOnClickListener(this);
        imgLockTwo.setOnClickListener(this);
        lockOneLayout.setOnLongClickListener(this);
        lockTwoLayout.setOnLongClickListener(this);
    }


    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Stays -1 for the first image when mode is neither 0 nor 1, and for any view other
            // than the two images.
            int index = -1;
            if (v.getId() == R.id.img_lock_one) {
                if (mode == 0) {
                    index = 0;
                } else if (mode == 1) {
                    index = 1;
                }
            } else if (v.getId() == R.id.img_lock_two) {
                index = 2;
            }
            // The cast holds because only the two ImageViews are registered with this handler.
            listener.onImageClick((ImageView) v, index);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (listener != null) {
            // textView stays null and index stays -1 for any view other than the two rows.
            TextView textView = null;
            int index = -1;
            if (v.getId() == R.id.ll_lock_one) {
                if (mode == 0) {
                    index = 0;
                } else if (mode == 1) {
                    index = 1;
                }
                textView = txLockOne;
            } else if (v.getId() == R.id.ll_lock_two) {
                index = 2;
                textView = txLockTwo;
            }
            listener.onTextLongClick(textView, index);
        }
        // Always reports the long press as handled, even when no listener is set.
        return true;
    }

    /**
     * Index 0 (single mode) or 1 opens the first image; any other index opens the second.
     */
    public void playUnlockAnimation(int index) {
        if (index == 0 || index == 1) {
            imgLockOne.setImageResource(R.drawable.lock_open);
            // Both images stop taking taps, so no second unlock starts while the open image shows.
            imgLockOne.setClickable(false);
            imgLockTwo.setClickable(false);
            // The Handler binds to the calling thread's Looper, so this must be called from a
            // thread that has one, normally the UI thread. After 1000 ms the image closes and both
            // images become clickable again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    imgLockOne.setImageResource(R.drawable.lock_close);
                    imgLockOne.setClickable(true);
                    imgLockTwo.setClickable(true);
                }
            }, 1000L);
        } else {
            imgLockTwo.setImageResource(R.drawable.lock_open);
            imgLockTwo.setClickable(false);
            imgLockOne.setClickable(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    imgLockTwo.setImageResource(R.drawable.lock_close);
                    imgLockTwo.setClickable(true);
                    imgLockOne.setClickable(true);
                }
            }, 1000L);
        }
    }

    public void setListener(OnLockListener listener) {
        this.listener = listener;
    }

    public interface OnLockListener {
        void onImageClick(ImageView img, int index);

        void onTextLongClick(TextView txt, int index);

    }
}
