/*
 * Called once per step by ZoomTouchHandler, which picks the method from the pinch's direction.
 */
package com.dallatec.common.gesture;

/**
 * Told of each zoom step a pinch makes: horizontal steps change the time scale, vertical ones the
 * amplitude scale, and the plain ones both.
 */
public interface ZoomListener {
    void onZoomOut();

    void onZoomIn();

    void onZoomInHorizontal();

    void onZoomInVertical();

    void onZoomOutHorizontal();

    void onZoomOutVertical();
}
