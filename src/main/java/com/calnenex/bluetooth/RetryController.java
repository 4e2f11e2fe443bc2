/*
 * Counts reconnect attempts with three states: idle, connecting and connected. It tells a
 * RetryListener about each attempt and about the outcome. As a BluetoothEventListener, it treats
 * errors and disconnections as triggers for retry and a found device as success. It connects
 * nothing itself; the receiver of onRetry does that. While idle, retry and complete do nothing, so
 * events are ignored until the state leaves idle.
 */
package com.calnenex.bluetooth;

import android.bluetooth.BluetoothDevice;

/*
 * Auto reconnecting support
 */
public final class RetryController implements BluetoothEventListener {
    public static final int DEFAULT_MAX_RETRIES = 3;

    static final int STATE_IDLE = 0;
    static final int STATE_CONNECTING = 1;
    static final int STATE_CONNECTED = 2;


    /**
     * One of the STATE_ values, moved only by beginConnect, retry, complete, cancelConnect and
     * reset within this class.
     */
    public int state = STATE_IDLE;
    /**
     * Attempts made in the current cycle; set back to 0 by complete, cancelConnect and reset.
     */
    public int retryCount = 0;
    public int maxRetries = DEFAULT_MAX_RETRIES;


    private RetryController.RetryListener callback;

    /**
     * Constructs an RetryController object.
     *
     * @param listener the objects that will be notified on retries
     */
    public RetryController(RetryListener listener) {
        this.callback = listener;
    }

    public interface RetryListener {
        public void onRetry(int retryCount, int maxRetries);
        public void onComplete(boolean success);
        public void onCancel();
    }

    private void setMaxRetries(int count) {
        this.maxRetries = count;
    }

    private int getState() {
        return this.state;
    }

    private boolean isConnected() {
        return this.state == STATE_CONNECTED;
    }

    private void beginConnect() {
        if (this.state == STATE_IDLE) {
            this.state = STATE_CONNECTING;
            retry(); // will increment count to 1
        }
    }

    private void cancelConnect() {
        if (this.state == STATE_CONNECTING) {
            this.state = STATE_IDLE;
            this.retryCount = 0;
        }
    }

    /**
     * Increase retries and connect again. Intended to
     * be called on disconnection and connection failure.
     */
    public final void retry() {
        if (this.state == STATE_IDLE)
            return;


        // The count is tested before the increment. With maxRetries 3, onRetry sees counts 1, 2, 3
        // and 4, and the next call completes with failure, so a cycle allows maxRetries plus one
        // attempts.
        if (this.retryCount > this.maxRetries) {
            complete(false);
            return;
        }

        this.retryCount++;
        // A retry after success moves the state from connected back to connecting.
        this.state = STATE_CONNECTING;

        if (this.callback != null) {
            this.callback.onRetry(this.retryCount, this.maxRetries);
        }
    }

    /**
     * Mark as connection attempt complete and call
     * the complete callback function.
     *
     * Does nothing if idle.
     */
    public final void complete(boolean success) {
        if (this.state == STATE_IDLE)
            return;

        // Clearing the count here makes the next cycle start again from 1.
        this.retryCount = 0;
        if (success) {
            this.state = STATE_CONNECTED;
        }
        else {
            this.state = STATE_IDLE;
        }

        if (this.callback != null) {
            this.callback.onComplete(success);
        }
    }

    private void reset() {
        if (this.state == STATE_IDLE)
            return;
        this.retryCount = 0;
        this.state = STATE_IDLE;
    }

    @Override

    public final void onData(byte[] bytes, int number) {

    }

    @Override
    public final void onConnected() {

    }

    @Override
    public final void onDeviceFound(BluetoothDevice device) {
        // A found device counts as success; onConnected and onReady leave the state unchanged.
        complete(true);
    }

    @Override
    public final void onReady() {

    }

    @Override
    public final void onError(ErrorCode code) {
        retry();
    }

    @Override
    public final void onDisconnected() {
        retry();
    }
}
