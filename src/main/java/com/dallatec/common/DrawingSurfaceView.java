/*
 * The surface callbacks bracket a drawing thread: surfaceCreated starts it, and surfaceDestroyed
 * stops it and waits for it. The volatile drawing flag is the only signal between the UI thread
 * and the loop. Subclasses supply drawFrame, which runs on that thread, and setName takes effect
 * only for threads started after it is called.
 */
package com.dallatec.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.calnenex.fps.FpsCounter;

/**
 * A SurfaceView painted by a thread of its own: while the surface exists, drawFrame draws each
 * frame onto the surface's canvas, at most 50 a second, with the frame rate written at the top
 * when it is shown.
 */
public abstract class DrawingSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    public Paint textPaint = new Paint();
    private String name;
    private boolean showFps;
    private final FpsCounter fpsCounter = new FpsCounter(getClass().getSimpleName());
    private Thread drawThread;
    /**
     * Volatile so that the loop sees the false that surfaceDestroyed writes from another thread.
     */
    private volatile boolean drawing;

    public DrawingSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public abstract void drawFrame(Canvas canvas);

    protected abstract int measureDimension(int preferred, int maximum, int measureSpec);

    public void setShowFPS(boolean showFps) {
        this.showFps = showFps;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        drawing = true;
        // A new thread is made each time the surface is created; name must be set first, since
        // Thread rejects a null name.
        drawThread = new Thread(this::drawLoop, name);
        drawThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Returns once the drawing thread has ended, so nothing draws on a surface that is gone.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        drawing = false;
        try {
            drawThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void drawLoop() {
        SurfaceHolder holder = getHolder();
        while (drawing) {
            Canvas canvas = holder.lockCanvas();
            // lockCanvas may return null while the surface is not ready; that pass draws nothing
            // but still sleeps.
            if (canvas != null) {
                try {
                    drawFrame(canvas);
                    if (showFps) {
                        canvas.drawText("fps:" + fpsCounter, getWidth() / 2, textPaint.getTextSize(), textPaint);
                    }
                } finally {
                    // Posted in finally, so a drawFrame that throws still releases the canvas.
                    holder.unlockCanvasAndPost(canvas);
                }
                fpsCounter.countFrames(1);
            }
            try {
                // Sleeping 20 ms after each frame caps the rate at 50 a second, and the drawing
                // time makes it lower.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the loop even while drawing is still true.
                return;
            }
        }
    }
}
