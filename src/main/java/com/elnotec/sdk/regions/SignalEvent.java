/*
 * Pairs a Trigger with a SignalEventType in public, mutable fields set by the constructor.
 */
package com.elnotec.sdk.regions;

import com.elnotec.sdk.actions.Trigger;

public final class SignalEvent {

    public Trigger trigger;
    public SignalEventType type;

    public SignalEvent(Trigger action, SignalEventType eventType) {
        this.trigger = action;
        this.type = eventType;
    }
}
