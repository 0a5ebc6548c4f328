package com.garrotor.advert;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs execute() on the main thread: once after a delay, or again and again at an interval, until
 * stopped.
 */
public abstract class VerveHandler {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    public abstract void execute();

    /** Runs execute() once after delayMs; an earlier pending run stays. */
    public void single(int delayMs) {
        pending = new Runnable() {
            @Override
            public void run() {
                execute();
            }
        };
        handler.postDelayed(pending, delayMs);
    }

    /** Runs execute() every intervalMs, the first time after one interval. */
    public void repeatDelayed(final long intervalMs) {
        stopRepeat();
        pending = new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(this, intervalMs);
                execute();
            }
        };
        handler.postDelayed(pending, intervalMs);
    }

    /** Cancels what is pending. */
    public void stopRepeat() {
        handler.removeCallbacksAndMessages(null);
        pending = null;
    }
}
