/*
 * Holds a place category's id and name, set once in the constructor; each getter passes its field
 * through StringUtils.nullToEmpty rather than returning it directly.
 */
package com.here.android.mpa.search;

import com.here.android.mpa.internal.StringUtils;

public final class Category {
    private final String id;
    private final String name;

    public Category(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return StringUtils.nullToEmpty(id);
    }

    public String getName() {
        return StringUtils.nullToEmpty(name);
    }
}
