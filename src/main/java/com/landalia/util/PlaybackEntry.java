package com.landalia.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.landalia.NVRPlaybackListActivity;
import com.landalia.data.Contact;
import com.p2p.core.P2PManager;
import com.soldedex.R;

import java.util.ArrayList;

/**
 * A device's playback entry (home device list, device settings). An NVR opens its channel list.
 * Any other device is asked for its recordings; the playback PlayerNavigator picks then starts with
 * the first one and the whole list ("playbacklist"). No recordings or a refused password: a toast.
 */
public class PlaybackEntry {

    /** Device type of an NVR (contactType; 5 is a doorbell, 7 a camera). */
    public static final int TYPE_NVR = 8;

    public static void open(final Context context, final Contact contact) {
        if (contact.contactType == TYPE_NVR) {
            context.startActivity(new Intent(context, NVRPlaybackListActivity.class).putExtra("contact", contact));
            return;
        }
        IntentFilter filter = new IntentFilter("com.soldedex.RET_GET_RECORD_FILES");
        filter.addAction("com.soldedex.ACK_RET_GET_RECORD_FILES");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent answer) {
                if (!contact.contactId.equals(answer.getStringExtra("deviceId"))) {
                    return;
                }
                context.unregisterReceiver(this);
                ArrayList<String> files = answer.getStringArrayListExtra("files");
                if (files == null) {
                    ToastUtil.show(context, R.string.password_error);
                } else if (files.isEmpty()) {
                    ToastUtil.show(context, R.string.shell_no_recordings);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("contact", contact);
                    intent.putStringArrayListExtra("playbacklist", files);
                    intent.putExtra("currentFile", 0);
                    intent.putExtra("currentFileName", files.get(0));
                    PlayerNavigator.getInstance().resolvePlayBackIntent(context, contact, intent);
                    context.startActivity(intent);
                }
            }
        }, filter);
        P2PManager.getInstance().getRecordFiles(contact.contactId, contact.getPassword());
    }
}
