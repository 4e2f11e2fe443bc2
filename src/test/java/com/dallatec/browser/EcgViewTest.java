/*
 * Loads record files into EcgView and checks what reaches the screen: the position text, the time
 * span, traced pixels, pinch zoom, drag scrolling, clamped paging, a missing-file error and the
 * move check over acceleration. writeRecord builds the MED files the tests load, layout fixes a
 * view at 800 by 400, touch builds multi-pointer events, and inked picks the trace out of a frame
 * whose grid is light. The realtime browser tests in this package reuse these helpers.
 */
package com.dallatec.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calnenex.record.EcgRecordFile;
import com.dallatec.record.RecordType;
import com.dallatec.record.error.RecordIOException;
import com.ecgfile.record.RecordWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EcgViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A one-channel MED file as EcgRecordFile writes it, 200 samples a second in blocks of 20, with
     * a 1 mV (1000 unit) step over the samples from pulseStart to pulseEnd, any acceleration (x, y,
     * z after x, y, z) at its start, and an event (type 24) at each of the given seconds.
     */
    static String writeRecord(File dir, String name, long startTime, int samples, int pulseStart, int pulseEnd,
            int[] acc, int... eventSeconds) throws Exception {
        // The ECG type has code 0 and sample type 2; with withTrend off only the main file is
        // made. Samples go out in blocks of 20, each at position i × 5, which at 200 a second is
        // i's offset in milliseconds.
        RecordType ecg = new RecordType();
        ecg.typeCode = 0;
        ecg.sampleType = 2;
        RecordType event = new RecordType();
        event.typeCode = 24;
        LinkedList<RecordType> types = new LinkedList<>();
        types.add(ecg);
        types.add(event);
        EcgRecordFile file = new EcgRecordFile();
        file.withTrend = false;
        file.createFiles(startTime, dir + "/", name, 0, "u".getBytes(), (byte) 1, types, null);
        if (acc != null) {
            // The acceleration block, type 22, goes in at position 0 ahead of every ECG block, as
            // one int array of x, y, z triples.
            file.mainFile.write(RecordWriter.block((byte) 22, 0, acc));
        }
        for (int i = 0; i < samples; i += 20) {
            // An event is written just before the block that starts at its second. Blocks start
            // every 20 samples and 200 is a multiple of 20, so every second inside the record
            // finds its block, and a second at or past the end writes nothing.
            for (int second : eventSeconds) {
                if (second * 200 == i) {
                    // The event's fields are 3 and then the starting sample twice, so a mark at
                    // second s carries sample s × 200.
                    file.mainFile.write(RecordWriter.block((byte) 24, i * 5, new int[]{3, i, i, 0}));
                }
            }
            int[] block = new int[20];
            for (int j = 0; j < 20; j++) {
                // The step runs from pulseStart up to but not including pulseEnd, so equal values
                // give a flat trace.
                block[j] = i + j >= pulseStart && i + j < pulseEnd ? 1000 : 0;
            }
            file.mainFile.write(RecordWriter.block((byte) 0, i * 5, block));
        }
        file.saveRecords();
        return file.getMainPath();
    }

    static void layout(View view) {
        // EXACTLY fixes the size at 800 by 400, the dimensions the pixel checks are worked out
        // for.
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 400);
    }

    static MotionEvent touch(int action, float... xy) {
        // Pointers come from x, y pairs, and ids run 0, 1 … in order; an odd trailing value is
        // ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are the same instant. Meta state, button state, device
        // id, edge flags, source and flags are 0, and both precisions are 1.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Whether the trace passes within a pixel of (x, y): the grid's pinks are all bright. */
    static boolean inked(Bitmap frame, int x, int y) {
        for (int dy = -1; dy <= 1; dy++) {
            // A red channel below 0xA0 in the row above y, at y or below y counts as ink. y must
            // be at least 1 and less than the height minus 1, or getPixel throws.
            if (Color.red(frame.getPixel(x, y + dy)) < 0xA0) {
                return true;
            }
        }
        return false;
    }

    static String time(long millis) {
        // Formats in the default time zone, the same form the file-time assertions expect.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    @Test
    public void recordFilesAreDrawnZoomedScrolledAndPaged() throws Exception {
        long start = 1700000000000L;
        // 10 s each; the first file steps up from 0.5 s to 1.5 s
        String first = writeRecord(tmp.getRoot(), "a", start, 2000, 100, 300, null);
        String second = writeRecord(tmp.getRoot(), "b", start + 600000, 1200, 0, 0, null);
        EcgView view = new EcgView(RuntimeEnvironment.getApplication(), null);
        view.loadRecord(new RecordFile("r", new String[]{first, second}), 0);
        layout(view);
        assertEquals("\u5F53\u524D1\u6BB5/\u5171" + "2\u6BB5", view.getPosition());
        // The time text is the file's start and end, ten seconds apart, followed by its length in
        // seconds in brackets.
        assertEquals(time(start) + "--" + time(start + 10000) + "(10)", view.getFileTimeInfo());

        // The file's start stands mid-screen, channel 1's baseline two mV down from the top.
        Bitmap frame = view.getCache();
        WaveformScale scale = view.ecgData.scale;
        int offsetLeft = view.getmOffsetLeft();
        int baseline = (int) (scale.pixelsPerMillivolt * 2) + view.getmOffsetY();
        int step = baseline - Math.round(1000 * view.ecgData.displayOutput.samplesPerPixel / 1000);
        // sweepWidth is pixels per second, so this x shows the record at 1 s, inside the step,
        // while offsetLeft + 20 lies before 0.5 s at this sweep.
        int pulse = offsetLeft + (int) scale.getSweepWidth();
        assertTrue(inked(frame, offsetLeft + 20, baseline));
        assertTrue(inked(frame, pulse, step));
        assertFalse(inked(frame, pulse, baseline));
        assertFalse(inked(frame, offsetLeft + 20, step));

        // A pinch across doubles the speed and the columns, one on the slant halves speed and gain.
        float sweep = scale.getSweepWidth();
        double gain = scale.pixelsPerMillivolt;
        // pixelWidth is the number of columns the channel buffer holds, and it follows the sweep
        // speed.
        int columns = view.ecgData.channelBuffer.pixelWidth;
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 200));
        // Pointer index 1 goes down at x 400, level with the first; the move spreads the pair
        // apart along the horizontal only.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 200, 400, 200));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 200, 500, 200));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 200, 500, 200));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 200, 200));
        assertEquals(2 * sweep, scale.getSweepWidth(), 1e-3);
        // Columns are whole numbers, so the doubled count may be off by up to 2.
        assertEquals(2 * columns, view.ecgData.channelBuffer.pixelWidth, 2);
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // A pair on the diagonal drawn together scales both axes at once.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 400, 400));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 200, 300, 300));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 200, 200));
        // Speed returns from twice the first sweep to the first sweep, and the gain halves.
        assertEquals(sweep, scale.getSweepWidth(), 1e-3);
        assertEquals(gain / 2, scale.pixelsPerMillivolt, 1e-3);
        // and sets the channels about the middle row (y 200), not the middle column (x 400)
        int height = (int) (scale.pixelsPerMillivolt * 2);
        // With h as the 2 mV channel height, channel 1's baseline lies h below offsetY, at 200 −
        // h/2, half a channel above the middle row.
        assertEquals(200 - height / 2 - height, view.getmOffsetY());

        // A drag to the left moves the record as far on the next frame.
        view.getCache();
        offsetLeft = view.getmOffsetLeft();
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 600, 200));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 400, 200));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 400, 200));
        view.getCache();
        assertEquals(offsetLeft - 200, view.getmOffsetLeft());

        // An index past the last file selects the last.
        view.setFile(5);
        assertEquals("\u5F53\u524D2\u6BB5/\u5171" + "2\u6BB5", view.getPosition());
        // The second file holds 1200 samples, 6 s from its start.
        assertEquals(time(start + 600000) + "--" + time(start + 606000) + "(6)", view.getFileTimeInfo());
    }

    @Test
    public void aMissingFileIsARecordError() throws Exception {
        // One second of flat trace, followed in the list by a path that does not exist.
        String first = writeRecord(tmp.getRoot(), "a", 0, 200, 0, 0, null);
        EcgView view = new EcgView(RuntimeEnvironment.getApplication(), null);
        // Loading at index 0 raises nothing; the missing path fails only when setFile moves to it,
        // with the FileNotFoundException as the cause.
        view.loadRecord(new RecordFile("r", new String[]{first, tmp.getRoot() + "/gone.MED"}), 0);
        try {
            view.setFile(1);
            throw new AssertionError("no record error");
        } catch (RecordIOException expected) {
            assertTrue(expected.getCause() instanceof java.io.FileNotFoundException);
        }
    }

    /**
     * Two 1 s files of 10 acceleration samples, fewer than the middle level's 2 s window: the first
     * still, the second moving in its last sample alone.
     */
    static String[] stillThenMoving(File dir) throws Exception {
        // Ten x, y, z samples, with x at 100 and y and z at 0.
        int[] acc = new int[30];
        for (int i = 0; i < 30; i += 3) {
            acc[i] = 100;
        }
        String still = writeRecord(dir, "still", 0, 200, 0, 0, acc);
        // Index 27 is x of the tenth and last sample. The still file has to be written before this
        // line, because the same array is changed in place.
        acc[27] = 300;
        return new String[]{still, writeRecord(dir, "moving", 0, 200, 0, 0, acc)};
    }

    static MoveCheckListener middleLevel(LinkedList<Boolean> heard) {
        return new MoveCheckListener() {
            public int getLevel() {
                return 2;
            }

            public void onMoveCheck(boolean moving) {
                // Every check is appended, so the last entry is the latest result.
                heard.add(moving);
            }
        };
    }

    @Test
    public void theMoveCheckListenerHearsWhetherTheRecordMoves() throws Exception {
        LinkedList<Boolean> heard = new LinkedList<>();
        EcgView view = new EcgView(RuntimeEnvironment.getApplication(), null);
        view.setMoveCheckLevelCallback(middleLevel(heard));
        view.loadRecord(new RecordFile("r", stillThenMoving(tmp.getRoot())), 0);
        layout(view);
        // The still file's samples are all alike, so the check reports no movement; moving to the
        // second file runs it again on that file's samples.
        assertEquals(Boolean.FALSE, heard.getLast());
        view.setFile(1);
        assertEquals(Boolean.TRUE, heard.getLast());
    }
}
