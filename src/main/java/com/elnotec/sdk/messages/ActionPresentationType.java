package com.elnotec.sdk.messages;

/**
 * How an action presents itself to the app.
 */
public enum ActionPresentationType {
    NOTIFICATION,
    REQUEST,
    WEBVIEW,
    WEBHOOK_POSTED,
    PLACE_VERIFIED,
    NONE
}
