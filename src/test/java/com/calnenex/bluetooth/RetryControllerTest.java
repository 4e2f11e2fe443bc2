/*
 * Exercises the connection retry state machine through its listener, logging each retry as
 * count/limit and each outcome as a word. A helper puts the controller in the connecting state and
 * makes the first attempt. The tests then feed it errors, disconnects and found devices, and
 * compare the log with the controller's state and retry count.
 */
package com.calnenex.bluetooth;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RetryControllerTest {
    private final List<String> events = new ArrayList<>();

    /**
     * The limit of 3 in the log comes from the controller itself; no test sets it.
     */
    private final RetryController controller = new RetryController(new RetryController.RetryListener() {
        public void onRetry(int retryCount, int maxRetries) { events.add(retryCount + "/" + maxRetries); }
        public void onComplete(boolean success) { events.add(success ? "connected" : "failed"); }
        public void onCancel() { events.add("cancel"); }
    });

    private void connect() {
        // As a device connects: leave idle, then make the first attempt.
        controller.state = RetryController.STATE_CONNECTING;
        controller.retry();
    }

    @Test
    public void attemptsRunPastTheLimitOnceThenFail() {
        connect();
        controller.onError(BluetoothEventListener.ErrorCode.BT_ERROR_NO_MESSAGE);
        controller.onDisconnected();
        controller.retry();
        controller.retry();
        // Four attempts are logged, one past the limit of three, before failure is reported and
        // the controller drops back to idle.
        assertEquals("[1/3, 2/3, 3/3, 4/3, failed]", events.toString());
        assertEquals(RetryController.STATE_IDLE, controller.state);
        // Idle: errors and found devices change nothing.
        controller.onError(BluetoothEventListener.ErrorCode.BT_ERROR_BLUETOOTH_OFF);
        controller.onDeviceFound(null);
        assertEquals(5, events.size());
    }

    @Test
    public void foundDeviceConnectsAndADisconnectStartsAFreshRound() {
        connect();
        controller.retry();
        controller.onDeviceFound(null);
        assertEquals(RetryController.STATE_CONNECTED, controller.state);
        // A successful connection clears the retry count, so the disconnect below starts again at
        // 1/3 and returns to connecting.
        assertEquals(0, controller.retryCount);
        controller.onDisconnected();
        assertEquals("[1/3, 2/3, connected, 1/3]", events.toString());
        assertEquals(RetryController.STATE_CONNECTING, controller.state);
    }
}
