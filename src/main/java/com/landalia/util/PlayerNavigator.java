/*
 * A single shared instance chooses which Activity an Intent opens for live view or playback.
 * Panorama contacts go to the panorama screens only when P2PUtils reports panorama support. All
 * other cases go to the standard screens.
 */
package com.landalia.util;

import android.content.Context;
import android.content.Intent;

import com.landalia.MonitorActivity;
import com.landalia.PanoramaActivity;
import com.landalia.PanormaPlayBackActivity;
import com.landalia.PlayBackActivity;
import com.landalia.data.Contact;
import com.p2p.core.utils.P2PUtils;

public class PlayerNavigator {

    private PlayerNavigator() {
    }

    private static class SingletonHolder {
        /**
         * The instance is created when getInstance first loads the holder class.
         */
        private static final PlayerNavigator INSTANCE = new PlayerNavigator();
    }

    public final static PlayerNavigator getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void resolveMonitorIntent(Context context, Contact contact, Intent intent) {
        // If any argument is null, the intent is left unchanged and no target class is set.
        if (context == null || contact == null || intent == null) {
            return;
        }
        if(contact.isPanorama() && P2PUtils.isPanoramaSupported()) {
            intent.setClass(context, PanoramaActivity.class);
        }else{
            intent.setClass(context, MonitorActivity.class);
        }
    }

    public void resolvePlayBackIntent(Context context, Contact contact, Intent intent) {
        if (context == null || contact == null || intent == null) {
            return;
        }
        if(contact.isPanorama() && P2PUtils.isPanoramaSupported()) {
            intent.setClass(context, PanormaPlayBackActivity.class);
        }else{
            intent.setClass(context, PlayBackActivity.class);
        }
    }
}
