/*
 * Opens a device's settings, opens the date-time dialog, works its five wheels, confirms, and
 * reads the time that the settings screen then shows. turn scrolls a wheel and advances the main
 * looper so the scroll can end and the linked wheels can update. days finds out how many days the
 * day wheel offers by probing it.
 */
package com.landalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.landalia.activity.MainControlActivity;
import com.landalia.wheel.widget.WheelView;
import com.landalia.widget.DateTimePickerDialog;
import com.p2p.core.P2PManager;
import com.soldedex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The date-time dialog of a device's settings: its wheels follow the days of each month and leap
 * years, and the chosen time goes to the device.
 */
@RunWith(RobolectricTestRunner.class)
public class DateTimePickerTest extends TestSupport {

    private static void turn(WheelView wheel, int items) {
        wheel.scroll(items, 200);
        // Three seconds of looper time is well past the 200 ms scroll. The animation has ended and
        // the change listeners have run before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** The number of days the day wheel offers: a cyclic wheel wraps at that count. */
    private static int days(WheelView day) {
        int current = day.getCurrentItem();
        // The probe starts at 28, the shortest month. On a cyclic wheel of n items, setting index
        // n wraps, so the first index that reads back differently is the count. For February 2023,
        // setting 28 reads back another index, so the result is 28. The loop stops at 32 at most,
        // and the wheel is put back on its item afterwards.
        int n = 28;
        while (n < 32) {
            day.setCurrentItem(n);
            if (day.getCurrentItem() != n) break;
            n++;
        }
        day.setCurrentItem(current);
        return n;
    }

    @Test
    public void deviceTimeIsChosenOnWheelsThatFollowTheMonth() throws Exception {
        signIn("album-union");
        store(contact("1000001", "Porch", "1"));
        P2PManager.getInstance().putDevice("1000001", null, "1");
        MainControlActivity settings = deviceSettings();
        click(settings, R.id.btn_ctl_time);
        DateTimePickerDialog dialog = (DateTimePickerDialog) ShadowDialog.getLatestDialog();
        WheelView year = (WheelView) dialog.findViewById(R.id.date_year);
        WheelView month = (WheelView) dialog.findViewById(R.id.date_month);
        WheelView day = (WheelView) dialog.findViewById(R.id.date_day);
        WheelView hour = (WheelView) dialog.findViewById(R.id.date_hour);
        WheelView minute = (WheelView) dialog.findViewById(R.id.date_minute);

        // 31 January 2023, then the month wheel turned to February: 28 days
        year.setCurrentItem(2023 - 2010);
        // Year index 13 is 2023 because the year wheel starts at 2010. Day index 30 is the 31st.
        month.setCurrentItem(0);
        day.setCurrentItem(30);
        turn(month, 1);
        assertEquals(1, month.getCurrentItem());
        assertEquals(28, days(day));
        // 31 February does not exist, so the day wheel moves to a day within the 28.
        assertTrue(day.getCurrentItem() < 28);

        // One step on the year wheel gives 2024, a leap year, so February has 29 days. Two steps
        // on the month wheel then reach April, with 30.
        turn(year, 1);
        assertEquals(29, days(day));
        turn(month, 2);
        assertEquals(30, days(day));

        // Wheel indexes are 0-based only for the day, so these are the 15th, 10 o'clock and minute
        // 5. The title reads "2024-04-15 10:05".
        day.setCurrentItem(14);
        hour.setCurrentItem(10);
        minute.setCurrentItem(5);
        assertEquals("2024-04-15 10:05", ((TextView) dialog.findViewById(R.id.time_title)).getText().toString());
        // Confirming closes the dialog. The settings screen then shows the same time text as the
        // dialog's title.
        dialog.findViewById(R.id.choose_btn).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("2024-04-15 10:05", ((TextView) settings.findViewById(R.id.tv_device_time)).getText().toString());
    }
}
