package com.landalia.global;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.soldedex.R;
import com.landalia.activity.MainActivity;

/**
 * The application: the app-wide context, the screen width, the signed-in account and device list
 * loaded at start, the network type, the sign-out on a session error and the app-update download
 * notification.
 */
public class MyApp extends Application {

    public static MyApp app;

    /**
     * Screen width in px.
     */
    public static int screenWidth;

    private static final String DOWNLOAD_CHANNEL = "download";
    private static final int DOWNLOAD_NOTIFY_ID = 1;

    /**
     * A session error (the cloud refused the session) signs the account out and opens home, which
     * then offers the sign-in.
     */
    private BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AccountManager.getInstance().setActiveAccount(app, null);
            ContactCache.refreshAll();
            Intent home = new Intent(app, MainActivity.class);
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(home);
        }
    };

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNetworkType();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        AccountManager.getInstance().restore(this);
        ContactCache.load(this);
        registerReceiver(sessionReceiver, new IntentFilter("com.soldedex.SESSION_ID_ERROR"));
        updateNetworkType();
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        P2PBroadcastBridge.install(this);
        AlarmRecorder.register(this);
    }

    /**
     * Sets AppConstants.networkType from the active network and tells of a change with
     * com.soldedex.NET_WORK_TYPE_CHANGE.
     */
    void updateNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        AppConstants.NetworkType type;
        if (info == null || !info.isConnected()) {
            type = AppConstants.NetworkType.NETWORK_NONE;
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            type = AppConstants.NetworkType.NETWORK_WIFI;
        } else {
            type = AppConstants.NetworkType.NETWORK_MOBILE;
        }
        if (type != AppConstants.networkType) {
            AppConstants.networkType = type;
            Intent intent = new Intent("com.soldedex.NET_WORK_TYPE_CHANGE");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    }

    /**
     * Shows the app-update download in the notification bar.
     *
     * @param what  17 progress, 19 failed
     * @param value the progress in percent
     */
    public void updateDownloadState(int what, int value) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(DOWNLOAD_CHANNEL,
                    getString(R.string.shell_download_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, DOWNLOAD_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        if (what == 17) {
            builder.setContentTitle(getString(R.string.shell_downloading))
                    .setProgress(100, value, false)
                    .setOngoing(true);
        } else {
            builder.setContentTitle(getString(R.string.shell_download_failed));
        }
        manager.notify(DOWNLOAD_NOTIFY_ID, builder.build());
    }

    /**
     * Removes the download notification.
     */
    public void resetDownloadState() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(DOWNLOAD_NOTIFY_ID);
    }
}
