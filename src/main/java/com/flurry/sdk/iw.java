package com.flurry.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A child record of an iv; l links it to its parent once that is read.
 */
public final class iw {
    iv l;

    /**
     * The child has no fields of its own to write: reading gives a new child, linked later.
     */
    public static final class a_2 implements lo {
        @Override
        public final Object a(InputStream in) throws IOException {
            if(in == null)
                return null;
            return new iw();
        }

        @Override
        public final void a(OutputStream out, Object obj) throws IOException {
        }
    }
}
