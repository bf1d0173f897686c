/*
 * Null-tolerant string helpers that substitute "" for null, test for non-empty text, and join any
 * collection with a separator.
 */
package com.here.android.mpa.internal;

import java.util.Collection;

public class StringUtils {

    public static String nullToEmpty(String s) {
        return s != null ? s : "";
    }

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    public static String join(Collection<? extends Object> collection, String separator) {
        StringBuilder buf = new StringBuilder();
        if (collection != null) {
            int i = 0;
            for (Object obj : collection) {
                buf.append(obj);
                // The separator goes only between elements: [a, b, c] with "," gives "a,b,c"; a
                // null collection gives "", and null elements print as null.
                if (i < collection.size() - 1) {
                    buf.append(separator);
                }
                i++;
            }
        }
        return buf.toString();
    }
}
