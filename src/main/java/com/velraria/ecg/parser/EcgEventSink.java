/*
 * Eight callbacks, each taking no arguments and returning nothing, for the device to report bare
 * events.
 */
package com.velraria.ecg.parser;

/**
 * Device events that carry no data.
 */
public interface EcgEventSink {

    void onEventA();

    void onEventB();

    void onEventC();

    void onEventD();

    void onEventE();

    void onEventF();

    void onEventG();

    void onEventH();
}
