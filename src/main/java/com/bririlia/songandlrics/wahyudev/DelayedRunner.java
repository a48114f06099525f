/*
 * Wraps a task in a Runnable that posts itself again on a Handler bound to the looper of the
 * thread that builds this object.
 */
package com.bririlia.songandlrics.wahyudev;

import android.os.Handler;

/**
 * Runs a task every delayMillis on the main thread while running is set. The owner posts runnable
 * and sets running; clearing running, or removing the callbacks, ends it.
 */
final class DelayedRunner {

    final Handler handler = new Handler();
    final long delayMillis;
    final Runnable runnable;
    volatile boolean running;

    DelayedRunner(final Runnable task) {
        this(task, 500L);
    }

    DelayedRunner(final Runnable task, long delayMillis) {
        this.delayMillis = delayMillis;
        this.runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Checked after the task runs, so a task that clears running stops the repeat at
                // once.
                if (running)
                    handler.postDelayed(this, DelayedRunner.this.delayMillis);
            }
        };
    }
}
