package com.garrotor.advert.internal;

import android.content.Context;
import android.os.PowerManager;

/**
 * A partial wake lock held while its tasks run: each new task counts, and the lock is released
 * when the last one ends, or at once when forced.
 */
public class VerveWakeLock {

    private final PowerManager.WakeLock wakeLock;
    private int tasks;

    public VerveWakeLock(Context context, String tag) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "garrotor:" + tag);
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        tasks = 1;
    }

    public synchronized void newLockedTask() {
        tasks++;
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    /** Ends one task; true once the lock is released. */
    public synchronized boolean releaseLock() {
        if (tasks > 0) {
            tasks--;
        }
        if (tasks == 0) {
            forceReleaseLock();
            return true;
        }
        return false;
    }

    public synchronized void forceReleaseLock() {
        tasks = 0;
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
