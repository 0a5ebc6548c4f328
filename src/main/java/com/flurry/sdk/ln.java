package com.flurry.sdk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stream format: an int item count, then each item through the item serializer. A null list is
 * written as an empty one.
 */
public final class ln<T> {
    private final lo a;

    public ln(lo itemSerializer) {
        a = itemSerializer;
    }

    @SuppressWarnings("unchecked")
    public final List<T> b(InputStream in) throws IOException {
        if(in == null)
            return null;

        int count = new DataInputStream(in).readInt();
        ArrayList<T> list = new ArrayList<T>(count);
        for(int index = 0; index < count; index++)
            list.add((T) a.a(in));
        return list;
    }

    public final void a(OutputStream out, List<T> list) throws IOException {
        if(out == null)
            return;

        DataOutputStream dos = new DataOutputStream(out);
        dos.writeInt(list != null ? list.size() : 0);
        dos.flush();
        if(list != null) {
            for(T item : list)
                a.a(out, item);
        }
    }
}
