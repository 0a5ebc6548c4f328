/*
 * Runs ad-attribution region monitoring: at construction it decides whether geofence and beacon
 * monitoring may run, from location permissions, resource switches and policy flags, then drives a
 * repeating cycle of query, sort and dispatch work. Alarm actions arrive through handleAction. The
 * query fetches regions for the last known location. The sort loads stored regions, sorts them
 * when there are many, and diffs them against monitoredRegions. RegionRequestCallback then removes
 * and adds geofences, updates the shared list, persists ids and emits END and START events. Each
 * step adds a WakeLockManager lock for its request id before handing work off and releases one
 * when its synchronous part ends. applyConfig toggles either feature at runtime, and destroy tears
 * everything down and sends DISABLE.
 */
package com.garrotor.advert.adattribution;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.beacon.BeaconService;
import com.garrotor.advert.beacon.BeaconWrapper;
import com.garrotor.advert.configuration.AdvAttributionConfig;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.internal.WakeLockManager;
import com.garrotor.advert.permissions.PermissionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

final class AdvAttributionHandler
{
    /**
     * Handles of the currently armed alarms. Each is passed back to ScheduleHelper when
     * rescheduled or cancelled, and set to null after cancelling, so null means nothing is armed
     * under that handle.
     */
    private PendingIntent queryAlarm;
    private PendingIntent sortAlarm;
    private PendingIntent dispatchAlarm;

    /**
     * Regions currently registered with the location subsystem. Single calls are guarded by the
     * synchronized wrapper, but traversals here lock the list itself, as a synchronized list
     * requires for iteration. Only RegionRequestCallback changes its contents.
     */
    private final List<MonitoredRegion> monitoredRegions = Collections.synchronizedList(new ArrayList<MonitoredRegion>());

    private GeofenceLocationHandler locationProvider;
    private BeaconWrapper beaconWrapper;

    /**
     * Fixed at construction from BeaconWrapper.canCreate. Even when applyConfig later turns
     * beaconEnabled on, this decides whether a wrapper is built or a not-supported report is sent.
     */
    private final boolean beaconSupported;
    private boolean geofenceEnabled;
    private boolean beaconEnabled;
    /**
     * While true, handleAction ignores every action and scheduleTasks arms nothing. Finished
     * region requests then dispatch pending events instead of querying.
     */
    private boolean finishing = false;
    private boolean appInBackground;

    private final Context context;

    /**
     * Region count at which sorting starts: below it the loaded list is applied as is, and at or
     * above it the list goes through GeofenceRegionsSortTask with this limit.
     */
    private final static short MAX_SORTABLE_REGIONS = 100;

    private AdvAttributionConfig config;

    public AdvAttributionHandler(Context context, boolean geofenceAllowedInPolicy, boolean beaconAllowedInPolicy, AdvAttributionConfig config, boolean appInBackground)
    {
        // Only the application context is kept, so a short-lived context passed in is not held by
        // this long-running handler.
        this.context = context.getApplicationContext();
        this.appInBackground = appInBackground;
        beaconSupported = BeaconWrapper.canCreate(context);
        this.config = config;

        // Geofencing needs fine location, while beacons accept fine or coarse; both also need
        // their resource switch (true is passed as the default) and the policy flag. Example:
        // coarse only with all switches and policies on gives geofenceEnabled false and
        // beaconEnabled true.
        boolean hasFINE = PermissionHelper.hasFINEPermission(context);
        boolean hasCOARSE = PermissionHelper.hasCOARSEPermission(context);
        boolean geofencingInResources = Utils.getResBoolean(context, "verve_sdk_geofence_monitoring", true);
        boolean beaconInResources = Utils.getResBoolean(context, "verve_sdk_ibeacon_monitoring", true);

        geofenceEnabled = hasFINE && geofencingInResources && geofenceAllowedInPolicy;
        beaconEnabled = (hasFINE || hasCOARSE) && beaconInResources && beaconAllowedInPolicy;

        // Before we initialize any components - notify the Host app that the monitoring is about to start:
        SupportServiceUtils.dispatchGeofenceEvent(this.context, GeofenceEvent.EventType.ENABLE, null, null, null);

        // Components start only after ENABLE is sent, so the host hears about the session before
        // any region work begins.
        initComponents();
    }

    private void initComponents()
    {
        AdSdkLogger.logDebug("AdvAttributionHandler - init");
        // The provider created here is disconnected and nulled only in destroy. Query and sort
        // check it for null to detect that teardown.
        locationProvider = new GeofenceLocationHandler(context);
        locationProvider.connect();

        initBeaconMonitoring();
    }

    /**
     * Dispatches on the action string. Unrecognised actions do nothing except the final release,
     * and every action is ignored once finishing is set.
     */
    public void handleAction(String action, final int requestId)
    {
        if (finishing)
        {
            AdSdkLogger.logDebug("Ad Attribution - " + action + " action ignored, isFinishing !");
            return;
        }
        // With a reset pending, all geofences are removed first. The startup callback has finished
        // set, so once the removal succeeds or fails its finishRequest runs runQuery(0), which
        // takes the place of the initial query here.
        if ("start_support_service".equals(action))
        {
            SupportServiceUtils.sendDiagnosticBroadcast(context, "ADV_ATTRIBUTION_ENABLED");

            if(AdvAttributionSettings.isGeofenceResetPending(context))
            {
                // remove all regions first,
                // initial query will run as soon as we get response from removeAllGeofences()
                SupportServiceUtils.removeAllGeofences(context, new StartupRequestCallback(null, 0));

                // Cleared as soon as the removal is requested, not when it completes, so a later
                // start does not repeat the reset even if this removal fails.
                AdvAttributionSettings.setGeofenceResetPending(context, false); // reset geofence reset
            }
            else
            {
                startInitialQuery(geofenceEnabled, beaconEnabled, requestId);
            }
        }
        else if ("geofence_query_request".equals(action))
        {
            // The lock keeps the device awake through the step; the step releases one for the same
            // id when its synchronous part is done.
            WakeLockManager.instance().addNewLockedTask(requestId);
            runQuery(requestId);
        }
        else if ("geofence_sort_request".equals(action))
        {
            WakeLockManager.instance().addNewLockedTask(requestId);
            runSortTask(requestId);
        }
        else if ("geofence_dispatch_events_request".equals(action))
        {
            WakeLockManager.instance().addNewLockedTask(requestId);
            runDispatchTask(requestId);
        }
        // Reached for every action that was not ignored, including start and unrecognised actions.
        WakeLockManager.instance().releaseLock(requestId);
    }

    /**
     * Force initial geofence query
     *
     * @param geofenceListAvailable  geofence monitoring is enabled
     * @param beaconRegionsAvailable beacon monitoring is enabled
     * @param taskId                 request id
     */
    private void startInitialQuery(boolean geofenceListAvailable, final boolean beaconRegionsAvailable, final int taskId)
    {
        // With geofencing, stored regions are loaded first. If there are none, a fresh query runs
        // with id 0. Otherwise they are re-registered through a startup callback, which sends no
        // START and runs runQuery(0) when done. With only beacons enabled it queries straight
        // away; with neither it does nothing.
        if (geofenceListAvailable)
        {
            LoadMonitoredRegionsTask task = new LoadMonitoredRegionsTask(context, new GeofenceQueryCallback()
            {
                @Override
                public void deliverRegions(List<MonitoredRegion> regions)
                {
                    if (regions == null || regions.isEmpty())
                    {
                        runQuery(0);
                    }
                    else
                    {
                        SupportServiceUtils.addGeofences(context, SupportServiceUtils.toGeofences(regions), new StartupRequestCallback(regions, taskId));
                    }
                }
            });
            try
            {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            catch (RejectedExecutionException e)
            {
                // A rejected load is only logged, so in that case no query or alarm follows from
                // this call.
                Logger.logError("Cannot Execute task: " + e.getMessage());
            }
        }
        else if (beaconRegionsAvailable)
        {
            runQuery(0);
        }
    }

    /**
     * Called from initComponents and from applyConfig. The wrapper is built only when beacons are
     * enabled and the device can create one; otherwise an enabled-but-unsupported state is
     * reported to IBeaconEventHandler.
     */
    private void initBeaconMonitoring()
    {
        AdSdkLogger.logDebug("Ad Attribution - iBeacon handling: " + beaconEnabled);
        if (beaconEnabled)
        {
            if (beaconSupported)
            {
                beaconWrapper = new BeaconWrapper(context, appInBackground);
            }
            else
            {
                Logger.logWarning("Ad Attribution - Device does not support Bluetooth LE. iBeacon monitoring will not work.");
                IBeaconEventHandler.reportDeviceNotSupported(context);
            }
        }
    }

    private void stopBeaconMonitoring()
    {
        // Nothing is done on unsupported devices, because the wrapper is never built there.
        if (beaconSupported)
        {
            if (beaconWrapper != null)
            {
                beaconWrapper.destroy(context);
                beaconWrapper = null;
            }
            Intent beaconService = new Intent(context, BeaconService.class);
            context.stopService(beaconService);
        }
    }

    /**
     * runQuery calls this first, so the following scheduleTasks re-arms all alarms from a clean
     * state instead of stacking them.
     */
    private void cancelScheduledTasks()
    {
        AdSdkLogger.logDebug("Ad Attribution - cancel tasks");

        ScheduleHelper.cancelEvent(context, queryAlarm);
        queryAlarm = null;

        ScheduleHelper.cancelEvent(context, sortAlarm);
        sortAlarm = null;

        ScheduleHelper.cancelEvent(context, dispatchAlarm);
        dispatchAlarm = null;
    }

    String[] getMonitoredRegionIds()
    {
        // The id snapshot is taken under the list lock so it cannot interleave with callbacks
        // adding or removing regions.
        synchronized (monitoredRegions)
        {
            return SupportServiceUtils.getRegionIds(monitoredRegions);
        }
    }

    private void removeAllRegions()
    {
        // The no-argument callback uses request id 0 and adds no lock in its constructor.
        SupportServiceUtils.removeAllGeofences(context, new RegionRequestCallback());
    }

    /**
     * Update monitored regions:
     * 1) all beacon regions are passed to the beacon wrapper
     * 2) remove all monitored geofences, if the parameter does not have any regions
     * 3) find regions to add and remove from Location subsystem
     *
     * @param regions   list of regions, which should be monitored
     * @param requestId request id
     */
    private void updateRegions(List<MonitoredRegion> regions, final int requestId)
    {
        // Balanced by the release at the end of this method. Callbacks built with requestId add
        // their own locks, which they release when the request finishes.
        WakeLockManager.instance().addNewLockedTask(requestId);

        //  store all beacon-regions within beacon-service to handle hardware bluetooth - no need to filter them here
        if (beaconWrapper != null)
        {
            beaconWrapper.addNewMonitoringRegions(context, BeaconService.convert(regions));
        }

        // A null or empty list means nothing should be monitored, so that case removes every
        // geofence instead of diffing.
        if (regions != null && !regions.isEmpty())
        {
            List<MonitoredRegion> regionsToAdd = new ArrayList<>();
            List<MonitoredRegion> regionsToRemove = new ArrayList<>();

            synchronized (monitoredRegions)
            {
                for (MonitoredRegion wp : regions)
                {
                    // With geofencing on, every region counts. With only beacons on, only
                    // BeaconRegion instances count. Example: geofenceEnabled false and
                    // beaconEnabled true skips a plain MonitoredRegion but compares a
                    // BeaconRegion. Membership relies on MonitoredRegion.equals.
                    boolean usedByLocation = geofenceEnabled || (beaconEnabled && (wp instanceof BeaconRegion));
                    if (usedByLocation && !monitoredRegions.contains(wp))
                    {
                        regionsToAdd.add(wp);
                    }
                }

                // Second pass finds registered regions absent from the new list. Example:
                // monitored {A, B} and new {B, C} give regionsToAdd {C} and regionsToRemove {A}.
                for (MonitoredRegion wp : monitoredRegions)
                {
                    boolean usedByLocation = geofenceEnabled || (beaconEnabled && (wp instanceof BeaconRegion));

                    if (usedByLocation && !regions.contains(wp))
                    {
                        regionsToRemove.add(wp);
                    }
                }
            }

            // Additions are chained in the callback after a successful removal; if the removal
            // fails, nothing is added in this round.
            if (!regionsToRemove.isEmpty())
            {
                // Adding geofences will happen in the callback after all the required geofences that have to be removed are removed
                SupportServiceUtils.removeGeofences(context, SupportServiceUtils.toGeofences(regionsToRemove), new RegionRequestCallback(regionsToRemove, regionsToAdd, requestId));
            }
            else if (!regionsToAdd.isEmpty())
            {
                SupportServiceUtils.addGeofences(context, SupportServiceUtils.toGeofences(regionsToAdd), new RegionRequestCallback(null, regionsToAdd, requestId));
            }
            else
            {
                AdSdkLogger.logDebug("Ad Attribution - 0 geofences to add/remove");
            }
        }
        else
        {
            // This callback adds a lock for requestId that finishRequest releases once the removal
            // reports back.
            SupportServiceUtils.removeAllGeofences(context, new RegionRequestCallback(requestId));
        }
        WakeLockManager.instance().releaseLock(requestId);
    }

    /**
     * Saves a snapshot of the registered region ids in the background. The task takes over the
     * wake lock added here for requestId. Snapshots are written one after another, in the order
     * they were taken, so an older one never overwrites a newer one.
     */
    private void saveMonitoredIds(final int requestId)
    {
        // The ids are read when this is called, before the task runs, so each snapshot reflects
        // the list at that moment.
        UpdateMonitoredRegionsTask task = new UpdateMonitoredRegionsTask(context, getMonitoredRegionIds(), requestId);
        WakeLockManager.instance().addNewLockedTask(requestId);
        try
        {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
        catch (RejectedExecutionException e)
        {
            Logger.logError("Cannot Execute task: " + e.getMessage());
        }
    }

    private void rescheduleWithConfigInterval(int requestId)
    {
        // The configured interval becomes the delay of the next query alarm.
        scheduleTasks(config.getWaypointItervalMs(), requestId);
    }

    /**
     * Schedule tasks for query, sort and dispatch events
     *
     * @param postFinishingDelay delay for query action in milliseconds
     * @param requestId          id of request to keep track of the service
     */
    private void scheduleTasks(long postFinishingDelay, final int requestId)
    {
        // The query alarm is armed only for a positive delay. Sort and dispatch alarms are always
        // re-armed with their stored periods, then both steps run at once, each with its own lock
        // for the id. Example: a delay of 0 arms no query alarm but still schedules sort and
        // dispatch.
        if (!finishing)
        {
            AdSdkLogger.logDebug("Ad Attribution - schedule tasks");

            if (postFinishingDelay > 0)
            {
                queryAlarm = ScheduleHelper.scheduleEvent(context, queryAlarm, postFinishingDelay, "geofence_query_request", ScheduleHelper.DEF_GEOFENCE_QUERY_REQUEST_CODE);
            }

            long sortPeriod = AdvAttributionSettings.getPeriodForSortTask(context);
            sortAlarm = ScheduleHelper.scheduleEvent(context, sortAlarm, sortPeriod, "geofence_sort_request", ScheduleHelper.DEF_GEOFENCE_SORT_REQUEST_CODE);

            long dispatchPeriod = AdvAttributionSettings.getPeriodForDispatchEventsTask(context);
            dispatchAlarm = ScheduleHelper.scheduleEvent(context, dispatchAlarm, dispatchPeriod, "geofence_dispatch_events_request", ScheduleHelper.DEF_GEOFENCE_DISPATCH_EVENTS_REQUEST_CODE);

            //  run the sort and dispatch tasks right away
            WakeLockManager.instance().addNewLockedTask(requestId);
            runSortTask(requestId);
            WakeLockManager.instance().addNewLockedTask(requestId);
            runDispatchTask(requestId);

            WakeLockManager.instance().releaseLock(requestId);
        }
    }

    void runQuery(final int requestId)
    {
        AdSdkLogger.logDebug("Ad Attribution - do query task...");
        // Cancelling first means the only alarms left afterwards are those armed by the
        // scheduleTasks call this method ends in.
        cancelScheduledTasks();

        if (locationProvider == null)
        {
            // With no provider, as after destroy, the query only reschedules. The lock added here
            // is released at the end of scheduleTasks.
            WakeLockManager.instance().addNewLockedTask(requestId);
            rescheduleWithConfigInterval(requestId);
        }
        else
        {
            final Location currentLocation = locationProvider.getLastLocation();

            if (currentLocation == null)
            {
                // can not get location, will try again in 15 minutes
                WakeLockManager.instance().addNewLockedTask(requestId);
                // 900000 ms is 15 × 60 × 1000.
                scheduleTasks(900000L, requestId);
            }
            else
            {
                // Both outcomes reschedule with the configured interval, so the cycle continues
                // whether or not the fetch succeeds.
                FetchRegionsTask fetchTask = new FetchRegionsTask(context, currentLocation, new LocationQueryListener()
                {
                    @Override
                    public void onSuccess(List<Object> results)
                    {
                        rescheduleWithConfigInterval(requestId);
                    }

                    @Override
                    public void onFailure(Exception e)
                    {
                        rescheduleWithConfigInterval(requestId);
                    }
                }, requestId);

                try
                {
                    fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                catch (RejectedExecutionException e)
                {
                    Logger.logError("Cannot Execute task: " + e.getMessage());
                    // A rejected fetch still reschedules, so the cycle is not lost.
                    rescheduleWithConfigInterval(requestId);
                }
            }
            // Balances the lock the caller added for this query; the branches above take their own
            // lock before scheduling.
            WakeLockManager.instance().releaseLock(requestId);
        }
    }


    /**
     * The caller must add a lock for requestId; each return path below releases one. Without a
     * provider or a location it returns early and relies on the sort alarm to try again.
     */
    private void runSortTask(final int requestId)
    {
        AdSdkLogger.logDebug("Ad Attribution - do sort task...");

        if (locationProvider == null)
        {
            WakeLockManager.instance().releaseLock(requestId);
            return;
        }

        final Location currentLocation = locationProvider.getLastLocation();

        if (currentLocation == null)
        {
            // can not get location, will try next interval
            WakeLockManager.instance().releaseLock(requestId);
            return;
        }

        LoadRegionsTask regionsTask = new LoadRegionsTask(context, new GeofenceQueryCallback()
        {
            @Override
            public void deliverRegions(List<MonitoredRegion> regions)
            {
                // Example: 40 loaded regions are applied directly. 100 or more are first sorted
                // with the current location and a limit of 100, and the sorted result is applied.
                if (regions.size() < AdvAttributionHandler.MAX_SORTABLE_REGIONS)
                {
                    updateRegions(regions, requestId);
                }
                else
                {
                    GeofenceRegionsSortTask sortTask = new GeofenceRegionsSortTask(regions, currentLocation, MAX_SORTABLE_REGIONS,
                            new GeofenceRegionsSortTask.Listener()
                            {
                                @Override
                                public void onFinished(List<MonitoredRegion> sortedRegions)
                                {
                                    updateRegions(sortedRegions, requestId);
                                }
                            },
                            requestId);
                    sortTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }, requestId);
        try
        {
            regionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (RejectedExecutionException e)
        {
            Logger.logError("Cannot Execute task: " + e.getMessage());
            // On rejection, the task's deliverRegions is called directly with an empty list
            // instead of loaded regions.
            regionsTask.deliverRegions(new ArrayList<MonitoredRegion>());
        }
        WakeLockManager.instance().releaseLock(requestId);
    }

    /**
     * The dispatch runs in the background with requestId. A rejected task is only logged, and the
     * caller's lock is released either way.
     */
    void runDispatchTask(final int requestId)
    {
        AdSdkLogger.logDebug("Ad Attribution - dispatch events...");

        PostEventsTask eventsTask = new PostEventsTask(context, requestId);
        try
        {
            eventsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (RejectedExecutionException e)
        {
            Logger.logError("Cannot Execute task: " + e.getMessage());
        }
        WakeLockManager.instance().releaseLock(requestId);
    }

    /**
     * The location provider is disconnected and nulled before runQuery, so with clearGeofences the
     * query only reschedules the alarms, which are then cancelled again. Calling this twice fails
     * on the nulled provider.
     */
    public void destroy(boolean clearGeofences)
    {
        AdSdkLogger.logDebug("AdvAttributionHandler - destroy");
        cancelScheduledTasks();
        // Removal is asynchronous: monitoredRegions is cleared and END is sent only when its
        // callback reports success.
        removeAllRegions();
        locationProvider.disconnect();
        locationProvider = null;
        stopBeaconMonitoring();

        if (clearGeofences)
        {
            runQuery(0);
            cancelScheduledTasks();
        }

        //notify the Host app that the monitoring session ends:
        SupportServiceUtils.dispatchGeofenceEvent(context, GeofenceEvent.EventType.DISABLE, null, null, null);
    }

    /**
     * The flag is stored so a wrapper built later in initBeaconMonitoring starts in the right
     * mode, and it is forwarded to any existing wrapper.
     */
    public void setAppInBackground(boolean appInBackground)
    {
        this.appInBackground = appInBackground;
        if (beaconWrapper != null)
        {
            beaconWrapper.setAppInBackground(appInBackground);
        }
    }

    private void dispatchEventsNow()
    {
        // Used by finishRequest while finishing, with request id 0.
        runDispatchTask(0);
    }

    public void updateConfig(AdvAttributionConfig config, int requestId)
    {
        // Both feature flags come from the new config itself.
        applyConfig(config.isGeofenceRegionEnabled(), config.isIBeaconRegionEnabled(), config, requestId);
    }

    /**
     * Unlike the constructor, permissions are not checked again here. A feature is reconsidered
     * only when its resource switch is on and its new flag differs from the current state.
     */
    public void applyConfig(boolean geofenceRegionEnabled, boolean iBeaconRegionEnabled, AdvAttributionConfig config, int requestId)
    {
        this.config = config;

        // Used only to decide whether turning geofencing off should also cancel the alarms.
        boolean newBeaconMonitoringState = Utils.getResBoolean(context, "verve_sdk_ibeacon_monitoring", true) && iBeaconRegionEnabled;
        boolean geofenceStateChanged = false;
        boolean beaconStateChanged = false;

        if (Utils.getResBoolean(context, "verve_sdk_geofence_monitoring", true)) // diagnostic switch
        {
            if (geofenceEnabled != geofenceRegionEnabled)
            {
                geofenceEnabled = geofenceRegionEnabled;

                if (geofenceEnabled)
                {
                    //also notify the Host app that the monitoring session is about to start:
                    SupportServiceUtils.dispatchGeofenceEvent(context, GeofenceEvent.EventType.ENABLE, null, null, null);
                }
                else
                {
                    // stop all scheduled tasks if nothing to do except of (possibly) managing beacon monitoring
                    if (!newBeaconMonitoringState)
                    {
                        // If beacons stay on, the alarms are kept, because queries still serve
                        // beacon regions.
                        cancelScheduledTasks();
                    }
                    removeAllRegions();
                }
                geofenceStateChanged = true;
            }
        }
        else
        {
            AdSdkLogger.logDebug("Ad Attribution - do not re-init Geofence monitoring.");
        }

        if (Utils.getResBoolean(context, "verve_sdk_ibeacon_monitoring", true)) // diagnostic switch
        {
            if (beaconEnabled != iBeaconRegionEnabled)
            {
                beaconEnabled = iBeaconRegionEnabled;

                if (beaconEnabled)
                {
                    initBeaconMonitoring();
                }
                else
                {
                    stopBeaconMonitoring();
                    // With both features off there is nothing left to schedule, so the alarms go
                    // too.
                    if (!geofenceEnabled)
                    {
                        cancelScheduledTasks();
                    }
                }
                beaconStateChanged = true;
            }
        }
        else
        {
            AdSdkLogger.logDebug("Ad Attribution - do not re-init iBeacon monitoring.");
        }

        // query immediately if geofencing stays enabled; a newly enabled state starts with the stored regions
        if (geofenceRegionEnabled && !geofenceStateChanged)
        {
            runQuery(requestId);
        }
        // Example: geofencing stays off and beacons turn on, so this call gets (false, true) and
        // runs runQuery(0). Geofencing turned on gets (true, …) and re-registers the stored
        // regions first.
        startInitialQuery(geofenceEnabled && geofenceStateChanged, iBeaconRegionEnabled && beaconStateChanged, requestId);
    }

    /**
     * Internal helping classes
     */
    private class RegionRequestCallback implements GeofenceRequestCallback
    {
        protected boolean finished = false; // set for startup requests: no START event is sent and a query runs when done
        /**
         * Filled by updateRegions for a diff; both stay null for remove-all requests, and startup
         * callbacks set only regionsToAdd.
         */
        protected List<MonitoredRegion> regionsToRemove = null;
        protected List<MonitoredRegion> regionsToAdd = null;

        /**
         * finishRequest releases the lock for this id. Constructors taking an id add one lock for
         * it, while the no-argument one uses 0 without adding.
         */
        private final int requestId;

        RegionRequestCallback()
        {
            this.requestId = 0;
        }

        RegionRequestCallback(int requestId)
        {
            this.requestId = requestId;
            WakeLockManager.instance().addNewLockedTask(requestId);
        }

        RegionRequestCallback(List<MonitoredRegion> regionsToRemove, List<MonitoredRegion> regionsToAdd, int requestId)
        {
            this.requestId = requestId;
            this.regionsToRemove = regionsToRemove;
            this.regionsToAdd = regionsToAdd;
            WakeLockManager.instance().addNewLockedTask(requestId);
        }

        /**
         * Runs once per completed request. When a removal chains an add, the same instance reports
         * twice, once for each request type.
         */
        @Override
        public void onSuccess(GeofenceRequester.RequestType requestType)
        {
            String[] monitoredRegionIds = new String[0];
            switch (requestType)
            {
                case REMOVE_ALL:
                    // Ids are captured before clearing so the END event names what was registered.
                    // The snapshot persisted next is then empty.
                    synchronized (monitoredRegions)
                    {
                        monitoredRegionIds = SupportServiceUtils.getRegionIds(monitoredRegions);
                    }
                    AdSdkLogger.logDebug("AdvAttributionHandler - removed all monitored geofences");

                    monitoredRegions.clear();
                    saveMonitoredIds(requestId);
                    if (monitoredRegionIds != null && monitoredRegionIds.length > 0)
                    {
                        SupportServiceUtils.dispatchGeofenceEvent(context, GeofenceEvent.EventType.END, MonitoredType.REGION, monitoredRegionIds, null);
                    }
                    break;

                // After removing and persisting, the add is chained through this same callback,
                // with an extra lock because finishRequest runs once for the removal and once for
                // the add. Example: remove {A} and add {C} send END for A, then START for C on
                // ADD_LIST.
                case REMOVE_LIST:
                    if (regionsToRemove != null)
                    {
                        monitoredRegionIds = SupportServiceUtils.getRegionIds(regionsToRemove);
                    }
                    AdSdkLogger.logDebug("AdvAttributionHandler - removed " + monitoredRegionIds.length + " geofence(s)");
                    monitoredRegions.removeAll(regionsToRemove);
                    saveMonitoredIds(requestId);
                    if (monitoredRegionIds.length > 0)
                    {
                        SupportServiceUtils.dispatchGeofenceEvent(context, GeofenceEvent.EventType.END, MonitoredType.REGION, monitoredRegionIds, null);
                    }

                    if (regionsToAdd != null && !regionsToAdd.isEmpty())
                    {
                        WakeLockManager.instance().addNewLockedTask(requestId);
                        SupportServiceUtils.addGeofences(context, SupportServiceUtils.toGeofences(regionsToAdd), this);
                    }
                    break;

                case ADD_LIST:
                    if (regionsToAdd != null)
                    {
                        monitoredRegionIds = SupportServiceUtils.getRegionIds(regionsToAdd);
                    }
                    AdSdkLogger.logDebug("AdvAttributionHandler - added " + monitoredRegionIds.length + " geofence(s)");
                    monitoredRegions.addAll(regionsToAdd);
                    saveMonitoredIds(requestId);
                    // Startup callbacks set finished, so re-registering stored regions sends no
                    // START.
                    if (!finished && monitoredRegionIds.length > 0)
                    {
                        SupportServiceUtils.dispatchGeofenceEvent(context, GeofenceEvent.EventType.START, MonitoredType.REGION, monitoredRegionIds, null);
                    }
                    break;
                default:
                    break;
            }
            finishRequest();
        }

        /**
         * Failures are only logged: monitoredRegions and the stored ids stay as they were, so the
         * next sort diffs against the old list and requests the same changes again. finishRequest
         * still runs, so a startup failure still triggers a query.
         */
        @Override
        public void onFailure(GeofenceRequester.RequestType requestType, Exception e)
        {
            switch (requestType)
            {
                case REMOVE_ALL:
                    AdSdkLogger.logDebug("AdvAttributionHandler - failed to remove all monitored geofences" + e.getMessage());
                    break;

                case REMOVE_LIST:
                    AdSdkLogger.logDebug("AdvAttributionHandler - failed to remove geofence(s)" + e.getMessage());
                    break;

                case ADD_LIST:
                    AdSdkLogger.logDebug("AdvAttributionHandler - failed to add geofence(s)" + e.getMessage());
                    break;
                default:
                    break;
            }
            finishRequest();
        }

        /**
         * Finishing takes precedence and sends pending events instead of querying. Otherwise
         * startup callbacks start the first query. The lock for this callback's id is released in
         * every case.
         */
        private void finishRequest()
        {
            if (finishing)
            {
                dispatchEventsNow();
            }
            else if (this.finished)
            {
                runQuery(0);
            }

            WakeLockManager.instance().releaseLock(this.requestId);
        }
    }

    /**
     * Startup variant: re-registers stored regions with finished set, so no START event is sent
     * and a query follows. Its lock is taken and released for the given id.
     * requestId2 is kept and never read.
     */
    private class StartupRequestCallback extends RegionRequestCallback
    {
        private final int requestId2;

        public StartupRequestCallback(List<MonitoredRegion> regionsToAdd, int requestId)
        {
            super(requestId);
            this.requestId2 = requestId;
            this.regionsToRemove = null;
            this.regionsToAdd = regionsToAdd;
            this.finished = true;
        }
    }
}
