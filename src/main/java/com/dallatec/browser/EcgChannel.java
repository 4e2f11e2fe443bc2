/*
 * Holds one fixed-width array per channel and writes each appended frame's value for a channel
 * into the next free column.
 */
package com.dallatec.browser;

/**
 * The drawn columns of all channels of an ECG, pixelWidth of them, filled one frame (a value per
 * channel) at a time from the left; once full, each new frame moves the others one column left.
 */
public final class EcgChannel {
    public ChannelData[] channels;
    public int pixelWidth;
    // Columns filled so far.
    int count;

    public EcgChannel(ChannelModes.EcgChannel type, int width) {
        this.pixelWidth = width;
        this.channels = new ChannelData[ChannelModes.EcgChannel.widthOf(type)];
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new ChannelData();
            channels[i].samples = new short[width];
        }
    }

    public final void append(short[] frame) {
        // With zero width there is no column to write to, and pixelWidth - 1 would be -1.
        if (pixelWidth == 0) {
            return;
        }
        for (int i = 0; i < channels.length; i++) {
            short[] samples = channels[i].samples;
            if (count == pixelWidth) {
                System.arraycopy(samples, 1, samples, 0, pixelWidth - 1);
            }
            // With width 3, frames a, b, c fill the columns as a, b, c; frame d shifts them to b,
            // c and then writes d, giving b, c, d. The frame must hold one value per channel.
            samples[Math.min(count, pixelWidth - 1)] = frame[i];
        }
        if (count < pixelWidth) {
            count++;
        }
    }
}
