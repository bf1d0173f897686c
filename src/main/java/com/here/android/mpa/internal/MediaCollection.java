package com.here.android.mpa.internal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.here.android.mpa.search.Media;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson-mapped page of one media collection. The items stay raw JSON until getItems builds them
 * as the Media type the owner set.
 */
class MediaCollection {
    private static final Gson GSON = new Gson();

    @SerializedName("available")
    private int available;

    @SerializedName("items")
    private List<JsonObject> items;

    // Not part of equals or hashCode, since the owner sets it on demand.
    private transient Class<? extends Media> type;

    void setType(Class<? extends Media> type) {
        this.type = type;
    }

    public int getAvailable() {
        return available;
    }

    /**
     * Builds new items on every call, in list order.
     */
    public List<Media> getItems() {
        List<Media> result = new ArrayList<>();

        if (items != null) {
            for (JsonObject item : items) {
                result.add(GSON.fromJson(item, type));
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;

        int result = 1;

        result = prime * result + available;
        result = prime * result + ((items == null) ? 0 : items.hashCode());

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

        MediaCollection other = (MediaCollection) obj;

        if (available != other.available)
            return false;

        if (items == null) {
            if (other.items != null)
                return false;
        } else if (!items.equals(other.items))
            return false;

        return true;
    }
}
