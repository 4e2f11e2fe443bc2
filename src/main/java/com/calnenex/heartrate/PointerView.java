/*
 * Draws a heart-rate dial bitmap with a pointer bitmap rotated over it, the angle showing how far,
 * in percent, each new value differs from the one before. Values arrive through onValue as a
 * ChartModel listener, and onValue turns them into a percent change. setValue caps that at 24 and
 * scales it by 7.5 to degrees, and setDegree shifts the result into -90..90. updatePointerMatrix
 * then rebuilds the pointer's rotation and placement and requests a redraw. onLayout centres the
 * dial and re-runs updatePointerMatrix, since the pointer is placed against dialBounds, and onDraw
 * paints the dial, then the pointer through pointerMatrix.
 */
package com.calnenex.heartrate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.calnenex.ecg.R;
import com.dallatec.chart.model.ChartModel;

public final class PointerView extends View implements ChartModel.ValueListener {
    private Bitmap pointerBitmap;
    private Bitmap dialBitmap;
    private Rect dialBounds = new Rect();
    private Rect pointerBounds = new Rect();
    private final float dialRatio = 0.5f;
    /**
     * Fraction of the pointer bitmap's height where its pivot lies; updatePointerMatrix rotates
     * about that point and moves it onto the bottom centre of the dial.
     */
    private final float pivotRatio = 0.93333334f;
    /**
     * Percent changes above this are drawn as 24; at 7.5 degrees per level, 24 gives the full 180
     * degree sweep.
     */
    public static final int MAX_LEVEL = 24;
    public static final int MIN_LEVEL = 0;
    private Paint paint = new Paint();
    private int rotationDegrees = -90;
    /**
     * Reference for the next onValue call; -1 means none yet, so the first value after a reset
     * moves nothing and only becomes the reference.
     */
    private float lastValue = -1.0f;
    private int previousValue;
    private int currentValue;
    private Rect canvasBounds = new Rect();
    private int currentPercent = 0;
    private Matrix pointerMatrix = new Matrix();

    public PointerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dialBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.heartrate_dial);
        pointerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.heartrate_pointer);
        // resetState ends in updatePointerMatrix, which reads pointerBitmap's size, so both
        // bitmaps are decoded first; dialBounds is still a zero rectangle here, so the pointer is
        // placed against it until layout.
        resetState();

    }


    private void resetView() {
        resetState();
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            layoutBitmaps();
        }
    }

    private void layoutBitmaps() {
        canvasBounds.set(0, 0, getWidth(), getHeight());
        // Centres the dial: a 400 px wide view and a 300 px bitmap give a left edge of 50, and a
        // bitmap wider than the view gives a negative offset.
        int dialLeft = (getWidth() - dialBitmap.getWidth()) / 2;
        int dialTop = (getHeight() - dialBitmap.getHeight()) / 2;
        dialBounds.set(dialLeft, dialTop, dialLeft + dialBitmap.getWidth(), dialTop + dialBitmap.getHeight());
        pointerBounds.set(0, 0, pointerBitmap.getWidth(), pointerBitmap.getHeight());
        // The pointer's translation depends on dialBounds, so the matrix is rebuilt once the dial
        // has moved.
        updatePointerMatrix();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(Color.BLACK);
        if (dialBitmap != null) {
            canvas.drawBitmap(dialBitmap, dialBounds.left, dialBounds.top, null);
        }
        if (pointerBitmap != null) {
            canvas.drawBitmap(pointerBitmap, pointerMatrix, null);
        }
    }

    private void resetState() {
        currentValue = 0;
        previousValue = 0;
        lastValue = -1;
        currentPercent = 0;
        setValue(currentPercent);
    }

    private void recycleBitmaps() {
        if (dialBitmap != null) {
            dialBitmap.recycle();
            dialBitmap = null;
        }
        if (pointerBitmap != null) {
            pointerBitmap.recycle();
            pointerBitmap = null;
        }
    }

    private PointerView(Context context) {
        this(context, null);
    }

    @Override
    public final void onFinish() {

    }

    // Values of 10000 and above reset the pointer; otherwise the relative change to the last value is shown.
    @Override
    public final void onValue(int i) {
        if (i >= 10000) {
            resetState();
            return;
        }
        currentValue = i;
        previousValue = (int) lastValue;
        int percentChange = 0;
        // Float division, since lastValue is a float: 80 then 92 gives 12 / 80 * 100 = 15, and
        // setValue(15) gives 112 degrees, a rotation of 22. The pointer only moves when the
        // rounded percent differs from the one shown, and never while lastValue is 0 or -1.
        if (lastValue > 0 && (percentChange = Math.round((Math.abs(i - lastValue) / lastValue) * 100)) != currentPercent) {
            currentPercent = percentChange;
            setValue(currentPercent);
        }
        lastValue = i;
    }

    private void setValue(int value) {
        if (value > PointerView.MAX_LEVEL) {
            value = PointerView.MAX_LEVEL;
        }
        setDegree((int) (value * 7.5f));
    }

    public final void setDegree(int degrees) {
        // An angle outside 0..180 is ignored and the pointer keeps its last angle.
        if (degrees < 0 || degrees > 180) {
            return;
        }
        this.rotationDegrees = degrees - 90;
        updatePointerMatrix();
    }

    private void updatePointerMatrix() {
        float matrixCenterX = pointerBitmap.getWidth() * 0.5f;
        float matrixCenterY = pointerBitmap.getHeight() * pivotRatio;
        pointerMatrix.setRotate(rotationDegrees, matrixCenterX, matrixCenterY);
        // Past 30 degrees either way the pointer is shifted 5 px: left when rotated above 30,
        // right when below -30.
        if (rotationDegrees > 30) {
            pointerMatrix.postTranslate(dialBounds.centerX() - matrixCenterX - 5, dialBounds.bottom - matrixCenterY);
        } else if (rotationDegrees < -30) {
            pointerMatrix.postTranslate(dialBounds.centerX() - matrixCenterX + 5, dialBounds.bottom - matrixCenterY);
        } else {
            pointerMatrix.postTranslate(dialBounds.centerX() - matrixCenterX, dialBounds.bottom - matrixCenterY);
        }


        // postInvalidate queues a redraw and may be called from a thread other than the UI thread.
        this.postInvalidate();
    }


}
