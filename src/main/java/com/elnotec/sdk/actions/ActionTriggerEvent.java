package com.elnotec.sdk.actions;

/**
 * The event that triggered an action.
 */
public enum ActionTriggerEvent {
    PROXIMITY,
    ENTRY,
    EXIT,
    NONE
}
