package com.here.android.mpa.search;

import com.here.android.mpa.internal.StringUtils;

/**
 * An extra labelled text of a place; the id is the key it is listed under.
 */
public final class ExtendedAttribute {
    private final String id;
    private final String label;
    private final String text;

    public ExtendedAttribute(String id, String label, String text) {
        this.id = id;
        this.label = label;
        this.text = text;
    }

    public String getId() {
        return StringUtils.nullToEmpty(id);
    }

    public String getLabel() {
        return StringUtils.nullToEmpty(label);
    }

    public String getText() {
        return StringUtils.nullToEmpty(text);
    }
}
