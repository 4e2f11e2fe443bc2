/*
 * Gives subclasses a blocking request-and-answer exchange. sendCommand records the awaited type
 * under replyLock, writes through the subclass, and then waits on replyLock. The wait ends when
 * onPacket, called from the reading thread, reports that type, or when the timeout passes.
 * sendCommand is synchronized, so one command waits at a time, while onPacket takes only replyLock
 * and so can run during a wait.
 */
package com.dallatec.protocol;

/**
 * Sends command packets to the device and waits for its answers. The subclass owns the link: it
 * writes the packets and reports each packet it receives through onPacket.
 */
public abstract class BluetoothCommandBase {

    /**
     * How long, in milliseconds, a command waits for its answer.
     */
    public static final int defaultSendOption = 1000;

    /**
     * Guards awaitedType and answered between the sending and reading threads.
     */
    private final Object replyLock = new Object();
    /**
     * -1 means no command is waiting, so onPacket ignores every packet.
     */
    private int awaitedType = -1;
    private boolean answered = false;

    /**
     * A command is any non-empty text.
     */
    public static boolean isValidCommand(String text) {
        return text != null && text.length() > 0;
    }

    /**
     * The payload and the two header bytes must fit the packet's one-byte length.
     */
    public static boolean isValidPayload(byte[] bytes) {
        return bytes.length + 2 <= 255;
    }

    /**
     * Writes packet, which carries the type command. With reply -1 it returns once the packet is
     * written; otherwise it waits up to option milliseconds for a packet of type reply and returns
     * whether one came. One command is sent at a time.
     */
    public synchronized boolean sendCommand(byte command, byte reply, byte[] packet, int option) {
        synchronized (replyLock) {
            // Set before writing, so an answer arriving before the wait starts still counts.
            awaitedType = reply;
            answered = false;
        }
        if (!write(packet))
            return false;
        if (reply == -1)
            return true;
        synchronized (replyLock) {
            long end = System.currentTimeMillis() + option;
            long left = option;
            // Loops because wait can wake early; left is recomputed from end so wakeups do not
            // lengthen the total. Example: with option 1000, a wakeup after 300 ms waits up to 700
            // ms more.
            while (!answered && left > 0) {
                try {
                    replyLock.wait(left);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops waiting, returning whatever answered
                    // holds.
                    Thread.currentThread().interrupt();
                    break;
                }
                left = end - System.currentTimeMillis();
            }
            // Cleared so packets arriving after the wait are ignored.
            awaitedType = -1;
            return answered;
        }
    }

    /**
     * Returns false when there is no link to write to.
     */
    protected abstract boolean write(byte[] packet);

    /**
     * Releases a command waiting for a packet of this type.
     */
    protected final void onPacket(int type) {
        synchronized (replyLock) {
            if (type == awaitedType) {
                answered = true;
                replyLock.notifyAll();
            }
        }
    }
}
