/*
 * Keeps a set of BLE device addresses reported by scans and, when that set passes 1600 entries or
 * Bluetooth goes off and back on within a second on API 18+, stops the LE scan and starts a
 * classic discovery that is cancelled five seconds later. The DISCOVERY_FINISHED broadcast then
 * empties the set and ends recovery, and it is handled on a background task. Counters, the last
 * crash time and the addresses are written to a private file, at most about once a minute through
 * saveIfStale, and are read back in the constructor. LocationHelper registers and unregisters the
 * receivers held here and passes each scanned device to onDeviceSeen.
 */
package com.elnotec.system.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.system.logging.Logger2;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Tracks the BLE devices seen and, when too many have been seen or the bluetooth stack
 * seems to have crashed, runs a short classic discovery to clear the BLE device list.
 * State is persisted in a private file.
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public final class BleRecoverer implements BluetoothStateListener {

    /**
     * Set when a recovery discovery is launched and cleared by the DISCOVERY_FINISHED
     * broadcast or a refused start. While it is set, threshold hits and crash callbacks start no new recovery.
     */
    boolean recovering = false;
    /**
     * Cleared by startRecovery and set by the DISCOVERY_STARTED broadcast only while recovering;
     * DiscoveryCanceller reads it only to log when that broadcast never came.
     */
    boolean discoveryStarted = false;
    /**
     * Wall-clock milliseconds taken at STATE_OFF and STATE_TURNING_ON; at STATE_ON their
     * difference is treated as the off time. With both still 0, a first STATE_ON gives a
     * difference of 0 and counts as a crash.
     */
    private long btOffTime = 0;
    private long btOnTime = 0;
    /**
     * Set at each detected crash and persisted as the first file line.
     */
    private long lastCrashTime = 0;
    /**
     * Incremented once per short off/on sequence on API 18+, whether or not a recovery starts.
     */
    private int crashCount = 0;
    /**
     * Incremented on every startRecovery call, including attempts abandoned because a discovery
     * was already running.
     */
    private int recoveryCount = 0;
    /**
     * Persisted as the fourth file line, written as "1" or "0".
     */
    private boolean recoveryNeeded = false;
    /**
     * Starts at 0, so the first saveIfStale call always writes the file.
     */
    private long lastSaveTime = 0;

    /**
     * Application context from the constructor; file I/O and receiver registration by
     * LocationHelper go through it.
     */
    Context context=null;

    /**
     * A set, so an address seen many times counts once toward the 1600 threshold; loadState fills
     * it from the file and a finished recovery discovery clears it.
     */
    @NonNull final Set<String> seenAddresses = new HashSet<>();

    /**
     * A single Runnable that every recovery reuses for its delayed cancel.
     */
    @NonNull
    private DiscoveryCanceller cancelTask = new DiscoveryCanceller();

    /**
     * Built during field initialization, before the constructor body runs, so
     * ELNOTECService.appContext must already be set. LocationHelper registers it.
     */
    BluetoothStateReceiver stateReceiver=new BluetoothStateReceiver(ELNOTECService.appContext, this);

    /**
     * Constructor. Creates an instance of the BleRecoverer bound to the application context
     * and loads the previously saved state.
     *
     * @param inputContext the available context to bind to
     */
    public BleRecoverer(@NonNull Context inputContext) {
        // Must be set before loadState, which opens the state file through this context.
        this.context = inputContext.getApplicationContext();
        Logger2.debug("BLE reco created");
        loadState();
    }

    /**
     * Compares the set size before and after the add to log only new addresses. Example: with 1600
     * addresses stored, a new one makes 1601 and triggers recovery, while a repeat of a stored one
     * leaves 1600 and does not.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final void onDeviceSeen(@NonNull BluetoothDevice device, Object callback) {
        int size = 0;
        size = seenAddresses.size();
        seenAddresses.add(device.getAddress());
        if (size != seenAddresses.size()) {
            Logger2.verbose("BLE devices seen: " + seenAddresses.size());
        }

        // if a really large number of devices have been seen,
        // stop scanning and recover to prevent the bluetooth stack from crashing
        if (seenAddresses.size() > 1600 && !recovering) {
            Logger2.debug("High amount of BLE devices seen: " + seenAddresses.size() + " discovering to clear BLE list and prevent crash");
            try {
                // Stops whichever scan flavour the caller passed; any other callback type skips
                // the stop but recovery still runs.
                if (callback instanceof BluetoothAdapter.LeScanCallback) {
                    BluetoothAdapter.getDefaultAdapter().stopLeScan((BluetoothAdapter.LeScanCallback) callback);
                } else if (callback instanceof ScanCallback && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan((ScanCallback) callback);
                }
            } catch (Exception ex) {
                Logger2.error("Cannot stop BLE scan.", ex);
            }
            // Once startRecovery sets recovering, later devices over the threshold skip this block
            // until discovery finishes. If discovery was refused, recovering stays false and the
            // next device tries again.
            startRecovery();
            saveIfStale(); // lazily save, opportunistically save
        }
    }

    /**
     * Example: last save at 100000 ms; a call at 159000 ms skips (59000 is not over 60000), a call
     * at 161000 ms saves.
     */
    public final void saveIfStale() {
        if ((new Date()).getTime()-lastSaveTime>60000) { // save if we haven't saved in over a minute
            saveState();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void startRecovery() {
        recoveryCount++;
        BluetoothAdapter adapter=BluetoothAdapter.getDefaultAdapter();
        Logger2.debug("Check for active discovery");
        // An already running discovery leaves recovering unchanged and posts no cancel task.
        if (!adapter.isDiscovering()) {
            Logger2.debug("Starting recovery attempt");
            // Set before startDiscovery so that the DISCOVERY_STARTED and DISCOVERY_FINISHED
            // broadcasts are counted as part of this recovery.
            recovering=true;
            discoveryStarted=false;
            Logger2.debug("Stating discover command");
            // A refused startDiscovery clears recovering, since no DISCOVERY_FINISHED broadcast
            // will follow. The cancel task is still posted.
            if (!adapter.startDiscovery()) {
                Logger2.debug("Can't discover");
                recovering=false;
            }
            Logger2.debug("discovering=" + adapter.isDiscovering());
            Logger2.debug("Cancelling discover in 5000 milliseconds.");
            // The no-argument Handler uses the calling thread's Looper, so this must run on a
            // thread that has one.
            new Handler().postDelayed(cancelTask, 5000L);
        } else {
            Logger2.debug("Currently discovering, abandoning recovery attempt");
        }
    }

    @Override
    public final void onBluetoothStateChanged(int newState) {
        HashMap<String, String> args = null;
        switch (newState) {
            case BluetoothAdapter.STATE_ON:
                Logger2.debug("Bluetooth ON");
                Logger2.debug("Bluetooth off for " + (btOnTime - btOffTime) + " milliseconds");
                if ((btOnTime - btOffTime) < 1000) { // a short off/on sequence, probably a crash of the bluetooth stack
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) { // BLE requires API 18
                        Logger2.verbose("SDK is pre BLE, will not start crash recovery");
                        break;
                    }

                    args = new HashMap<>();
                    args.put("number of devices", "" + seenAddresses.size());

                    if (seenAddresses.size() > 0)
                        Logger2.debug("Devices at time of crash: " + seenAddresses.size());
                    // Crash time and count are stored even when a recovery is already in progress.
                    lastCrashTime = new Date().getTime();
                    crashCount++;
                    if (recovering)
                        Logger2.debug("BLE reco already in progress");
                    else
                        startRecovery();
                    saveIfStale();
                }
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                btOnTime = (new Date()).getTime();
                Logger2.debug("Bluetooth TURNING_ON");
                break;
            case BluetoothAdapter.STATE_OFF:
                Logger2.debug("Bluetooth OFF");
                btOffTime = (new Date()).getTime();
                break;
            // Turning off is not timed; only the final OFF state sets btOffTime.
            case BluetoothAdapter.STATE_TURNING_OFF:
                break;
            case BluetoothAdapter.ERROR: // something went wrong
                Logger2.debug("Bluetooth ERROR");
                break;
        }

    }

    /**
     * File layout: lastCrashTime, crashCount, recoveryCount, the recoveryNeeded flag, then one
     * address per line. loadState reads it back in the same order.
     */
    private static final String FILE_NAME = "system_ble_mac.txt";
    private void saveState() {
        // Stamped before writing, so a write that fails still puts off the next attempt by a
        // minute.
        lastSaveTime = (new Date()).getTime();
        OutputStreamWriter w=null;
        try {
            // Without an append flag the file is rewritten each time and holds only the current
            // counters and set.
            FileOutputStream fo = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            w=new OutputStreamWriter(fo);
            w.write(lastCrashTime+"\n");
            w.write(crashCount+"\n");
            w.write(recoveryCount+"\n");
            w.write(recoveryNeeded ? "1\n" : "0\n");
            // Iterates under the set's monitor; a ConcurrentModificationException is caught below
            // and leaves a partly written file.
            synchronized (seenAddresses) {
                for (String mac : seenAddresses) {
                    w.write(mac);
                    w.write("\n");
                }
            }
        } catch (IOException ex) {
            Logger2.debug("Writing ble to system_ble_mac.txt");
        } catch (ConcurrentModificationException exx) {
            Logger2.error("Concurrent modification exception thrown in BLERecoverer", exx);
        } finally {
            if (w != null) {
                try {
                    w.close();
                } catch (IOException e) {
                    Logger2.error("Cannot close writer", e);
                }
            }
        }
        Logger2.debug("Written ble addresses: " + seenAddresses.size());
    }

    /**
     * Reads the file in the saveState order. Missing lines keep the field defaults, and a missing
     * file is caught as an IOException. A bad number stops parsing: if line two is not an integer,
     * lastCrashTime keeps its parsed value while crashCount, recoveryCount, the flag and all
     * addresses stay unread.
     */
    private void loadState() {
        BufferedReader r=null;
        try {
            FileInputStream fo=context.openFileInput(FILE_NAME);
            r=new BufferedReader(new InputStreamReader(fo));

            /* read in settings lines */
            String l;
            boolean parseSuccess=true;
            try {
                if ((l = r.readLine()) != null) {
                    lastCrashTime = Long.parseLong(l);
                }
                if ((l = r.readLine()) != null) {
                    crashCount = Integer.parseInt(l);
                }
                if ((l = r.readLine()) != null) {
                    recoveryCount = Integer.parseInt(l);
                }
                if ((l = r.readLine()) != null) {
                    // Any value other than exactly "1" reads as false.
                    recoveryNeeded = l.equals("1");
                }

                // Every remaining line becomes an address, including blank ones.
                while ((l = r.readLine()) != null) {
                    seenAddresses.add(l);
                }
            } catch (NumberFormatException ex) {
                parseSuccess=false;
            }
            if (!parseSuccess) {
                Logger2.debug("Can't parse BLE file"+FILE_NAME);
            }

        } catch (IOException ex) {
            Logger2.debug("Can't read BLE file "+FILE_NAME);
        } finally {
            if (r!=null) {
                try {
                    r.close();
                } catch (IOException e) {
                    Logger2.error("Cannot close reader!", e);
                }
            }
        }
        Logger2.debug("BLE file read addresses: " + seenAddresses.size());
    }

    /**
     * Runs five seconds after each startRecovery and cancels any discovery in progress, including
     * one not started by recovery. Cancelling causes a DISCOVERY_FINISHED broadcast, which
     * discoveryReceiver uses to end recovery.
     */
    private final class DiscoveryCanceller implements Runnable {
        @Override
        public final void run() {
            if (!discoveryStarted) {
                Logger2.debug("Discover not start. May fail to reco.");
            }

            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null && adapter.isDiscovering()) {
                    Logger2.debug("Discovery cancelled");
                    adapter.cancelDiscovery();
                } else {
                    Logger2.debug("No running discovery, won't cancel");
                }
            } catch (Exception ex) {
                Logger2.error("DiscoManager exception", ex);
            }
        }
    }

    /**
     * Each broadcast is handled on an AsyncTask, so clearing the set and changing the flags happen
     * off the main thread. Only events that arrive while recovering change state; other
     * discoveries are just logged.
     */
    final BroadcastReceiver discoveryReceiver=new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, @NonNull final Intent intent) {
            new AsyncTask() {
                @Override
                protected final Object doInBackground(Object[] params) {
                    String action=intent.getAction();
                    if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                        if (recovering) {
                            Logger2.debug("Discovery finished");
                            Logger2.debug("Finished recovering");
                            // Emptying the set restarts the count toward the 1600 threshold.
                            seenAddresses.clear();
                            recovering = false;
                        } else {
                            Logger2.debug("Discovery finished (external)");
                        }
                    }
                    if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                        if (recovering) {
                            discoveryStarted=true;
                            Logger2.debug("Discovery started");
                        } else {
                            Logger2.debug("Discovery started (external)");
                        }
                    }
                    return null;
                }
            }.execute();
        }
    };
}
