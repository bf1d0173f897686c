package com.here.android.mpa.search;

import com.here.android.mpa.internal.StringUtils;

/**
 * The link for reporting a problem with a place.
 */
public final class ReportingLink {
    private final String url;

    public ReportingLink(String url) {
        this.url = url;
    }

    public String getUrl() {
        return StringUtils.nullToEmpty(url);
    }
}
