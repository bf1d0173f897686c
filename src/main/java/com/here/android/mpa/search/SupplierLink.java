package com.here.android.mpa.search;

import com.google.gson.annotations.SerializedName;
import com.here.android.mpa.internal.StringUtils;

/**
 * The supplier of a place or of a media item. Gson also builds it from a media item's "supplier".
 */
public final class SupplierLink {
    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    public SupplierLink(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return StringUtils.nullToEmpty(id);
    }

    public String getTitle() {
        return StringUtils.nullToEmpty(title);
    }
}
