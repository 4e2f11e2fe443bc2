/*
 * play configures the monitor and starts a thread that runs run. run reads blocks, waits for the
 * device's sink, and times each block against the wall clock. stop clears playing, interrupts and
 * joins; after an interrupt run rewinds the parser to the start of the block it had not sent, so
 * the next play resumes with that block. reset also closes the source and clears reader, and play
 * then does nothing until a new reader is set.
 */
package com.calnenex.file.reader;

import com.dallatec.chart.ChartController;
import com.dallatec.chart.EcgDevice;
import com.dallatec.chart.model.DataBuffers;
import com.dallatec.record.error.RecordIOException;
import com.ecgsdk.file.EcgFileParser;

import java.io.IOException;

/**
 * Replays the file that reader reads into a device's bufferSink, on a thread of its own. Each
 * block goes in when its time has come, counted from the first block played, so the data keeps
 * the file's rate. A replay holds while the device is not attached, and ends at the end of the
 * file.
 */
public final class FileReplayer implements Runnable {
    public EcgFileReader reader;
    /**
     * Set by play before the thread starts, so the replay thread sees it; bufferSink is read on
     * every block.
     */
    private EcgDevice device;
    private Thread thread;
    /**
     * Volatile because play and stop write it on callers' threads and run clears it on the replay
     * thread.
     */
    public volatile boolean playing;

    /**
     * Stops the replay and closes the file it played; play needs a new reader after this.
     */
    public void reset() throws IOException {
        // The replay has ended before the file is closed, so the thread is no longer reading from
        // it.
        stop();
        if (reader != null) {
            reader.source.close();
            reader = null;
        }
    }

    /**
     * Goes on from where the last replay stopped. Does nothing while a replay runs or no file is
     * set.
     */
    public synchronized void play(EcgDevice device) {
        // A replay that is still running makes this call a no-op.
        if (!playing && reader != null) {
            // Joins and clears a thread that ended by itself at the end of the file.
            stop();
            this.device = device;
            // The monitor works to the file's layout and rate before its first block goes in.
            reader.configure();
            try {
                // A failure here is only printed, and the replay still starts.
                ChartController.getInstance().model.dataBuffer.reloadConfig();
            } catch (Exception e) {
                e.printStackTrace();
            }
            playing = true;
            thread = new Thread(this, "FileReplayer");
            thread.start();
        }
    }

    /**
     * Returns once the replay has ended.
     */
    public synchronized void stop() {
        if (thread != null) {
            // Clearing the flag ends the loop at its next check; the interrupt wakes either sleep
            // at once.
            playing = false;
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                // The caller's interrupt flag is set again so its own code can see it.
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    @Override
    public void run() {
        EcgFileParser parser = reader.source.parser;
        // A negative start means no block has gone in yet.
        long start = -1;
        // Parser position before the block about to be read; after an interrupt, play resumes from
        // here.
        long blockStart = parser.position;
        try {
            while (playing && reader.next()) {
                DataBuffers.SampleBuffer sink;
                // Polls every 10 ms until the device has a sink; an interrupt ends the wait.
                while ((sink = device.bufferSink) == null) {
                    Thread.sleep(10);
                }
                long now = System.currentTimeMillis();
                if (start < 0) {
                    // Pins the first block to now. For example, a first block at 5000 ms sets
                    // start to now minus 5000, and a later block at 5400 ms goes in 400 ms after
                    // it.
                    start = now - parser.blockTime;
                } else if (start + parser.blockTime > now) {
                    // A block already late goes in at once, with no catch-up wait.
                    Thread.sleep(start + parser.blockTime - now);
                }
                reader.send(sink);
                // Moves only after send, so an interrupt before that point replays the whole
                // block.
                blockStart = parser.position;
            }
        } catch (InterruptedException e) {
            // Stopped before the block read last went in: the next replay starts with it.
            parser.position = blockStart;
        } catch (RecordIOException e) {
            // A read error is printed and ends the replay; the position stays where the error left
            // it.
            e.printStackTrace();
        } finally {
            // Always cleared, so play can start again after the end of the file, an error or stop.
            playing = false;
        }
    }
}
