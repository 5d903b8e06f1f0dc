/*
 * Drives the alarm tab from start to finish. It signs in, stores one device, opens the home screen
 * on the alarm tab, raises alarms through the P2P manager, then reads back the list, the
 * empty-state view and the database. The order matters: the empty view is checked before any alarm
 * is raised, and the paging step needs more than 50 records. The clear is checked against storage
 * as well as against the list's adapter.
 */
package com.landalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.landalia.activity.MainActivity;
import com.landalia.data.ContactDao;
import com.landalia.fragment.KeyboardFrag;
import com.landalia.global.AppConstants;
import com.p2p.core.P2PManager;
import com.soldedex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The alarm-record tab over alarms that the device stand-in raises: kept in the database, listed
 * 50 a page with the area names, paged on scrolling, cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmRecordTest extends TestSupport {

    @Test
    public void deviceAlarmsAreStoredListedPagedAndCleared() throws Exception {
        signIn("album-union");
        store(contact("1000001", "Porch", "1"));
        // The id is known to the database, with its name Porch, and also to the P2P manager that
        // raises the alarms. The listed row is expected to carry that stored name.
        P2PManager.getInstance().putDevice("1000001", null, "1");
        MainActivity home = home();
        click(home, R.id.btn_tab_alarm);
        assertEquals(View.VISIBLE, home.findViewById(R.id.l_no_alarm_record).getVisibility());

        // a sensor alarm of group 2, item 3: area 3 + 1 + 8
        P2PManager.getInstance().raiseAlarm("1000001", 1, 2, 3);
        idle();
        List<String> texts = texts(home.findViewById(R.id.list_allarm));
        assertTrue(texts.toString(), texts.contains("Porch") && texts.contains("Area 12"));
        assertEquals(View.GONE, home.findViewById(R.id.l_no_alarm_record).getVisibility());

        // Together with the first alarm these make 51 records, one more than a page. So the first
        // load shows exactly 50 and leaves one for the next page.
        for (int i = 0; i < 50; i++) {
            P2PManager.getInstance().raiseAlarm("1000001", 2, 0, 0);
        }
        idle();
        ListView list = (ListView) home.findViewById(R.id.list_allarm);
        assertEquals(50, list.getAdapter().getCount());

        // scrolled to the end, the next page comes
        KeyboardFrag frag = null;
        // KeyboardFrag is the fragment shown on the alarm tab, and it is the list's scroll
        // listener here. It is found by its type among the activity's fragments.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof KeyboardFrag) frag = (KeyboardFrag) f;
        }
        // Selecting the last loaded row (index 49) and then reporting an idle scroll state by hand
        // stands for scrolling to the end. The callback is called directly, not set off by a real
        // fling.
        list.setSelection(49);
        idle();
        frag.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // This is the first page's 50 rows plus the single record that was left over.
        assertEquals(51, list.getAdapter().getCount());

        click(home, R.id.clear);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm2_confirm).performClick();
        idle();
        // The records are read back straight from the database, so the clear is proved on storage
        // and not only on the adapter.
        assertEquals(0, ContactDao.findAlarmRecords(app, AppConstants.accountId, new int[]{0, 50}).size());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.l_no_alarm_record).getVisibility());
        // With nothing left, the clear button itself is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.clear).getVisibility());
    }
}
