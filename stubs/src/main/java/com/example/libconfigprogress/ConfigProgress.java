// Replacement for the progress ring library's base view (com.example.libconfigprogress.ConfigProgress):
// a progress that runs from 0 to 100 over a set time, or is driven by the app.
package com.example.libconfigprogress;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class ConfigProgress extends View {

    /** 0: runs by itself over duratime; 1: only updateProgress moves it. */
    protected int progressType;
    protected int progress;
    private long duratime = 60 * 1000;
    private ProgressListener<ConfigProgress> listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            progress++;
            invalidate();
            if (listener != null) {
                listener.onProgress(ConfigProgress.this, progress);
            }
            if (progress >= 100) {
                end(0);
            } else {
                handler.postDelayed(this, duratime / 100);
            }
        }
    };

    public ConfigProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDuratime(long duratime) {
        this.duratime = duratime;
    }

    public int getProgress() {
        return progress;
    }

    @SuppressWarnings("unchecked")
    public void setProgressListner(ProgressListener<? extends ConfigProgress> listener) {
        this.listener = (ProgressListener<ConfigProgress>) listener;
        this.listener.onStart(this);
    }

    void start() {
        progress = 0;
        invalidate();
        if (progressType == 0) {
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, duratime / 100);
        }
    }

    /** Sets progress and ends the run with the given status. */
    protected void end(int progress, int status) {
        this.progress = progress;
        invalidate();
        end(status);
    }

    /** Moves the progress without ending the run. */
    protected void moveTo(int progress) {
        this.progress = progress;
        invalidate();
        if (listener != null) {
            listener.onProgress(this, progress);
        }
    }

    private void end(int status) {
        handler.removeCallbacks(tick);
        if (listener != null) {
            listener.onFinish(this, status);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(tick);
    }
}
