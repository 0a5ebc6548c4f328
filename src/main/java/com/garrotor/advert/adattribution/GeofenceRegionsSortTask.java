package com.garrotor.advert.adattribution;

import android.location.Location;
import android.os.AsyncTask;

import com.garrotor.advert.internal.WakeLockManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the regions nearest to a location, at most max of them, nearest first.
 */
class GeofenceRegionsSortTask extends AsyncTask<Void, Void, List<MonitoredRegion>> {
    interface Listener {
        void onFinished(List<MonitoredRegion> sortedRegions);
    }

    private final List<MonitoredRegion> regions;
    private final Location location;
    private final short max;
    private final Listener listener;
    private final int lockId;

    GeofenceRegionsSortTask(List<MonitoredRegion> regions, Location location, short max, Listener listener, int lockId) {
        this.regions = new ArrayList<>(regions);
        this.location = location;
        this.max = max;
        this.listener = listener;
        this.lockId = lockId;
    }

    @Override
    protected void onPreExecute() {
        WakeLockManager.instance().addNewLockedTask(lockId);
    }

    @Override
    protected List<MonitoredRegion> doInBackground(Void... params) {
        Collections.sort(regions, new Comparator<MonitoredRegion>() {
            @Override
            public int compare(MonitoredRegion a, MonitoredRegion b) {
                return Float.compare(distance(a), distance(b));
            }
        });
        return regions.size() > max ? new ArrayList<>(regions.subList(0, max)) : regions;
    }

    /**
     * Distance from the location to the region's edge.
     */
    private float distance(MonitoredRegion region) {
        float[] result = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), region.latitude, region.longitude, result);
        return result[0] - region.radius;
    }

    @Override
    protected void onPostExecute(List<MonitoredRegion> sorted) {
        listener.onFinished(sorted);
        WakeLockManager.instance().releaseLock(lockId);
    }
}
