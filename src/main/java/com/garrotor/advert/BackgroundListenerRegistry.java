/*
 * Tracks listeners that want to hear when the app moves between foreground and background. Each
 * registration is wrapped in a ListenerTask that holds the listener weakly, with its own delay and
 * its own background flag. dispatchActivity marks every task as foreground and notifies it with
 * the new activity. scheduleBackgroundCheck arms each task's delayed check, whose execute marks
 * the task as background and notifies with null.
 */
package com.garrotor.advert;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

final class BackgroundListenerRegistry {
    private final List<ListenerTask> listeners = new ArrayList<>();

    /**
     * Duplicates are found by identity, so registering the same listener twice keeps the first
     * delay and flag.
     */
    void register(AppBackgroundListener listener, int onBackgroundDelayMs, boolean inBackground) {
        if (!isRegistered(listener)) {
            listeners.add(new ListenerTask(listener, onBackgroundDelayMs, inBackground));
        }
    }

    private boolean isRegistered(AppBackgroundListener listener) {
        for (ListenerTask cl : listeners) {
            if (listener == cl.getListener()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stops the task's check before removing it; returning right after remove means the loop never
     * continues over the modified list.
     */
    boolean unregister(AppBackgroundListener listener) {
        for (ListenerTask cl : listeners) {
            if (listener == cl.getListener()) {
                cl.stopRepeat();
                listeners.remove(cl);
                return true;
            }
        }

        return false;
    }

    public int size() {
        return listeners.size();
    }

    void dispatchActivity(Activity activity) {
        for (ListenerTask listener : listeners) {
            listener.onActivityChanged(activity);
        }
    }

    /**
     * Schedules a delayed background check for every registered listener.
     */
    void scheduleBackgroundCheck() {
        for (ListenerTask listener : listeners) {
            listener.scheduleCheck();
        }
    }

    /**
     * The flag makes each change report once: repeated activity changes give one foreground call,
     * and repeated executes give one background call.
     */
    private static class ListenerTask extends VerveHandler {
        private final WeakReference<AppBackgroundListener> listenerRef;
        private final int delayMs;
        private boolean inBackground = true;

        ListenerTask(AppBackgroundListener listener, int delayMs, boolean inBackground) {
            this.listenerRef = new WeakReference<>(listener);
            this.delayMs = delayMs;
            this.inBackground = inBackground;
        }

        @Override
        public void execute() {
            if (!inBackground) {
                inBackground = true;
                AppBackgroundListener listener = listenerRef.get();
                if (listener != null) {
                    // A null activity tells the listener the app went to the background.
                    listener.onAppBackgroundStateChanged(null);
                }
            }
        }

        private void onActivityChanged(Activity activity) {
            // stopRepeat is called on every activity change, even when the task already counts as
            // foreground and no notification is sent.
            stopRepeat();
            if (inBackground) {
                inBackground = false;
                AppBackgroundListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onAppBackgroundStateChanged(activity);
                }
            }
        }

        public AppBackgroundListener getListener() {
            return listenerRef != null ? listenerRef.get() : null;
        }

        /**
         * Each call first stops the previous check and then schedules one run after delayMs.
         */
        void scheduleCheck() {
            stopRepeat();
            single(delayMs);
        }
    }
}
