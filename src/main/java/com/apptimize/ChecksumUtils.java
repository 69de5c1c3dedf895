/*
 * Turns a value into canonical bytes for an Adler32 checksum. Maps and non-list collections are
 * written with their entries sorted, lists keep their order, and any other value uses
 * String.valueOf.
 */
package com.apptimize;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

// Checksums of synced state that come out equal in every process: maps and sets are written in sorted order.
class ChecksumUtils {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Feeds the whole array into the running checksum.
     */
    static void update(Adler32 adler, byte[] bytes) {
        adler.update(bytes, 0, bytes.length);
    }

    // The bytes of a value, the same for equal maps, sets and lists whatever their iteration order.
    static byte[] hash(Object value) {
        return canonical(value).getBytes(UTF8);
    }

    private static String canonical(Object value) {
        if (value instanceof Map) {
            List<String> entries = new ArrayList<String>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                entries.add(canonical(entry.getKey()) + "=" + canonical(entry.getValue()));
            }
            // Entries are sorted as strings, so {b=1, a=[2,1]} becomes "{[a=[2, 1], b=1]}"
            // whatever the map's order. The sort compares characters, so "10" comes before "9".
            Collections.sort(entries);
            return "{" + entries + "}";
        }
        if (value instanceof List) {
            List<String> items = new ArrayList<String>();
            for (Object item : (List<?>) value) {
                items.add(canonical(item));
            }
            return items.toString();
        }
        // Reached only for collections that are not lists, such as sets. They are sorted and
        // wrapped in parentheses, so the set {3,1} gives "([1, 3])", which differs from the list
        // [1, 3].
        if (value instanceof Collection) {
            List<String> items = new ArrayList<String>();
            for (Object item : (Collection<?>) value) {
                items.add(canonical(item));
            }
            Collections.sort(items);
            return "(" + items + ")";
        }
        // A null value gives "null".
        return String.valueOf(value);
    }
}
