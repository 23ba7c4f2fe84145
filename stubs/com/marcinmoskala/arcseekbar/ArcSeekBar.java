/*
 * Draws a half-circle track with a gradient arc for progress 0 to 100; while enabled, a touch's
 * angle about the bottom centre sets progress through setProgress, which clamps it and tells the
 * listener.
 */
package com.marcinmoskala.arcseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in (stubs/) for the arc seek bar library, which no registry here serves: a half circle
 * whose progress, 0 to 100 from left to right, is drawn in the given gradient. While enabled a
 * touch moves the progress; setProgress and a touch both tell the listener.
 */
public class ArcSeekBar extends View {

    private static final int MAX_PROGRESS = 100;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int[] gradientColors = {Color.GRAY, Color.GRAY};
    private int progress;
    private ProgressListener listener;

    public ArcSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 12 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setProgressGradient(int[] colors) {
        gradientColors = colors;
        invalidate();
    }

    public void setOnProgressChangedListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX_PROGRESS, progress));
        invalidate();
        if (listener != null) {
            listener.invoke(this.progress);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = trackPaint.getStrokeWidth();
        float radius = Math.min(getWidth() / 2f, getHeight()) - pad;
        float centerX = getWidth() / 2f;
        float centerY = getHeight() - pad;
        arcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        progressPaint.setShader(new LinearGradient(arcRect.left, 0, arcRect.right, 0,
                gradientColors, null, Shader.TileMode.CLAMP));
        canvas.drawArc(arcRect, 180, 180, false, trackPaint);
        canvas.drawArc(arcRect, 180, 180f * progress / MAX_PROGRESS, false, progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // The angle from the arc's centre: -180 degrees at the left end, 0 at the right end.
            double angle = Math.toDegrees(Math.atan2(
                    event.getY() - (getHeight() - trackPaint.getStrokeWidth()),
                    event.getX() - getWidth() / 2f));
            // Touches below the centre snap to the nearer end: 45 degrees gives progress 100, and
            // 135 gives 0.
            if (angle > 0) {
                angle = angle < 90 ? 0 : -180;
            }
            setProgress((int) Math.round((angle + 180) * MAX_PROGRESS / 180));
        }
        return true;
    }
}
