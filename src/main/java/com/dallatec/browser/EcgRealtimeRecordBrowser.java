/*
 * Draws a scrollable window of a recorded multi-lead ECG on a surface: a grid bitmap, the lead
 * waveforms, a time axis, mark markers and analysis labels. initRecord builds an EcgRecord and the
 * mark selector, and layout then sets contentRect, the grid cache and the first horizontal offset;
 * the layout and drawing paths dereference ecgRecord, so initRecord is expected to run before the
 * view is laid out. Touch input goes to the measurement helper, the zoom handler and the gesture
 * detector, and scrolls only add to pendingScrollX/Y under offsetLock. Each drawFrame draws with
 * the current offsets and then applies the pending scroll, reloading a neighbouring part of the
 * record when the scroll leaves the loaded data. Seconds, pixels (sweep width in pixels per
 * second) and sample package numbers are converted through the record's sampling frequency.
 */
package com.dallatec.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;

import com.dallatec.common.DrawingSurfaceView;
import com.dallatec.chart.GridRenderer;
import com.dallatec.common.MarkShape;
import com.dallatec.chart.ScreenMetrics;
import com.dallatec.common.gesture.FlingScroller;
import com.dallatec.common.gesture.GestureTarget;
import com.dallatec.common.gesture.ZoomListener;
import com.dallatec.common.gesture.ZoomTouchHandler;
import com.alvivel.detect.MotionDetector;
import com.alvivel.detect.Config.Level;
import com.dallatec.record.RecordReader;
import com.dallatec.record.error.RecordFormatException;
import com.dallatec.record.error.RecordIOException;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

public final class EcgRealtimeRecordBrowser extends DrawingSurfaceView implements GestureTarget, EcgRenderer {
	/**
	 * measureDimension uses these bounds; the preferred size is 800 by 50 and there is no maximum.
	 */
	int maxWidth = Integer.MAX_VALUE;
	int maxHeight = Integer.MAX_VALUE;
	int defaultWidth = 800;
	int defaultHeight = 50;
	/**
	 * onLayout resets these to 0..getWidth() and 0..getHeight() on every pass.
	 */
	int layoutLeft;
	int layoutRight;
	int layoutTop;
	int layoutBottom;
	/**
	 * Guards the pending scroll values, the scroller, paused and the offset changes that
	 * setOffsetSeconds makes on worker threads while drawFrame runs on the drawing thread.
	 */
	Object offsetLock = new Object();
	Context context;
	GestureDetector gestureDetector;
	ZoomTouchHandler touchDispatcher = new ZoomTouchHandler();
	FlingScroller scroller;
	/**
	 * Formatted form of secondsOffset, rewritten each time secondsOffset changes.
	 */
	String timeText = "";
	/**
	 * Created in initRecord, and its bounds are set to markerRect. A tap that returns 1 or 2
	 * starts a jump to the previous or next mark.
	 */
	MarkerTracker markSelector = null;
	/**
	 * Filled by ecgRecord.updateMarkEvents. drawMarkEvents copies it under its own monitor.
	 */
	LinkedList markEvents = new LinkedList<>();
	/**
	 * Analysis results that fall in the visible time range. drawAnnotations rebuilds it under its
	 * own monitor.
	 */
	LinkedList annotations = new LinkedList<>();
	/**
	 * Makes buildMarkEvents read the mark table at most once.
	 */
	boolean markEventsLoaded = false;
	/**
	 * Converted to pixels with pixelsPerMmX for lead names and the time axis.
	 */
	float fontSizeMm = 2.0F;
	BrowserListener browserListener = null;
	MoveCheckListener moveCheckListener;
	/**
	 * initRecord replaces this from the record's channel type. drawWaveforms indexes it by
	 * channel, so it needs at least getEcgNum() entries.
	 */
	public String[] leadNames = { "I", "II", "III" };
	public EcgRecord ecgRecord;
	Rect layoutRect = new Rect();
	RecordFile recordSource = null;
	/**
	 * A sample at buffer pixel p is drawn at contentRect.left + p + scrollOffsetX, so a negative
	 * value means the loaded data starts left of the view.
	 */
	int scrollOffsetX = 0;
	int scrollOffsetY = 0;
	/**
	 * Whole seconds from ecgRecord.startSeconds at the view centre. It stays -1 until a position
	 * is set, and setOffsetSeconds and applyInitialOffset clamp it to 0..60.
	 */
	int secondsOffset = -1;
	/**
	 * Grid background, drawn first on every frame and replaced only when the view outgrows it.
	 */
	Bitmap cacheBitmap;
	Object bitmapLock = new Object();
	/**
	 * Requested start second; -1 makes applyInitialOffset open near the end of the record.
	 */
	long startSeconds = 0L;
	/**
	 * While true, drawFrame returns without drawing or applying any scroll.
	 */
	boolean paused = false;
	boolean initialOffsetSet = false;
	/**
	 * onTouchEvent drops every event while this is false.
	 */
	private boolean touchEnabled = false;

	/**
	 * Runs on its own thread, started by handleMarkTap, because setOffsetSeconds can reload the
	 * record from the file. Errors are posted to the UI thread as long toasts, and toaster.active
	 * is reset once the jump ends.
	 */
	final Runnable readPreviousMark = new Runnable() {

		@Override
		public final void run() {
			long packageNum = EcgRealtimeRecordBrowser.this.markSelector.previousMark.packageNum;
			try {
				EcgRealtimeRecordBrowser.this.setOffsetPackageNum(packageNum);
			} catch (RecordFormatException formatException) {
				formatException.printStackTrace();
				post(() -> Toast.makeText(context, "未知文件格式！", Toast.LENGTH_LONG).show());
			} catch (RecordIOException ioException) {
				ioException.printStackTrace();
				post(() -> Toast.makeText(context, "不支持的文件版本！", Toast.LENGTH_LONG).show());
			}
			EcgRealtimeRecordBrowser.this.toaster.active = false;
		}
	};

	/**
	 * Taps go to mark handling, single-finger scrolls add to the pending offsets, and flings start
	 * the scroller.
	 */
	GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

		public final boolean onSingleTapUp(MotionEvent event) {
			EcgRealtimeRecordBrowser.this.handleMarkTap(event);
			return false;
		}

		public final void onShowPress(MotionEvent event) {
		}

		public final boolean onScroll(MotionEvent first, MotionEvent second,
				float distanceX, float distanceY) {
			// Multi-finger moves are consumed without scrolling; pinch zoom is handled by
			// touchDispatcher.
			if (first.getPointerCount() <= 1 && second.getPointerCount() <= 1) {
				synchronized (EcgRealtimeRecordBrowser.this.offsetLock) {
					EcgRealtimeRecordBrowser browser = EcgRealtimeRecordBrowser.this;
					// distanceX is positive when the finger moves left, and drawFrame subtracts
					// the pending value from scrollOffsetX. Example: a 15 px drag to the left
					// lowers scrollOffsetX by 15, bringing later data into view.
					browser.pendingScrollX = (int) (browser.pendingScrollX + distanceX);
					browser.pendingScrollY = (int) (browser.pendingScrollY + distanceY);
				}
				return true;
			}
			return true;
		}

		public final void onLongPress(MotionEvent event) {
		}

		public final boolean onFling(MotionEvent first, MotionEvent second,
				float velocityX, float velocityY) {
			synchronized (EcgRealtimeRecordBrowser.this.offsetLock) {
				// The scroller later reports each step through onMove, which adds to
				// pendingScrollX.
				EcgRealtimeRecordBrowser.this.scroller.fling(velocityX);
			}
			return false;
		}

		public final boolean onDown(MotionEvent event) {
			return false;
		}
	};

	/**
	 * Starting at 1, the first frame goes through the pending-scroll branch, which refreshes the
	 * centre second and mark positions before the value is reset to 0.
	 */
	int pendingScrollX = 1;
	int pendingScrollY = 1;
	boolean scrollingActive = false;
	boolean flingActive = false;
	/**
	 * Set to the whole view in updateLayoutBounds. markerRect is the bottom strip, 10 mm tall once
	 * a record is loaded, where mark taps are read.
	 */
	Rect contentRect = new Rect();
	Rect markerRect = new Rect();
	int padding = 20;
	/**
	 * Shows a message during a mark jump. While it is not empty, handleMarkTap ignores further
	 * jump taps.
	 */
	LoadingIndicator toaster = new LoadingIndicator();
	boolean ecgAnalysisEnabled = true;

	/**
	 * A horizontal zoom changes the sweep speed, so the cache is reset and the offset and data are
	 * fixed on the next frame (needOffsetRecalc, needRedraw). A vertical zoom changes the gain and
	 * recentres the channels at once. Each callback sets skipGesture so that the same touch event
	 * is not also read as a scroll.
	 */
	ZoomListener browserEvents = new ZoomListener() {

		@Override
		public final void onZoomOut() {
			onZoomOutHorizontal();
			onZoomOutVertical();
		}

		@Override
		public final void onZoomIn() {
			EcgRealtimeRecordBrowser.this.skipGesture = true;
			onZoomInHorizontal();
			onZoomInVertical();
		}

		@Override
		public final void onZoomInHorizontal() {
			EcgRealtimeRecordBrowser.this.skipGesture = true;
			EcgRecord record = EcgRealtimeRecordBrowser.this.ecgRecord;
			record.scale.increaseSpeed();
			record.updateScale();
			record.resetCache();
			// applyOffsetRecalc keeps secondsOffset at the centre under the new pixels-per-second
			// value.
			EcgRealtimeRecordBrowser.this.needOffsetRecalc = true;
			EcgRealtimeRecordBrowser.this.needRedraw = true;
		}

		@Override
		public final void onZoomInVertical() {
			EcgRealtimeRecordBrowser.this.skipGesture = true;
			EcgRecord record = EcgRealtimeRecordBrowser.this.ecgRecord;
			record.scale.increaseGain();
			record.updateScale();
			EcgRealtimeRecordBrowser.this.centerChannels();
		}

		@Override
		public final void onZoomOutHorizontal() {
			EcgRealtimeRecordBrowser.this.skipGesture = true;
			EcgRecord record = EcgRealtimeRecordBrowser.this.ecgRecord;
			record.scale.decreaseSpeed();
			record.updateScale();
			record.resetCache();
			EcgRealtimeRecordBrowser.this.needOffsetRecalc = true;
			EcgRealtimeRecordBrowser.this.needRedraw = true;
		}

		@Override
		public final void onZoomOutVertical() {
			EcgRealtimeRecordBrowser.this.skipGesture = true;
			EcgRecord record = EcgRealtimeRecordBrowser.this.ecgRecord;
			record.scale.decreaseGain();
			record.updateScale();
			EcgRealtimeRecordBrowser.this.centerChannels();
		}
	};

	/**
	 * Set by a zoom callback and cleared by onTouchEvent after each event, so it covers only one
	 * event.
	 */
	boolean skipGesture = false;
	boolean needOffsetRecalc = false;
	boolean needRedraw = false;
	/**
	 * While active, it receives every touch event in place of the zoom and gesture handlers.
	 */
	MeasureHelper measureHelper = new MeasureHelper();

	private boolean isRecordLoaded() {
		return this.ecgRecord != null && this.ecgRecord.isLoaded();
	}

	private void buildMarkEvents() throws IOException, RecordFormatException,
			RecordIOException {
		if (this.markEventsLoaded) {
			return;
		}
		EcgRecord record = this.ecgRecord;
		if (record.recordFile != null) {
			synchronized (record.markLock) {
				record.seek(0);
				RecordReader reader = record.reader;
				short[] marks;
				if (reader.hasMarks() && (marks = reader.marks) != null) {
					LinkedList list = new LinkedList<>();
					for (int index = 0; index < marks.length; index++) {
						Mark mark = new Mark();
						mark.set((byte) 0, marks[index] * record.header.markScale);
						list.add(mark);
					}
					record.markEvents = list;
					record.getClass().getSimpleName();
					new StringBuilder("mMarkEvent.size=").append(record.markEvents.size())
							.append("list.len=").append(marks.length);
				}
			}
		}
		this.markEventsLoaded = true;
	}

	/**
	 * Returns null until the record is loaded.
	 */
	private LinkedList getEcgDataList() {
		if (isRecordLoaded()) {
			return this.ecgRecord.getDataList();
		}
		return null;
	}

	public final void setFontSizeMm(float sizeMm) {
		this.fontSizeMm = sizeMm;
	}

	public final void setEcgBrowserInteractive(BrowserListener listener) {
		this.browserListener = listener;
	}

	public final void setMoveCheckLevelCallback(MoveCheckListener listener) {
		this.moveCheckListener = listener;
	}

	public EcgRealtimeRecordBrowser(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setShowFPS(false);
		this.gestureDetector = new GestureDetector(context, this.gestureListener);
		setName(getClass().getSimpleName());
		// onMove adds each fling step to pendingScrollX, and getPixelsPerSecond tells the scroller
		// how pixels relate to time at the current sweep speed.
		this.scroller = new FlingScroller(new FlingScroller.Callback() {
			@Override
			public final void onMove(float distance) {
				EcgRealtimeRecordBrowser browser = EcgRealtimeRecordBrowser.this;
				browser.pendingScrollX = (int) (browser.pendingScrollX + distance);
				Log.e("EcgRealtimeRecordBrowser", "---moveX---:" + distance);
			}

			@Override
			public final float getPixelsPerSecond() {
				return EcgRealtimeRecordBrowser.this.ecgRecord.scale.getSweepWidth();
			}

			@Override
			public final void onStart() {
			}

			@Override
			public final void onStop() {
			}

			@Override
			public final void onFinish() {
			}
		});
	}

	public final long getmTimeIndex2PackageNum() {
		// Absolute sample index at the view centre. Example: secondsOffset 10 and startSeconds 120
		// at 250 Hz give (10 + 120) * 250 = 32500.
		if (this.secondsOffset == -1) {
			return -1L;
		}
		return (long) ((this.secondsOffset + this.ecgRecord.startSeconds)
				* this.ecgRecord.getmEcgSamplingFrequency());
	}

	private void drawWaveforms(Canvas canvas) {
		// Layers are drawn in order: grid bitmap, black channel traces, then the red calibration
		// pulse and lead name 1 mm in from the left edge.
		Paint paint = new Paint();
		canvas.drawColor(Color.WHITE);
		DisplayOutput output = this.ecgRecord.displayOutput;
		ChannelData[] channels = this.ecgRecord.channelBuffer.channels;
		int ecgNum = this.ecgRecord.getEcgNum();
		// Each channel gets twice scale.pixelsPerMillivolt, and channel n has its baseline at (n + 1)
		// times that plus scrollOffsetY. Example: channelHeight 40 puts channel 2's baseline at
		// 240 + scrollOffsetY.
		int channelHeight = (int) (this.ecgRecord.scale.pixelsPerMillivolt * 2.0);
		drawCacheBitmap(canvas, this.contentRect.left, this.contentRect.top);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		for (int channel = 0; channel < ecgNum; channel++) {
			int baseline = channel * channelHeight + channelHeight + this.scrollOffsetY;
			output.drawChannel(canvas, channels[channel], this.contentRect.left,
					this.contentRect.right, this.scrollOffsetX, baseline, paint);
		}
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		// Example: fontSizeMm 2 at 6 px per mm gives 12 px text.
		float textSize = this.fontSizeMm * this.ecgRecord.scale.metrics.getPixelsPerMmX();
		int labelOffset = (int) (1.0F * this.ecgRecord.scale.metrics.getPixelsPerMmX());
		for (int channel = 0; channel < ecgNum; channel++) {
			int baseline = channel * channelHeight + channelHeight + this.scrollOffsetY;
			DisplayOutput.drawCalibration(canvas, paint, this.contentRect.left + labelOffset,
					baseline, this.ecgRecord.scale.pixelsPerMillivolt);
			DisplayOutput.drawLeadName(canvas, paint, this.contentRect.left + labelOffset,
					baseline, this.leadNames[channel], this.ecgRecord.scale.pixelsPerMillivolt,
					textSize);
		}
	}

	private void drawCacheBitmap(Canvas canvas, int left, int top) {
		// A recycled bitmap is skipped, so a frame drawn while ensureCacheBitmap swaps it shows no
		// grid.
		if (this.cacheBitmap != null && !this.cacheBitmap.isRecycled()) {
			canvas.drawBitmap(this.cacheBitmap, left, top, null);
		}
	}

	private void ensureCacheBitmap(int width, int height) {
		// Zero or negative sizes are ignored. A bitmap at least as large in both directions is
		// kept; otherwise it is recycled and a new grid is built at the current mm density. No
		// grid is built before a record exists.
		if (width > 0 && height > 0) {
			synchronized (this.bitmapLock) {
				if (this.cacheBitmap != null) {
					if (this.cacheBitmap.getHeight() >= height
							&& this.cacheBitmap.getWidth() >= width) {
						return;
					}
					this.cacheBitmap.recycle();
					this.cacheBitmap = null;
				}
				if (this.ecgRecord != null) {
					this.cacheBitmap = GridRenderer.createGridBitmap(width, height,
							this.ecgRecord.scale.metrics.getPixelsPerMmX(),
							this.ecgRecord.scale.metrics.getPixelsPerMmY());
				}
			}
		}
	}

	public final void initRecord(RecordFile recordFile, long seconds, Updatable updatable)
			throws IOException, RecordFormatException, RecordIOException {
		// The record gets this view and the move-check listener before buildMarkEvents runs. The
		// lead names, zoom listener and mark selector are set up from the record after that.
		this.startSeconds = seconds;
		this.recordSource = recordFile;
		this.ecgRecord = new EcgRecord(this.recordSource, seconds, updatable);
		this.ecgRecord.view = this;
		this.ecgRecord.moveCheckListener = this.moveCheckListener;
		buildMarkEvents();
		this.leadNames = ChannelModes.EcgChannel.getLeadNames(this.ecgRecord.channelType);
		this.touchDispatcher.listener = this.browserEvents;
		float frequency = this.ecgRecord.getmEcgSamplingFrequency();
		this.markSelector = new MarkerTracker();
		this.markSelector.init(this.ecgRecord.getMarks(), this.ecgRecord.startTimeMillis, frequency);
	}

	public final void setOffsetSeconds(float seconds)
			throws RecordFormatException, RecordIOException {
		// Everything here runs under offsetLock because it is called from the mark-jump threads
		// while frames are drawn.
		synchronized (this.offsetLock) {
			// The record window is reloaded only when the whole second changes. The scroll offset
			// and mark positions below are recomputed every time.
			if (this.startSeconds != (int) seconds) {
				this.startSeconds = (int) seconds;
				EcgRecord record = this.ecgRecord;
				// A target of -1 stands for the end of the file.
				long target = (int) seconds;
				long length = record.dataLength;
				// A dataLength of -1 skips the reload.
				if (length == -1L) {
					new StringBuilder("record name:").append(record.recordFile.name)
							.append(",len=").append(length);
				} else {
					if (target == -1L) {
						target = length;
					}
					// the loaded window ends 30 seconds after the target, but not past the file
					if (length <= target + 30L) {
						record.windowEnd = length;
					} else {
						record.windowEnd = target + 30L;
					}
					record.reload();
				}
				// Taken relative to the window start after the reload.
				this.secondsOffset = (int) (seconds - this.ecgRecord.startSeconds);
				this.secondsOffset = this.secondsOffset < 0 ? 0 : this.secondsOffset;
				this.secondsOffset = this.secondsOffset > 60 ? 60 : this.secondsOffset;
				this.timeText = this.ecgRecord.formatOffset(this.secondsOffset);
				setExtDataPackage(this.secondsOffset);
			}
			// Puts the requested second at the view centre. Example: seconds 125.5, startSeconds
			// 100, sweep 25 px/s and width 800 give 637 px, so scrollOffsetX = -(637 - 400) = -237
			// and pixel 637 lands on x 400.
			this.scrollOffsetX = -((int) ((seconds - this.ecgRecord.startSeconds)
					* this.ecgRecord.scale.getSweepWidth())
					- this.contentRect.width() / 2);
			this.ecgRecord.updateMarkEvents(this.scrollOffsetX, this.contentRect.left,
					this.contentRect.right, this.markEvents);
			this.ecgRecord.updateMarkSelector(this.scrollOffsetX, this.contentRect.left,
					this.contentRect.right, this.markSelector);
		}
	}

	public final float getScreenRightSeconds() {
		// Example: scrollOffsetX -237, right 800 and sweep 25 give 1037 / 25 + 100 = 141.48
		// seconds.
		return (-this.scrollOffsetX + this.contentRect.right)
				/ this.ecgRecord.scale.getSweepWidth() + this.ecgRecord.startSeconds;
	}

	public final float getScreenRightPoint() {
		// Buffer pixel at the right edge, multiplied by the record's package count per pixel.
		int rightPixel = this.contentRect.left - this.scrollOffsetX + this.contentRect.width();
		return this.ecgRecord.getOnePixelPackageNum() * rightPixel;
	}

	public final void setOffsetPackageNum(long packageNum)
			throws RecordFormatException, RecordIOException {
		// Example: package 2500 at 250 Hz gives 10 seconds, passed on as an absolute second.
		setOffsetSeconds(packageNum / this.ecgRecord.getmEcgSamplingFrequency());
	}

	private void applyInitialOffset() {
		// Runs once, from the first layout.
		if (this.initialOffsetSet) {
			return;
		}
		this.initialOffsetSet = true;
		int seconds = (int) this.startSeconds;
		// Example: dataLength 3600, width 800 and sweep 25 give 3600 - 400 / 25 - 1 = 3583.
		if (seconds == -1) {
			// no start given: show the end of the record
			seconds = (int) (this.ecgRecord.dataLength - this.contentRect.width() / 2
					/ this.ecgRecord.scale.getSweepWidth() - 1.0F);
		}
		this.secondsOffset = (int) (seconds - this.ecgRecord.startSeconds);
		this.secondsOffset = this.secondsOffset < 0 ? 0 : this.secondsOffset;
		this.secondsOffset = this.secondsOffset > 60 ? 60 : this.secondsOffset;
		// Centres secondsOffset in the view, in the same way as setOffsetSeconds.
		this.scrollOffsetX = -((int) (this.secondsOffset * this.ecgRecord.scale.getSweepWidth())
				- this.contentRect.width() / 2);
		this.timeText = this.ecgRecord.formatOffset(this.secondsOffset);
		setExtDataPackage(this.secondsOffset);
	}

	private String formatTime(long packageNum) {
		EcgRecord record = this.ecgRecord;
		// Converts a package number to whole seconds after startTimeMillis and formats that time.
		return EcgRecord.formatTime(record.startTimeMillis,
				(long) (packageNum / record.getmEcgSamplingFrequency()),
				"%Y/%m/%d %H:%M:%S");
	}

	public final long getFileDataNum() {
		return this.ecgRecord.dataLength;
	}

	public final Bitmap getCache() {
		// Returns a new ARGB bitmap owned by the caller. drawFrame also applies any pending
		// scroll, as a drawn frame would.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		drawFrame(new Canvas(bitmap));
		return bitmap;
	}

	@Override
	public final void setOnTouchListener(View.OnTouchListener listener) {
		super.setOnTouchListener(listener);
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	private boolean getTouchEnabled() {
		return this.touchEnabled;
	}

	private void enableTouch() {
		this.touchEnabled = true;
	}

	private void disableTouch() {
		this.touchEnabled = false;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// The gates are checked in order: touch disabled, record busy, then measurement mode.
		if (!this.touchEnabled) {
			return false;
		}
		if (this.ecgRecord.busy) {
			return false;
		}
		if (this.measureHelper.isActive()) {
			this.measureHelper.onTouchEvent(event);
			return true;
		}
		// The zoom handler sees each event first, so a zoom can set skipGesture before the gesture
		// detector would read the event.
		this.touchDispatcher.onTouchEvent(event);
		if (!this.skipGesture) {
			this.gestureDetector.onTouchEvent(event);
		}
		this.skipGesture = false;
		return true;
	}

	private void handleMarkTap(MotionEvent event) {
		// onTap returns 1 for previous and 2 for next, and other values do nothing. A tap is
		// ignored while a jump message is still shown.
		if (this.markSelector != null) {
			switch (this.markSelector.onTap(event)) {
			case 1:
				if (!this.toaster.isEmpty()) {
					return;
				}
				this.toaster.show("跳转到上一个标记");
				new Thread(this.readPreviousMark, "read previous mark ").start();
				break;
			case 2:
				if (!this.toaster.isEmpty()) {
					return;
				}
				this.toaster.show("跳转到下一个标记");
				new Thread(new Runnable() {
					@Override
					public final void run() {
						long packageNum = EcgRealtimeRecordBrowser.this.markSelector.nextMark.packageNum;
						try {
							EcgRealtimeRecordBrowser.this.setOffsetPackageNum(packageNum);
						} catch (RecordFormatException formatException) {
							formatException.printStackTrace();
							post(() -> Toast.makeText(context, "未知文件格式！", Toast.LENGTH_LONG).show());
						} catch (RecordIOException ioException) {
							ioException.printStackTrace();
							post(() -> Toast.makeText(context, "不支持的文件版本！", Toast.LENGTH_LONG).show());
						}
						EcgRealtimeRecordBrowser.this.toaster.active = false;
					}
				}, "read next mark ").start();
				return;
			default:
				break;
			}
		}
	}

	@Override
	protected final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// getDisplayData has an empty body.
		super.surfaceChanged(holder, format, width, height);
		getDisplayData();
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		getDisplayData();
		setMeasuredDimension(measureDimension(this.defaultWidth, this.maxWidth, widthMeasureSpec),
				measureDimension(this.defaultHeight, this.maxHeight, heightMeasureSpec));
	}

	@Override
	protected final int measureDimension(int preferred, int maximum, int measureSpec) {
		int result = preferred;
		int mode = View.MeasureSpec.getMode(measureSpec);
		int size = View.MeasureSpec.getSize(measureSpec);
		switch (mode) {
		case View.MeasureSpec.AT_MOST:
			result = Math.min(Math.min(preferred, size), maximum);
			break;
		case View.MeasureSpec.UNSPECIFIED:
			result = Math.min(preferred, maximum);
			break;
		case View.MeasureSpec.EXACTLY:
			result = size;
			break;
		default:
			break;
		}
		return result;
	}

	@Override
	protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The bounds are reset below whatever changed is, so this branch adds nothing.
		if (changed) {
			this.layoutLeft = 0;
			this.layoutRight = getWidth();
			this.layoutTop = 0;
			this.layoutBottom = getHeight();
		}
		this.layoutLeft = 0;
		this.layoutRight = getWidth();
		this.layoutTop = 0;
		this.layoutBottom = getHeight();
		getDisplayData();
		// contentRect, markerRect and the grid cache are rebuilt from these bounds.
		updateLayoutBounds();
		this.layoutRect.set(this.layoutLeft, this.layoutTop, this.layoutRight,
				this.layoutBottom);
	}

	public final void getDisplayData() {
	}

	private void onVerticalScroll(float distance) {
		synchronized (this.offsetLock) {
			this.pendingScrollY = (int) (this.pendingScrollY + distance);
		}
	}

	private void onHorizontalScroll(int distance) {
		// Starts a fling and also adds the distance directly to the pending scroll.
		synchronized (this.offsetLock) {
			this.scroller.fling(distance);
			this.pendingScrollX += distance;
		}
	}

	@Override
	public final void drawFrame(Canvas canvas) {
		synchronized (this.offsetLock) {
			if (this.paused) {
				return;
			}
		}
		drawWaveforms(canvas);
		float pixelsPerMm = this.ecgRecord.scale.metrics.getPixelsPerMmX();
		this.textPaint.setTextAlign(Paint.Align.CENTER);
		this.textPaint.setColor(Color.BLACK);
		this.ecgRecord.drawTimeAxis(canvas, this.contentRect, this.scrollOffsetX, pixelsPerMm,
				this.fontSizeMm);
		drawMarkEvents(canvas);
		drawAnnotations(canvas);
		this.measureHelper.draw(canvas);
		synchronized (this.offsetLock) {
			// Runs before pendingScrollX is read, so this frame's fling step is included.
			this.scroller.update();
			if (this.pendingScrollX != 0) {
				// A move within the loaded buffer only shifts the offset. Otherwise shiftWindow
				// loads more data, and if it cannot, the fling stops at the end of the record.
				if (staysInLoadedData(this.pendingScrollX)) {
					this.scrollOffsetX -= this.pendingScrollX;
					refreshView();
				} else {
					try {
						if (shiftWindow(this.pendingScrollX)) {
							refreshView();
						} else {
							this.scroller.stop();
						}
					} catch (RecordFormatException formatException) {
						formatException.printStackTrace();
						Toast.makeText(this.context, "未知文件格式！", Toast.LENGTH_LONG).show();
					} catch (RecordIOException ioException) {
						ioException.printStackTrace();
						Toast.makeText(this.context, "不支持的文件版本！", Toast.LENGTH_LONG).show();
					}
				}
				this.ecgRecord.updateMarkSelector(this.scrollOffsetX, this.contentRect.left,
						this.contentRect.right, this.markSelector);
				this.ecgRecord.updateMarkEvents(this.scrollOffsetX, this.contentRect.left,
						this.contentRect.right, this.markEvents);
				// Cleared even when the move was refused, so it is not tried again.
				this.pendingScrollX = 0;
			}
			if (this.pendingScrollY != 0) {
				// A vertical move that would push every channel out of view is dropped.
				if (!isVerticalEdge(this.pendingScrollY)) {
					this.scrollOffsetY -= this.pendingScrollY;
					refreshView();
				}
				this.pendingScrollY = 0;
			}
		}
		try {
			applyPendingRedraw();
		} catch (RecordFormatException formatException) {
			formatException.printStackTrace();
			Toast.makeText(this.context, "未知文件格式！", Toast.LENGTH_LONG).show();
		} catch (RecordIOException ioException) {
			ioException.printStackTrace();
			Toast.makeText(this.context, "不支持的文件版本！", Toast.LENGTH_LONG).show();
		}
	}

	// loads the neighbouring part of the record when the scroll leaves the loaded data
	private boolean shiftWindow(int direction) throws RecordFormatException, RecordIOException {
		// Moving back is allowed only once the buffer's left edge is at or right of the view
		// (newOffset >= 0) and the window does not begin at second 0. The window end moves back 30
		// s, or is set to 60 when startSeconds is 30 or less. After the reload, the buffer middle
		// sits at the left edge: a 1500 px buffer gives scrollOffsetX -750.
		boolean moved = false;
		if (direction < 0) {
			EcgRecord record = this.ecgRecord;
			int newOffset = this.scrollOffsetX - this.pendingScrollX;
			boolean shifted;
			if (newOffset >= 0 && record.startSeconds > 0L) {
				if (record.startSeconds > 30L) {
					record.windowEnd -= 30L;
				} else {
					record.windowEnd = 60L;
				}
				record.reload();
				shifted = true;
			} else {
				shifted = false;
			}
			moved = shifted;
			if (shifted) {
				this.scrollOffsetX = -(this.ecgRecord.channelBuffer.pixelWidth / 2);
			}
		} else if (direction > 0
				&& (moved = this.ecgRecord.loadForward(this.scrollOffsetX - this.pendingScrollX,
						this.contentRect.width()))) {
			this.scrollOffsetX = -(this.ecgRecord.channelBuffer.pixelWidth / 2
					- this.contentRect.width());
		}
		return moved;
	}

	// true when the horizontal scroll stays inside the loaded data
	private boolean staysInLoadedData(int distance) {
		// Example: buffer 1500 px and width 800. A forward move to newOffset -699 gives 800 + 699
		// = 1499 < 1500 and stays inside, while -700 gives 1500 and needs a window shift. A zero
		// distance returns false.
		int newOffset = this.scrollOffsetX - distance;
		if (distance < 0) {
			if (newOffset < 0) {
				return true;
			}
		} else if (distance > 0
				&& this.contentRect.width() - newOffset < this.ecgRecord.channelBuffer.pixelWidth) {
			return true;
		}
		return false;
	}

	// true when the vertical scroll would move all channels out of view
	private boolean isVerticalEdge(int distance) {
		// Example: channelHeight 40, three channels, scrollOffsetY 0 and distance 10 put the last
		// baseline at 120 - 10 = 110, below a top of 0, so the move is allowed.
		int ecgNum = this.ecgRecord.getEcgNum();
		int channelHeight = (int) (this.ecgRecord.scale.pixelsPerMillivolt * 2.0);
		int firstBaseline = this.scrollOffsetY - distance + channelHeight;
		int lastBaseline = ecgNum * channelHeight + this.scrollOffsetY - distance;
		boolean outOfView = false;
		if (distance < 0) {
			if (firstBaseline > this.contentRect.bottom) {
				outOfView = true;
			}
		} else if (distance > 0 && lastBaseline < this.contentRect.top) {
			outOfView = true;
		}
		return outOfView;
	}

	public final void setExtDataPackage(int seconds) {
		// Runs only when the record has acceleration samples and a move-check listener. The
		// listener's level 1, 2 or 3 selects LOW, MID or HIGH.
		EcgRecord record = this.ecgRecord;
		if (record.accSamples != null && record.moveCheckListener != null) {
			int levelValue = record.moveCheckListener.getLevel();
			Level level = null;
			switch (levelValue) {
			case 1:
				level = Level.LOW;
				break;
			case 2:
				level = Level.MID;
				break;
			case 3:
				level = Level.HIGH;
				break;
			default:
				break;
			}
			// The window is level.bufferSets seconds of samples centred on the given second and
			// shifted to stay inside the array. Example: accRate 25, bufferSets 4 and second 10
			// give 200..300; at second 1 the start -25 moves to 0, so 0..100.
			int center = seconds * record.accRate;
			int range = level.bufferSets * record.accRate;
			int start = center - range / 2;
			int end = center + range / 2;
			if (start < 0) {
				start = 0;
				end = range;
			}
			if (end > record.accSamples.length) {
				end = record.accSamples.length;
				start = end - range;
				if (start < 0) {
					start = 0;
				}
			}
			// A new detector is built for each call, so no state carries over between calls.
			MotionDetector detector = new MotionDetector(level, record.accRate);
			// feed samples until the detector reports a movement, and tell the listener whether it did
			boolean moving = false;
			while (start < end) {
				AccSample sample = record.accSamples[start];
				if (sample != null && detector.addAccSample(sample.x, sample.y, sample.z)) {
					moving = true;
					break;
				}
				start++;
			}
			record.moveCheckListener.onMoveCheck(moving);
		}
	}

	private void drawMarkEvents(Canvas canvas) {
		LinkedList list;
		synchronized (this.markEvents) {
			// The list is copied under its monitor so that drawing does not hold the lock.
			list = (LinkedList) this.markEvents.clone();
		}
		if (list == null) {
			return;
		}
		if (list.isEmpty()) {
			return;
		}
		WaveformScale scale = this.ecgRecord.scale;
		float frequency = this.ecgRecord.getmEcgSamplingFrequency();
		this.textPaint.reset();
		float top = this.contentRect.bottom - 10;
		float bottom = this.contentRect.bottom;
		for (Mark mark : (LinkedList<Mark>) list) {
			// The sample offset from the window start is divided by sampleStep (samples per
			// pixel). Example: package 30000, startSeconds 100 at 250 Hz and sampleStep 10 give
			// 500 px, and offset -237 puts the marker at 263.
			int x = (int) ((mark.packageNum - this.ecgRecord.startSeconds * frequency)
					/ scale.sampleStep) + this.scrollOffsetX;
			// Each marker is 10 px wide and 10 px tall, at the bottom of the content area.
			MarkShape.drawMarker(canvas, this.contentRect.left + x - 5, top,
					this.contentRect.left + x + 5, bottom, this.textPaint);
		}
	}

	private boolean isEcgAnalysisEnabled() {
		return this.ecgAnalysisEnabled;
	}

	public final void setEcgAnalysis(boolean enabled) {
		this.ecgAnalysisEnabled = enabled;
	}

	private void drawAnnotations(Canvas canvas) {
		// The visible list is rebuilt only when it is empty or the visible seconds leave the
		// cached range. When the analysis is off, it is left empty.
		EcgRecord record = this.ecgRecord;
		int offsetX = this.scrollOffsetX;
		int left = this.contentRect.left;
		int right = this.contentRect.right;
		LinkedList visible = this.annotations;
		boolean collect = this.ecgAnalysisEnabled;
		// collect the analysis results of the visible time range
		collectVisible: {
			// With no results, a set dominant code is reset to 0 when a listener exists.
			if (record.analysisResults.isEmpty()) {
				if (record.resultListener != null && record.dominantCode != 0) {
					record.dominantCode = 0;
				}
			} else {
				float startSec = record.pixelToSeconds(offsetX, left) + record.startSeconds;
				float endSec = record.pixelToSeconds(offsetX, right) + record.startSeconds;
				float frequency = record.getmEcgSamplingFrequency();
				synchronized (visible) {
					if (!visible.isEmpty() && record.resultStartSeconds <= startSec
							&& record.resultEndSeconds >= endSec) {
						break collectVisible;
					}
				}
				record.resultStartSeconds = startSec;
				record.resultEndSeconds = endSec;
				LinkedList codes = new LinkedList<>();
				synchronized (visible) {
					visible.clear();
					synchronized (record.analysisResults) {
						Iterator iterator = record.analysisResults.iterator();
						// Loops in list order and stops at the first result past endSec, so it
						// depends on results being ordered by position. Type-0 results are
						// skipped. Codes from every other result, including earlier ones and the
						// first one past the end, are counted for the dominant code.
						while (true) {
							if (!iterator.hasNext()) {
								int dominant = BeatStatistics.mostFrequent(codes);
								// The dominant code is stored only when it is found, a listener
								// exists and the code differs from the current one.
								if (dominant >= 0 && record.resultListener != null
										&& dominant != record.dominantCode) {
									record.dominantCode = dominant;
								}
								break;
							}
							EcgResult result = (EcgResult) iterator.next();
							if (result.type != 0) {
								float resultSec = result.position / frequency;
								codes.add(Short.valueOf(result.code));
								if (!(resultSec < startSec)) {
									if (resultSec > endSec) {
										int dominant = BeatStatistics.mostFrequent(codes);
										if (dominant >= 0 && record.resultListener != null
												&& dominant != record.dominantCode) {
											record.dominantCode = dominant;
										}
										break;
									}
									if (collect) {
										visible.add(result);
									}
								}
							}
						}
					}
				}
			}
		}
		if (!this.ecgAnalysisEnabled) {
			return;
		}
		if (this.annotations.isEmpty()) {
			return;
		}
		WaveformScale scale = this.ecgRecord.scale;
		float frequency = this.ecgRecord.getmEcgSamplingFrequency();
		this.textPaint.reset();
		// Labels are 25 px, centred on each result position and drawn 100 px below the top.
		this.textPaint.setTextSize(25.0F);
		this.textPaint.setTextAlign(Paint.Align.CENTER);
		for (EcgResult result : (LinkedList<EcgResult>) this.annotations) {
			int x = (int) ((result.position - this.ecgRecord.startSeconds * frequency)
					/ scale.sampleStep) + this.scrollOffsetX;
			float textX = this.contentRect.left + x;
			// white outline behind the black label
			this.textPaint.setColor(Color.WHITE);
			String label = result.label;
			// Drawing the label in white at 1 px offsets in four directions gives the black text
			// below an outline.
			canvas.drawText(label, textX + 1.0F, this.contentRect.top + 100, this.textPaint);
			canvas.drawText(label, textX - 1.0F, this.contentRect.top + 100, this.textPaint);
			canvas.drawText(label, textX, this.contentRect.top + 100 + 1, this.textPaint);
			canvas.drawText(label, textX, this.contentRect.top + 100 - 1, this.textPaint);
			this.textPaint.setColor(Color.BLACK);
			canvas.drawText(label, textX, this.contentRect.top + 100, this.textPaint);
		}
	}

	private float pixelToSeconds(int offset, int x) {
		// Example: offset -237, x 400 and sweep 25 give 637 / 25 = 25.48 seconds.
		return (-offset + x) / this.ecgRecord.scale.getSweepWidth();
	}

	public final Rect getRect() {
		return new Rect(0, 0, getWidth(), getHeight());
	}

	private void updateLayoutBounds() {
		int markerHeight = 0;
		if (isRecordLoaded()) {
			// The marker strip is 10 mm tall, using the shared screen density, and has no height
			// before a record loads.
			markerHeight = (int) (ScreenMetrics.getInstance().getPixelsPerMmY() * 10.0F);
		}
		this.contentRect.set(0, 0, getWidth(), getHeight());
		this.markerRect.set(this.layoutLeft, this.layoutBottom - markerHeight,
				this.layoutRight, this.layoutBottom);
		if (this.markSelector != null) {
			this.markSelector.setBounds(this.markerRect);
		}
		int width = this.contentRect.width();
		int height = this.contentRect.height();
		// contentRect is set before applyInitialOffset because the first offset is centred on its
		// width.
		ensureCacheBitmap(width, height);
		applyInitialOffset();
		refreshView();
	}

	private void refreshView() {
		// A pending zoom offset is applied first, so the centre second is read at the new scale.
		applyOffsetRecalc();
		int seconds = (int) this.ecgRecord.pixelToSeconds(this.scrollOffsetX,
				this.contentRect.centerX());
		// The text, motion check and mark positions are updated only when the centre second
		// changes.
		if (seconds == this.secondsOffset) {
			return;
		}
		this.secondsOffset = seconds;
		this.timeText = this.ecgRecord.formatOffset(this.secondsOffset);
		setExtDataPackage(this.secondsOffset);
		this.ecgRecord.updateMarkEvents(this.scrollOffsetX, this.contentRect.left,
				this.contentRect.right, this.markEvents);
	}

	private void applyPendingRedraw() throws RecordFormatException, RecordIOException {
		if (!this.needRedraw) {
			return;
		}
		// Loads the data the new sweep speed needs, and runs only after a horizontal zoom.
		this.ecgRecord.loadForward(this.scrollOffsetX, this.contentRect.width());
		refreshView();
		this.needRedraw = false;
	}

	private void enableGestureSkip() {
		this.skipGesture = true;
	}

	private void disableGestureSkip() {
		this.skipGesture = false;
	}

	private void applyOffsetRecalc() {
		if (!this.needOffsetRecalc) {
			return;
		}
		// Example: secondsOffset 10, sweep 50 and width 800 give -(500 - 400) = -100.
		this.scrollOffsetX = -((int) (this.secondsOffset * this.ecgRecord.scale.getSweepWidth())
				- this.contentRect.width() / 2);
		this.needOffsetRecalc = false;
	}

	final void centerChannels() {
		int ecgNum = this.ecgRecord.getEcgNum();
		int channelHeight = (int) (this.ecgRecord.scale.pixelsPerMillivolt * 2.0);
		int centerY = this.contentRect.centerY();
		// Example: three channels, channelHeight 40 and centerY 200 give scrollOffsetY 100, which
		// puts the baselines at 140, 180 and 220.
		this.scrollOffsetY = -(ecgNum * channelHeight / 2 - centerY + channelHeight);
	}

	@Override
	public final void onStartDrawing() {
	}

	@Override
	public final void onStopDrawing() {
	}

	@Override
	public final void onPauseDrawing() {
	}

	@Override
	public final void onResumeDrawing() {
	}

	@Override
	public final void onReleaseDrawing() {
	}

	public final long getFileStartTimeInMillis() {
		return this.ecgRecord.startTimeMillis;
	}

	@Override
	public final short getMeasureValue(int channel, int x) {
		// The index counts from the first visible buffer pixel (not below 0), plus x. Example:
		// scrollOffsetX -237 and left 0 give start 237, so x 10 reads sample 247. Outside the
		// visible range, or with no channel data, 5000 is returned.
		ChannelData[] channels = this.ecgRecord.channelBuffer.channels;
		if (channels != null && channels[channel] != null) {
			int length = channels[channel].samples.length;
			int start = this.contentRect.left - this.scrollOffsetX;
			int end = this.contentRect.right - this.scrollOffsetX;
			int from = start < 0 ? 0 : start;
			int index = from + x;
			if (index >= from && index <= (end > length ? length : end)) {
				return channels[channel].getSample(index);
			}
			return 5000;
		}
		return 5000;
	}

	@Override
	public final int getMeasureChannelsNum() {
		return this.ecgRecord.getEcgNum();
	}

	@Override
	public final int getmOffsetLeft() {
		return this.scrollOffsetX;
	}

	@Override
	public final int getMeasureSingleChannelWidth() {
		return this.contentRect.width();
	}

	@Override
	public final int getmOffsetY() {
		return this.scrollOffsetY;
	}

	private void updateAnalysis(boolean withTarget) {
		// The fling is stopped before measuring. With a target, this view is passed as the data
		// source through the measure methods above.
		this.scroller.stop();
		if (withTarget) {
			this.measureHelper.startWithTarget(this.ecgRecord.scale, this.contentRect, this);
			return;
		}
		this.measureHelper.start(this.ecgRecord.scale, this.contentRect);
	}

	private void clearAnalysis() {
		this.measureHelper.stop();
	}

	public final Rect getBound() {
		return new Rect(getLeft(), getTop(), getRight(), getBottom());
	}

	private void closeRecord() throws IOException {
		if (this.ecgRecord != null) {
			this.ecgRecord.close();
		}
	}

	private void startFastScroll() {
		// Auto-scroll mode 1 here, and mode 2 in startSlowScroll.
		this.scroller.startAutoScroll(1);
	}

	private void stopScroll() {
		this.scroller.stop();
	}

	private void startSlowScroll() {
		this.scroller.startAutoScroll(2);
	}
}
