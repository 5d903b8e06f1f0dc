package com.landalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.landalia.activity.ConfigurationDeviceActivity;
import com.landalia.activity.LocalDeviceListActivity;
import com.landalia.activity.MainActivity;
import com.landalia.data.Contact;
import com.p2p.core.P2PManager;
import com.soldedex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The LAN device list from home: the devices the stand-in answers the search with, kept for the
 * next opening, and a tap on one leads on to binding it.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDeviceListTest extends TestSupport {

    @Test
    public void searchListsLanDevicesKeepsThemAndATapLeadsToBinding() throws Exception {
        signIn("album-union");
        P2PManager.getInstance().putDevice("1000007", "127.0.0.1", null);
        MainActivity home = home();
        click(home, R.id.btn_local_devices);
        LocalDeviceListActivity lan = startNext(LocalDeviceListActivity.class);

        click(lan, R.id.iv_refresh);
        assertTrue(texts(lan).contains("1000007"));
        assertTrue(texts(lan).contains("127.0.0.1"));

        // opened again, it shows the devices of the last search at once
        LocalDeviceListActivity again = Robolectric.buildActivity(LocalDeviceListActivity.class).setup().get();
        assertTrue(texts(again).contains("1000007"));

        ListView list = (ListView) again.findViewById(R.id.list_local_device);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("1000007")) list.getChildAt(i).performClick();
        }
        Intent bind = nextStarted(ConfigurationDeviceActivity.class);
        assertEquals("1000007", ((Contact) bind.getSerializableExtra("contact")).contactId);
        assertEquals("127.0.0.1", bind.getStringExtra("ipAddress"));
    }
}
