package com.garrotor.advert.adattribution;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.configuration.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives bound clients access to the support service. Database reads return empty lists instead of
 * throwing.
 */
public class VerveSupportServiceBinder extends AppStateBinder {

	public VerveSupportServiceBinder(VerveSupportService service) {
		super(service);
	}

	/**
	 * Returns a list of monitored {@link MonitoredRegion}s, empty if the database cannot be read
	 *
	 * @return a list of {@link MonitoredRegion}s
	 */
	public List<MonitoredRegion> getMonitoredRegions() {
		GeofenceDatabase db = null;
		List<MonitoredRegion> monitoredRegions;
		try {
			db = GeofenceDatabase.getInstance(service.getApplicationContext());
			monitoredRegions = db.getMonitoredRegions();
		} catch (Throwable ex) {
			AdSdkLogger.logError("Database Exception: " + ex.getMessage());
			monitoredRegions = new ArrayList<>();
		}
		return monitoredRegions;
	}

	/**
	 * Returns a list of inactive {@link MonitoredRegion}s, empty if the database cannot be read
	 *
	 * @return a list of {@link MonitoredRegion}s
	 */
	public List<MonitoredRegion> getInactiveRegions() {
		GeofenceDatabase db = null;
		List<MonitoredRegion> monitoredRegions;
		try {
			db = GeofenceDatabase.getInstance(service.getApplicationContext());
			monitoredRegions = db.getInactiveRegions();
		} catch (Throwable ex) {
			AdSdkLogger.logError("Database Exception: " + ex.getMessage());
			monitoredRegions = new ArrayList<>();
		}
		return monitoredRegions;
	}

	public void update() {
		service.pauseAttribution();
	}

	public void postEventsToServer() {
		service.resumeAttribution();
	}

	/**
	 * Re initialises with a new <code>configuration</code>.
	 */
	public void reInitConfiguration(Configuration configuration) {
		// The second argument, 0, is passed through unchanged to the service.
		service.reinitWithConfiguration(configuration, 0);
	}
}
