package com.here.android.mpa.internal;

import com.here.android.mpa.search.Media;
import com.here.android.mpa.search.MediaCollectionPage;

class MediaPageFactory {

    /**
     * The page's item type is the one the collection was told by its owner.
     */
    static MediaCollectionPage<? extends Media> toMediaCollectionPage(MediaCollection collection) {
        if (collection == null)
            return null;
        return new MediaCollectionPage<>(collection.getAvailable(), collection.getItems());
    }
}
