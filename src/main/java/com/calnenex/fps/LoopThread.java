package com.calnenex.fps;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LoopThread {

    AtomicBoolean running = new AtomicBoolean(false);
    Runnable task = null;
    Thread worker;

    private synchronized void start(Runnable task) {
        // Calls made while already running are ignored, so the first task stays and no second
        // worker starts.
        if (!running.get()) {
            // Set running flag
            running.set(true);
            this.task = task;
            // Start worker thread
            worker = new Thread(loop, "BaseThread");
            worker.start();
        }
    }

    private synchronized void stop() {
        // Set running flag to false
        running.set(false);
    }

    private static void onStart() {}

    private static void onStop() {}

    // Runs the current task repeatedly while the running flag is set
    private Runnable loop = new Runnable() {
        @Override
        public final void run() {
            // The flag is checked only between runs, so stop takes effect after the current task
            // run returns.
            while (running.get()) {
                Runnable task;
                // Reads the field once, so the null check and the call see the same task.
                if ((task = LoopThread.this.task) != null)
                    task.run();
            }
        }
    };
}
