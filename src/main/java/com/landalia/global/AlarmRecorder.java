package com.landalia.global;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.landalia.data.AlarmRecord;
import com.landalia.data.ContactDao;

/**
 * Keeps every device alarm (com.soldedex.MONITOR_NEWDEVICEALARMING) in the alarm-record table of
 * the signed-in account, then tells the alarm list: REFRESH_ALARM_MESSAGE for a pushed alarm
 * message (messagetype 1), REFRESH_ALARM_RECORD for an alarm from the device.
 */
public class AlarmRecorder extends BroadcastReceiver {

    public static void register(Context context) {
        context.registerReceiver(new AlarmRecorder(), new IntentFilter("com.soldedex.MONITOR_NEWDEVICEALARMING"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int messageType = intent.getIntExtra("messagetype", 2);
        AlarmRecord record = new AlarmRecord();
        record.deviceId = intent.getStringExtra(messageType == 1 ? "alarm_id" : "contactId");
        record.alarmType = intent.getIntExtra("alarm_type", 0);
        record.group = intent.getIntExtra("group", 0);
        record.item = intent.getIntExtra("item", 0);
        record.alarmTime = System.currentTimeMillis();
        ContactDao.insertAlarmRecord(context, AppConstants.accountId, record);
        Intent refresh = new Intent(messageType == 1 ? "com.soldedex.REFRESH_ALARM_MESSAGE" : "com.soldedex.REFRESH_ALARM_RECORD");
        refresh.setPackage(context.getPackageName());
        context.sendBroadcast(refresh);
    }
}
