package com.here.android.mpa.internal;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.here.android.mpa.search.ExtendedAttribute;

/**
 * Gson-mapped extended attribute. Its key is the map key it was stored under, set by the owner.
 */
class ExtendedData {

    @SerializedName("label")
    private String label;

    @SerializedName("text")
    private String text;

    // Not part of equals or hashCode, since it is written onto stored items on demand.
    private transient String key;

    void setKey(String key) {
        this.key = key;
    }

    static ExtendedAttribute toExtendedAttribute(ExtendedData data) {
        return new ExtendedAttribute(data.key, data.label, data.text);
    }

    @Override
    public int hashCode() {
        final int prime = 31;

        int result = 1;

        result = prime * result + ((label == null) ? 0 : label.hashCode());
        result = prime * result + ((text == null) ? 0 : text.hashCode());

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

        ExtendedData other = (ExtendedData) obj;

        if (label == null) {
            if (!TextUtils.isEmpty(other.label))
                return false;
        } else if (!label.equals(other.label))
            return false;

        if (text == null) {
            if (!TextUtils.isEmpty(other.text))
                return false;
        } else if (!text.equals(other.text))
            return false;

        return true;
    }
}
