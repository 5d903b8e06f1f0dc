/*
 * Shows a dialog with five wheels for year, month, day, hour and minute, starting at the current
 * time, and returns the picked values as one formatted string. initViews fills each wheel with a
 * numeric range and tags it with a mark from 1 to 5. One shared change listener uses that mark to
 * tell which wheel moved and rewrites the title with a preview. The year, month and day wheels
 * also share a scroll listener that resizes the day range to the chosen month's length. The
 * confirm button formats the five current indexes and hands the result to the listener set by
 * setCallback.
 */
package com.landalia.widget;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.adapter.NumericWheelAdapter;
import com.landalia.util.CommonUtils;
import com.landalia.wheel.widget.OnWheelChangedListener;
import com.landalia.wheel.widget.OnWheelScrollListener;
import com.landalia.wheel.widget.WheelView;

import java.util.Calendar;

public class DateTimePickerDialog extends BaseDialog {
    private Context mContext;
    private TextView mTitleText;
    private WheelView mYearWheel;
    private WheelView mMonthWheel;
    private WheelView mDayWheel;
    private WheelView mHourWheel;
    private WheelView mMinuteWheel;
    private Button mConfirmButton;

    /**
     * Receives the confirmed time; stays null until setCallback is called, and while null the
     * confirm button does nothing.
     */
    private OnTimeSelectedListener mCallback;

    public DateTimePickerDialog(Context context, String title){
        super(context);
        mContext = context;
        // The layout must be set before initViews, because initViews looks up every view in it;
        // the title is set afterwards because mTitleText is assigned inside initViews.
        setContentView(R.layout.dialog_choose_device_time);
        initViews();
        mTitleText.setText(title);
    }

    public void setCallback(OnTimeSelectedListener callback){
        mCallback = callback;
    }

    /**
     * Turns each calendar field into a wheel index: the year minus 2010, the month and day minus
     * one, and the hour and minute as they are. For example, 15 March 2024 at 14:05 gives indexes
     * 14, 2, 14, 14 and 5.
     */
    public void setToCurrentTime(){
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        mYearWheel.setCurrentItem(year - 2010);
        int month = calendar.get(Calendar.MONTH) + 1;
        mMonthWheel.setCurrentItem(month - 1);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        mDayWheel.setCurrentItem(day - 1);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        mHourWheel.setCurrentItem(hour);
        int minute = calendar.get(Calendar.MINUTE);
        mMinuteWheel.setCurrentItem(minute);
    }

    private void initViews(){
        // Dims whatever is behind the dialog to half strength.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount=0.5f;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);


        mTitleText = (TextView) findViewById(R.id.time_title);

        Calendar calendar = Calendar.getInstance();
        int curYear = calendar.get(Calendar.YEAR);
        mYearWheel = (WheelView) findViewById(R.id.date_year);
        // The wheel index is the year minus 2010, so 2024 is item 14 and 2036 is the last item.
        mYearWheel.setViewAdapter(new NumericWheelAdapter(mContext, 2010, 2036));
        mYearWheel.setCurrentItem(curYear - 2010);
        mYearWheel.addScrollingListener(mScrollListener);
        mYearWheel.setCyclic(true);
        // Marks 1 to 5 are what mChangeListener switches on to know which field newValue belongs
        // to.
        mYearWheel.setMark(1);
        mYearWheel.addChangingListener(mChangeListener);

        int curMonth = calendar.get(Calendar.MONTH) + 1;
        mMonthWheel = (WheelView) findViewById(R.id.date_month);
        mMonthWheel.setViewAdapter(new NumericWheelAdapter(mContext, 1, 12));
        mMonthWheel.setCurrentItem(curMonth - 1);
        mMonthWheel.addScrollingListener(mScrollListener);
        mMonthWheel.setCyclic(true);
        mMonthWheel.setMark(2);
        mMonthWheel.addChangingListener(mChangeListener);

        int curDay = calendar.get(Calendar.DAY_OF_MONTH);
        mDayWheel = (WheelView) findViewById(R.id.date_day);
        mDayWheel.setViewAdapter(new NumericWheelAdapter(mContext, 1, 31));
        mDayWheel.setCurrentItem(curDay - 1);
        mDayWheel.addScrollingListener(mScrollListener);
        mDayWheel.setCyclic(true);
        mDayWheel.setMark(3);
        mDayWheel.addChangingListener(mChangeListener);

        // The hour and minute wheels get no scroll listener, so only scrolling the year, month or
        // day wheel runs updateDayCount.
        int curHour = calendar.get(Calendar.HOUR_OF_DAY);
        mHourWheel = (WheelView) findViewById(R.id.date_hour);
        mHourWheel.setViewAdapter(new NumericWheelAdapter(mContext, 0, 23));
        mHourWheel.setCurrentItem(curHour);
        mHourWheel.setCyclic(true);
        mHourWheel.setMark(4);
        mHourWheel.addChangingListener(mChangeListener);

        int curMinute = calendar.get(Calendar.MINUTE);
        mMinuteWheel = (WheelView) findViewById(R.id.date_minute);
        mMinuteWheel.setViewAdapter(new NumericWheelAdapter(mContext, 0, 59));
        mMinuteWheel.setCurrentItem(curMinute);
        mMinuteWheel.setCyclic(true);
        mMinuteWheel.setMark(5);
        mMinuteWheel.addChangingListener(mChangeListener);

        mConfirmButton = (Button) findViewById(R.id.choose_btn);
        mConfirmButton.setOnClickListener(mConfirmClickListener);

        // Back or a tap outside closes the dialog without calling the callback.
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    private View.OnClickListener mConfirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCallback != null){
                // Index 0 is 2010, so the year index plus 10 equals the year minus 2000: index 14
                // gives 24 for 2024. Month and day indexes are raised by one, and hour and minute
                // are passed unchanged.
                String remindTime = CommonUtils.formatDateTime(mYearWheel.getCurrentItem()+10,
                        mMonthWheel.getCurrentItem()+1, mDayWheel.getCurrentItem()+1,
                        mHourWheel.getCurrentItem(), mMinuteWheel.getCurrentItem());
                mCallback.onTimeSelected(remindTime);
            }
        }
    };

    private OnWheelScrollListener mScrollListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {
            updateDayCount();
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            updateDayCount();
        }
    };

    private OnWheelChangedListener mChangeListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            String remindTime = "";
            // The moved wheel's value comes from newValue and the other four from their current
            // items. A mark outside 1 to 5 leaves remindTime empty, which clears the title.
            switch (wheel.getMark()){
                case 1:
                    remindTime = CommonUtils.formatDateTime(newValue+10,
                            mMonthWheel.getCurrentItem()+1, mDayWheel.getCurrentItem()+1,
                            mHourWheel.getCurrentItem(), mMinuteWheel.getCurrentItem());
                    break;
                case 2:
                    remindTime = CommonUtils.formatDateTime(mYearWheel.getCurrentItem()+10,
                            newValue+1, mDayWheel.getCurrentItem()+1,
                            mHourWheel.getCurrentItem(), mMinuteWheel.getCurrentItem());
                    break;
                case 3:
                    remindTime = CommonUtils.formatDateTime(mYearWheel.getCurrentItem()+10,
                            mMonthWheel.getCurrentItem()+1, newValue+1,
                            mHourWheel.getCurrentItem(), mMinuteWheel.getCurrentItem());
                    break;
                case 4:
                    remindTime = CommonUtils.formatDateTime(mYearWheel.getCurrentItem()+10,
                            mMonthWheel.getCurrentItem()+1, mDayWheel.getCurrentItem()+1,
                            newValue, mMinuteWheel.getCurrentItem());
                    break;
                case 5:
                    remindTime = CommonUtils.formatDateTime(mYearWheel.getCurrentItem()+10,
                            mMonthWheel.getCurrentItem()+1, mDayWheel.getCurrentItem()+1,
                            mHourWheel.getCurrentItem(), newValue);
                    break;
            }
            mTitleText.setText(remindTime);
        }
    };

    /**
     * Rebuilds the day wheel's adapter for the selected month: 31 days for months 1, 3, 5, 7, 8,
     * 10 and 12, 28 or 29 for February, and 30 for the rest. When the selected day index lies past
     * the new last day, the wheel is scrolled before the adapter is swapped.
     */
    private void updateDayCount(){
        int currentYear = mYearWheel.getCurrentItem() + 2010;
        int currentMonth = mMonthWheel.getCurrentItem() + 1;
        boolean isLeap = false;
        switch (currentMonth){
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                mDayWheel.setViewAdapter(new NumericWheelAdapter(mContext, 1, 31));
                break;
            case 2:
                // Gregorian leap rule: a century year is leap only when divisible by 400, and any
                // other year when divisible by 4. So 2000 and 2024 are leap years and 2100 is not.
                if (currentYear % 100 == 0){
                    if (currentYear % 400 == 0)
                        isLeap = true;
                } else {
                    if (currentYear % 4 == 0)
                        isLeap = true;
                }
                if (isLeap){
                    // Index 28 is day 29, so an index above 28 means day 30 or 31, which a 29-day
                    // February lacks.
                    if (mDayWheel.getCurrentItem() > 28){
                        mDayWheel.scroll(30, 2000);
                    }
                    mDayWheel.setViewAdapter(new NumericWheelAdapter(mContext, 1, 29));
                } else {
                    // Index 27 is day 28; anything above it does not exist in a 28-day February.
                    if (mDayWheel.getCurrentItem() > 27){
                        mDayWheel.scroll(30, 2000);
                    }
                    mDayWheel.setViewAdapter(new NumericWheelAdapter(mContext, 1, 28));
                }
                break;
            default:
                // Index 29 is day 30, so only day 31 exceeds a 30-day month.
                if (mDayWheel.getCurrentItem() > 29){
                    mDayWheel.scroll(30, 2000);
                }
                mDayWheel.setViewAdapter(new NumericWheelAdapter(mContext, 1, 30));
                break;
        }

    }

    /**
     * Called with the string that CommonUtils.formatDateTime builds from the five wheels.
     */
    public interface OnTimeSelectedListener{
        void onTimeSelected(String timeStr);
    }

}
