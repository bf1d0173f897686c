package com.here.android.mpa.search;

import java.util.List;

/**
 * One page of a place's media of one kind, with the total number available.
 */
public final class MediaCollectionPage<T extends Media> {
    private final int available;
    private final List<T> items;

    public MediaCollectionPage(int available, List<T> items) {
        this.available = available;
        this.items = items;
    }

    public int getAvailable() {
        return available;
    }

    public List<T> getItems() {
        return items;
    }
}
