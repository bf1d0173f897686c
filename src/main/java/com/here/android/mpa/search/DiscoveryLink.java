/*
 * Carries the title and URL of a link to related places as final fields fixed at construction;
 * both getters route their field through StringUtils.nullToEmpty before returning it.
 */
package com.here.android.mpa.search;

import com.here.android.mpa.internal.StringUtils;

/**
 * A link to related places.
 */
public final class DiscoveryLink {
    private final String title;
    private final String url;

    public DiscoveryLink(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return StringUtils.nullToEmpty(title);
    }

    public String getUrl() {
        return StringUtils.nullToEmpty(url);
    }
}
