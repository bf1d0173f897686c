/*
 * Holds the editorials, images, ratings and reviews media collections of a place. Each getter
 * stamps the collection with its Media subtype before returning it, because MediaCollection builds
 * its items only as the type it was last given. Equality and hashing cover all four collections.
 */
package com.here.android.mpa.internal;

import com.google.gson.annotations.SerializedName;
import com.here.android.mpa.search.EditorialMedia;
import com.here.android.mpa.search.ImageMedia;
import com.here.android.mpa.search.Media;
import com.here.android.mpa.search.RatingMedia;
import com.here.android.mpa.search.ReviewMedia;

/**
 * Gson-mapped media block of a place. Each getter tells its collection which Media type the
 * items are before returning it, and returns null when the collection is absent.
 */
class MediaData {

    /**
     * Read this field through getEditorials rather than directly; read directly, the collection
     * may carry no item type.
     */
    @SerializedName("editorials")
    private MediaCollection editorials;

    @SerializedName("images")
    private MediaCollection images;

    @SerializedName("ratings")
    private MediaCollection ratings;

    @SerializedName("reviews")
    private MediaCollection reviews;

    /**
     * Each call sets the type again on the same collection object, so callers share one instance,
     * not a copy.
     */
    public MediaCollection getEditorials() {
        return withType(editorials, EditorialMedia.class);
    }

    public MediaCollection getImages() {
        return withType(images, ImageMedia.class);
    }

    public MediaCollection getRatings() {
        return withType(ratings, RatingMedia.class);
    }

    public MediaCollection getReviews() {
        return withType(reviews, ReviewMedia.class);
    }

    /**
     * Changes the collection in place and returns the same object, or null when it is absent.
     */
    private static MediaCollection withType(MediaCollection collection, Class<? extends Media> type) {
        if (collection != null)
            collection.setType(type);
        return collection;
    }

    @Override
    public int hashCode() {
        final int prime = 31;

        int result = 1;

        // Combines the collections in the fixed order editorials, images, ratings, reviews, with
        // null counting as 0.
        result = prime * result + ((editorials == null) ? 0 : editorials.hashCode());
        result = prime * result + ((images == null) ? 0 : images.hashCode());
        result = prime * result + ((ratings == null) ? 0 : ratings.hashCode());
        result = prime * result + ((reviews == null) ? 0 : reviews.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        if (getClass() != obj.getClass())
            return false;

        MediaData other = (MediaData) obj;

        // MediaCollection.equals compares the available count and the raw JSON items, not the item
        // type set by the getters.
        if (editorials == null) {
            if (other.editorials != null)
                return false;
        } else if (!editorials.equals(other.editorials))
            return false;

        if (images == null) {
            if (other.images != null)
                return false;
        } else if (!images.equals(other.images))
            return false;

        if (ratings == null) {
            if (other.ratings != null)
                return false;
        } else if (!ratings.equals(other.ratings))
            return false;

        if (reviews == null) {
            if (other.reviews != null)
                return false;
        } else if (!reviews.equals(other.reviews))
            return false;

        return true;
    }
}
