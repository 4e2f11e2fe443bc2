/*
 * Draws one channel and a calibration pulse into a bitmap with anti-aliasing off, so exact pixels
 * can be checked, and shows that a 1000-unit step rises exactly as high as the pulse drawn at the
 * same scale.
 */
package com.dallatec.browser;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.dallatec.chart.AppConfig;
import com.dallatec.chart.ScreenMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayOutputTest {

    @Test
    public void channelIsDrawnAtTheGainOfItsCalibrationPulse() {
        AppConfig config = new AppConfig();
        config.sampleRate = 1000;
        config.sampleCount = 250;
        DisplayOutput output = new DisplayOutput();
        WaveformScale scale = new WaveformScale(ScreenMetrics.getInstance(), config, output);
        // The baseline is y 150, and a 1 mV step or pulse rises pixelsPerMillivolt above it,
        // rounded to whole pixels.
        int top = 150 - (int) Math.round(scale.pixelsPerMillivolt);
        // A 1000-unit step at sample 100, drawn from x = sample - 20 and up to x = 150.
        ChannelData channel = new ChannelData();
        channel.samples = new short[200];
        for (int i = 100; i < 200; i++) {
            channel.samples[i] = 1000;
        }
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(0xFF000000);
        paint.setAntiAlias(false);
        output.drawChannel(canvas, channel, 0, 150, -20, 150, paint);
        DisplayOutput.drawCalibration(canvas, paint, 0, 150, scale.pixelsPerMillivolt);
        // x 60 shows sample 80, before the step at sample 100 (x 80), so it lies on the baseline;
        // x 120 shows sample 140, on top of the step.
        assertEquals(0xFF000000, bitmap.getPixel(60, 150));
        assertEquals(0xFF000000, bitmap.getPixel(120, top));
        // Drawing stops at x 150, so nothing lies at x 160.
        assertEquals(0, bitmap.getPixel(160, top));
        // The pulse's top stands level with the trace.
        assertEquals(0xFF000000, bitmap.getPixel(20, top));
    }
}
