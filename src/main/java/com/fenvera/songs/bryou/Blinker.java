/*
 * Runs a tick repeatedly on the thread that created the Blinker, since the no-argument Handler
 * binds to that thread's Looper; each run posts the next run 500 ms later, but only while running
 * is still true.
 */
package com.fenvera.songs.bryou;

import android.os.Handler;

/**
 * Runs a tick every interval while running. Its runnable runs the tick and posts itself again, so
 * clearing running or removing the runnable from the handler ends the chain.
 */
final class Blinker {
    boolean running;
    final Handler handler = new Handler();
    final long interval = 500L;
    final Runnable runnable;

    Blinker(final Runnable tick) {
        runnable = new Runnable() {
            @Override
            public void run() {
                tick.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
