/*
 * Keeps one shared list of configured actions, split into four lists by action type. It updates
 * them from a server JSON array by re-parsing entries whose id it already holds, creating the new
 * ones and dropping the rest. Each signal event is passed to every action along with a runnable
 * that, if the action runs it, posts any webhook, broadcasts app actions, logs the "fired" event
 * and records the trigger. At construction it also registers as a WiFi listener, so connection
 * changes become ENTRY and EXIT events sent through the same fireActions path.
 */
package com.elnotec.sdk.actions;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.actions.place.PlaceAction;
import com.elnotec.sdk.beacons.Beacon;
import com.elnotec.sdk.cache.LogUploader;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.location.LocationSource;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.sdk.messages.ROXEventInfo;
import com.elnotec.sdk.nearby.ApiClient;
import com.elnotec.sdk.regions.SignalEvent;
import com.elnotec.sdk.regions.SignalEventType;
import com.elnotec.sdk.regions.wifi.WifiNetwork;
import com.elnotec.sdk.regions.wifi.WifiRegionMonitor;
import com.elnotec.sdk.regions.wifi.WifiScanListener;
import com.elnotec.sdk.state.FeatureSet;
import com.elnotec.system.logging.Logger2;
import com.elnotec.system.util.Clock;
import com.elnotec.system.exceptions.IncorrectROXIMITYJSON;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the configured actions up to date and fires them on signal events.
 */
public final class ActionManager implements WifiScanListener {
    /**
     * Created on the first getInstance call; because it is public and mutable, assigning it
     * replaces the manager that every later getInstance and webhook callback uses.
     */
    @Nullable
    public static ActionManager instance = null;

    /**
     * Created with the manager; the constructor adds this manager as a listener before calling
     * start().
     */
    public WifiRegionMonitor regionMonitor = new WifiRegionMonitor();

    /**
     * Not read or written anywhere below after the constructor creates it.
     */
    @NonNull
    private Map<UUID, Object> pendingByUuid;
    @NonNull
    private List<ProximityAction> proximityActions;
    @NonNull
    private List<ExitAction> exitActions;
    /**
     * Also holds DwellAction instances, because DwellAction extends EntryAction and is routed by
     * the EntryAction instanceof check.
     */
    @NonNull
    private List<EntryAction> entryActions;
    /**
     * Stays empty while the PLACE_VERIFICATION_OFF feature is enabled, because updateActions only
     * adds place actions when it is off.
     */
    @NonNull
    private List<PlaceAction> verifiedActions;

    /**
     * Protected so instances normally come from getInstance; it builds the empty lists first
     * because the monitor may call back into them once started.
     */
    protected ActionManager() {
        pendingByUuid = new HashMap<>();
        proximityActions = new ArrayList<>();
        entryActions = new ArrayList<>();
        exitActions = new ArrayList<>();
        verifiedActions = new ArrayList<>();
        regionMonitor.listeners.add(this);
        regionMonitor.start();
    }

    public static ActionManager getInstance() {
        if (instance == null) {
            instance = new ActionManager();
        }
        return instance;
    }

    /**
     * Reconciles the lists with the given array, so the array is the full set and not a delta:
     * with stored ids A and B and an array holding B and C, B is re-parsed in place, C is created
     * and A is removed.
     */
    public final void updateActions(@NonNull JSONArray jsonArray) {
        //make all the actions in our list muted to begin with
        for (Action2 action : getAllActions()) action.muted = true;
        // Each element is handled on its own; a bad element is logged and skipped without stopping
        // the others.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject;
            try {
                jsonObject = jsonArray.getJSONObject(i);
                //if the action already existed, unmute it and update it.
                //if it doesnt exist, then make a new action
                Action2 possExisting = findActionById(jsonObject.getString("id"));
                // A match is re-parsed in place, so the same object keeps any state it built up
                // between updates.
                if (possExisting != null) {
                    possExisting.parse(jsonObject);
                    possExisting.muted = false;
                } else {
                    // Reads the same element as jsonObject again; it is the source for the new
                    // action.
                    JSONObject actionJson = jsonArray.getJSONObject(i);
                    try {
                        String event = actionJson.getString("event");
                        Action2 action;
                        // Event names are matched case-insensitively; "far", "near" and
                        // "immediate" all make a ProximityAction, which works out its own level
                        // from the same field.
                        if (event.equalsIgnoreCase("far") || event.equalsIgnoreCase("near")
                                || event.equalsIgnoreCase("immediate")) {
                            action = new ProximityAction(actionJson);
                        } else if (event.equalsIgnoreCase("entry")) {
                            action = new EntryAction(actionJson);
                        } else if (event.equalsIgnoreCase("exit")) {
                            action = new ExitAction(actionJson);
                        } else if (event.equalsIgnoreCase("verified")) {
                            action = new PlaceAction(actionJson);
                        } else if (event.equalsIgnoreCase("dwell_inside")) {
                            action = new DwellAction(actionJson);
                        } else {
                            // Any other event name goes to the IncorrectROXIMITYJSON catch below,
                            // so the element is logged at debug level and skipped.
                            throw new IncorrectROXIMITYJSON();
                        }
                        // The order of the checks matters: a DwellAction passes the EntryAction
                        // check, so it is stored in entryActions and is matched and removed like
                        // any entry action.
                        if (action instanceof ProximityAction) proximityActions.add((ProximityAction) action);
                        else if (action instanceof EntryAction) entryActions.add((EntryAction) action);
                        else if (action instanceof ExitAction) exitActions.add((ExitAction) action);
                        else if (action instanceof PlaceAction) {
                            // When place verification is switched off, a new place action is
                            // parsed and then thrown away, so it never fires and findActionById
                            // does not return it.
                            if (!FeatureSet.getInstance().isEnabled(FeatureSet.Feature.PLACE_VERIFICATION_OFF)) {
                                verifiedActions.add(((PlaceAction) action));
                            }
                        }

                    } catch (JSONException e) {
                        Logger2.error("Couldn't create action from JSON", e);
                    } catch (IncorrectROXIMITYJSON e) {
                        Logger2.debug("Incorrect ROX JSON for action");
                    }
                }

            } catch (JSONException e) {
                Logger2.error("Couldn't get actions array json", e);
            }

        }
        //any actions that are still muted should be deleted
        for (Action2 action : getAllActions()) {
            // Safe to remove while looping because getAllActions returns a new list, so the lists
            // being changed are not the one being iterated.
            if (action.muted) {
                if (action instanceof ProximityAction) proximityActions.remove(action);
                else if (action instanceof EntryAction) entryActions.remove(action);
                else if (action instanceof ExitAction) exitActions.remove(action);
                else if (action instanceof PlaceAction) verifiedActions.remove(action);
            }
        }
    }

    @NonNull
    private List<Action2> getAllActions() {
        // A new list on each call, in the order proximity, entry, exit, verified; both the id
        // lookup and the order in which fireActions dispatches follow this order.
        List<Action2> all = new ArrayList<Action2>();
        all.addAll(proximityActions);
        all.addAll(entryActions);
        all.addAll(exitActions);
        all.addAll(verifiedActions);
        return all;
    }

    /**
     * Public entry point used by the webhook callbacks and the fired runnable to find the current
     * object for an id after updates.
     */
    public final Action2 getActionById(String id) {
        return findActionById(id);
    }

    /**
     * @param id the action's id
     */
    private Action2 findActionById(String id) {
        // Linear search that returns the first action with an equal id, or null when none matches.
        Action2 match = null;
        for (Action2 action : getAllActions()) {
            if (action.id.equals(id)) {
                match = action;
                break;
            }
        }
        return match;
    }

    // Passes the event to every action together with the runnable that fires it
    public final void fireActions(final SignalEvent event) {
        // Each action's tryTrigger decides whether the runnable runs and when; a DwellAction holds
        // it back until the dwell delay passes, so the code inside may run long after this call.
        for (final Action2 action : getAllActions()) {
            action.tryTrigger(event, new Runnable() {
                @Override public final void run() {
                    // A null trigger skips the whole firing path and only writes a debug line.
                    if (action != null && event.trigger != null) {
                        final Trigger trigger = event.trigger;
                        // The webhook is sent only for actions whose action string is "webhook",
                        // compared without case; the fired logging further down runs whether or
                        // not it is sent.
                        if (action.action.equalsIgnoreCase("webhook")) {                //fire the webhook in response to action firing
                            try {
                                URL url = new URL(action.url);
                                JSONObject postJson = new JSONObject();
                                // The payload carries the trigger descriptor, the action's JSON,
                                // the current timestamp and, when a location is known, that
                                // location.
                                postJson.putOpt("trigger", trigger.getDescriptor().toJson());
                                postJson.putOpt("action", action.toJson3());
                                postJson.putOpt("ts", Clock.now());
                                RoxLocation loc = LocationManager.getInstance().getRoxLocation();
                                if (loc != null) {
                                    postJson.putOpt("location", loc.toJson());
                                }
                                ApiClient.create().postWebhook(url, postJson, 3, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, @NonNull JSONObject response) {
                                        Logger2.debug("Webhook posted success!");
                                        Logger2.debug("Webhook response: " + response.toString());
                                        // Looks the action up again by id at response time. If a
                                        // later updateActions removed it, the fired action is
                                        // used instead.
                                        Action2 currentAction = getInstance().getActionById(action.id);
                                        if (currentAction == null) currentAction = action;
                                        // The log entry uses the fired action's id and
                                        // correlationId, while the app-action flag comes from the
                                        // current copy of the action.
                                        LogUploader.getInstance().getCurrentLog().logEvent("posted", action.id, action.correlationId, trigger.getDescriptor(), currentAction.isAppAction());

                                        // We also need to send a local broadcast
                                        Intent i = new Intent("com.elnotec.sdk.webhook_posted");
                                        try {
                                            // The broadcast extra "broadcast_json" holds an object
                                            // shaped as {"com.elnotec.broadcast": {"action": ...,
                                            // "trigger": ...}}.
                                            JSONObject data = new JSONObject();
                                            data.put("action", action.toJson3());
                                            data.put("trigger", trigger.toJson2());
                                            JSONObject dataWrapper = new JSONObject();
                                            dataWrapper.put("com.elnotec.broadcast", data);
                                            i.putExtra("broadcast_json", dataWrapper.toString());
                                            // Needs ELNOTECService.context to be set before a
                                            // webhook response arrives.
                                            LocalBroadcastManager.getInstance(ELNOTECService.context).sendBroadcast(i);
                                        } catch (JSONException e) {
                                            Logger2.warn("Couldn't create webhookPosted json to be broadcast");
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, @Nullable Throwable throwable, @Nullable JSONObject errorResponse) {
                                        // Each optional part becomes an empty string when missing,
                                        // so a failure with no response body logs as just the
                                        // status code.
                                        String responseString = errorResponse != null ? ": " + errorResponse.toString() : "";
                                        String throwableExcept = throwable != null ? ": " + throwable.getLocalizedMessage() : "";
                                        Logger2.warn("Webhook post failure " + statusCode + responseString);
                                        Logger2.debug("Webhook post failure throwable:" + throwableExcept);
                                        Action2 currentAction = getInstance().getActionById(action.id);
                                        if (currentAction == null) currentAction = action;
                                        // Failures are logged with the tag "failed"; successes use
                                        // "posted", and both use the same id and correlationId.
                                        LogUploader.getInstance().getCurrentLog().logEvent("failed", action.id, action.correlationId, trigger.getDescriptor(), currentAction.isAppAction());
                                    }
                                });
                            } catch (MalformedURLException e) {
                                // A bad URL or JSON error only stops the webhook; control still
                                // goes on to the fired logging below.
                                Logger2.error("Couldn't post webhook, " + action.url + " is malformed", e);
                            } catch (JSONException e) {
                                Logger2.error("Couldn't post webhook, error converting to json", e);
                            } catch (UnsupportedEncodingException e) {
                                Logger2.error("Couldn't post webhook, unsupported encoding", e);
                            }
                        }
                        // This part runs for every action that fires, whatever its action type.
                        LogUploader logUploader = LogUploader.getInstance();
                        String actionId = action.id;
                        String trackingId = action.correlationId;
                        LocationSource locSource = LogUploader.currentLocation();
                        // Same re-lookup as above; if the action was removed between trigger and
                        // run, as a delayed dwell callback can be, the fired action is used.
                        Action2 currentAction = ActionManager.getInstance().getActionById(actionId);
                        if (currentAction == null) currentAction = action;
                        // The event is broadcast only when the trigger can also turn itself into
                        // JSON and the current action is an app action; other triggers are only
                        // logged.
                        if (trigger instanceof JsonConvertible && currentAction.isAppAction()) {
                            // app actions are broadcast as events
                            LogUploader.broadcastEvent(new ROXEventInfo((JsonConvertible) trigger, currentAction, locSource));
                        }
                        logUploader.getCurrentLog().logEvent("fired", actionId, trackingId, trigger.getDescriptor(), currentAction.isAppAction());
                        // Called after the log entry, so the action's own trigger record is
                        // updated last.
                        action.recordTrigger();
                    } else {
                        Logger2.debug("tried to fire and null action or a null signal");
                    }
                }
            });
        }
    }

    @Override
    public final void onRegionsUpdate(Map<String, Collection<WifiNetwork>> scanResults) {
        if (FeatureSet.getInstance().isEnabled(FeatureSet.Feature.WIFI_SCANNING_ACTIONS_ON)) {
            Collection<WifiNetwork> scanned = scanResults.get("scanned");
            Collection<WifiNetwork> unscanned = scanResults.get("unscanned");
            for (WifiNetwork network : scanned) {
                LogUploader.getInstance().logWifiScan(network, "scanned");
            }
            for (WifiNetwork network : unscanned) {
                LogUploader.getInstance().logWifiScan(network, "unscanned");
            }

            Logger2.debug("Currently not triggering actions on scanned wifi data");
        }
    }

    @Override
    public final void onRegionUpdate(WifiNetwork connection) {
        // When this feature flag is on, connection changes fire no actions and are not logged
        // here.
        if (FeatureSet.getInstance().isEnabled(FeatureSet.Feature.WIFI_CONNECTION_ACTIONS_OFF)) {
            return;
        }
        if (connection != null) {
            // On a connection the new network's ENTRY fires first, then the EXIT for the network
            // that was left, when that network is a different object from the connected one.
            if (connection.isConnected()) {
                fireActions(new SignalEvent(connection, SignalEventType.ENTRY));
                if (WifiRegionMonitor.disconnectedRegion != null && WifiRegionMonitor.disconnectedRegion != WifiRegionMonitor.connectedRegion) {
                    fireActions(new SignalEvent(WifiRegionMonitor.disconnectedRegion, SignalEventType.EXIT));
                    LogUploader.getInstance().logWifiConnection(WifiRegionMonitor.disconnectedRegion);
                }
            } else {
                // A disconnected network gets only an EXIT event.
                fireActions(new SignalEvent(connection, SignalEventType.EXIT));
            }
            // the left network's exit has fired: a later connection does not fire it again
            WifiRegionMonitor.disconnectedRegion = null;
            LogUploader.getInstance().logWifiConnection(connection);
        }
    }

    /**
     * Compares beacon.id with each signal id exactly, with no case change, unlike the uppercase
     * matching done in EntryAction.
     */
    public final boolean hasProximityActionFor(Beacon beacon) {
        for (ProximityAction action : proximityActions) {
            if (action.signalIds.contains(beacon.id)) return true;
        }
        return false;
    }

}
