package com.here.android.mpa.search;

import com.here.android.mpa.internal.StringUtils;

/**
 * One contact of a place; the type is "email", "fax", "phone" or "website".
 */
public final class ContactDetail {
    private final String type;
    private final String value;
    private final String label;

    public ContactDetail(String type, String value, String label) {
        this.type = type;
        this.value = value;
        this.label = label;
    }

    public String getType() {
        return StringUtils.nullToEmpty(type);
    }

    public String getValue() {
        return StringUtils.nullToEmpty(value);
    }

    public String getLabel() {
        return StringUtils.nullToEmpty(label);
    }
}
