/*
 * Offers a newer app build through one update dialog, downloads the package on a worker thread,
 * and hands the finished file to the system installer. showUpdateDialog stores the caller's
 * context and builds the dialog. Tapping update starts DownloadManager with this class's handler,
 * which then receives progress (17), finished (18) and failed (19) messages. On 18 the file is
 * installed only if its package name and signing certificates match the running app.
 * showUpdateDialog must run before any download, because the handler uses the stored context for
 * toasts, the package manager and the install activity.
 */
package com.landalia.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.soldedex.R;
import com.landalia.global.MyApp;
import com.landalia.widget.UpdateDeviceDialog;
import com.libhttp.entity.AppUpdateResult;
import com.p2p.core.download.DownloadManager;
import com.p2p.core.utils.P2PUtils;

import java.io.File;
import java.util.Arrays;

public class AppUpdateManager {

    /**
     * Created on the first getInstance call and reused after that.
     */
    public static AppUpdateManager instance;

    public static AppUpdateManager getInstance(){
        if(instance == null)
            instance = new AppUpdateManager();
        return instance;
    }

    /**
     * Each showUpdateDialog call replaces this, and handler messages use whichever context was
     * stored last.
     */
    private Context context;
    UpdateDeviceDialog dialog;

    /**
     * Built with no explicit Looper, so it dispatches on the looper of the thread that creates
     * this manager; messages posted from the download thread are handled there.
     */
    Handler handler = new Handler(){
        long lastProgressTime;
        @Override
        public void handleMessage(Message msg) {
            int value = msg.arg1;
            switch (msg.what){
                // download progress
                case 17:
                    // Forwards progress at most once per second. lastProgressTime starts at 0, so
                    // the first update always passes, and with messages every 400 ms only about
                    // every third reaches MyApp.
                    if(System.currentTimeMillis() - lastProgressTime > 1000){
                        MyApp.app.updateDownloadState(17, value);
                        lastProgressTime = System.currentTimeMillis();
                    }
                    break;
                // download finished
                case 18:
                    MyApp.app.resetDownloadState();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Must match the "soldedex/apk" directory and "soldedex.apk" name passed to
                    // startDownload.
                    File file =new File(Environment.getExternalStorageDirectory() + "/soldedex/apk/soldedex.apk");
                    if(file.exists()){
                        // A file that fails the signature check is not opened; an error toast is
                        // shown instead and the install is skipped.
                        if(!isSignedLikeThisApp(file)){
                            ToastUtil.show(context, CommonUtils.getStringWithArg(R.string.operator_error, msg.what));
                            break;
                        }
                        intent.setDataAndType(Uri.fromFile(file),
                                "application/vnd.android.package-archive");
                        context.startActivity(intent);
                    }
                    break;
                // download failed
                case 19:
                    MyApp.app.updateDownloadState(19, value);
                    ToastUtil.show(context, CommonUtils.getStringWithArg(R.string.operator_error, value));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reads the archive's package name and signatures. It rejects the file when either is missing
     * or the name differs from this app's, then requires the signature array to equal the
     * installed app's, element by element and in the same order.
     */
    private boolean isSignedLikeThisApp(File apk){
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if(archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)){
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void showUpdateDialog(Context ctx, final AppUpdateResult result){
        context = ctx;
        if(dialog != null && dialog.isShowing()){
            return;
        }
        String newVersion = P2PUtils.formatVersion(result.getVersionNO());
        if(dialog != null && dialog.isShowing()){
            return;
        }
        // Reached only when no dialog is showing; the dialog gets the formatted version and the
        // release notes before it is shown.
        dialog = UpdateDeviceDialog.getInstance(context);
        dialog.setVersionInfo(result.getVerionMsg());
        dialog.setVersion(newVersion);
        dialog.setTitleText(context.getResources().getString(R.string.new_app_version));
        dialog.setStage(1);
        dialog.setListener(new UpdateDeviceDialog.UpdateDialogListener(){

            @Override
            public void onUpdate(UpdateDeviceDialog dialog) {
                // A tap while a download is already running does nothing. Otherwise state 17 at 0
                // is published before the worker thread starts, so the download shows at once.
                if(!DownloadManager.getInstance().isDownloading()) {
                    MyApp.app.updateDownloadState(17, 0);
                    ToastUtil.show(context, R.string.start_down);
                    // The download runs off the calling thread, and its progress and result come
                    // back through handler.
                    new Thread(){
                        @Override
                        public void run() {
                            DownloadManager.getInstance().startDownload(
                                    MyApp.app,
                                    handler,
                                    "soldedex/apk",
                                    "soldedex.apk",
                                    result.getURL());
                        }
                    }.start();
                }
            }

            @Override
            public void onSuccessConfirmed(UpdateDeviceDialog dialog) {

            }

            @Override
            public void onDismissed(UpdateDeviceDialog dialog) {

            }

            @Override
            public void onProgress(UpdateDeviceDialog dialog, int progress) {

            }

            @Override
            public void onNext(UpdateDeviceDialog dialog) {

            }
        });
        dialog.showInfoPrompt();
    }
}
