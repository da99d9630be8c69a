/*
 * Repeats a tick on the main looper: task runs tick and then reposts itself every interval for as
 * long as running is true, so clearing running or calling stop ends the chain.
 */
package com.miletia.pianosound;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every interval while running. The owner starts it by posting
 * task after interval and setting running; stop ends it.
 */
final class BlinkTimer {
    boolean running;
    final long interval = 500;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable task;

    BlinkTimer(final Runnable tick) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    tick.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        running = false;
        // Drops the pending post, so no task stays queued on the main looper after stop.
        handler.removeCallbacks(task);
    }
}
