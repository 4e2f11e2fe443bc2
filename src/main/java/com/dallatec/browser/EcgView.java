/*
 * Renders a scrollable multi-channel ECG record on a drawing surface as layers: a cached grid
 * bitmap, the waveforms, calibration pulses, lead names, a time axis, mark indicators and the
 * measure overlay. Touch events pass first to the measure helper, then to the zoom handler, then
 * to the gesture detector. Scroll and fling distances gather in pendingScrollX/pendingScrollY
 * under lock, and drawContent applies them after each frame and moves offsetLeft/offsetY.
 * refreshOffset then turns offsetLeft back into the second shown at the centre (timeIndex) and
 * reruns the motion check for it. loadRecord has to run before layout, drawing or touch handling,
 * because nearly every method reads ecgData.
 */
package com.dallatec.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.dallatec.chart.GridRenderer;
import com.dallatec.chart.ScreenMetrics;
import com.dallatec.common.DrawingSurfaceView;
import com.dallatec.common.MarkShape;
import com.dallatec.common.gesture.FlingScroller;
import com.dallatec.common.gesture.GestureTarget;
import com.dallatec.common.gesture.ZoomListener;
import com.dallatec.common.gesture.ZoomTouchHandler;
import com.alvivel.detect.Config;
import com.alvivel.detect.MotionDetector;
import com.dallatec.record.error.RecordFormatException;
import com.dallatec.record.error.RecordIOException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

/**
 * 心电图浏览视图
 */
public final class EcgView extends DrawingSurfaceView implements GestureTarget, EcgRenderer
{
	/**
	 * True only when a record object exists and reports itself loaded. This decides whether a mark
	 * strip is reserved during layout.
	 */
	private boolean hasData()
	{
        return ecgData != null && ecgData.isLoaded();
    }
    /**
     * Returns null, not an empty list, when no record is loaded.
     */
    private LinkedList getDataSegments()
	{
        return hasData() ? ecgData.getDataList() : null;
    }
    public final void setEcgBrowserInteractive(BrowserListener listener)
	{
        browserListener = listener;
    }
    /**
     * loadRecord copies this listener into the record, and setExtDataPackage reads the record's
     * copy. Set it before loadRecord for it to take effect there.
     */
    public final void setMoveCheckLevelCallback(MoveCheckListener listener)
	{
        moveCheckListener = listener;
    }

    // 初始化
    public EcgView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        context = ctx;
        setShowFPS(false);
        gestureDetector = new GestureDetector(gestureListener);
        setName(getClass().getSimpleName());
        scroller = new FlingScroller(new FlingScroller.Callback() {
            @Override
			public final void onMove(float distance)
			{
                // Adds to the same accumulator that onScroll fills. drawContent applies it under
                // lock and then zeroes it.
                pendingScrollX += distance;
            }

            @Override
			public final float getPixelsPerSecond()
			{
                return ecgData.scale.getSweepWidth();
            }

            @Override
			public final void onStart()
			{
            }

            @Override
			public final void onStop()
			{
            }

            @Override
			public final void onFinish()
			{
            }
        });
    }
    /**
     * Turns the selected second back into a sample index: (timeIndex + startSeconds) * sampling
     * frequency. For example, timeIndex 10, startSeconds 30 and 250 Hz give 10000. Returns -1
     * while timeIndex still holds its initial -1.
     */
    public final long getmTimeIndex2PackageNum() {
        if (timeIndex == -1) return -1L;
        return (long) ((timeIndex + ecgData.startSeconds) * ecgData.getmEcgSamplingFrequency());
    }
		
    /**
     * Reports 0 when the record has no file.
     */
    public final int getRecordSize()
	{
        return ecgData.recordFile == null ? 0 : ecgData.recordFile.getCount();
    }
	
    /**
     * Paints the same layers as the first half of drawContent: white fill, grid bitmap, black
     * traces, then red calibration and lead names. Each channel baseline sits at (i + 1) *
     * channelHeight + offsetY, where channelHeight spans two millivolts. For example, 10 px/mV
     * gives 20 px and baselines at 20, 40 and 60 plus offsetY.
     */
    private void drawEcg(Canvas canvas)
	{
        Paint paint = new Paint();
        canvas.drawColor(Color.WHITE);
        DisplayOutput displayOutput = ecgData.displayOutput;
        ChannelData[] channelDatas = ecgData.channelBuffer.channels;
        int ecgNum = ecgData.getEcgNum();
        int channelHeight = (int) (ecgData.scale.pixelsPerMillivolt * 2.0);
        int areaLeft = drawArea.left;
        int areaTop = drawArea.top;
		synchronized (bitmapLock) {
			if (cacheBitmap != null) {
				canvas.drawBitmap(cacheBitmap, areaLeft, areaTop, null);
			}
		}
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < ecgNum; i++) {
            int y = i * channelHeight + channelHeight + offsetY;
            displayOutput.drawChannel(canvas, channelDatas[i], drawArea.left, drawArea.right, offsetLeft, y, paint);
		}
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        float labelSize = 3.0F * ecgData.scale.metrics.getPixelsPerMmY();
        for (int i = 0; i < ecgNum; i++) {
            int y = i * channelHeight + channelHeight + offsetY;
            DisplayOutput.drawCalibration(canvas, paint, drawArea.left, y, ecgData.scale.pixelsPerMillivolt);
            DisplayOutput.drawLeadName(canvas, textPaint, drawArea.left, y, leadNames[i], ecgData.scale.pixelsPerMillivolt, labelSize);
        }
    }
    /**
     * Holds bitmapLock so layout code cannot recycle or replace the bitmap while it is being
     * drawn.
     */
    private void drawCacheBitmap(Canvas canvas, int left, int top)
	{
		synchronized (this.bitmapLock) {
			if (cacheBitmap != null) {
				canvas.drawBitmap(cacheBitmap, left, top, null);
			}
		}
    }
    /**
     * Keeps the existing bitmap when it is at least as large in both dimensions. Otherwise it
     * recycles the old one and rebuilds the grid at the current pixels-per-mm density. A zero or
     * negative size leaves the cache untouched.
     */
    private void ensureCacheBitmap(int width, int height)
	{
        if (width > 0 && height > 0) {
			synchronized (bitmapLock) {
            if (cacheBitmap != null) {
                if (cacheBitmap.getHeight() >= height && cacheBitmap.getWidth() >= width)
                    return;
                cacheBitmap.recycle();
                cacheBitmap = null;
            }
            cacheBitmap = GridRenderer.createGridBitmap(width, height, ecgData.scale.metrics.getPixelsPerMmX(), ecgData.scale.metrics.getPixelsPerMmY());
			}
        }
    }
    /**
     * Replaces the record, links it back to this view and to the move-check listener, and picks
     * lead names from the channel type. It then attaches the zoom callbacks and builds a fresh
     * MarkerTracker from the record's marks and start time. If the EcgRecord constructor throws,
     * only currentFileIndex and recordFile have been changed by then.
     */
    public final void loadRecord(RecordFile file, int index)
        throws IOException, RecordFormatException, RecordIOException
    {
        currentFileIndex = index;
        recordFile = file;
        ecgData = new EcgRecord(recordFile, index);
        ecgData.view = this;
        ecgData.moveCheckListener = moveCheckListener;
        leadNames = ChannelModes.EcgChannel.getLeadNames(ecgData.channelType);
        touchHelper.listener = zoomListener;
        float fSamplingFrequency = ecgData.getmEcgSamplingFrequency();
        marker = new MarkerTracker();
        marker.init(ecgData.getMarks(), ecgData.startTimeMillis, fSamplingFrequency);
        prefetchAdjacent(index);
    }
	
    /**
     * Asks the record for the headers of the segments on each side of centerIndex.
     */
    private void prefetchAdjacent(int centerIndex)
	{
		getClass().getSimpleName();
		if (ecgData.getFileHeader(centerIndex - 1) == null)
		{
			FrameHeader header = new FrameHeader();
			header.sequence = -1;
			header.timestamp = 0L;
		}
		if (ecgData.getFileHeader(centerIndex + 1) == null)
		{
			FrameHeader header = new FrameHeader();
			header.sequence = -1;
			header.timestamp = 0L;
		}
   }
   /**
    * Works under lock. Only when the index changes does it clamp the index, rebuild the reader,
    * reload the record and restart at second 0. On every call it recentres and refreshes the
    * marks.
    */
   public final void setFile(int index) throws RecordFormatException, RecordIOException
	{
		synchronized (lock) {
            if (currentFileIndex != index)
            {
                currentFileIndex = index;
                EcgRecord data = ecgData;
                int count = data.recordFile.getCount();
                // A count of -1 skips reloading, so currentFileIndex keeps the requested index.
                if (count == -1)
                {
                    new StringBuilder("record name:").append(data.recordFile.name).append(",len=").append(count);
                }
                else
                {
                    int lastIndex = count - 1;
                    // -1 and any index past the end select the last segment. For example, with
                    // count 5, index 7 gives 4 and index 2 stays 2.
                    if (index == -1)
                        data.fileIndex = lastIndex;
                    else if (index >= lastIndex)
                        data.fileIndex = lastIndex;
                    else
                        data.fileIndex = index;
                    currentFileIndex = data.fileIndex;
                    data.reader = new RecordLoader(data);
                    data.reload();
                }
                // Each newly selected segment starts at its first second. The motion check then
                // runs for that second.
                timeIndex = 0;
                timeIndex = timeIndex < 0 ? 0 : timeIndex;
                timeIndex = timeIndex > 60 ? 60 : timeIndex;
                timeIndexText = String.valueOf(timeIndex);
                setExtDataPackage(timeIndex);
                prefetchAdjacent(currentFileIndex);
            }
            // Places the selected second, timeIndex seconds after startSecond, at the horizontal
            // centre of the draw area. For example, timeIndex 10, sweep width 25 px/s and width 800
            // give offsetLeft = -(250 - 400) = 150.
            offsetLeft = -((int) (timeIndex *
                    ecgData.scale.getSweepWidth()) -
                    drawArea.width() / 2);
            // Runs even when the index is unchanged, because offsetLeft was just recomputed.
            ecgData.updateMarkEvents(offsetLeft, drawArea.left, drawArea.right, markList);
            ecgData.updateMarkSelector(offsetLeft, drawArea.left, drawArea.right, marker);
        }
	}

    public final int getmCurrentFileIndex()
	{
        return currentFileIndex;
    }
	
    /**
     * Runs once per view. With currentFileIndex -1 it picks the second that leaves half a screen
     * before the end of the data. For example, dataLength 120, width 800 and 25 px/s give 120 - 16
     * - 1 = 103. Otherwise currentFileIndex itself is used as that second. The result is then made
     * relative to startSeconds and clamped to 0..60.
     */
    private void ensureInitialPosition()
	{
        if (positionInitialized)
            return;
        positionInitialized = true;
        int index;
        if ((index = currentFileIndex) == -1)
            index = (int) (ecgData.dataLength - drawArea.width() / 2 / ecgData.scale.getSweepWidth() - 1.0F);
		timeIndex = (int) (index - ecgData.startSeconds);
        timeIndex = timeIndex < 0 ? 0 : timeIndex;
        timeIndex = timeIndex > 60 ? 60 : timeIndex;
        // Same centring as in setFile: timeIndex was made relative to startSecond on the line above.
        offsetLeft = -((int) (timeIndex *
                ecgData.scale.getSweepWidth()) -
                drawArea.width() / 2);
        timeIndexText = String.valueOf(timeIndex);
        setExtDataPackage(timeIndex);
	}
	
    /**
     * Truncates the sample index to whole seconds before adding it to the start time. For example,
     * 2600 samples at 250 Hz give 10 s. Time.format takes strftime-style patterns.
     */
    private String formatTime(long sampleIndex)
	{
        EcgRecord ecgData = this.ecgData;
        long seconds = (long) (sampleIndex / ecgData.getmEcgSamplingFrequency());
        long timeMs = ecgData.startTimeMillis + seconds * 1000L;
        String format = "%Y/%m/%d %H:%M:%S";
        Time time = new Time();

        time.set(timeMs);
        return time.format(format);
    }
	
    public final long getFileDataNum()
	{
        return ecgData.dataLength;
    }
    /**
     * Renders one full frame into a new view-sized bitmap. When paused, drawFrame returns early
     * and nothing is drawn into it.
     */
    public final Bitmap getCache()
	{
        Bitmap result = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        drawFrame(new Canvas(result));
        return result;
    }
    @Override
	public final void setOnTouchListener(OnTouchListener onTouchListener)
	{
        super.setOnTouchListener(onTouchListener);
    }
    @Override
	public final boolean onKeyDown(int keyCode, KeyEvent keyEvent)
	{
        return super.onKeyDown(keyCode, keyEvent);
    }
	
    /**
     * Events are dropped while the record is busy, and an active measurement takes every event.
     * Otherwise the zoom handler sees the event first. Its callbacks set touchHandled, which keeps
     * that same event away from the gesture detector. The flag is cleared after every event.
     */
    @Override
	public final boolean onTouchEvent(MotionEvent ev) {
		if (ecgData.busy) return false;
		if (measureHelper.isActive()) {
			measureHelper.onTouchEvent(ev);
			return true;
        }
        touchHelper.onTouchEvent(ev);
        if (!touchHandled){
            this.gestureDetector.onTouchEvent(ev);
        }
        touchHandled = false;
        return true;
    }
	
    /**
     * Tap results 1 and 2 each show a navigator message and start a named thread that clears the
     * navigator's active flag. The tap is ignored while the navigator is not empty.
     */
    private void handleMarkTap(MotionEvent event)
	{
        if (marker == null)
            return;
        switch (marker.onTap(event))
        {
            case 1:
                if (!markNavigator.isEmpty())
                    return;
                markNavigator.show("\u8DF3\u8F6C\u5230\u4E0A\u4E00\u4E2A\u6807\u8BB0");
                (new Thread(new Runnable() {
                    @Override
					public final void run()
					{
                        markNavigator.active = false;
                    }
                }, "read previous mark ")).start();
				break;
            case 2:
                if (!markNavigator.isEmpty())
                    return;
                markNavigator.show("\u8DF3\u8F6C\u5230\u4E0B\u4E00\u4E2A\u6807\u8BB0");
                (new Thread(new Runnable() {
                    @Override
					public final void run()
					{
                        markNavigator.active = false;
                    }
                }, "read next mark ")).start();
				return;
				default:
				break;
        }
    }
    @Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh)
	{
        super.onSizeChanged(w, h, oldw, oldh);
    }
    @Override
	public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
	{
        super.surfaceChanged(surfaceHolder, format, width, height);
        getDisplayData();
    }
	
    /**
     * Sizes the view through measureDimension, with minWidth and minHeight as lower bounds.
     */
    @Override
	protected final void onMeasure(int wspec, int hspec)
	{
        getDisplayData();
        setMeasuredDimension(measureDimension(minWidth, maxWidth, wspec), measureDimension(minHeight, maxHeight, hspec));
    }
    /**
     * EXACTLY takes the spec size. AT_MOST takes the smallest of min, size and max, so AT_MOST 600
     * with min 800 gives 600. UNSPECIFIED gives min capped by max, which is 800 with the defaults.
     */
    @Override
	protected final int measureDimension(int min, int max, int measureSpec)
	{
        int result = min;
        int size = View.MeasureSpec.getSize(measureSpec);
        switch (View.MeasureSpec.getMode(measureSpec))
		{
            case View.MeasureSpec.AT_MOST:
                result = Math.min(Math.min(min, size), max);
				break;
			case View.MeasureSpec.UNSPECIFIED:
                result = Math.min(min, max);
				break;
			case View.MeasureSpec.EXACTLY:
                result = size;
				break;
			default:
			break;
        }
        return result;
    }
	
    /**
     * Records the view bounds and lays out the draw area and the mark strip. It then makes sure
     * the grid cache is large enough and positions the trace on the first layout only. Finally it
     * recomputes the centred second.
     */
    @Override
	protected final void onLayout(boolean changed,int l,int t,int r,int b)
	{
        if (changed)
        {
            this.left = 0;
            this.right = getWidth();
            this.top = 0;
            this.bottom = getHeight();
        }
        this.left = 0;
        this.right = getWidth();
        this.top = 0;
        this.bottom = getHeight();
        getDisplayData();
        EcgView thisview= this;
        int markAreaHeight = 0;
        // A mark strip 10 dp tall is reserved only when data are loaded. For example, density 2
        // gives 20 px.
        if (thisview.hasData())
            markAreaHeight = (int) (ScreenMetrics.getInstance().getDensity() * 10.0F);
        // drawArea covers the whole view, so the mark strip overlaps its bottom edge.
        thisview.drawArea.set(0, 0, getWidth(), getHeight());
        thisview.markArea.set(left, bottom - markAreaHeight, right, bottom);
        if (thisview.marker != null)
            thisview.marker.setBounds(thisview.markArea);
        int cacheWidth = thisview.drawArea.width();
        int cacheHeight = thisview.drawArea.height();
        if (cacheWidth > 0 && cacheHeight > 0)
        {
			synchronized (thisview.bitmapLock)
			{
            Bitmap bitmap = thisview.cacheBitmap;
            // 缓存位图不够大时重新生成
            if (bitmap == null || bitmap.getHeight() < cacheHeight || bitmap.getWidth() < cacheWidth)
			{
                if (bitmap != null)
                {
                    bitmap.recycle();
                    thisview.cacheBitmap = null;
                }
                thisview.cacheBitmap = GridRenderer.createGridBitmap(cacheWidth, cacheHeight, thisview.ecgData.scale.metrics.getPixelsPerMmX(), thisview.ecgData.scale.metrics.getPixelsPerMmY());
            }
			}
        }
        // Follows the same steps as ensureInitialPosition.
        if (!thisview.positionInitialized)
        {
            thisview.positionInitialized = true;
            int mTimeIndex;
            if ((mTimeIndex = thisview.currentFileIndex) == -1)
                mTimeIndex = (int) (thisview.ecgData.dataLength - thisview.drawArea.width() / 2 / thisview.ecgData.scale.getSweepWidth() - 1.0F);
            thisview.timeIndex = (int) (mTimeIndex - thisview.ecgData.startSeconds);
            thisview.timeIndex = thisview.timeIndex < 0 ? 0 : thisview.timeIndex;
            thisview.timeIndex = thisview.timeIndex > 60 ? 60 : thisview.timeIndex;
            thisview.offsetLeft = -((int) (thisview.timeIndex * thisview.ecgData.scale.getSweepWidth()) - thisview.drawArea.width() / 2);
            thisview.timeIndexText = String.valueOf(thisview.timeIndex);
            thisview.setExtDataPackage(thisview.timeIndex);
        }
        // May move timeIndex away from the clamped value, since it recomputes the second from the
        // centre pixel.
        thisview.refreshOffset();
        viewRect = new Rect(left, top, right, bottom);
    }
	
    public final void getDisplayData()
	{
	}
	
    /**
     * paused is read under lock. When it is set, the frame is skipped entirely.
     */
    @Override
    public final void drawFrame(Canvas canvas)
	{
		synchronized (this.lock) {
            if (this.paused)
				return;
		}
        drawContent(canvas);
    }
    /**
     * Draws the layers first and only then applies pending scrolls under lock. A scroll therefore
     * shows up on the following frame.
     */
    private void drawContent(Canvas canvas)
	{
        Paint paint = new Paint();
        canvas.drawColor(Color.WHITE);
        DisplayOutput displayOutput = ecgData.displayOutput;
        ChannelData[] channelDatas = ecgData.channelBuffer.channels;
        int ecgNum = ecgData.getEcgNum();
        int channelHeight = (int) (ecgData.scale.pixelsPerMillivolt * 2.0);
        int areaLeft = drawArea.left;
        int areaTop = drawArea.top;
		synchronized (bitmapLock) {
			if (cacheBitmap != null) {
				canvas.drawBitmap(cacheBitmap, areaLeft, areaTop, null);
			}
		}
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < ecgNum; i++) {
            int y = i * channelHeight + channelHeight + offsetY;
            displayOutput.drawChannel(canvas, channelDatas[i], drawArea.left, drawArea.right, offsetLeft, y, paint);
		}
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        float labelSize = 3.0F * ecgData.scale.metrics.getPixelsPerMmY();
        for (int i = 0; i < ecgNum; i++) {
            int y = i * channelHeight + channelHeight + offsetY;
            DisplayOutput.drawCalibration(canvas, paint, drawArea.left, y, ecgData.scale.pixelsPerMillivolt);
            DisplayOutput.drawLeadName(canvas, textPaint, drawArea.left, y, leadNames[i], ecgData.scale.pixelsPerMillivolt, labelSize);
        }
		
		// Text is set to centred black, 3 mm tall, for the time axis. drawMarkers resets the paint
		// again afterwards.
		float textSize = 3.0F * ecgData.scale.metrics.getPixelsPerMmY();
   		textPaint.setTextAlign(Paint.Align.CENTER);
   		textPaint.setTextSize(textSize);
  	 	textPaint.setColor(Color.BLACK);
        ecgData.drawTimeAxis(canvas, drawArea, offsetLeft, ecgData.scale.metrics.getPixelsPerMmX(), 3.0F);
        drawMarkers(canvas);
        measureHelper.draw(canvas);
		synchronized (lock) {
            scroller.update();
            // A positive distance, from a finger moving left, lowers offsetLeft and moves the
            // trace left. The marks are refreshed and the accumulator is cleared even when the
            // move is refused, so a refused scroll is not retried.
            if (pendingScrollX != 0)
			{
                if (canScrollHorizontally(pendingScrollX))
                {
                    offsetLeft = offsetLeft - pendingScrollX;
                    refreshOffset();
                }
                ecgData.updateMarkSelector(offsetLeft, drawArea.left, drawArea.right, marker);
                ecgData.updateMarkEvents(offsetLeft, drawArea.left, drawArea.right, markList);
                pendingScrollX = 0;
            }
            if (pendingScrollY != 0)
			{
                if (!isVerticalScrollBlocked(pendingScrollY))
                {
                    offsetY = offsetY - pendingScrollY;
                    refreshOffset();
                }
                pendingScrollY = 0;
            }
        }
        // Set by horizontal zoom. refreshOffset then applies the recentring requested through
        // offsetDirty.
        if (redrawPending)
		{
            refreshOffset();
            redrawPending = false;
        }
    }
    private static boolean isCacheEnabled()
	{
        return false;
    }
    // 判断水平滚动后波形是否仍在可显示范围内
    public boolean canScrollHorizontally(int pendingScrollX)
	{
        int mDrawAreaWidth = drawArea.width();
        int offset = offsetLeft - pendingScrollX;
        if (pendingScrollX < 0)
        {
            if (offset < 0)
                return true;
        }
        else if (pendingScrollX > 0 && (mDrawAreaWidth - offset) < ecgData.channelBuffer.pixelWidth)
            return true;
        return false;
    }
    /**
     * A negative scroll is blocked once the first baseline would pass below the bottom. A positive
     * scroll is blocked once the last baseline would rise above the top. Zero is never blocked.
     */
    private boolean isVerticalScrollBlocked(int pendingScrollY)
	{
        int ecgNum = ecgData.getEcgNum();
        int channelHeight = (int) (ecgData.scale.pixelsPerMillivolt * 2.0);
        int firstChannelY = offsetY - pendingScrollY + channelHeight;
        int lastChannelY = ecgNum * channelHeight + offsetY - pendingScrollY;
        boolean blocked = false;
        if (pendingScrollY < 0)
        {
            if (firstChannelY > drawArea.bottom)
                blocked = true;
        }
        else if (pendingScrollY > 0 && lastChannelY < drawArea.top)
            blocked = true;
        return blocked;
    }
    /**
     * packageNum is a second. The window is bufferSets * accRate samples centred on it, and levels
     * 1, 2 and 3 map to LOW, MID and HIGH. It returns early without accelerometer samples or a
     * listener.
     */
    public final void setExtDataPackage(int packageNum)
	{
        EcgRecord data = ecgData;
        if (data.accSamples == null || data.moveCheckListener == null)
            return;
        Config.Level level = null;
        switch (data.moveCheckListener.getLevel())
        {
            case 1:
                level = Config.Level.LOW;
                break;
            case 2:
                level = Config.Level.MID;
                break;
            case 3:
                level = Config.Level.HIGH;
                break;
            default:
                break;
        }
        // For example, accRate 50 and bufferSets 4 give range 200, so second 10 reads samples
        // 400..600. At second 1 the begin of -50 shifts the window to 0..200.
        int range = level.bufferSets * data.accRate;
        int beginIndex = packageNum * data.accRate - range / 2;
        int endIndex = packageNum * data.accRate + range / 2;
        if (beginIndex < 0)
        {
            beginIndex = 0;
            endIndex = range;
        }
        // At the tail the window is pinned to end at the last sample, keeping its width of range
        // samples where the data are that long.
        if (endIndex > data.accSamples.length)
        {
            endIndex = data.accSamples.length;
            beginIndex = Math.max(0, endIndex - range);
        }
        
        // A new detector for every call, so no state carries over from an earlier second.
        MotionDetector motionDetector = new MotionDetector(level, data.accRate);
        // Null samples are skipped, and feeding stops at the first sample for which the detector
        // reports motion. The listener hears whether it did.
        boolean moving = false;
        for (int i = beginIndex; i < endIndex; i++)
        {
            AccSample accSample = data.accSamples[i];
            if (accSample == null)
                continue;
            if (motionDetector.addAccSample(accSample.x, accSample.y, accSample.z))
            {
                moving = true;
                break;
            }
        }
        data.moveCheckListener.onMoveCheck(moving);
    }
    /**
     * Copies the list under its own monitor, so drawing never holds that lock while iterating.
     */
    private void drawMarkers(Canvas canvas)
	{
		LinkedList clonedLinkedList;
		synchronized (markList) {
		clonedLinkedList = (LinkedList) markList.clone();
		}
        if (clonedLinkedList == null)
            return;
        if (clonedLinkedList.isEmpty())
            return;
        WaveformScale waveformScale = ecgData.scale;
        float mEcgSamplingFrequency = ecgData.getmEcgSamplingFrequency();
        textPaint.reset();
        float lineY1 = drawArea.bottom - 10;
        float lineY2 = drawArea.bottom;
        for (Mark mark : (LinkedList<Mark>) clonedLinkedList)
		{
            // Converts the mark's sample number to a pixel. For example, packageNum 10000,
            // startSeconds 30 and 250 Hz give 2500 samples, and sampleStep 2 makes that 1250 px
            // plus offsetLeft. Each marker is 10 px wide and sits in the bottom 10 px.
            int markX = (int) ((mark.packageNum - ecgData.startSeconds * mEcgSamplingFrequency) / waveformScale.sampleStep) + offsetLeft;
            MarkShape.drawMarker(canvas, drawArea.left + markX - 5, lineY1, drawArea.left + markX + 5, lineY2, textPaint);
        }
    }
	
    /**
     * Inverts the centring formula. For example, position 400, offset 150 and 25 px/s give 10 s.
     */
    private float pixelsToSeconds(int offset, int position)
	{
        return (-offset + position) / ecgData.scale.getSweepWidth();
    }
    public final Rect getRect()
	{
        return new Rect(0, 0, getWidth(), getHeight());
    }
	
    /**
     * Repeats onLayout's layout, cache and first-position steps, without reassigning the bounds.
     */
    private void updateLayout()
	{
        int markAreaHeight = 0;
        if (hasData())
		{
            markAreaHeight = (int) (ScreenMetrics.getInstance().getDensity() * 10.0F);
        }
        drawArea.set(0, 0, getWidth(), getHeight());
        markArea.set(left, bottom - markAreaHeight, right, bottom);
        if (marker != null)
		{
            marker.setBounds(markArea);
        }
        int cacheWidth = drawArea.width();
        int cacheHeight = drawArea.height();
        if (cacheWidth > 0 && cacheHeight > 0) {
			synchronized (bitmapLock) {
            Bitmap bitmap = cacheBitmap;
            // 缓存位图不够大时重新生成
            if (bitmap == null || bitmap.getHeight() < cacheHeight || bitmap.getWidth() < cacheWidth)
			{
                if (bitmap != null)
                {
                    bitmap.recycle();
                    cacheBitmap = null;
                }
                cacheBitmap = GridRenderer.createGridBitmap(cacheWidth, cacheHeight, ecgData.scale.metrics.getPixelsPerMmX(), ecgData.scale.metrics.getPixelsPerMmY());
            }
			}
        }
        if (!positionInitialized)
        {
            positionInitialized = true;
            int mCurrentFileIndex;
            if ((mCurrentFileIndex = currentFileIndex) == -1)
                mCurrentFileIndex = (int) (ecgData.dataLength - drawArea.width() / 2 / ecgData.scale.getSweepWidth() - 1.0F);
            timeIndex = (int) (mCurrentFileIndex - ecgData.startSeconds);
            timeIndex = timeIndex < 0 ? 0 : timeIndex;
            timeIndex = timeIndex > 60 ? 60 : timeIndex;
            offsetLeft = -((int) (timeIndex *
                    ecgData.scale.getSweepWidth()) -
                    drawArea.width() / 2);
            timeIndexText = String.valueOf(timeIndex);
            setExtDataPackage(timeIndex);
        }
        refreshOffset();
    }
    /**
     * First applies any recentring requested by zoom. It then reads the second under the centre
     * pixel. Only when that second changes does it update the text, the motion check and the mark
     * events. For example, offsetLeft 150, centre 400 and 25 px/s give second 10.
     */
    private void refreshOffset() {
		if (offsetDirty) {
			offsetLeft = -((int) (timeIndex * ecgData.scale.getSweepWidth()) - drawArea.width() / 2);
			offsetDirty = false;
		}
		int newTimeIndex = (int) ecgData.pixelToSeconds(offsetLeft, drawArea.centerX());
		if (newTimeIndex == timeIndex) return;
        timeIndex = newTimeIndex;
        timeIndexText = String.valueOf(timeIndex);
        setExtDataPackage(timeIndex);
        ecgData.updateMarkEvents(offsetLeft, drawArea.left, drawArea.right, markList);
    }
	
    private void applyPendingRedraw()
	{
        if (!redrawPending)
            return;
        refreshOffset();
        redrawPending = false;
    }
    /**
     * Keeps the gesture detector from seeing the current event in onTouchEvent.
     */
    private void markTouchHandled()
	{
        touchHandled = true;
    }
    private void clearTouchHandled()
	{
        touchHandled = false;
    }
    /**
     * Recentres on timeIndex without recomputing the second.
     */
    private void applyPendingOffset()
	{
        if (!offsetDirty)
            return;
        offsetLeft = -((int) (timeIndex * ecgData.scale.getSweepWidth()) - drawArea.width() / 2);
        offsetDirty = false;
    }
    /**
     * offsetY = centerY - ecgNum * h / 2 - h. For example, 3 channels, h 20 and centerY 100 give
     * offsetY 50 and baselines at 70, 90 and 110.
     */
    final void resetOffsetY()
	{
        int ecgNum = ecgData.getEcgNum();
        int channelHeight = (int) (ecgData.scale.pixelsPerMillivolt * 2.0);
        int centerY = drawArea.centerY();
        offsetY = -(ecgNum * channelHeight / 2 - centerY + channelHeight);
    }

    /**
     * None of the drawing-surface lifecycle callbacks act here.
     */
    @Override
    public final void onStartDrawing()
    {}

    @Override
    public final void onStopDrawing()
    {}

    @Override
    public final void onPauseDrawing()
    {}

    @Override
    public final void onResumeDrawing()
    {}

    @Override
	public final void onReleaseDrawing()
	{}

    // 超出可见范围时返回 5000
    @Override
    public final short getMeasureValue(int channel, int position)
    {
        // The sample index is max(0, left - offsetLeft) + position, and it is valid up to the
        // smaller of the right edge and the sample count. For example, left 0, offsetLeft -300 and
        // position 50 read sample 350. Negative positions fall below first.
        ChannelData[] channels;
        if ((channels = ecgData.channelBuffer.channels) != null && channels[channel] != null)
        {
            int length = channels[channel].samples.length;
            int start = drawArea.left - offsetLeft;
            int end = drawArea.right - offsetLeft;
            int first = start < 0 ? 0 : start;
            int index;
            if ((index = first + position) >= first && index <= (end > length ? length : end))
                return channels[channel].getSample(index);
            return 5000;
        }
        return 5000;
    }

    @Override
    public final int getMeasureChannelsNum()
    {
        return ecgData.getEcgNum();
    }

    @Override
    public final int getmOffsetLeft()
    {
        return offsetLeft;
    }

    /**
     * A single channel is reported as the full draw-area width.
     */
    @Override
    public final int getMeasureSingleChannelWidth()
    {
        return drawArea.width();
    }

    @Override
    public final int getmOffsetY()
    {
        return offsetY;
    }

    /**
     * Stops any fling, so the trace holds still while measuring. With withSource set, the helper
     * also gets this view as the renderer.
     */
    private void beginScale(boolean withSource)
    {
        scroller.stop();
        if (withSource)
        {
            measureHelper.startWithTarget(ecgData.scale, drawArea, this);
            return;
        }
        measureHelper.start(ecgData.scale, drawArea);
    }

    private void endScale()
    {
        measureHelper.stop();
    }
		
    private FrameHeader getRecord(int fileIndex)
	{
        return ecgData.getFileHeader(fileIndex);
    }
    /**
     * Truncates, so 7499 samples at 250 Hz give 29.
     */
    public final int getFileSeconds()
	{
        return (int) (ecgData.sampleCount / ecgData.getmEcgSamplingFrequency());
    }
    /**
     * Creates a new formatter on each call, using the default locale and time zone.
     */
    private static String formatDate(long timestamp, String pattern)
	{
        Date date = new Date(timestamp);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        return simpleDateFormat.format(date);
    }
    /**
     * Formats the segment start and the start plus its length, then the length in seconds. A
     * timestamp of 0 or less yields only the seconds part, such as "(30)".
     */
    public final String getFileTimeInfo()
	{
        int mCurrentFileIndex = getmCurrentFileIndex();
        int mFileSeconds = getFileSeconds();
        FrameHeader frameHeader = ecgData.getFileHeader(mCurrentFileIndex);
        StringBuffer fileTimeInfo = new StringBuffer();
        if (frameHeader.timestamp > 0)
		{
            String time1 = formatDate(frameHeader.timestamp, "yyyy-MM-dd HH:mm:ss");
            String time2 = formatDate(frameHeader.timestamp + mFileSeconds * 1000, "yyyy-MM-dd HH:mm:ss");
            fileTimeInfo.append(time1);
            fileTimeInfo.append("--");
            fileTimeInfo.append(time2);
        }
        fileTimeInfo.append("(" + mFileSeconds + ")");
        return fileTimeInfo.toString();
    }
    /**
     * The position is shown one-based against the segment total.
     */
    public final String getPosition()
	{
        int mRecordSize = getRecordSize();
        int mCurrentFileIndex = getmCurrentFileIndex();
        int position = mCurrentFileIndex + 1;
        return "\u5F53\u524D"+position+"\u6BB5/\u5171"+mRecordSize+"\u6BB5";
    }
    RecordFile recordFile = null;
    EcgRecord ecgData;
    Rect viewRect;
    Rect drawArea = new Rect();
    Rect markArea = new Rect();
    /**
     * The sample pixel shown at drawArea.left is drawArea.left - offsetLeft. It becomes negative
     * once the view scrolls past the start.
     */
    int offsetLeft = 0;
    int offsetY = 0;
    /**
     * Selected second, relative to startSeconds. It stays -1 until the first positioning.
     */
    int timeIndex = -1;
    int maxWidth = Integer.MAX_VALUE;
    int maxHeight = Integer.MAX_VALUE;
    int minWidth = 800;
    int minHeight = 50;
    Bitmap cacheBitmap;
    /**
     * Guards cacheBitmap between the drawing code and the layout code, which may recycle it.
     */
    Object bitmapLock = new Object();
    /**
     * -1 selects the last segment in setFile and a position near the end of the data on first
     * layout.
     */
    int currentFileIndex = 0;
    boolean paused = false;
    boolean positionInitialized = false;
    /**
     * Pixel distances added by onScroll and the fling scroller, and applied then zeroed by
     * drawContent. Both start at 1, so the first frame applies a one-pixel move where allowed.
     */
    int pendingScrollX = 1;
    int pendingScrollY = 1;
    /**
     * Guards the pending scrolls, the scroller, paused and setFile.
     */
    Object lock = new Object();
    Context context;
    /**
     * View bounds assigned in onLayout and used for the mark strip.
     */
    int left;
    int right;
    int top;
    int bottom;

    /**
     * Defaults that loadRecord replaces. They are indexed per channel while drawing, so there must
     * be at least getEcgNum entries.
     */
    public String[] leadNames = {"I", "II", "III"};
	
	LinkedList markList = new LinkedList();
    FlingScroller scroller;
	
	int left_margin = 20;
	MoveCheckListener moveCheckListener = null;
	
	MeasureHelper measureHelper = new MeasureHelper();
	
	ZoomTouchHandler touchHelper = new ZoomTouchHandler();
	
	/**
	 * Every leaf callback sets touchHandled, so the gesture detector skips that event. Horizontal
	 * zoom changes speed and asks the next frame to recentre on the same second. Vertical zoom
	 * changes gain and resets offsetY at once.
	 */
	ZoomListener zoomListener = new ZoomListener()
	{
		@Override
		public final void onZoomOut()
		{
			onZoomOutHorizontal();
			onZoomOutVertical();
		}

		@Override
		public final void onZoomIn()
		{
			touchHandled = true;
			onZoomInHorizontal();
			onZoomInVertical();
		}

		@Override
		public final void onZoomInHorizontal()
		{
			touchHandled = true;
			EcgRecord data = ecgData;
			data.scale.increaseSpeed();
			data.updateScale();
			offsetDirty = true;
			redrawPending = true;
		}

		@Override
		public final void onZoomInVertical()
		{
			touchHandled = true;
			EcgRecord data = ecgData;
			data.scale.increaseGain();
			data.updateScale();
			resetOffsetY();
		}

		@Override
		public final void onZoomOutHorizontal()
		{
			touchHandled = true;
			EcgRecord data = ecgData;
			data.scale.decreaseSpeed();
			data.updateScale();
			offsetDirty = true;
			redrawPending = true;
		}

		@Override
		public final void onZoomOutVertical()
		{
			touchHandled = true;
			EcgRecord data = ecgData;
			data.scale.decreaseGain();
			data.updateScale();
			resetOffsetY();
		}
	};
	GestureDetector gestureDetector;
	MarkerTracker marker = null;
	
	BrowserListener browserListener = null;
	String timeIndexText = "";
    LoadingIndicator markNavigator = new LoadingIndicator();
		
	/**
	 * Set by zoom callbacks during one event and cleared after it.
	 */
	boolean touchHandled = false;
	/**
	 * Requests recentring of offsetLeft on timeIndex after a speed change.
	 */
	boolean offsetDirty = false;
	boolean redrawPending = false;
    boolean unusedFlag = false;
    boolean isFlinging = false;
	
	/**
	 * Scroll and fling only feed the pending distances. Taps reach the marker. onSingleTapUp
	 * repeats handleMarkTap's logic.
	 */
	GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener()
	{
		@Override
		public final boolean onDown(MotionEvent motionevent)
		{
			return false;
		}

		@Override
		public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			synchronized (lock)
			{
				scroller.fling(velocityX);
			}
			return false;
		}

		@Override
		public final void onLongPress(MotionEvent motionevent)
		{
		}

		@Override
		public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			// Multi-finger moves are left to the zoom handler, so a pinch does not also pan.
			if (e1.getPointerCount() > 1)
				return true;
			if (e2.getPointerCount() > 1)
				return true;
			synchronized (lock)
			{
				// Each distance is truncated as it is added. For example, 3.7 adds 3.
				pendingScrollX = (int)(pendingScrollX + distanceX);
				pendingScrollY = (int)(pendingScrollY + distanceY);
			}
			return true;
		}

		@Override
		public final void onShowPress(MotionEvent motionevent)
		{
		}

		@Override
		public final boolean onSingleTapUp(MotionEvent motionevent)
		{
			if (marker == null)
				return false;
			switch (marker.onTap(motionevent)) {
				case 1:
					if (!markNavigator.isEmpty())
						break;
					markNavigator.show("\u8DF3\u8F6C\u5230\u4E0A\u4E00\u4E2A\u6807\u8BB0");
					(new Thread(new Runnable()
							{
								@Override
								public final void run()
								{
									markNavigator.active = false;
								}
							}, "read previous mark ")).start();
					break;

				case 2:
					if (!markNavigator.isEmpty())
						break;
					markNavigator.show("\u8DF3\u8F6C\u5230\u4E0B\u4E00\u4E2A\u6807\u8BB0");
					(new Thread(new Runnable()
							{
								@Override
								public final void run()
								{
									markNavigator.active = false;
								}
							}, "read next mark ")).start();
					break;

				default:
					break;
            }
			return false;
        }

    };
}
