package com.flurry.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ivTest {

    private static iv roundTrip(iv record) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new iv.a_2().a(out, record);
        return (iv) new iv.a_2().a(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void recordWithHeadersAndChildrenReadsBackLinked() throws Exception {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        headers.put("X-Id", "7");
        iv record = new iv("label", 99L, "http://127.0.0.1/report", 1000L, 5, 2, jc.a(3), headers, 4, 6, "extra");
        record.a_();
        record.m = true;
        record.f.add(new iw());
        record.f.add(new iw());

        iv read = roundTrip(record);

        assertEquals("label", read.l);
        assertEquals("http://127.0.0.1/report", read.r);
        assertEquals(1000L, read.n);
        assertEquals(record.p, read.p);
        assertEquals(99L, read.a);
        assertEquals(5, read.b);
        assertEquals(2, read.c);
        assertEquals(3, read.d.e);
        assertEquals(headers, read.e);
        assertEquals(90000L, read.h);
        assertEquals(4, read.i);
        assertEquals(6, read.j);
        assertEquals("extra", read.k);
        assertEquals(true, read.m);
        assertEquals(2, read.f.size());
        assertSame(read, read.f.get(0).l);
        assertSame(read, read.f.get(1).l);
    }

    @Test
    public void emptyLabelExtraAndHeadersReadBackAsNull() throws Exception {
        iv read = roundTrip(new iv(null, 1L, "u", 2L, 0, 0, jc.a(0),
                Collections.<String, String>emptyMap(), 0, 0, null));

        assertNull(read.l);
        assertNull(read.k);
        assertNull(read.e);
        assertEquals(0, read.f.size());
    }

    @Test
    public void eachRetryTriplesTheInterval() {
        iv record = new iv("l", 0L, "u", 0L, 0, 0, jc.a(0), null, 0, 0, null);
        assertEquals(30000L, record.h);
        record.a_();
        record.a_();
        assertEquals(270000L, record.h);
    }
}
