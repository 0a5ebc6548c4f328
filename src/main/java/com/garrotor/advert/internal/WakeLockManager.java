package com.garrotor.advert.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;

import com.garrotor.advert.adattribution.SupportServiceUtils;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.configuration.Configuration;

/**
 * Manages wakelocks by ID: creates them for actions whose configuration asks for one,
 * passes the ID to the started service in the intent extras and releases them on request.
 */
public class WakeLockManager {
  /**
   * An extra field that hold the id of the wakelock. This is used
   * to let the receiver of the extras release the correct wakelock.
   */
  private static final String EXTRA_WAKELOCK_ID = "WakeLockManager.wakelockid";

  /**
   * Single shared instance. The lock map and ID counter are static.
   */
  private static volatile WakeLockManager instance;

  /**
   * Maps lock ID to wakelock. Every access is synchronized on this map.
   */
  private static final SparseArray<VerveWakeLock> locks = new SparseArray<VerveWakeLock>();

  /**
   * IDs start at 1 because 0 means "no wakelock" throughout.
   */
  private static int nextLockId = 1;

  public static WakeLockManager instance() {
    if (instance == null)
      instance = new WakeLockManager();
    return instance;
  }

  private WakeLockManager() {}

  /**
   * Check if this action requires a wakelock and start VerveSupportService.
   * @return true if the support service was started or is already running.
   */
  public boolean handleWakeLockAndStartService(final Context context, Intent intent, final Configuration configuration) {
    final String action = intent.getAction();
    boolean started = false;
    boolean needsWakelock = false;
    // An empty or unknown action, or an unknown collect_name, gets no wakelock, but the service is
    // still started, with ID 0.
    if (!TextUtils.isEmpty(action)) {
      if("start_location_request".equals(action)) {
        needsWakelock = configuration.getLocationConfig().isWakeLock();
      } else if("start_collect".equals(action)) {
        final String collectName = intent.getStringExtra("collect_name");
        if (!TextUtils.isEmpty(collectName)) {
          if ("settings".equals(collectName)) {
            needsWakelock = configuration.getSettingsConfig().isWakeLock();
          } else if ("device".equals(collectName)) {
            needsWakelock = configuration.getDeviceConfig().isWakeLock();
          } else if ("battery".equals(collectName)) {
            needsWakelock = configuration.getBatteryConfig().isWakeLock();
          } else if ("processes".equals(collectName)) {
            needsWakelock = configuration.getProcessesConfig().isWakeLock();
          } else if ("heading".equals(collectName)) {
            needsWakelock = configuration.getHeadingConfig().isWakeLock();
          }
        }
      } else if("start_deliver".equals(action)) {
        needsWakelock = configuration.getSupplementalDataConfig().isWakeLock();
      } else if("geofence_query_request".equals(action)
          || "geofence_sort_request".equals(action)
          || "geofence_dispatch_events_request".equals(action)) {
        needsWakelock = configuration.getAdvAttributionConfig().isWakeLock();
      } else if("start_swirl".equals(action)) {
        needsWakelock = configuration.getSwirlConfig().isWakeLock();
      } else if("request_configuration".equals(action)) {
        needsWakelock = configuration.getRefreshConfig().isWakeLock();
      }
    }
    if(needsWakelock) {
      // Creating the lock, tagging the intent and starting the service happen under one monitor,
      // so other map users see them as one step. createLock may still return 0 when the screen is
      // on or power save is active.
      synchronized (locks) {
        final int lockId = createLock(context, action);
        intent.putExtra(EXTRA_WAKELOCK_ID, lockId);

        started = startServiceWithLock(context, intent, lockId);
      }
    } else{
      started = startServiceWithLock(context, intent, 0);
    }

    return started;
  }

  private boolean startServiceWithLock(Context context, @NonNull Intent intent, int lockId){
    boolean started = false;

    // Also counts as started when the service was already running, even if this start call
    // returned false.
    final boolean supportServiceWasJustStarted = SupportServiceUtils.startSupportService(context, getClass().getCanonicalName(), intent);
    if (!VerveSupportService.isRunning() && !supportServiceWasJustStarted) {
      Logger.logDebug("handleWakeLockAndStartService - NOT STARTED !!!");
      // On failure, only a real lock (ID > 0) is released. ID 0 has nothing to release.
      if (lockId > 0)
        releaseLock(lockId);
    } else {
      started = true;
    }

    return started;
  }

  /**
   * Creates a new wakelock and adds it to the collection of wakelocks, unless the screen
   * is on or the device is in power save mode.
   * @param context The context to create the power manager to use for this wakelock.
   * @param action An identifier of the wakelock.
   * @return the ID of the newly created wakelock, or 0 if none was created.
   */
  public int createLock(Context context, String action) {
    final PowerManager powerManager = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
    // isInteractive replaces isScreenOn from API 20. Power save mode can only be queried from
    // Lollipop on.
    final boolean isScreenOn = Build.VERSION.SDK_INT >= 20 ? powerManager.isInteractive() : powerManager.isScreenOn();
    final boolean isPowerSaveMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? powerManager.isPowerSaveMode() : false;

    if (isPowerSaveMode || isScreenOn)
      return 0;

    int lockId = 0;

    synchronized (locks) {
      lockId = nextLockId;
      nextLockId++;

      // Overflow guard. After Integer.MAX_VALUE is handed out, the counter wraps to MIN_VALUE and
      // is reset to 1, skipping 0 and negatives.
      if (nextLockId <= 0) {
        nextLockId = 1;
      }

      final VerveWakeLock verveLock = new VerveWakeLock(context, action);
      locks.put(lockId, verveLock);
    }

    return lockId;
  }

  /**
   * Releases the wakelock with the ID <code>lockId</code> and removes it from the
   * collection if the release succeeded.
   * @param lockId The ID of the wakelock to be released.
   */
  public boolean releaseLock(int lockId) {
    return releaseLockById(lockId, false);
  }

  /**
   * Forces the release of the wakelock with the ID <code>lockId</code> and removes it
   * from the collection.
   * @param lockId The ID of the wakelock to be released.
   */
  public boolean forceReleaseLock(int lockId) {
    return releaseLockById(lockId, true);
  }

  private boolean releaseLockById(int lockId, boolean forced) {
    if (lockId != 0) {
      synchronized (locks) {
        final VerveWakeLock verveLock = locks.get(lockId);
        if (verveLock != null) {
          // A forced release always removes the entry. A normal release removes it only when
          // releaseLock() returns true, otherwise the entry stays mapped.
          if (forced) {
            verveLock.forceReleaseLock();
            locks.remove(lockId);
            return true;
          } else if (verveLock.releaseLock()) {
            locks.remove(lockId);
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Removes the passed wakelock from the collection of wakelocks.
   * @return true if the wakelock was found and removed.
   */
  boolean removeLock(VerveWakeLock lock) {
    if (lock != null) {
      synchronized (locks) {
        // Matches by identity. It returns right after the removal, so the shifting indices are
        // never reused.
        final int len = locks.size();
        for (int i = 0; i < len; i++) {
          final VerveWakeLock vlock = locks.valueAt(i);
          if (lock == vlock) {
            locks.remove(locks.keyAt(i));
            return true;
          }
        }
        return false;
      }
    }

    return false;
  }

  /**
   * Adds a new pending running task to the wakelock with the given ID.
   * @param lockId The ID of the wakelock that should be notified about the new pending task.
   */
  public void addNewLockedTask(int lockId) {
    if (lockId != 0) {
      synchronized (locks) {
        final VerveWakeLock verveLock = locks.get(lockId);
        if (verveLock != null) {
          verveLock.newLockedTask();
        }
      }
    }
  }

  /**
   * Returns the id of the wakelock included in the Intent Extras, or 0 if there is none.
   * @param intent - the intent received by the receiver from which the id of the wakelock will be extracted.
   */
  public int getLockId(Intent intent) {
    // 0 when the intent has no wakelock ID extra.
    return intent.getIntExtra(EXTRA_WAKELOCK_ID, 0);
  }
}
