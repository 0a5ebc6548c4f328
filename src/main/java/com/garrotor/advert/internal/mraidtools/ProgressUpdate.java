package com.garrotor.advert.internal.mraidtools;

/**
 * How far a download is: bytes so far and in all (-1 when unknown).
 */
public class ProgressUpdate {

    private final long current;
    private final long totalLength;

    public ProgressUpdate(long current, long totalLength) {
        this.current = current;
        this.totalLength = totalLength;
    }

    public long getCurrent() {
        return current;
    }

    public long getTotalLength() {
        return totalLength;
    }
}
