/*
 * Keeps every region (named, beacon and geofence) in one map keyed by SignalSource.key, and
 * reloads each kind from server JSON by a mark-stale, add, remove-stale sweep. That sweep keeps
 * existing instances and their states. When the service is started, the first getInstance call
 * registers this object with RangingController and reads saved states from "persistedRegions.dat".
 * Those saved states are applied once, when a region with the same key is first added. Entry and
 * exit callbacks notify listeners and rewrite the file. A self-rescheduling task checks beacon
 * exits every ten seconds.
 */
package com.elnotec.sdk.regions;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.cache.LogUploader;
import com.elnotec.sdk.regions.beacon.BeaconRegion;
import com.elnotec.sdk.regions.beacon.BeaconRegionListener;
import com.elnotec.sdk.regions.beacon.NamedRegion;
import com.elnotec.sdk.regions.geofence.GeofenceListener;
import com.elnotec.sdk.regions.geofence.GeofenceSignal;
import com.elnotec.system.regions.BeaconRegionBase;
import com.elnotec.system.regions.RangingController;
import com.elnotec.system.regions.SignalSource;
import com.elnotec.system.ble.LocationHelper;
import com.elnotec.system.logging.Logger2;
import com.elnotec.system.events.RegionStateListener;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Singleton that tracks the regions and persists their states. */
public final class BeaconRegions implements RegionStateListener {

	/**
	 * Holds one instance per key across all three region kinds; the get*Regions methods filter
	 * this map by type.
	 */
	@NonNull
	public HashMap<String, SignalSource> regionsByKey = new HashMap<>();

	/**
	 * Holds states read from disk that have not yet been claimed; addRegion removes each entry as
	 * it applies it.
	 */
	@NonNull
	public HashMap<String, SignalSource.RegionState> savedStates = new HashMap<>();

	@NonNull
	public List<BeaconRegionListener> beaconListeners = new ArrayList<>();

	@NonNull
	public List<GeofenceListener> geofenceListeners = new ArrayList<>();

	public Runnable exitCheckTask;

	@Nullable
	public static BeaconRegions instance = null;

    /**
     * Creates the instance lazily, so the constructor's side effects happen on the first call.
     * Those effects are listener registration, the first exit check and the file read.
     */
    public static BeaconRegions getInstance() {
        if (instance == null) instance = new BeaconRegions();
        return instance;
    }

	protected BeaconRegions() {
		RangingController.getInstance().listeners.add(this);

		exitCheckTask = new Runnable() {
			@Override
			public void run() {
                // Gives whole seconds since the last scan by integer division: 24,999 ms gives 24
                // and runs the check, while 25,000 ms gives 25 and skips it. Exits are only
                // evaluated while scan data is recent.
                Long timeSinceLastScan = (System.currentTimeMillis() - LocationHelper.lastScanTime) / 1000;
                if (timeSinceLastScan < 25) {
                    Logger2.debug("Running exit check");

                    boolean updatedStates = false;
                    for (SignalSource region : regionsByKey.values()) {
                        // Only BeaconRegionBase regions take part here; geofences are never exited
                        // by this task.
                        if (region instanceof BeaconRegionBase && SignalSource.TransitionType.UPDATED == ((BeaconRegionBase) region).checkExit()) {
                            for (BeaconRegionListener listener : beaconListeners) {
                                listener.onBeaconExited((BeaconRegionBase) region);
                            }

                            updatedStates = true;
                        }
                    }

                    if (updatedStates) {
                        // Only named regions are checked, and with no named regions the loop does
                        // not run, so isOutside stays true and onAllRegionsExited fires.
                        boolean isOutside = true;
                        for (NamedRegion region : getNamedRegions()) {
                            if (region.state != SignalSource.RegionState.OUTSIDE) {
                                isOutside = false;
                                break;
                            }
                        }

                        if (isOutside) {
                            for (BeaconRegionListener listener : beaconListeners) {
                                listener.onAllRegionsExited();
                            }

                            stopScanIfNoRegions();
                        }

                        // The file is rewritten only when at least one region changed in this
                        // pass.
                        persistRegionStates();
                    }
                }

                // Runs on every pass, skipped or not, so once started the loop repeats every ten
                // seconds for the life of the process.
                scheduleExitCheck();
			}
		};
		scheduleExitCheck();

		// Without a started service the file is not read and savedStates stays empty.
		if (ELNOTECService.isStarted) {
			FileInputStream fis;
			try {
				fis = ELNOTECService.context.openFileInput("persistedRegions.dat");
				ObjectInputStream ois = new ObjectInputStream(fis);
                //noinspection unchecked
                savedStates = (HashMap<String, SignalSource.RegionState>)ois.readObject();

                ois.close();
				fis.close();
			} catch (FileNotFoundException e) {
				Logger2.error("No persisted regions file found");
			} catch (IOException e) {
				Logger2.error("Can't read persisted region state file", e);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses only the keys of params and ignores their values. Example: regions {A, B} and keys {B,
	 * C} mark A and B stale, B gets stale cleared in addRegion, C is added, and A is removed.
	 */
	public final void loadNamedRegions(@NonNull JSONObject params) {
		Iterator<String> regionKeyIterator = params.keys();

		for(NamedRegion region : getNamedRegions()) {
			region.stale = true;
		}

		while (regionKeyIterator.hasNext()) {
			String key = regionKeyIterator.next();
			NamedRegion region = new NamedRegion(key);
			addRegion(region);
		}

		removeStaleRegions();
	}

	@NonNull
	public final List<NamedRegion> getNamedRegions() {
		List<NamedRegion> regions = new ArrayList<>();
        for (SignalSource testRegion : regionsByKey.values()) {
            if (testRegion instanceof NamedRegion) {
                regions.add((NamedRegion)testRegion);
            }
        }
        return regions;
	}

	/**
	 * Only entries whose "type" is "beacon" are read. A missing type or ibeacon field throws
	 * JSONException before removeStaleRegions runs, which leaves the marked regions flagged.
	 */
	public final void loadBeaconRegions(@NonNull JSONArray params) throws JSONException {
		for (BeaconRegion region : getBeaconRegions()) {
			region.stale = true;
		}

		for (int i=0; i < params.length(); i++) {
			if (params.getJSONObject(i).getString("type").equalsIgnoreCase("beacon")) {
				JSONObject json = params.getJSONObject(i).getJSONObject("ibeacon");
				String uuid = json.getString("uuid");
				int major = json.getInt("major");
				int minor = json.getInt("minor");
                // "is_app" defaults to true and "id" to "" when absent.
                boolean isApp = params.getJSONObject(i).optBoolean("is_app", true);
				String id = params.getJSONObject(i).optString("id");

				BeaconRegion region = new BeaconRegion(uuid, major, minor, id, isApp);
				addRegion(region);
			}
		}

		removeStaleRegions();
	}

	@NonNull
	public final List<BeaconRegion> getBeaconRegions() {
		List<BeaconRegion> regions = new ArrayList<>();

        for (SignalSource testRegion : regionsByKey.values()) {
            if (testRegion instanceof BeaconRegion) {
                regions.add((BeaconRegion)testRegion);
            }
        }

		return regions;
    }

	public final void loadGeofenceRegions(@NonNull JSONArray params) throws JSONException {
		for (GeofenceSignal region : getGeofenceRegions()) {
			region.stale = true;
		}

        for (int i=0; i < params.length(); i++) {

            // A missing "type" still throws out of the method, but a geofence whose own JSON is
            // bad is logged and skipped while the rest load.
            if (params.getJSONObject(i).getString("type").equalsIgnoreCase("geofence")) {
                JSONObject json = params.getJSONObject(i);
                GeofenceSignal region;
                try {
                    region = new GeofenceSignal(json);
                    addRegion(region);
                } catch (JSONException e) {
                    Logger2.error("Couldn't create geo region, json exception", e);
                }
            }
        }

        removeStaleRegions();
    }

    @NonNull
    public final List<GeofenceSignal> getGeofenceRegions() {
		List<GeofenceSignal> regions = new ArrayList<>();

		for (SignalSource region : regionsByKey.values()) {
			if (region instanceof GeofenceSignal) {
				regions.add((GeofenceSignal)region);
			}
		}

		return regions;
	}

	/**
	 * The first add of a key takes its saved state and deletes it from savedStates, so a stored
	 * state is applied at most once.
	 */
	private void addRegion(@Nullable SignalSource region) {
		SignalSource test = regionsByKey.get(region.key);
		if (test == null) {

			if (savedStates != null) {
				SignalSource.RegionState oldState = savedStates.get(region.key);
				if (oldState != null) {
					region.state = oldState;
					savedStates.remove(region.key);
				}
			}

			regionsByKey.put(region.key, region);
        } else {

            // For a duplicate key, the newly built region object is dropped and the existing one
            // is kept.
            Logger2.debug("Region already exists in manager, setting again would erroneously erase state");

            // Should not lose the region state!
            // Just need to mark this as not stale, so it doesn't get removed
            test.stale = false;
        }
    }

    /**
     * An unknown key gives false here, as in hasBeenInside and isRegionEnabled.
     */
    public final boolean isInside(String regionKey) {
        SignalSource region = regionsByKey.get(regionKey);
        return region != null && region.state == SignalSource.RegionState.INSIDE;
    }

    public final boolean hasBeenInside(String regionKey) {
        SignalSource region = regionsByKey.get(regionKey);
        return region != null && region.hasBeenInside;
    }

    public final boolean isRegionEnabled(String regionKey) {
        SignalSource region = regionsByKey.get(regionKey);
        return region != null && region.enabled;
    }

    private SignalSource getRegion(String regionKey) {
        return regionsByKey.get(regionKey);
    }

    private void removeStaleRegions() {

		// Keys are gathered first and removed afterwards, because removing from the map while
		// iterating values() would throw ConcurrentModificationException.
		ArrayList<String> keysToRemove = new ArrayList<>();

		for (SignalSource region : regionsByKey.values()) {
			if (region.stale) {
				keysToRemove.add(region.key);
			}
		}

		for (String key : keysToRemove) {
			regionsByKey.remove(key);
		}
	}

    @Override
	public final void onInsideBeaconRegion(String regionKey) {
		// The cast assumes the key belongs to a beacon-type region; a key mapped to another kind
		// throws ClassCastException before the null check.
		BeaconRegionBase region = (BeaconRegionBase) getRegion(regionKey);

		if (region == null) {
			Logger2.error("InsideBeaconRegion: Couldn't find a region manager match for " + regionKey);
            return;
		}

        // Listeners are called and states are saved only when checkTransition reports UPDATED.
        if (logRegionState(region) == SignalSource.TransitionType.UPDATED) {
            for (BeaconRegionListener listener : beaconListeners) {
                listener.onBeaconEntered(region);
            }

            persistRegionStates();
        }

    }

	/** Schedules the next exit check in ten seconds. */
	private void scheduleExitCheck() {
		// new Handler() binds to the calling thread's Looper, so the thread that calls this must
		// have one. The task runs 10,000 ms later on that thread.
		new Handler().postDelayed(exitCheckTask, 10 * 1000);
	}

    @Override
	public final void onInsideGeoRegion(String regionKey) {
        GeofenceSignal region = (GeofenceSignal) getRegion(regionKey);

        if (region == null) {
            Logger2.error("RMan - InsideGeoRegion: Couldn't find a region manager match for " + regionKey);
            return;
        }

        if (logRegionState(region) == SignalSource.TransitionType.UPDATED) {
            for (GeofenceListener listener : geofenceListeners) {
                listener.onGeofenceEntered(region);
            }

            persistRegionStates();
        }
    }

    @Override
	public final void onOutsideGeoRegion(String regionKey) {
        GeofenceSignal region = (GeofenceSignal) getRegion(regionKey);

        if (region == null) {
            Logger2.error("RMan - OutsideGeoRegion: Couldn't find a region manager match for " + regionKey);
            return;
        }

        // Exits use updateTransition, while entries go through checkTransition in logRegionState.
        int updated = region.updateTransition();
        if (updated == SignalSource.TransitionType.UPDATED) {
            Logger2.debug("RMan - Region status updated, now inside: " + region.key);
        } else if (updated == SignalSource.TransitionType.UNCHANGED) {
            Logger2.debug("RMan - Region status not updated, still inside: " + region.key);
        }

        if (updated == SignalSource.TransitionType.UPDATED) {
            for (GeofenceListener listener : geofenceListeners) {
                listener.onGeofenceExited(region);
            }

            persistRegionStates();

            stopScanIfNoRegions();
        }
    }

	/**
	 * Its only effect here is to flush LogUploader's logs when the current log reports ready; it
	 * does not touch scanning.
	 */
	private static void stopScanIfNoRegions() {
		if (LogUploader.getInstance().getCurrentLog().isReady()) {
			LogUploader.getInstance().flushLogs();
		}
	}

    /**
     * Returns checkTransition's result unchanged; the rest is logging.
     */
    private static int logRegionState(@NonNull SignalSource region) {
        int updated = region.checkTransition();
        if (updated == SignalSource.TransitionType.UPDATED) {
            Logger2.debug("RMan - Region status updated, now inside: " + region.key);
        } else if (updated == SignalSource.TransitionType.UNCHANGED) {
            Logger2.debug("RMan - Region status not updated, still inside: " + region.key);
        }

        return updated;
    }

	/**
	 * Writes a fresh snapshot of only the regions now in the map. Leftover savedStates entries are
	 * not included, so a key that has not been re-added loses its stored state at the next write.
	 */
	public final void persistRegionStates() {
		HashMap<String, SignalSource.RegionState> statesToRemember = new HashMap<>();

        for (String key : regionsByKey.keySet()) {
            SignalSource region = regionsByKey.get(key);
            statesToRemember.put(key, region.state);
        }

        FileOutputStream fos;
        try {
            // MODE_PRIVATE replaces the previous file contents.
            fos = ELNOTECService.context.openFileOutput("persistedRegions.dat", Context.MODE_PRIVATE);

            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(statesToRemember);
            os.flush();
            os.close();
            fos.close();
        } catch (IOException e) {
            Logger2.error("Can't persist regionState", e);
        }
    }
}
