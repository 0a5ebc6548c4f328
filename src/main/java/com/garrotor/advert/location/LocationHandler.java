/*
 * Base class for a periodic location request cycle; subclasses supply the provider through the
 * abstract methods. startRequest marks a request as running, saves its time, takes a wake lock and
 * starts a LocationThread whose looper posts a timeout and runs requestLocationUpdate, while fixes
 * arrive through addLocation. When the timeout fires or handleTimeout forces it, finish picks the
 * most accurate fix, reports it and schedules the next request through ScheduleHelper. The
 * interval grows by a Fibonacci back-off while fixes stay near the dwell anchor stored via
 * LocationProxy. The requesting, thread and dwellCount state is shared between the caller's thread
 * and the work thread.
 */
package com.garrotor.advert.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.garrotor.advert.adattribution.ScheduleHelper;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.internal.WakeLockManager;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base class for location handling
 */
abstract class LocationHandler {

    /**
     * Logged on every failed request, whether locations are disabled or requestLocationUpdate
     * threw.
     */
    final static String PERMISSION_WARNING = "Please add/enable Location Permission";

    LocationThread thread;
    protected final Context context;
    /**
     * Chooses between the background and foreground interval and duration options; starts true
     * until the constructor or setBackgroundMode sets it.
     */
    protected boolean backgroundMode = true;
    protected LocationUpdateListener listener;
    protected LocationOptions options;
    /**
     * True from startRequest until finish or failRequest; while set, further startRequest calls do
     * nothing.
     */
    protected boolean requesting;
    protected final boolean hasFinePermission;

    private static final String SETTINGS_PREFS_NAME = "LocationHandler.Settings";
    private static final String LAST_REQUEST_TIME_KEY = "LocationHandler.LastRequestTime";

    /**
     * Lock id of the running request, released by finish when the thread ends.
     */
    private int wakeLockId;
    private PendingIntent scheduledIntent;

    /**
     * hasSavedLocation lets resetDwell skip clearing preferences when no anchor was stored;
     * dwellCount is the current Fibonacci step.
     */
    private boolean hasSavedLocation = false;
    private int dwellCount = 0;

    protected abstract LocationHandlerType getHandlerType();

    protected abstract int getRetryIntervalMs();

    protected abstract void stopProvider();

    protected abstract void initialize();

    abstract void prepare();

    protected abstract Location getLastKnownLocation();

    protected abstract void requestLocationUpdate() throws Exception;

    static class LocationOptions {
        int foregroundIntervalMs;
        int backgroundIntervalMs;
        int durationMs;
        int foregroundDurationMs;
        int backgroundDurationMs;
        @IntRange(from = 0, to = 1)
        int foregroundSource;
        @IntRange(from = 0, to = 1)
        int backgroundSource;
        /**
         * Distance in metres, matching Location.distanceTo, within which a new fix counts as
         * staying put; fibonacciLimit caps dwellCount.
         */
        int dwellThresholdM;
        int fibonacciLimit;
    }

    LocationHandler(@NonNull LocationOptions options, boolean backgroundMode, LocationUpdateListener listener, Context context) {
        // Read once at construction; a permission granted later is not seen by this instance.
        hasFinePermission = Utils.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

        this.options = options;
        this.listener = listener;
        this.context = context;
        this.backgroundMode = backgroundMode;

        // initialize() is called from this constructor, so it runs before the subclass constructor
        // body and before subclass field initializers.
        initialize();
    }

    protected void notifyLocation(Location locationIn, boolean lastLocation) {
        if (listener != null)
            listener.onLocationUpdated(locationIn, lastLocation, getHandlerType());
    }

    /**
     * The thread is quit first, then the listener is dropped so a finish that still runs reports
     * nothing; the scheduled event is cancelled and the provider stopped.
     */
    public void stop() {
        if (thread != null) {
            thread.quit();
        }
        listener = null;

        cancelScheduled();

        stopProvider();
    }

    /**
     * Hands the previous PendingIntent, the delay and getRetryIntervalMs() to ScheduleHelper, and
     * keeps the returned intent so cancelScheduled can cancel it.
     */
    private void scheduleRequest(int delay) {
        //schedule next request
        scheduledIntent = ScheduleHelper.scheduleEvent(context, scheduledIntent, delay, "start_location_request", getRetryIntervalMs());
    }

    private void cancelScheduled() {
        ScheduleHelper.cancelEvent(context, scheduledIntent);
        scheduledIntent = null;
    }

    /**
     * Gets the active interval of the Handler, based on the background mode.
     *
     * @return the active interval
     */
    protected int getActiveIntervalMs() {
        if (backgroundMode)
            return options.backgroundIntervalMs;
        return options.foregroundIntervalMs;
    }

    private void resetDwell() {
        dwellCount = 0;
        if (hasSavedLocation) {
            LocationProxy.clearDwellLocation(context);
            hasSavedLocation = false;
        }
    }

    /**
     * Starts from the active interval and adds fibonacci(dwellCount) minutes while fixes stay
     * within dwellThresholdM of the anchor. skipDwell (no anchor stored) saves this fix as the
     * anchor with no back-off; a move past the threshold resets the count and anchor. Example,
     * foreground interval 300000 ms and 50 m threshold: the first finish stores the anchor and
     * returns 300000; the next three within 50 m raise dwellCount to 1, 2, 3 and return 360000,
     * 360000 and 420000. A null location returns the plain interval.
     */
    private synchronized int computeNextIntervalMs(float distance, Location lastKnownLocation, boolean skipDwell) {
        int finalInterval = getActiveIntervalMs();

        if (lastKnownLocation != null) {

            if (skipDwell) {
                hasSavedLocation = true;
                LocationProxy.saveDwellLocation(context, lastKnownLocation);
            } else if (distance > options.dwellThresholdM) {
                resetDwell();
            } else {
                hasSavedLocation = true;
                if (dwellCount == 0)
                    LocationProxy.saveDwellLocation(context, lastKnownLocation);

                if (dwellCount < options.fibonacciLimit)
                    dwellCount++;
                // With a limit of 10 the extra delay stops growing at fibonacci(10) = 55 minutes.
                finalInterval += fibonacci(dwellCount) * 60 * 1000;
            }

        }

        return finalInterval;
    }

    /**
     * Gets the base duration (in milliseconds) that the Handler should wait after initiating the request.
     *
     * @return the base duration
     */
    protected synchronized int getBaseIntervalMs() {

        int baseInterval;

        if (backgroundMode)
            baseInterval = options.backgroundDurationMs;
        else
            baseInterval = options.foregroundDurationMs;

        // A negative mode-specific duration falls back to the shared durationMs; for example
        // backgroundDurationMs of -1 in background mode yields durationMs.
        if (baseInterval < 0)
            baseInterval = options.durationMs;

        return baseInterval;
    }

    int getEffectiveIntervalMs() {
        // Returns 0 under coarse or power-save conditions, which makes scheduleTimeout use its
        // 5000 ms default and lets handleTimeout end a request at once.
        if (Utils.isCoarseOrPowerSave(context)) {
            return 0;
        }
        return getBaseIntervalMs();
    }

    /**
     * Changes the background status of the Handler
     *
     * @param background new background status
     */
    public void setBackgroundMode(boolean background) {
        backgroundMode = background;
        long lastRequest = getLastRequestTime();
        // Background with a stored request time waits out the rest of backgroundIntervalMs.
        // Example: interval 300000 ms and a request 120000 ms ago schedule the next one in 180000
        // ms, while 400000 ms ago requests now. Foreground resets the dwell back-off and requests
        // at once, as does background when no request time is stored.
        if (backgroundMode && lastRequest != 0) {
            final int intervalValue = options.backgroundIntervalMs;
            final long passedTime = System.currentTimeMillis() - lastRequest;

            if (passedTime > intervalValue) {
                requestNow();
            } else {
                final long waitingInterval = intervalValue - passedTime;
                scheduleNext((int) waitingInterval);
            }
        } else {
            if (!backgroundMode)
                resetDwell();
            requestNow();
        }
    }

    /**
     * Requests a new location
     */
    void requestNow() {
        startRequest(0);
    }

    void startRequest(int wakeLockId) {

        // Overlapping calls are dropped while a request runs.
        if (!requesting) {

            this.wakeLockId = wakeLockId;

            // The lock is taken before any failure path, so failRequest can force-release it.
            WakeLockManager.instance().addNewLockedTask(wakeLockId);

            requesting = true;

            // Saved before the request runs, so setBackgroundMode measures from the start of the
            // last attempt, even a failed one.
            saveLastRequestTime();

            final int id = wakeLockId;

            if (Utils.isLocationsEnabled(context)) {
                startLocationThread(new LocationCallback() {
                    @Override
                    public void execute() {
                        try {
                            requestLocationUpdate();
                        } catch (Exception e) {
                            failRequest(id);
                        }
                        // Released once requestLocationUpdate returns or has failed; finish later
                        // releases the stored wakeLockId as well.
                        WakeLockManager.instance().releaseLock(id);
                    }
                });
            } else {
                failRequest(id);
            }
        }
    }

    /**
     * Quits the thread and clears requesting so a later startRequest proceeds. The next attempt
     * comes one active interval later, with no dwell back-off.
     */
    private void failRequest(int lockId) {
        Logger.logWarning(PERMISSION_WARNING);
        if (thread != null)
            thread.quit();
        requesting = false;
        reschedule();
        WakeLockManager.instance().forceReleaseLock(lockId);
    }

    /**
     * A previous thread is quit first, which cancels its timeout so it cannot finish over the new
     * request. If creating or starting the thread runs out of memory, handleTimeout is tried, and
     * it only acts when a thread exists and the effective interval is 0 or less.
     */
    private synchronized void startLocationThread(@NonNull LocationHandler.LocationCallback callback) {
        if (thread != null) {
            thread.quit();
        }
        try {
            thread = new LocationThread("LocationHandlerThread", callback);
            thread.start();
        } catch (OutOfMemoryError e) {
            System.gc();
            handleTimeout();
        }

    }

    /**
     * scheduleNext true waits a full active interval under the new options; false requests at
     * once.
     */
    void applyOptions(@NonNull LocationHandler.LocationOptions options, boolean scheduleNext) {

        this.options = options;

        if (scheduleNext)
            reschedule();
        else
            requestNow();
    }

    private synchronized void scheduleNext(int interval) {
        scheduleRequest(interval);
    }

    synchronized void reschedule() {
        scheduleNext(getActiveIntervalMs());
    }

    private void saveLastRequestTime() {
        context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE).edit().putLong
                (LAST_REQUEST_TIME_KEY, System.currentTimeMillis()).apply();
    }

    private long getLastRequestTime() {
        SharedPreferences prefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);

        // 0 means no request was ever saved, which setBackgroundMode treats as a reason to request
        // now.
        return prefs.getLong(LAST_REQUEST_TIME_KEY, 0);
    }

    /**
     * fib(1) = fib(2) = 1 and 0 for n at or below 0. The recursion's cost grows exponentially with
     * n, which here is at most options.fibonacciLimit.
     */
    private int fibonacci(int n) {
        if (n <= 0)
            return 0;
        else if (n == 1 || n == 2)
            return 1;
        else
            return fibonacci(n - 1) + fibonacci(n - 2);
    }

    enum LocationHandlerType {
        GOOGLE,
        ALTERNATIVE,
    }

    /**
     * Ends the running request right away when no wait interval applies.
     */
    void handleTimeout() {
        // The timeout is cancelled before finish, so the pending TimeoutTask cannot call finish a
        // second time.
        if (thread != null && getEffectiveIntervalMs() <= 0) {
            thread.cancelTimeout();
            thread.finish();
        }
    }

    /**
     * Requests a new location update
     */
    class LocationThread extends HandlerThread {

        /**
         * Fixes collected by addLocation during one request, emptied by finish.
         */
        private final CopyOnWriteArrayList<Location> pendingLocations = new CopyOnWriteArrayList<>();
        private TimeoutTask timeoutTask;
        private Handler handler;
        private LocationCallback callback;

        LocationThread(String name, @NonNull LocationCallback callback) {
            super(name);
            this.callback = callback;
            this.timeoutTask = new TimeoutTask();
        }

        /**
         * Schedules a timeout and starts the work
         */
        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();

            // The timeout is posted before execute runs, so a request that never delivers a fix
            // still ends after the effective interval, or after 5000 ms.
            scheduleTimeout();

            callback.execute();
        }

        /**
         * If request is in progress, ends it immediately and notifies the listener.
         */
        synchronized void finish() {
            // The provider is stopped before selection, so no more fixes join the list while it is
            // scanned.
            stopProvider();

            Location best = null;

            for (Location location : pendingLocations) {
                // Only fixes with accuracy are candidates, and the smallest radius wins (12 m
                // beats 40 m); fixes without accuracy are ignored even when they are the only
                // ones.
                if (location.hasAccuracy() && (best == null || location.getAccuracy() < best.getAccuracy()))
                    best = location;
            }

            if (best == null) {
                //the provider was already stopped, so fall back to the last known location
                best = getLastKnownLocation();
            }

            Location dwellLocation = LocationProxy.loadDwellLocation(context);

            float distance = 0;

            if (dwellLocation != null && best != null)
                distance = best.distanceTo(dwellLocation);

            pendingLocations.clear();

            if (listener != null && best != null)
                listener.onLocationUpdated(best, false, getHandlerType());

            // With no stored anchor this fix becomes the anchor without back-off; distance stays 0
            // when either location is null.
            scheduleNext(computeNextIntervalMs(distance, best, dwellLocation == null));

            requesting = false;

            // quit cancels the timeout and stops the looper; clearing the outer field lets the
            // next startLocationThread start fresh.
            quit();
            thread = null;

            WakeLockManager.instance().releaseLock(wakeLockId);
        }

        synchronized void addLocation(Location location) {
            if (pendingLocations != null)
                pendingLocations.add(location);
        }

        /**
         * Stops the work thread immediately.
         *
         * @return the result of {@link HandlerThread#quit()}
         */
        @Override
        public boolean quit() {
            // Dropping the callback and cancelling the timeout keep a quit thread from running its
            // work or calling finish afterwards.
            callback = null;

            cancelTimeout();

            return super.quit();
        }

        /**
         * Sets up a time out after which the request will be finished.
         */
        private synchronized void scheduleTimeout() {
            handler = new Handler(getLooper());
            int interval = getEffectiveIntervalMs();
            // A zero or negative effective interval still gets a 5000 ms timeout.
            if (interval <= 0)
                interval = 5000;
            if (handler != null && timeoutTask != null) {
                handler.postDelayed(timeoutTask, interval);
            }
        }

        private synchronized void cancelTimeout() {
            if (timeoutTask != null) {
                timeoutTask.cancel();
                if (handler != null)
                    handler.removeCallbacks(timeoutTask);
                // Once cleared, scheduleTimeout on this thread posts nothing, so each request uses
                // a new LocationThread.
                timeoutTask = null;
            }
            handler = null;
        }

        private class TimeoutTask implements Runnable {

            /**
             * cancel may be called from a thread other than the looper thread that runs run, so
             * the flag is volatile.
             */
            private volatile boolean active;

            TimeoutTask() {
                active = true;
            }

            @Override
            public void run() {
                if (active) {
                    LocationThread.this.finish();
                }
            }

            public void cancel() {
                active = false;
            }
        }

    }

    interface LocationCallback {
        void execute();
    }

}
