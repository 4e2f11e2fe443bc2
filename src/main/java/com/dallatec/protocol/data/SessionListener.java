/*
 * Receives link-state events from BluetoothConnection: onReady on a ready link, onTimeout when it
 * drops, and onFailure on any link error.
 */
package com.dallatec.protocol.data;

/**
 * The state of the link to the device, as BluetoothConnection reports it.
 */
public interface SessionListener {

    void onOpened();

    void onClosed();

    void onPaused();

    /**
     * The device dropped a link that was ready.
     */
    void onTimeout();

    /**
     * The link is up and commands can be sent.
     */
    void onReady();

    /**
     * An attempt to link failed.
     */
    void onFailure();
}
