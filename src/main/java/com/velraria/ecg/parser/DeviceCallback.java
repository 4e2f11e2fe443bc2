/*
 * Lists the argument-free notifications a device reports: connect, disconnect, start, stop, pause,
 * resume, timeout and error.
 */
package com.velraria.ecg.parser;

public interface DeviceCallback {

    void onConnected();

    void onDisconnected();

    void onStarted();

    void onStopped();

    void onPaused();

    void onResumed();

    void onTimeout();

    void onError();
}
