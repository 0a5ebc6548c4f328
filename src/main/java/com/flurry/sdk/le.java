package com.flurry.sdk;

/**
 * The base of a record sent to a url: n is its timestamp, p counts its attempts, s its sequence.
 */
public class le {
    String r;
    long n;
    int p;
    int s;

    public final void a(String url) {
        r = url;
    }

    /**
     * Counts one more attempt.
     */
    public void a_() {
        p++;
    }
}
