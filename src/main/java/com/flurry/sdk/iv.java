/*
 * Holds a record extending le with a label, url, timing values, optional headers and a list of iw
 * children. The nested a_2 writes the scalar fields in one fixed order, flushes, then writes the
 * children through an ln built on iw.a_2. Reading follows the same order and calls d() so each
 * child's l points back at the new record.
 */
package com.flurry.sdk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class iv extends le {
    private static final String t = iv.class.getName();

    final Map<String, String> e;
    String l;
    final long a;
    final int b;
    public ArrayList<iw> f;
    final int c;
    final jc d;
    int i;
    int j;
    String k;
    long h;
    boolean m;

    public iz g;

    public iv(String label, long stamp, String url, long timestamp, int sequence, int flags, jc kind, Map<String, String> headers, int priority, int retries, String extra) {
        this.a(url);
        n = timestamp;
        a_();
        this.l = label;
        this.a = stamp;
        s = sequence;
        this.b = sequence;
        this.c = flags;
        this.d = kind;
        this.e = headers;
        this.i = priority;
        this.j = retries;
        this.k = extra;
        // h is assigned after a_() runs, so every newly built record starts at 30000 whatever p
        // is.
        h = 30000L;
        f = new ArrayList<iw>();
    }

    @Override
    public final void a_() {
        super.a_();
        // the interval is tripled unless p is 1
        if (p != 1) {
            // Each call multiplies again, so with p not 1 two calls take 30000 to 270000.
            h *= 3L;
        }
    }

    public final synchronized void c() {	
        g.c();
    }

    /**
     * Must be rerun whenever f is replaced, as the reader does, so every child's l refers to this
     * record.
     */
    public final void d() {
        Iterator<iw> it = f.iterator();
        while(it.hasNext()) {
            iw item = it.next();
            item.l = this;
        }
    }

    public static final class a_2 implements lo {
        ln<iw> a;

        public a_2() {
            a = new ln<iw>(new iw.a_2());
        }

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

            String label;
            // The writer stores "" for a null label, so "" maps back to null here, and a label
            // that really was "" also reads back as null.
            if((label = dis.readUTF()).equals(""))
                label = null;
            String url = dis.readUTF();
            long timestamp = dis.readLong();
            int priority = dis.readInt();
            long stamp = dis.readLong();
            int sequence = dis.readInt();
            int flags = dis.readInt();
            jc kind = jc.a(dis.readInt());
            Map<String, String> headers = null;
            int headerLen = dis.readInt();
            // A count of 0 leaves headers null, so an empty map also reads back as null.
            if(headerLen != 0) {
                headers = new HashMap<String, String>();
                int index = 0;
                while(index < headerLen) {
                    String key, value;
                    key = dis.readUTF();
                    value = dis.readUTF();
                    headers.put(key, value);
                    index++;
                }
            }
            long timeout = dis.readLong();
            int prio = dis.readInt();
            int retries = dis.readInt();
            String extra;
            if((extra = dis.readUTF()).equals(""))
                extra = null;
            boolean finished = dis.readBoolean();

            // The constructor sets h to 30000, so the stored h, m and first-read priority are
            // applied afterwards to replace its defaults.
            iv r = new iv(label, stamp, url, timestamp, sequence, flags, kind, headers, prio, retries, extra);
            r.h = timeout;
            r.m = finished;
            r.p = priority;

            // Children are read from in directly, which works because the DataInputStream wrapper
            // keeps no read-ahead, so the stream sits right after the finished flag.
            r.f = (ArrayList<iw>) a.b(in);
            r.d();

            return r;
        }

        @Override
        public final void a(OutputStream out, Object obj) throws IOException {
            iv r = (iv)obj;
            if(out == null || r == null)
                return;

            // closing the wrapper leaves the underlying stream open
            DataOutputStream dos = new DataOutputStream(out) {
                @Override
                public void close() {
                }
            };
            if(r.l != null)
                dos.writeUTF(r.l);
            else
                dos.writeUTF("");
            if(r.r != null)
                dos.writeUTF(r.r);
            else
                dos.writeUTF("");
            dos.writeLong(r.n);
            dos.writeInt(r.p);
            dos.writeLong(r.a);
            dos.writeInt(r.b);
            dos.writeInt(r.c);
            // d must be non-null, and its e value is what jc.a maps back to a kind when reading.
            dos.writeInt(r.d.e);
            Map<String, String> headers = r.e;
            if(headers != null) {
                // The count goes first, then the key and value pairs, and each value must be
                // non-null for writeUTF.
                dos.writeInt(r.e.size());
                Iterator<String> it = r.e.keySet().iterator();
                while(it.hasNext()) {
                    String key = it.next();
                    dos.writeUTF(key);
                    dos.writeUTF(headers.get(key));
                }
            } else
                dos.writeInt(0);
            dos.writeLong(r.h);
            dos.writeInt(r.i);
            dos.writeInt(r.j);
            if(r.k != null)
                dos.writeUTF(r.k);
            else
                dos.writeUTF("");
            dos.writeBoolean(r.m);
            // Flushing before a.a(out, r.f) makes all scalar fields reach out ahead of the
            // children written directly to it.
            dos.flush();

            a.a(out, r.f);
        }
    }
}
