// Replacement for the progress ring library's ring (com.example.libconfigprogress.ConfigProgressRing):
// draws the progress as an arc, with the percentage in the middle for text type 0.
package com.example.libconfigprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

public class ConfigProgressRing extends ConfigProgress {

    /** 0: the percentage is shown; 1: no text. */
    private int textType;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public ConfigProgressRing(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 6 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTextType(int textType) {
        this.textType = textType;
        invalidate();
    }

    public void setProgrssType(int progressType) {
        this.progressType = progressType;
    }

    public void setProgressWithStatus(int progress, int status) {
        end(progress, status);
    }

    public void finishProgress(int progress, int status) {
        end(progress, status);
    }

    public void updateProgress(int progress, int reserved) {
        moveTo(progress);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = trackPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        oval.set(half, half, size - half, size - half);
        canvas.drawArc(oval, 0, 360, false, trackPaint);
        canvas.drawArc(oval, -90, 360f * progress / 100, false, arcPaint);
        if (textType == 0) {
            textPaint.setTextSize(size / 5);
            canvas.drawText(progress + "%", size / 2, size / 2 - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }
}
