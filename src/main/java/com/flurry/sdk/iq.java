/*
 * Writes and reads an iq record as a long, a boolean and a length-prefixed byte array through the
 * nested lo implementation. The reader and writer use the same field order, so a written record
 * reads back unchanged.
 */
package com.flurry.sdk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class iq {
    long a;
    boolean b;
    byte[] c;

     public static final class a_2 implements lo {
         @Override
         public final Object a(InputStream in) throws IOException {
            if(in == null)
                return null;

            // closing the wrapper leaves the underlying stream open
            DataInputStream dis = new DataInputStream(in) {
                @Override
                public void close() {
                }
            };

            iq s = new iq();
            s.a = dis.readLong();
            s.b = dis.readBoolean();

            int len = dis.readInt();
            // The stored length sizes the array, and readFully then throws EOFException if the
            // stream ends before that many bytes arrive.
            s.c = new byte[len];
            dis.readFully(s.c);

            return s;
        }

        @Override
        public final void a(OutputStream out, Object obj) throws IOException {
            iq s = (iq)obj;
            if(out == null || s == null)
                return;

            // closing the wrapper leaves the underlying stream open
            DataOutputStream dos = new DataOutputStream(out) {
                @Override
                public void close() {
                }
            };
            dos.writeLong(s.a);
            dos.writeBoolean(s.b);

            // c must be non-null here, and its length goes first so the reader can size its array.
            dos.writeInt(s.c.length);
            dos.write(s.c);

            dos.flush();
        }
     }
}
