package com.flurry.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads a record from a stream and writes one to it; reader and writer keep the same order.
 */
public interface lo {
    Object a(InputStream in) throws IOException;

    void a(OutputStream out, Object obj) throws IOException;
}
