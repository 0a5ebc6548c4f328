package com.flurry.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.util.Arrays;

import org.junit.Test;

public class iqTest {

    private static byte[] write(iq record) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new iq.a_2().a(out, record);
        return out.toByteArray();
    }

    @Test
    public void recordReadsBackAsWritten() throws Exception {
        iq record = new iq();
        record.a = 1234567890123L;
        record.b = true;
        record.c = new byte[] {1, 2, 3};

        iq read = (iq) new iq.a_2().a(new ByteArrayInputStream(write(record)));

        assertEquals(record.a, read.a);
        assertTrue(read.b);
        assertArrayEquals(record.c, read.c);
    }

    @Test
    public void streamShorterThanItsCountFails() throws Exception {
        iq record = new iq();
        record.c = new byte[] {1, 2, 3};
        byte[] bytes = write(record);
        try {
            new iq.a_2().a(new ByteArrayInputStream(Arrays.copyOf(bytes, bytes.length - 1)));
            throw new AssertionError("a cut stream was read");
        } catch (EOFException expected) {
        }
    }

    @Test(expected = NegativeArraySizeException.class)
    public void negativeCountFails() throws Exception {
        iq record = new iq();
        record.c = new byte[0];
        byte[] bytes = write(record);
        bytes[9] = (byte) 0xff; // the count's first byte, after the long and the boolean
        new iq.a_2().a(new ByteArrayInputStream(bytes));
    }
}
