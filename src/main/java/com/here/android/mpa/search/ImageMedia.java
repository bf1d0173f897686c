/*
 * Media subtype holding an image address, which Gson reads from the JSON key "src" into the field
 * named url.
 */
package com.here.android.mpa.search;

import com.google.gson.annotations.SerializedName;
import com.here.android.mpa.internal.StringUtils;

public final class ImageMedia extends Media {
    @SerializedName("src")
    private String url;

    private ImageMedia() {
    }

    public String getUrl() {
        return StringUtils.nullToEmpty(url);
    }
}
