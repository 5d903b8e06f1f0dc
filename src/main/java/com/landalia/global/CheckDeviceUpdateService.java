package com.landalia.global;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.landalia.data.PreferenceStore;

public class CheckDeviceUpdateService extends IntentService {
	public static void startCheck(Context context, String[] contactIds){
		Intent intent = new Intent(context, CheckDeviceUpdateService.class);
		intent.setAction("ACTION_CHECKDEVICEUPDATE");
		intent.putExtra("contactIDs", contactIds);
		context.startService(intent);
	}

	public CheckDeviceUpdateService() {
		this("chechdeviceupdate");
	}

	public CheckDeviceUpdateService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Null when the intent was not built by startCheck, since the array extra is then absent.
		String[] contactIds = intent.getStringArrayExtra("contactIDs");
		try {
			// Waits 40 seconds (40 * 1000 ms) on the worker thread; an interrupt cuts the wait
			// short but the check below still runs.
			Thread.sleep(40 * 1000);
		} catch(InterruptedException e) {
			e.printStackTrace();
		}
		ContactCache.getInstance().checkUpdate(contactIds);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Keeps each device's answer to the check (com.soldedex.RET_CHECK_DEVICE_UPDATE, declared in
	 * the manifest, since the answers come after this service has stopped) as its update info:
	 * "current|newest" firmware version when it has a newer one, "" otherwise.
	 */
	public static class ResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			byte[] data = intent.getByteArrayExtra("data");
			String info = intent.getIntExtra("result", 0) == 1 && data != null ? new String(data) : "";
			PreferenceStore.getInstance().setDeviceVersionUpdateInfo(context,
					intent.getStringExtra("deviceId"), info);
		}
	}
}
