package com.flurry.sdk;

/**
 * Receives the call iv.c() hands on.
 */
public interface iz {
    void c();
}
