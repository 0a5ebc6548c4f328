// Stand-in for Google Play Services' Result (see PendingResult).
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
