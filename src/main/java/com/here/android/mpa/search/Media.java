package com.here.android.mpa.search;

import com.google.gson.annotations.SerializedName;

/**
 * A media item of a place. The subtypes are built by Gson from the item's JSON.
 */
public abstract class Media {
    @SerializedName("supplier")
    private SupplierLink supplier;

    Media() {
    }

    /**
     * Null when the item names no supplier.
     */
    public SupplierLink getSupplier() {
        return supplier;
    }
}
