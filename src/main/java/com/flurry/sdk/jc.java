package com.flurry.sdk;

/**
 * The kind of an iv record, written to a stream as its int code e.
 */
public final class jc {
    final int e;

    private jc(int code) {
        e = code;
    }

    public static jc a(int code) {
        return new jc(code);
    }
}
