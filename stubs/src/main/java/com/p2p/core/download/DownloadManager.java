// Replacement for the vendor's downloader: a plain HTTP GET of the given URL into
// <external storage>/<dir>/<fileName>, reporting to the caller's Handler: what 17 with arg1 = percent
// (each time it grows), 18 when the file is complete, 19 with arg1 = HTTP status or -1 on failure.
package com.p2p.core.download;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadManager {

    private static final int DOWNLOAD_PROGRESS = 17;
    private static final int DOWNLOAD_DONE = 18;
    private static final int DOWNLOAD_ERROR = 19;

    private static DownloadManager instance;

    private volatile boolean downloading;

    public static synchronized DownloadManager getInstance() {
        if (instance == null)
            instance = new DownloadManager();
        return instance;
    }

    public boolean isDownloading() {
        return downloading;
    }

    /**
     * Blocks until the download ends; call it off the main thread.
     */
    public void startDownload(Context context, Handler handler, String dir, String fileName, String url) {
        downloading = true;
        HttpURLConnection conn = null;
        try {
            File folder = new File(Environment.getExternalStorageDirectory(), dir);
            folder.mkdirs();
            File file = new File(folder, fileName);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                handler.obtainMessage(DOWNLOAD_ERROR, status, 0).sendToTarget();
                return;
            }
            long total = conn.getContentLength();
            long done = 0;
            int lastPercent = -1;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    if (total > 0) {
                        int percent = (int) (done * 100 / total);
                        if (percent > lastPercent) {
                            lastPercent = percent;
                            handler.obtainMessage(DOWNLOAD_PROGRESS, percent, 0).sendToTarget();
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            handler.obtainMessage(DOWNLOAD_DONE, 100, 0).sendToTarget();
        } catch (IOException e) {
            Log.e("DownloadManager", "download of " + url + " failed", e);
            handler.obtainMessage(DOWNLOAD_ERROR, -1, 0).sendToTarget();
        } finally {
            if (conn != null)
                conn.disconnect();
            downloading = false;
        }
    }
}
