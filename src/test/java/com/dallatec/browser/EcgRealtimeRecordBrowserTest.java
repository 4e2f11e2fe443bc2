/*
 * Opens a written record in EcgRealtimeRecordBrowser at a chosen second, then checks the scroll
 * window, the pixels of the cached frame and the marks on either side of the screen. It also
 * checks how live samples arriving through the chart model's DisplayBuffer extend the record.
 * browse() counts each update callback in updates and lays the browser out at 800 by 400, the size
 * the pixel checks assume. The live-data test makes the record the display buffer's listener only
 * while it feeds samples and clears it afterwards.
 */
package com.dallatec.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.calnenex.ecg.EcgSettings;
import com.calnenex.process.HeartRateAnalyzerTest;
import com.dallatec.chart.AppConfig;
import com.dallatec.chart.ChartController;
import com.dallatec.chart.ChartModel;
import com.dallatec.chart.model.DisplayBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.LinkedList;

@RunWith(RobolectricTestRunner.class)
public class EcgRealtimeRecordBrowserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    int updates;

    /**
     * A seconds value of -1 opens the record at its end, and 0 opens it at its start.
     */
    EcgRealtimeRecordBrowser browse(String path, long seconds) throws Exception {
        EcgRealtimeRecordBrowser browser = new EcgRealtimeRecordBrowser(RuntimeEnvironment.getApplication(), null);
        browser.initRecord(new RecordFile("r", new String[]{path}), seconds, () -> updates++);
        EcgViewTest.layout(browser);
        return browser;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSecondOfTheRecordIsBroughtToTheMiddle() throws Exception {
        // 100 s with a 1 mV step from 70 s to 70.5 s and marks at 5 s and 80 s; the browser opens
        // at its start
        String path = EcgViewTest.writeRecord(tmp.getRoot(), "a", 0, 20000, 14000, 14100, null, 5, 80);
        EcgRealtimeRecordBrowser browser = browse(path, 0);
        // Opening at 0 s gives a window that ends at 30 s.
        assertEquals(30, browser.ecgRecord.windowEnd);
        browser.setOffsetSeconds(70);
        // the window now holds 40 s to 100 s
        assertEquals(40, browser.ecgRecord.startSeconds);
        assertEquals(2, updates);
        WaveformScale scale = browser.ecgRecord.scale;
        // getSweepWidth is pixels per second and 400 is half the 800-pixel width, so the right
        // edge lies half a screen past 70 s, which therefore stands at x 400.
        assertEquals(70 + 400 / scale.getSweepWidth(), browser.getScreenRightSeconds(), 0.01);

        Bitmap frame = browser.getCache();
        // Channel 1's baseline is two millivolts below the top of the traces, and step is the
        // height at which the 1000-unit step is drawn.
        int baseline = (int) (scale.pixelsPerMillivolt * 2) + browser.getmOffsetY();
        int step = baseline - Math.round(1000 * browser.ecgRecord.displayOutput.samplesPerPixel / 1000);
        // x 420 falls just after 70 s, inside the half-second step, and x 380 just before it, on
        // the flat trace.
        assertTrue(EcgViewTest.inked(frame, 420, step));
        assertFalse(EcgViewTest.inked(frame, 420, baseline));
        assertTrue(EcgViewTest.inked(frame, 380, baseline));
        assertFalse(EcgViewTest.inked(frame, 380, step));
        // the marks either side of the screen are the ones a tap on the strip jumps to
        assertEquals(1000, browser.markSelector.previousMark.packageNum);
        assertEquals(16000, browser.markSelector.nextMark.packageNum);
        assertTrue(browser.markEvents.isEmpty());
        // y 396 lies in the mark strip at the bottom; with no mark at 70 s, it stays empty at the
        // middle column.
        assertFalse(EcgViewTest.inked(browser.getCache(), 400, 396));

        // at 80 s the mark stands mid-screen in the strip at the bottom
        browser.setOffsetSeconds(80);
        assertEquals(1, browser.markEvents.size());
        assertTrue(EcgViewTest.inked(browser.getCache(), 400, 396));
    }

    @Test
    public void liveDataFromTheDisplayBufferGoOnAtTheRecordsEnd() throws Exception {
        AppConfig config = AppConfig.getInstance();
        config.ecgChannel = ChannelModes.EcgChannel.ECG_1;
        config.ecgSampleRate = 200;
        EcgSettings.getInstance().filterLowPass = false;
        // a flat 10 s record, shown from its end
        EcgRealtimeRecordBrowser browser = browse(EcgViewTest.writeRecord(tmp.getRoot(), "a", 0, 2000, 0, 0, null), -1);
        EcgRecord record = browser.ecgRecord;
        ChartModel model = ChartController.getInstance().model;
        model.dataBuffer.reloadConfig();
        model.dataBuffer.loadSettings();
        DisplayBuffer display = model.displayConfig;
        display.setSampleBuffer(model.dataBuffer.resultBuffer);
        display.listenerA = display.listenerF = record;
        updates = 0;

        // 2 s of beats 160 samples apart, the first R wave at sample 20, as the device gives them
        short[] ecg = HeartRateAnalyzerTest.ecg(3, 160);
        // Only the first 400 of the trace's 500 samples go in, 2 s at 200 a second, with R waves
        // at 20, 180 and 340.
        for (int i = 0; i < 400; i++) {
            model.dataBuffer.onEcgData(new short[]{i < ecg.length ? ecg[i] : 0});
        }
        // The listeners are cleared once the feed is done, so the record hears nothing more from
        // the shared display buffer.
        display.reset();
        display.listenerA = display.listenerF = null;

        // There is one update per sample fed; the record grows from 2000 to 2400 samples, which at
        // 200 a second is 12 s.
        assertEquals(400, updates);
        assertEquals(2400, record.sampleCount);
        assertEquals(12, browser.getFileDataNum());
        // the columns drawn go on to the new samples, the R waves among them
        float step = record.getOnePixelPackageNum();
        short[] columns = record.channelBuffer.channels[0].samples;
        assertEquals((int) (2400 / step), columns.length);
        // The first new R wave is sample 2000 + 20; its peak may land in either of two
        // neighbouring columns, so the larger value is taken.
        int peak = (int) (2020 / step);
        assertEquals(1000, Math.max(columns[peak], columns[peak + 1]));
        // Sample 2100 lies midway between the R waves at 2020 and 2180, where the trace is flat.
        assertEquals(0, columns[(int) (2100 / step)]);
        // the beat of the second R wave stands two samples before it, in the record's samples
        EcgResult beat = (EcgResult) record.analysisResults.getFirst();
        assertEquals(2000 + 180 - 2, beat.position);
    }

    @Test
    public void theMoveCheckListenerHearsTheLastAccelerationSample() throws Exception {
        LinkedList<Boolean> heard = new LinkedList<>();
        EcgRealtimeRecordBrowser browser = new EcgRealtimeRecordBrowser(RuntimeEnvironment.getApplication(), null);
        browser.setMoveCheckLevelCallback(EcgViewTest.middleLevel(heard));
        // Index 1 is the file whose last acceleration sample moves.
        browser.initRecord(new RecordFile("r", new String[]{EcgViewTest.stillThenMoving(tmp.getRoot())[1]}), 0, null);
        EcgViewTest.layout(browser);
        assertEquals(Boolean.TRUE, heard.getLast());
    }
}
