/*
 * Base view that redraws itself on every animation frame while animating, and measures the frame
 * rate. startAnimation sets the flag and resets the counter. Each onDraw then draws the subclass
 * content, optionally overlays the rate, updates the counter and posts the next invalidate, until
 * stopAnimation clears the flag. Subclasses supply drawContent and the lifecycle hooks.
 * Measurement clamps a default size to a maximum.
 */
package com.dallatec.chart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;

import com.calnenex.fps.FpsCounter;

public abstract class FpsView extends View {
    public int defaultHeight;
    protected int defaultWidth;
    private FpsCounter fpsCounter;
    private Handler frameHandler;
    protected int maxHeight;
    protected int maxWidth;
    private String customName;
    public Paint paint;
    private boolean showFps;
    private int fpsTarget;
    private boolean animating;
    protected int textSize;
    public int textOffset;

    public abstract void drawContent(Canvas canvas);

    public abstract void onPrepare();

    public abstract void onReset();

    public abstract void prepareFrame();

    public abstract void releaseResources();

    /**
     * Falls back to the runtime class's simple name, so each subclass gets a distinct name without
     * calling setName.
     */
    public String getName() {
        return this.customName == null ? this.getClass().getSimpleName() : this.customName;
    }

    private boolean isShowingFps() {
        return this.showFps;
    }

    public void setName(String name) {
        this.customName = name;
    }

    public long getmFramePerSec() {
        return this.fpsCounter.frameRate;
    }

    private static void reserveNoop() {
    }

    private FpsView(Context context) {
        this(context, null, (byte) 0);
    }

    public FpsView(Context context, AttributeSet attrs) {
        this(context, attrs, (byte) 0);
    }

    /**
     * textOffset is set to 100 and later to 0, so it ends at 0. Sizes default to 800 by 480 with
     * no maximum, and the target rate starts at 50.
     */
    private FpsView(Context context, AttributeSet attrs, byte b) {
        super(context, attrs, 0);
        this.paint = new Paint();
        this.textOffset = 100;
        this.textSize = 10;
        this.fpsCounter = new FpsCounter(this.getClass().getSimpleName());
        this.maxWidth = Integer.MAX_VALUE;
        this.maxHeight = Integer.MAX_VALUE;
        this.defaultWidth = 800;
        this.defaultHeight = 480;
        this.fpsTarget = 0;
        this.showFps = false;
        this.frameHandler = new Handler();
        this.animating = false;
        this.textOffset = 0;
        this.setFocusable(true);
        this.setFPS(50);
    }

    public void setShowFPS(boolean showFps) {
        this.showFps = showFps;
    }

    @Override
    @SuppressLint({"DrawAllocation"})
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // In the layout editor the content is drawn once, with no animation and no counting.
        if (this.isInEditMode()) {
            this.drawContent(canvas);
            return;
        }
        if (!this.animating) {
            return;
        }
        this.drawContent(canvas);
        this.drawFpsText(canvas);
        // The counter averages over windows longer than one second. For example, 61 frames in 1016
        // ms gives 61 * 1000 / 1016 = 60 by integer division, and that value is then stored as a
        // float.
        if (this.animating) {
            FpsCounter fps = this.fpsCounter;
            long now = System.currentTimeMillis();
            // Zero timestamps mark a fresh start, so the first frame opens a new window instead of
            // measuring from time zero.
            if (fps.lastTime == 0L) {
                fps.lastTime = now;
            }
            if (fps.lastTimeMs == 0L) {
                fps.lastTimeMs = now;
            }
            fps.lastTime = now;
            ++fps.frameCount;
            long elapsed;
            if ((elapsed = now - fps.lastTimeMs) > 1000L) {
                fps.fps = fps.frameCount * 1000 / elapsed;
                fps.frameCount = 0;
                fps.lastTimeMs = now;
            }
            // Posting the next invalidate from inside onDraw keeps the loop going. The loop ends
            // at the first onDraw after stopAnimation.
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public void setFPS(int fps) {
        this.fpsTarget = fps;
        this.fpsCounter.setTargetFps(fps);
    }

    private void requestNextFrame() {
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Converts a frame period to a rate; for example, 20 ms gives 50 fps. Periods above 1000 ms
     * give 0. A period of 0 makes the division throw ArithmeticException.
     */
    protected void setmSetMaxSleepMS(long maxSleepMs) {
        this.fpsCounter.setTargetFps(1000 / (int) maxSleepMs);
    }

    public void drawFpsText(Canvas c) {
        if (!this.showFps) {
            return;
        }
        this.paint.reset();
        this.paint.setTextSize(this.textSize);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(Color.GRAY);
        // The text is centred at half the width, shifted left by textOffset, with its baseline
        // textSize pixels from the top.
        c.drawText("fps:" + this.getFPS(), this.getWidth() / 2 - this.textOffset, this.textSize, this.paint);
    }

    public float getFPS() {
        return this.fpsCounter.fps;
    }

    public void stopAnimation() {
        if (this.animating) {
            this.animating = false;
        }
    }

    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.getName();
    }

    /**
     * The counter is reset even when already animating, so calling this again restarts the
     * measurement window.
     */
    public void startAnimation() {
        if (!this.animating) {
            this.animating = true;
            ViewCompat.postInvalidateOnAnimation(this);
        }
        FpsCounter fps = this.fpsCounter;
        fps.lastTime = 0L;
        fps.lastTimeMs = 0L;
        fps.fps = 0.0f;
        fps.frameCount = 0;
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.setMeasuredDimension(measureDimension(this.defaultWidth, this.maxWidth, widthMeasureSpec), measureDimension(this.defaultHeight, this.maxHeight, heightMeasureSpec));
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    /**
     * EXACTLY takes the spec size as given, even above maxSize. AT_MOST takes the smallest of
     * desired, spec and max. UNSPECIFIED takes desired capped by max. For example, desired 800
     * with an unbounded max and AT_MOST 600 gives 600.
     */
    private static int measureDimension(int desiredSize, int maxSize, int measureSpec) {
        int specMode;
        int specSize;
        int result;
        result = desiredSize;
        specMode = View.MeasureSpec.getMode(measureSpec);
        specSize = View.MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                result = Math.min(desiredSize, maxSize);
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(desiredSize, specSize);
                result = Math.min(result, maxSize);
                break;
        }
        return result;
    }

    /**
     * Draws the content once onto a new transparent bitmap the size of the view, returning null
     * when memory runs out. A view not yet laid out has zero size, which createBitmap rejects with
     * an IllegalArgumentException.
     */
    public Bitmap getDrawingEcgImage() {
        try {
            Bitmap bitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(-1, PorterDuff.Mode.CLEAR);
            this.drawContent(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
